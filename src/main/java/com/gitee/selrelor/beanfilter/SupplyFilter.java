package com.gitee.selrelor.beanfilter;

import com.google.common.base.Supplier;

/**
 * Combines a field filter and a value filter, each asked from its supplier on every call.
 */
public class SupplyFilter {
	/**
	 * Either supplier may be null; that filter is then absent, and its call permits everything or
	 * passes the value through.
	 */
	private final Supplier<? extends IFilter> fieldFilterSupplier;
	private final Supplier<? extends IFilter> valueFilterSupplier;

	public SupplyFilter(Supplier<? extends IFilter> fieldFilterSupplier,
			Supplier<? extends IFilter> valueFilterSupplier) {
		this.fieldFilterSupplier = fieldFilterSupplier;
		this.valueFilterSupplier = valueFilterSupplier;
	}
	/**
	 * Same as the constructor; either supplier may be null.
	 */
	public static SupplyFilter combine2(Supplier<? extends IFilter> fieldFilterSupplier,
			Supplier<? extends IFilter> valueFilterSupplier) {
		return new SupplyFilter(fieldFilterSupplier, valueFilterSupplier);
	}
	/**
	 * @return the field filter the supplier gives now, {@code null} without a supplier
	 */
	public IFieldFilter getFieldFilter() {
		// The cast throws ClassCastException if the supplier gives a filter of the other kind.
		return fieldFilterSupplier == null ? null : (IFieldFilter) fieldFilterSupplier.get();
	}
	/**
	 * @return the value filter the supplier gives now, {@code null} without a supplier
	 */
	public IValueFilter getValueFilter() {
		return valueFilterSupplier == null ? null : (IValueFilter) valueFilterSupplier.get();
	}
	/**
	 * @return {@code true} if there is no field filter or it permits the property
	 */
	public boolean permit(Class<?> beanClass, String fieldName) {
		IFieldFilter filter = getFieldFilter();
		return filter == null || filter.permit(beanClass, fieldName);
	}
	/**
	 * @return the value the value filter gives, {@code value} itself if there is none
	 */
	public Object process(Class<?> beanClass, String fieldName, Object value) {
		IValueFilter filter = getValueFilter();
		// A value filter that returns null yields null; there is no fallback to the original
		// value.
		return filter == null ? value : filter.process(beanClass, fieldName, value);
	}
}
