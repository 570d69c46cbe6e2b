/*
 * Deserializes a JSON object into a bean through a plain Jackson BeanDeserializer built for the
 * bean class, while an injected SupplyFilter decides which properties are read and can rewrite
 * each value. deserialize wraps the work in a LocalContext environment. doDeserialize walks the
 * field names, resolves each one to a property (optionally mapping snake_case to camelCase), and
 * passes it to deserializeProperty, which either reads and processes the value or skips it. After
 * the input ends, processUndeserialized lets the filter supply values for permitted properties
 * that were absent from the JSON. The filter lives in a LocalSupplyFilter and is replaced only
 * when injectFilter gets at least one supplier.
 */
package com.gitee.selrelor.beanfilter.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.BeanDeserializer;
import com.fasterxml.jackson.databind.deser.BeanDeserializerFactory;
import com.fasterxml.jackson.databind.deser.DefaultDeserializationContext;
import com.fasterxml.jackson.databind.deser.SettableBeanProperty;
import com.fasterxml.jackson.databind.deser.impl.NullsConstantProvider;
import com.gitee.selrelor.aocache.annotations.AoWeakCacheable;
import com.gitee.selrelor.beanfilter.CodecPhase;
import com.gitee.selrelor.beanfilter.CodecScene;
import com.gitee.selrelor.beanfilter.Filterable;
import com.gitee.selrelor.beanfilter.IFilter;
import com.gitee.selrelor.beanfilter.LocalSupplyFilter;
import com.gitee.selrelor.beanfilter.RequestPhase;
import com.gitee.selrelor.beanfilter.SupplyFilter;
import com.gitee.selrelor.beanfilter.context.LocalContext;
import com.gitee.selrelor.beanfilter.utils.CaseSupport;
import com.google.common.base.Supplier;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 支持动态过滤字段的json反序列化。<br>
 * 过滤器通过{@link #injectFilter(Supplier, Supplier, CodecPhase)}注入。
 * 
 */
public class JacksonFilterableDeserializer extends BeanDeserializer implements Filterable{
	private static final long serialVersionUID = 7410414787512241455L;
	/**
	 * Holds the SupplyFilter for this bean class in the deserializing phase; every permit and
	 * process call reads it through getSupplyFilter.
	 */
	private final LocalSupplyFilter localSupplyFilter;
	/**
	 * When true, a snake_case JSON name that finds no property is retried in camelCase; see
	 * findProperty.
	 */
	private final boolean autoCase;
	public JacksonFilterableDeserializer(Class<?>beanClass,boolean ignoreAllUnknown,boolean autoCase) {
		// The delegate comes from a private ObjectMapper with default settings, so features set on
		// the caller's mapper are not copied into it.
		super(createBeanDeserializer(beanClass), ignoreAllUnknown);
		this.autoCase = autoCase;
		localSupplyFilter = new LocalSupplyFilter(beanClass,RequestPhase.DESERIALIZING,CodecScene.JACKSON);
	}
	/**
	 * Defaults: unknown JSON properties are ignored and snake_case names are not mapped.
	 */
	public JacksonFilterableDeserializer(Class<?>beanClass) {
		this(beanClass, true, false);
	}

	protected SupplyFilter getSupplyFilter(){
		return localSupplyFilter.getSupplyFilter();
	}
	@Override
	public void injectFilter(Supplier<? extends IFilter> fieldFilterSupplier,
			Supplier<? extends IFilter> valueFilterSupplier,CodecPhase codecPhase) {
		// With both suppliers null the current filter stays, so this call can replace the filter
		// but never clear it.
		if(fieldFilterSupplier != null ||valueFilterSupplier != null){
			SupplyFilter supplyFilter = SupplyFilter.combine2(fieldFilterSupplier, valueFilterSupplier);
			localSupplyFilter.setSupplyFilter(supplyFilter);
		}
	}
	@Override
	public Object deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException,JsonProcessingException {
		try {
			// The environment is entered with no bean because the instance is only created inside
			// doDeserialize; the finally block pairs each entry with an exit even when parsing
			// throws.
			LocalContext.enteringEnv(null, RequestPhase.DESERIALIZING, CodecScene.JACKSON);
			return doDeserialize(jp,ctxt);
		} finally{
			LocalContext.exitingEnv();
		}
	}
	protected Object doDeserialize(JsonParser jp, DeserializationContext ctxt) throws IOException,JsonProcessingException {
		// The bean needs a default creator; properties are then set one by one on this instance
		// rather than passed to a constructor.
		Object bean = _valueInstantiator.createUsingDefault(ctxt);
		// Holds Java property names rather than raw JSON keys, so a snake_case key matched to a
		// camelCase property counts as that property.
		LinkedHashSet<String> deserialized = new LinkedHashSet<String>();
		// nextFieldName returns null at the closing brace, which ends the loop.
		for (String propName = jp.nextFieldName();
				propName != null; propName = jp.nextFieldName()) {
			jp.nextToken(); // to point to value
			SettableBeanProperty prop = findProperty(this, propName);
			if (prop != null) {
				// Recording the name keeps processUndeserialized from asking the filter a second
				// time for this property.
				deserialized.add(prop.getName());
				try {
					deserializeProperty(jp, ctxt, bean, prop);
				} catch (Exception e) {
					// wrapAndThrow adds the bean and JSON name to the error path and rethrows, so
					// the continue below is not reached.
					wrapAndThrow(e, bean, propName, ctxt);
				}
				continue;
			}
			// No property matched, even after case mapping; the base class decides whether to skip
			// the value or report it.
			handleUnknownVanilla(jp, ctxt, bean, propName);
		}
		return processUndeserialized(bean,deserialized);
	}
	
	/**
	 * 处理未被反序列化的字段
	 * @param bean
	 *            被反序列化的对象
	 * @param deserialized
	 *            已被反序列化的字段
	 * @return 参数{@code bean}
	 * @throws IOException 字段赋值出错
	 */
	protected <T> T processUndeserialized(T bean,Set<String>deserialized)throws IOException{
		// Example: JSON {"a":1} for a bean with properties a and b visits only b here; if b is
		// permitted, the filter is asked for a value with null as input.
		for(Iterator<SettableBeanProperty> itor = properties();itor.hasNext();){
			SettableBeanProperty prop = itor.next();
			if(!deserialized.contains(prop.getName()) && getSupplyFilter().permit(handledType(), prop.getName())){
				// 如果字段没被反序列化且被允许，则调用过滤
				process(handledType(),bean,prop,null,true);
			}
		}
		return bean;
	}
	/**
	 * 通过IFilter处理指定字段值，如果处理结果的类型不是字段类型的子类型，则转换为字段类型
	 * @param beanClass 所属bean的类型
	 * @param bean 指定字段所属的bean实例
	 * @param prop 指定的字段
	 * @param value 指定字段的原始值
	 * @param ignoreNull 是否忽略null值处理
	 * @throws IOException 字段赋值出错
	 */
	private void process(Class<?>beanClass,Object bean, SettableBeanProperty prop,
			Object value,boolean ignoreNull) throws IOException {
		// The filter sees the raw value first; the checks below decide whether its result is
		// written and in what type.
		Object processed =  getSupplyFilter().process(beanClass, prop.getName(), value);
		// With ignoreNull set (the absent-property path), a null result for a null input leaves
		// the field as the default constructor set it, while a JSON null read from input is still
		// processed.
		if(!ignoreNull || value != null || processed != null){
			// 转换对象类型
			if(processed != null && !prop.getType().isTypeOrSuperTypeOf(processed.getClass())){
				processed = convertValue(processed, prop.getType());
			}
			// A null is stored only when the property's null provider is not the skipper, so a
			// configured skip-null setting keeps the existing value.
			if(processed != null || !NullsConstantProvider.isSkipper(prop.getNullValueProvider())){
				prop.set(bean, processed);
			}
		}
	}
	
	protected boolean deserializeProperty(JsonParser jp,
			DeserializationContext ctxt,Object bean, SettableBeanProperty prop) throws IOException{
		// A refused property is consumed with skipChildren so the parser stays on track for the
		// next field name; the return value tells whether a value was read.
		if (getSupplyFilter().permit(handledType(), prop.getName())) {
			Object value = prop.deserialize(jp, ctxt);
			process(handledType(),bean, prop, value, false);
			return true;
		} else {
			jp.skipChildren();
		}
		return false;
	}
	/**
	 * 查找字段，支持驼峰和蛇形字段名
	 * @param beanDeserializer 用于查找字段的反序列化器
	 * @param propName 字段名
	 * @return 查找到的字段，未找到返回{@code null}
	 */
	protected SettableBeanProperty findProperty(BeanDeserializer beanDeserializer,String propName){
		// The exact name is tried first, so a property declared in snake_case is still found
		// directly.
		SettableBeanProperty prop = beanDeserializer.findProperty(propName);
		// Example: with autoCase on, "user_name" finds nothing, is snake_case, and is retried
		// under CaseSupport's camelCase form.
		if(autoCase && prop == null && CaseSupport.isSnakecase(propName)){
			prop = beanDeserializer.findProperty(CaseSupport.toCamelcase(propName));
		}
		return prop;
	}
	@AoWeakCacheable
	private static Object convertValue(Object fromValue,JavaType toValueType){
		// A new default mapper is used on each call, so modules or features of the caller's mapper
		// play no part in the conversion.
		ObjectMapper mapper = new ObjectMapper();
		return mapper.convertValue(fromValue,toValueType);
	}
	/**
	 * Builds a BeanDeserializer for the class through a throwaway context of a default mapper;
	 * resolve links the property deserializers so the copy made in the constructor works at once.
	 * Any failure reaches the constructor's caller as ExceptionInInitializerError.
	 */
	private static BeanDeserializer createBeanDeserializer(Class<?> beanClass){
		try{
			ObjectMapper mapper = new ObjectMapper();
			DeserializationContext ctxt = ((DefaultDeserializationContext)mapper.getDeserializationContext())
					.createInstance(mapper.getDeserializationConfig(),null,null);
			JavaType type = ctxt.constructType(beanClass);
			BeanDescription beanDesc = ctxt.getConfig().introspect(type);
			BeanDeserializerFactory factory = (BeanDeserializerFactory) ctxt.getFactory();
			BeanDeserializer beanDeserializer = (BeanDeserializer) factory.buildBeanDeserializer(ctxt, type, beanDesc);
			beanDeserializer.resolve(ctxt);
			return beanDeserializer;
		}catch(Exception e){
			throw new ExceptionInInitializerError(e);
		}
	}
}
