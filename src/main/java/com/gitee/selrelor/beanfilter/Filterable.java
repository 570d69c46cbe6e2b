package com.gitee.selrelor.beanfilter;

import com.google.common.base.Supplier;

/**
 * A codec into which a field filter and a value filter are injected.
 */
public interface Filterable {
	/**
	 * @param fieldFilterSupplier gives the {@link IFieldFilter}, may be {@code null}
	 * @param valueFilterSupplier gives the {@link IValueFilter}, may be {@code null}
	 * @param codecPhase the phase the filters are injected for
	 */
	void injectFilter(Supplier<? extends IFilter> fieldFilterSupplier,
			Supplier<? extends IFilter> valueFilterSupplier, CodecPhase codecPhase);
}
