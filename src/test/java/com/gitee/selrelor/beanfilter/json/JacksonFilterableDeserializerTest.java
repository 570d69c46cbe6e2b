/*
 * Tests JacksonFilterableDeserializer by registering it for Person in a SimpleModule, with filters
 * injected as fixed suppliers for the DESERIALIZATION phase. The cases cover rejected keys with
 * nested values, value filters that convert values and fill in absent properties, snake_case
 * matching, matching plain Jackson when nothing is injected, and error paths.
 */
package com.gitee.selrelor.beanfilter.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.gitee.selrelor.beanfilter.CodecPhase;
import com.gitee.selrelor.beanfilter.IFieldFilter;
import com.gitee.selrelor.beanfilter.IValueFilter;
import com.google.common.base.Suppliers;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class JacksonFilterableDeserializerTest {
	public static class Person {
		public String name;
		public Object secret;
		public List<String> tags;
		public int age;
		public String userName;
	}

	/**
	 * Rejects only secret and tags, and only for Person.
	 */
	static final IFieldFilter NO_SECRETS = new IFieldFilter() {
		public boolean permit(Class<?> beanClass, String fieldName) {
			return !(beanClass == Person.class && (fieldName.equals("secret") || fieldName.equals("tags")));
		}
	};

	@SuppressWarnings("unchecked")
	static Person read(JacksonFilterableDeserializer deserializer, IFieldFilter fieldFilter,
			IValueFilter valueFilter, String json) throws Exception {
		// Injects only when at least one filter is given, and passes a null supplier for the
		// missing one. read(null, null, json) therefore tests a deserializer with nothing
		// injected.
		if (fieldFilter != null || valueFilter != null) {
			deserializer.injectFilter(fieldFilter == null ? null : Suppliers.ofInstance(fieldFilter),
					valueFilter == null ? null : Suppliers.ofInstance(valueFilter), CodecPhase.DESERIALIZATION);
		}
		SimpleModule module = new SimpleModule();
		// The double cast turns Class<Person> into Class<Object>, which a direct cast does not
		// allow.
		module.addDeserializer((Class<Object>) (Class<?>) Person.class, deserializer);
		return new ObjectMapper().registerModule(module).readValue(json, Person.class);
	}

	static Person read(IFieldFilter fieldFilter, IValueFilter valueFilter, String json) throws Exception {
		return read(new JacksonFilterableDeserializer(Person.class), fieldFilter, valueFilter, json);
	}

	@Test
	public void fieldFilterSkipsRejectedKeysAndIgnoresUnknownOnes() throws Exception {
		// The rejected and unknown values hold nested objects and arrays. Each must be skipped as
		// a whole so that "age", which comes after them, still reads as 3.
		Person person = read(NO_SECRETS, null, "{\"name\":\"ann\",\"secret\":{\"a\":[1,{\"b\":2}]},"
				+ "\"tags\":[\"x\",[]],\"unknown\":{\"c\":[3]},\"age\":3}");
		assertEquals("ann", person.name);
		assertEquals(3, person.age);
		assertNull(person.secret);
		assertNull(person.tags);
	}

	@Test
	public void valueFilterReplacesConvertsAndFillsAbsentPermittedProperties() throws Exception {
		Person person = read(NO_SECRETS, new IValueFilter() {
			public Object process(Class<?> beanClass, String fieldName, Object value) {
				// Age 4 becomes the string "4" + 0 = "40", and the test expects it to be converted
				// to the int 40.
				if (fieldName.equals("age")) return String.valueOf(value) + 0;
				// Permitted properties absent from the JSON are expected to reach the filter with
				// a null value: name gives "name?". Rejected secret and tags never reach it, so
				// they stay null.
				return value == null ? fieldName + "?" : value;
			}
		}, "{\"age\":4}");
		assertEquals(40, person.age);
		assertEquals("name?", person.name);
		assertEquals("userName?", person.userName);
		assertNull(person.secret);
		assertNull(person.tags);
	}

	@Test
	public void autoCaseMatchesSnakecaseKeys() throws Exception {
		IValueFilter absent = new IValueFilter() {
			public Object process(Class<?> beanClass, String fieldName, Object value) {
				return value == null && fieldName.equals("userName") ? "absent" : value;
			}
		};
		String json = "{\"user_name\":\"ann\"}";
		// With both flags true, "user_name" is expected to set userName. With the one-argument
		// constructor the key does not match, so the filter sees null for userName and returns
		// "absent".
		assertEquals("ann", read(new JacksonFilterableDeserializer(Person.class, true, true), null, absent, json).userName);
		assertEquals("absent", read(new JacksonFilterableDeserializer(Person.class), null, absent, json).userName);
	}

	@Test
	public void withNothingInjectedReadsAsJackson() throws Exception {
		String json = "{\"name\":\"ann\",\"secret\":[1],\"tags\":[\"x\"],\"age\":3,\"userName\":\"a\"}";
		// A plain ObjectMapper gives the reference values.
		Person plain = new ObjectMapper().readValue(json, Person.class);
		Person read = read(null, null, json);
		assertEquals(Arrays.asList(plain.name, plain.secret, plain.tags, plain.age, plain.userName),
				Arrays.asList(read.name, read.secret, read.tags, read.age, read.userName));
	}

	@Test
	public void wrongKindOfValueNamesTheProperty() throws Exception {
		try {
			// "old" cannot become an int, so reading must fail with a path that names ["age"].
			read(null, null, "{\"age\":\"old\"}");
			fail();
		} catch (JsonMappingException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("[\"age\"]"));
		}
	}
}
