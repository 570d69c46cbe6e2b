package com.gitee.selrelor.beanfilter;

/**
 * Common type of the field filter and the value filter.
 */
public interface IFilter {
}
