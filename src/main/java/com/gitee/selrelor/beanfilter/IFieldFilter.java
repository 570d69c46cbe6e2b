package com.gitee.selrelor.beanfilter;

/**
 * Decides which properties of a bean are written or read.
 */
public interface IFieldFilter extends IFilter {
	/**
	 * @param beanClass the bean's type
	 * @param fieldName the property's name
	 * @return {@code true} if the property is written or read
	 */
	boolean permit(Class<?> beanClass, String fieldName);
}
