/*
 * Builds a NullableTuple2 with both type arguments inferred from the given values.
 */
package io.github.ixtedex.nutrient.lang.tuple;

public class NullableTuples {

	public static <T1, T2> NullableTuple2<T1, T2> of(T1 t1, T2 t2) {
		return new NullableTuple2<>(t1, t2);
	}
}
