package com.gitee.selrelor.beanfilter;

/**
 * The codec a filter runs in.
 */
public enum CodecScene {
	/**
	 * The only scene; LocalContext records it with each pushed entry.
	 */
	JACKSON
}
