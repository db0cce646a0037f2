/*
 * Finds the per-row type of a method's result: the element class for a parameterised collection,
 * otherwise the declared return class.
 */
package io.github.ixtedex.nutrient.lang.util;

import java.lang.reflect.Method;

import org.springframework.core.ResolvableType;

public class ClassUtils {

	/**
	 * 集合返回其元素类型（List&lt;User&gt; -> User），否则返回返回类型本身
	 */
	public static Class<?> getActualReturnType(Method method) {
		ResolvableType returnType = ResolvableType.forMethodReturnType(method);
		Class<?> elementType = returnType.asCollection().resolveGeneric();
		// A raw List has no resolvable generic, so it falls back to List itself; a primitive long
		// stays long.
		return elementType != null ? elementType : returnType.resolve();
	}
}
