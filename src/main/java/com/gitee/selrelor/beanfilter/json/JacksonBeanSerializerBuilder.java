package com.gitee.selrelor.beanfilter.json;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerBuilder;

import java.util.List;

/**
 * Bean serializer builder that gives its properties, so a serializer of another class can be
 * built from it.
 */
public class JacksonBeanSerializerBuilder extends BeanSerializerBuilder {
	public JacksonBeanSerializerBuilder(BeanDescription beanDesc, SerializationConfig config) {
		super(beanDesc);
		// buildProperties reads _config, so it must be set before that runs.
		setConfig(config);
	}
	/**
	 * @return the properties, with access fixed as {@link #build()} fixes it
	 */
	public BeanPropertyWriter[] buildProperties() {
		// Repeats the access fixing that build() does, since no serializer is built here.
		if (_anyGetter != null) {
			_anyGetter.fixAccess(_config);
		}
		List<BeanPropertyWriter> props = getProperties();
		// The array is a copy; later changes to the builder's list do not reach it.
		BeanPropertyWriter[] properties = props.toArray(new BeanPropertyWriter[props.size()]);
		if (_config.isEnabled(MapperFeature.CAN_OVERRIDE_ACCESS_MODIFIERS)) {
			for (BeanPropertyWriter prop : properties) {
				prop.fixAccess(_config);
			}
		}
		return properties;
	}
}
