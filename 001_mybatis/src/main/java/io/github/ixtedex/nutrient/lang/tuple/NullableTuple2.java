/*
 * Immutable holder of two values of any types, either of which may be null.
 */
package io.github.ixtedex.nutrient.lang.tuple;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * 两个值的元组，值可以为null
 */
@Getter
@ToString
@AllArgsConstructor
public class NullableTuple2<T1, T2> {

	private final T1 t1;
	private final T2 t2;
}
