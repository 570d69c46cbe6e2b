/*
 * Writes a bean as JSON through a Jackson BeanSerializer whose properties come from
 * JacksonBeanSerializerBuilder, while an injected SupplyFilter removes properties and rewrites
 * values. serializeFields, which serializeFieldsFiltered also calls, wraps the work in a
 * LocalContext environment that holds the bean. doSerializeFields picks the property list, drops
 * properties the field filter refuses, and wraps each remaining writer in the inner Writer when a
 * value filter is present. Writer passes the property value through the filter before writing it,
 * and looks up a serializer by runtime class when the result no longer fits the declared type.
 * Jackson's PropertyFilter and any-getter handling still run after this filtering.
 */
package com.gitee.selrelor.beanfilter.json;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializer;
import com.fasterxml.jackson.databind.ser.DefaultSerializerProvider;
import com.fasterxml.jackson.databind.ser.PropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.PropertySerializerMap;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.gitee.selrelor.beanfilter.CodecPhase;
import com.gitee.selrelor.beanfilter.CodecScene;
import com.gitee.selrelor.beanfilter.Filterable;
import com.gitee.selrelor.beanfilter.IFieldFilter;
import com.gitee.selrelor.beanfilter.IFilter;
import com.gitee.selrelor.beanfilter.LocalSupplyFilter;
import com.gitee.selrelor.beanfilter.RequestPhase;
import com.gitee.selrelor.beanfilter.SupplyFilter;
import com.gitee.selrelor.beanfilter.context.LocalContext;
import com.google.common.base.Supplier;

import java.io.IOException;
import java.util.ArrayList;

public class JacksonFilterableSerializer extends BeanSerializer implements Filterable{
	private static final long serialVersionUID = 1224417865395279034L;
	/**
	 * SupplyFilter for this bean class in the serializing phase; it is read again on every pass
	 * over the fields.
	 */
	private final LocalSupplyFilter localSupplyFilter;
	public JacksonFilterableSerializer(Class<?>beanClass) {
		// createBeanSerializer is static because it runs inside the this(...) call, before the
		// instance exists.
		this(createBeanSerializer(beanClass));
	}
	private JacksonFilterableSerializer(JacksonBeanSerializerBuilder builder){
		super(builder.getBeanDescription().getType(),builder,
				builder.buildProperties(),
				builder.getFilteredProperties());
		// handledType() is the type the superclass took from the bean description, and it becomes
		// the filter's bean class.
		localSupplyFilter = new LocalSupplyFilter(handledType(),RequestPhase.SERIALIZING,CodecScene.JACKSON);
	}
	protected SupplyFilter getSupplyFilter(){
		return localSupplyFilter.getSupplyFilter();
	}
	@Override
	public void injectFilter(Supplier<? extends IFilter> fieldFilterSupplier,
			Supplier<? extends IFilter> valueFilterSupplier,CodecPhase codecPhase) {
		// With both suppliers null the current filter stays; this call can replace the filter but
		// never clear it.
		if(fieldFilterSupplier != null ||valueFilterSupplier != null){
			SupplyFilter supplyFilter = SupplyFilter.combine2(fieldFilterSupplier, valueFilterSupplier);
			localSupplyFilter.setSupplyFilter(supplyFilter);
		}
	}
	protected void serializeFieldsFiltered(Object bean, JsonGenerator gen,
			SerializerProvider provider) throws IOException,
			JsonGenerationException {
		// Routing the filtered variant here means beans with a Jackson filter id also pass through
		// the supply filter and the LocalContext environment.
		serializeFields(bean,gen,provider);
	}
	protected void serializeFields(Object bean, JsonGenerator gen,
			SerializerProvider provider) throws IOException {
		try {
			// The bean is passed in so code that runs inside the environment can see the object
			// being written; the finally block always exits it.
			LocalContext.enteringEnv(bean, RequestPhase.SERIALIZING, CodecScene.JACKSON);
			doSerializeFields(bean,gen,provider);
		} finally{
			LocalContext.exitingEnv();
		}
	}
	protected void doSerializeFields(Object bean, JsonGenerator gen,
			SerializerProvider provider) throws IOException {
		final BeanPropertyWriter[] props;
		// The view-specific list is used only when the provider has an active view, the same
		// choice BeanSerializer makes.
		if (_filteredProps != null && provider.getActiveView() != null) {
			props = filterProperty(_filteredProps);
		} else {
			props = filterProperty(_props);
		}
		// A PropertyFilter is looked up only when this serializer has a filter id.
		PropertyFilter filter = (_propertyFilterId == null) ? null : findPropertyFilter(provider, _propertyFilterId, bean);
		int i = 0;
		try {
			for (int len = props.length; i < len; ++i) {
				BeanPropertyWriter prop = props[i];
				if (prop != null) {
					// Each property is wrapped again on every call, and only when a value filter
					// exists; otherwise the stock writer is used as it is.
					if(getSupplyFilter().getValueFilter() != null)
						prop = new Writer(prop);
					if (filter != null) {
						filter.serializeAsField(bean, gen, provider, prop);
					} else {
						prop.serializeAsField(bean, gen, provider);
					}
				}
			}
			if (_anyGetterWriter != null) {
				if (filter == null) {
					_anyGetterWriter.getAndSerialize(bean, gen, provider);
				} else {
					_anyGetterWriter.getAndFilter(bean, gen, provider, filter);
				}
			}
		} catch (Exception e) {
			// i equals props.length only when the loop has finished, so the failure came from the
			// any-getter; props is the filtered array, so i indexes it correctly.
			String name = (i == props.length) ? "[anySetter]" : props[i].getName();
			wrapAndThrow(provider, e, bean, name);
		} catch (StackOverflowError e) {
			// A deep self-referencing graph ends in StackOverflowError, which is turned into a
			// JsonMappingException with the failing property on its path.
			JsonMappingException mapE = new JsonMappingException(gen, "Infinite recursion (StackOverflowError)", e);
			String name = (i == props.length) ? "[anySetter]" : props[i].getName();
			mapE.prependPath(new JsonMappingException.Reference(bean, name));
			throw mapE;
		}
	}

