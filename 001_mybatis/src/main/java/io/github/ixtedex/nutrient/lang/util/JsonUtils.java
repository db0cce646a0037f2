/*
 * Holds one shared Jackson mapper that ignores unknown properties and writes dates and
 * LocalDateTime values with a single pattern.
 */
package io.github.ixtedex.nutrient.lang.util;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import lombok.Getter;
import lombok.SneakyThrows;

public class JsonUtils {

	private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

	@Getter
	private static final ObjectMapper objectMapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.setDateFormat(new SimpleDateFormat(DATE_TIME_PATTERN))
			.registerModule(new JavaTimeModule());

	static {
		// Without this override, JavaTimeModule writes LocalDateTime in its own default form, not
		// the pattern used for Date.
		objectMapper.configOverride(LocalDateTime.class).setFormat(JsonFormat.Value.forPattern(DATE_TIME_PATTERN));
	}

	/**
	 * Jackson's checked processing exception is rethrown unchecked, so callers need no throws
	 * clause.
	 */
	@SneakyThrows
	public static String serialize(Object object) {
		return objectMapper.writeValueAsString(object);
	}
}
