package com.gitee.selrelor.beanfilter;

/**
 * The phase a filter is injected for.
 */
public enum CodecPhase {
	/**
	 * Passed to Filterable.injectFilter to choose which direction of a codec receives the filters.
	 */
	SERIALIZATION, DESERIALIZATION
}