	private BeanPropertyWriter[] filterProperty(BeanPropertyWriter[] input){
		IFieldFilter filter = getSupplyFilter().getFieldFilter();
		if(filter != null){
			ArrayList<BeanPropertyWriter>list = new ArrayList<BeanPropertyWriter>();
			for(BeanPropertyWriter writer:input){
				// permit is checked per name. A null input array would throw here, but callers
				// pass _props, which the constructor sets. Null entries of a view-filtered array
				// are left out.
				if(writer != null && getSupplyFilter().permit(handledType(), writer.getName()))list.add(writer);
			}
			// The result can be shorter than the input, and doSerializeFields indexes this array
			// rather than _props.
			return list.toArray(new BeanPropertyWriter[0]);
		}
		// With no field filter the input is returned unchanged, null slots included, and the loop
		// in doSerializeFields skips those slots.
		return input;
	}
	/**
	 * Introspects the class with a default mapper's config and asks
	 * JacksonBeanSerializerFactory.instance for a builder, cast to that factory type; any failure
	 * becomes ExceptionInInitializerError.
	 */
	private static JacksonBeanSerializerBuilder createBeanSerializer(Class<?> beanClass){
		try{
			JavaType type = TypeFactory.defaultInstance().constructType(beanClass);
			ObjectMapper mapper = new ObjectMapper();
			BeanDescription desc = mapper.getSerializationConfig().introspect(type);
			SerializerProvider provider = ((DefaultSerializerProvider)mapper.getSerializerProvider())
					.createInstance(mapper.getSerializationConfig(), JacksonBeanSerializerFactory.instance);
			return ((JacksonBeanSerializerFactory)JacksonBeanSerializerFactory.instance).constructBeanSerializerBuilder(provider, desc);
		}catch(Exception e){
			throw new ExceptionInInitializerError(e);
		}
	}
	/**
	 * Copy of a property writer that takes its value from the supply filter; as an inner class it
	 * reads the enclosing serializer's current filter on every call.
	 */
	class Writer extends BeanPropertyWriter{
		public Writer(BeanPropertyWriter base) {
			super(base);
		}

		/**
		 * Serializes this property after its value has been processed
		 * by the value filter of the supply filter.
		 */
		public void serializeAsField(Object bean, JsonGenerator gen, SerializerProvider prov)
				throws Exception {
			// Value to serialize may be obtained via virtual or field accessor, or
			// its getter method.
			Object value = getSupplyFilter().process(handledType(), getName(), get(bean));
			// Null handling is bit different, check that first
			if (value == null) {
				// A null result is written only when a null serializer is set; otherwise the field
				// is left out entirely.
				if (_nullSerializer != null) {
					gen.writeFieldName(_name);
					_nullSerializer.serialize(null, gen, prov);
				}
				return;
			}
			JsonSerializer<Object> ser = _serializer;
			// With no fixed serializer, one is found by runtime class and added to the dynamic
			// serializer map for later calls.
			if (ser == null) {
				Class<?> cls = value.getClass();
				PropertySerializerMap m = _dynamicSerializers;
				ser = m.serializerFor(cls);
				if (ser == null) {
					ser = _findAndAddDynamic(m, cls, prov);
				}
			}
			// 按设置跳过空值或指定值
			if (_suppressableValue != null) {
				// MARKER_FOR_EMPTY means suppress when the serializer reports the value empty; any
				// other marker suppresses the value when it is equal to the marker.
				if (MARKER_FOR_EMPTY == _suppressableValue) {
					if (ser.isEmpty(prov, value)) {
						return;
					}
				} else if (_suppressableValue.equals(value)) {
					return;
				}
			}
			// This compares identity, so a filter that returns the bean itself triggers
			// self-reference handling.
			if (value == bean) {
				if (_handleSelfReference(bean, gen, prov, ser)) {
					return;
				}
			}
			gen.writeFieldName(_name);
			// 值的类型与字段声明类型不符时，按实际类型查找序列化器
			if(!getType().isPrimitive() && !getType().isTypeOrSuperTypeOf(value.getClass())){
				// Example: a Date property whose filter returns a String is written with the
				// String serializer here, though the empty check above used the serializer found
				// for the value earlier; primitive properties skip this because their boxed values
				// never match a primitive type.
				ser = prov.findValueSerializer(value.getClass());
			}
			// _typeSerializer is set for polymorphic properties and adds type information around
			// the value.
			if (_typeSerializer == null) {
				ser.serialize(value, gen, prov);
			} else {
				ser.serializeWithType(value, gen, prov, _typeSerializer);
			}
		}
	}
}
