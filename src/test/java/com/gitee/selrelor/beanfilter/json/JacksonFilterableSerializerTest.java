/*
 * Tests JacksonFilterableSerializer by adding it to a SimpleModule on a mapper whose "jackson"
 * filter drops "age". Filters are injected as suppliers for the SERIALIZATION phase. The tests
 * check the following: rejected fields are left out while Jackson annotations still apply, value
 * filters can replace, drop or change the type of values, nested beans see their own LocalContext
 * bean, output matches plain Jackson with nothing injected, filters are asked again on each write,
 * and failures name the property.
 */
package com.gitee.selrelor.beanfilter.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.gitee.selrelor.beanfilter.CodecPhase;
import com.gitee.selrelor.beanfilter.IFieldFilter;
import com.gitee.selrelor.beanfilter.IValueFilter;
import com.gitee.selrelor.beanfilter.context.LocalContext;
import com.google.common.base.Suppliers;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class JacksonFilterableSerializerTest {
	public static class Public {}

	public static class Internal {}

	/**
	 * Because mapper() binds "jackson" to a filter that drops age, no expected Person output
	 * contains age.
	 */
	@JsonFilter("jackson")
	@JsonPropertyOrder({"name", "secret", "view", "age"})
	public static class Person {
		public String name = "ann";
		// Drops secret from the output when a value filter returns null for it.
		@JsonInclude(JsonInclude.Include.NON_NULL)
		public String secret = "s";
		@JsonIgnore
		public String ignored = "i";
		// Written only without an active view or under the Internal view.
		@JsonView(Internal.class)
		public String view = "v";
		public int age = 3;

		// Adds "extra":1 after the named properties.
		@JsonAnyGetter
		public Map<String, Object> getExtra() {
			return Collections.<String, Object>singletonMap("extra", 1);
		}
	}

	@JsonPropertyOrder({"first", "inner", "last"})
	public static class Outer {
		public String first = "";
		public Inner inner = new Inner();
		public String last = "";
	}

	public static class Inner {
		public String tag = "";
	}

	/**
	 * secret comes first, so when secret is rejected, the getter that throws, broken, is the first
	 * property written.
	 */
	@JsonPropertyOrder({"secret", "broken"})
	public static class Broken {
		public String secret = "s";

		public String getBroken() {
			throw new IllegalStateException("boom");
		}
	}

	static ObjectMapper mapper(JacksonFilterableSerializer... serializers) {
		SimpleModule module = new SimpleModule();
		for (JacksonFilterableSerializer serializer : serializers) {
			module.addSerializer(serializer);
		}
		// "jackson" leaves out only "age".
		return new ObjectMapper().registerModule(module).setFilterProvider(
				new SimpleFilterProvider().addFilter("jackson", SimpleBeanPropertyFilter.serializeAllExcept("age")));
	}

	/**
	 * A null filter becomes a null supplier.
	 */
	static JacksonFilterableSerializer serializer(Class<?> type, IFieldFilter fieldFilter, IValueFilter valueFilter) {
		JacksonFilterableSerializer serializer = new JacksonFilterableSerializer(type);
		serializer.injectFilter(fieldFilter == null ? null : Suppliers.ofInstance(fieldFilter),
				valueFilter == null ? null : Suppliers.ofInstance(valueFilter), CodecPhase.SERIALIZATION);
		return serializer;
	}

	@Test
	public void fieldFilterLeavesOutRejectedAndKeepsJacksonAnnotations() throws Exception {
		ObjectMapper mapper = mapper(serializer(Person.class, new IFieldFilter() {
			public boolean permit(Class<?> beanClass, String fieldName) {
				return !(beanClass == Person.class && fieldName.equals("secret"));
			}
		}, null));
		// secret is removed by the field filter, ignored by @JsonIgnore and age by the "jackson"
		// filter. Under the Public view, view is also dropped.
		assertEquals("{\"name\":\"ann\",\"view\":\"v\",\"extra\":1}", mapper.writeValueAsString(new Person()));
		assertEquals("{\"name\":\"ann\",\"extra\":1}",
				mapper.writerWithView(Public.class).writeValueAsString(new Person()));
	}

	@Test
	public void valueFilterReplacesDropsAndRetypesValues() throws Exception {
		ObjectMapper mapper = mapper(serializer(Person.class, null, new IValueFilter() {
			public Object process(Class<?> beanClass, String fieldName, Object value) {
				// With NON_NULL, a null secret is left out. view becomes the list ["v"], and other
				// values get "!" appended, so name is "ann!". The expected output keeps "extra":1
				// unchanged.
				if (fieldName.equals("secret")) return null;
				return fieldName.equals("view") ? Collections.singletonList(value) : value + "!";
			}
		}));
		assertEquals("{\"name\":\"ann!\",\"view\":[\"v\"],\"extra\":1}", mapper.writeValueAsString(new Person()));
	}

	@Test
	public void valueFilterReadsTheInnermostBeanFromContext() throws Exception {
		IValueFilter beanName = new IValueFilter() {
			public Object process(Class<?> beanClass, String fieldName, Object value) {
				// Writes the class name of the innermost bean in place of each string.
				return value instanceof String ? LocalContext.getBean().getClass().getSimpleName() : value;
			}
		};
		ObjectMapper mapper = mapper(serializer(Outer.class, null, beanName), serializer(Inner.class, null, beanName));
		// first and last both read "Outer". This means the Inner entry must be popped before last
		// is written.
		assertEquals("{\"first\":\"Outer\",\"inner\":{\"tag\":\"Inner\"},\"last\":\"Outer\"}",
				mapper.writeValueAsString(new Outer()));
		// After the write, no entry is left on the thread.
		assertNull(LocalContext.getBean());
	}

	@Test
	public void withNothingInjectedWritesAsJackson() throws Exception {
		// A mapper without the custom serializer gives the reference output.
		assertEquals(mapper().writeValueAsString(new Person()),
				mapper(new JacksonFilterableSerializer(Person.class)).writeValueAsString(new Person()));
	}

	@Test
	public void filtersAreAskedFromTheSupplierOnEachWrite() throws Exception {
		// The field filter reads this reference on every call. Changing it between writes changes
		// the output only if permit is asked again on each write.
		final AtomicReference<String> rejected = new AtomicReference<String>("name");
		JacksonFilterableSerializer serializer = new JacksonFilterableSerializer(Inner.class);
		serializer.injectFilter(Suppliers.ofInstance(new IFieldFilter() {
			public boolean permit(Class<?> beanClass, String fieldName) {
				return !fieldName.equals(rejected.get());
			}
		}), null, CodecPhase.SERIALIZATION);
		ObjectMapper mapper = mapper(serializer);
		assertEquals("{\"tag\":\"\"}", mapper.writeValueAsString(new Inner()));
		rejected.set("tag");
		assertEquals("{}", mapper.writeValueAsString(new Inner()));
	}

	@Test
	public void failureNamesThePropertyOfTheFilteredArray() throws Exception {
		// With secret rejected, broken is the only property left, and its failure is expected to
		// name ["broken"].
		ObjectMapper mapper = mapper(serializer(Broken.class, new IFieldFilter() {
			public boolean permit(Class<?> beanClass, String fieldName) {
				return !fieldName.equals("secret");
			}
		}, null));
		try {
			mapper.writeValueAsString(new Broken());
			fail();
		} catch (JsonMappingException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("[\"broken\"]"));
		}
		// The context is expected to be empty even after the write throws.
		assertNull(LocalContext.getBean());
	}
}
