/*
 * Converts snake case to camel case: is_deleted splits into is and deleted and becomes isDeleted;
 * names without underscores return unchanged.
 */
package io.github.ixtedex.nutrient.lang.util;

public class StringUtils {

	/**
	 * user_name -> userName，已是驼峰的保持不变
	 */
	public static String snakeToCamel(String name) {
		String[] parts = name.split("_");
		StringBuilder sb = new StringBuilder(name.length()).append(parts[0]);
		for (int i = 1; i < parts.length; i++) {
			sb.append(org.springframework.util.StringUtils.capitalize(parts[i]));
		}
		return sb.toString();
	}
}
