/*
 * Fills a Jackson bean serializer builder the way BeanSerializerFactory fills one, then returns
 * the builder itself instead of a finished serializer. It does this in a fixed order: find
 * properties, drop overlapping type ids, drop unwanted JDK properties, apply the bean's ignorals,
 * set the filter id, add the any-getter, and mark view-filtered properties. The caller can then
 * call build() or buildProperties() on the builder. The static instance hides the inherited one,
 * so a caller that names this class gets this factory.
 */
package com.gitee.selrelor.beanfilter.json;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.PropertyMetadata;
import com.fasterxml.jackson.databind.PropertyName;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.cfg.SerializerFactoryConfig;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.ser.AnyGetterWriter;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerFactory;
import com.fasterxml.jackson.databind.ser.std.MapSerializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Bean serializer factory that gives the builder of a bean serializer, filled as
 * {@link BeanSerializerFactory} fills it, for {@link JacksonFilterableSerializer}.
 */
public class JacksonBeanSerializerFactory extends BeanSerializerFactory {
	private static final long serialVersionUID = -2857447063536547112L;
	/** Hides {@link BeanSerializerFactory#instance}. */
	public final static BeanSerializerFactory instance = new JacksonBeanSerializerFactory(null);

	/**
	 * A null config makes BeanSerializerFactory use its default SerializerFactoryConfig.
	 */
	protected JacksonBeanSerializerFactory(SerializerFactoryConfig config) {
		super(config);
	}
	/**
	 * @return a builder holding the properties, the filter id, the any-getter and the
	 *         view-filtered properties of the bean
	 */
	public JacksonBeanSerializerBuilder constructBeanSerializerBuilder(SerializerProvider prov,
			BeanDescription beanDesc) throws JsonMappingException {
		final SerializationConfig config = prov.getConfig();
		JacksonBeanSerializerBuilder builder = new JacksonBeanSerializerBuilder(beanDesc, config);
		// The builder is passed in so the step can record what it finds on it.
		List<BeanPropertyWriter> props = findBeanProperties(prov, beanDesc, builder);
		// A null result (no properties found) becomes an empty list, so the following steps and
		// setProperties always get a list.
		if (props == null) {
			props = new ArrayList<BeanPropertyWriter>();
		} else {
			props = removeOverlappingTypeIds(prov, beanDesc, builder, props);
		}
		// Each step replaces props, so every later step sees only what the earlier steps kept.
		props = filterUnwantedJDKProperties(config, beanDesc, props);
		builder.setProperties(filterBeanProperties(config, beanDesc, props));
		// The id from @JsonFilter lets the mapper's FilterProvider act. The serializer test's
		// Person has @JsonFilter("jackson"), mapped to a filter that drops "age".
		builder.setFilterId(findFilterId(config, beanDesc));
		AnnotatedMember anyGetter = beanDesc.findAnyGetter();
		if (anyGetter != null) {
			// Built as BeanSerializerFactory builds it, which has no method of its own for it.
			JavaType anyType = anyGetter.getType();
			// The any-getter returns a map, so the map's content type is the type of each extra
			// value.
			JavaType valueType = anyType.getContentType();
			JsonSerializer<?> anySer = findSerializerFromAnnotation(prov, anyGetter);
			if (anySer == null) {
				// Without a serializer named by an annotation, the map serializer uses static
				// typing only when USE_STATIC_TYPING is enabled.
				anySer = MapSerializer.construct((Set<String>) null, anyType,
						config.isEnabled(MapperFeature.USE_STATIC_TYPING),
						createTypeSerializer(config, valueType), null, null, null);
			}
			// The property takes the getter's member name, for example getExtra, not any map key.
			BeanProperty.Std anyProp = new BeanProperty.Std(PropertyName.construct(anyGetter.getName()),
					valueType, null, anyGetter, PropertyMetadata.STD_OPTIONAL);
			builder.setAnyGetter(new AnyGetterWriter(anyProp, anyGetter, anySer));
		}
		// This runs last so that it sees the final property list. Properties limited by @JsonView
		// are then left out under other views, as "view" is under Public in the serializer test.
		processViews(config, builder);
		return builder;
	}
}
