package com.gitee.selrelor.beanfilter;

/**
 * Holds the supply filter injected into one codec of a bean type.
 */
public class LocalSupplyFilter {
	/**
	 * Volatile so a supply filter set on one thread is seen by codecs running on other threads.
	 */
	private volatile SupplyFilter supplyFilter = new SupplyFilter(null, null);

	/**
	 * @param beanClass the bean type the codec handles
	 * @param requestPhase whether the codec writes or reads
	 * @param codecScene the codec
	 */
	public LocalSupplyFilter(Class<?> beanClass, RequestPhase requestPhase, CodecScene codecScene) {
	}
	/**
	 * @return the injected supply filter, one with no filters before any is injected
	 */
	public SupplyFilter getSupplyFilter() {
		return supplyFilter;
	}
	/**
	 * Replaces both filters at once; a null here makes getSupplyFilter return null.
	 */
	public void setSupplyFilter(SupplyFilter supplyFilter) {
		this.supplyFilter = supplyFilter;
	}
}
