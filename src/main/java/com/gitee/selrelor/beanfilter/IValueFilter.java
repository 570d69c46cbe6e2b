package com.gitee.selrelor.beanfilter;

/**
 * Decides the value that is written or set for a property.
 */
public interface IValueFilter extends IFilter {
	/**
	 * @param beanClass the bean's type
	 * @param fieldName the property's name
	 * @param value the property's original value
	 * @return the value to write or set
	 */
	Object process(Class<?> beanClass, String fieldName, Object value);
}
