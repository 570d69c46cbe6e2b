/*
 * Stand-in for the annotation of the maker's caching library, which is not available here.
 * It is a bare marker that caches nothing: a method that carries it recomputes on each call.
 */
package com.gitee.selrelor.aocache.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method whose result may be cached on weak references by its arguments.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AoWeakCacheable {
}
