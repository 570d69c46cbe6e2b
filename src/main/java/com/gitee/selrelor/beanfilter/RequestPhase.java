package com.gitee.selrelor.beanfilter;

/**
 * Whether a bean is being written or read.
 */
public enum RequestPhase {
	/**
	 * Recorded with each entry LocalContext pushes while a bean is written or read.
	 */
	SERIALIZING, DESERIALIZING
}
