/*
 * Declares a runtime annotation for mapper interfaces that lists which methods back up rows before
 * deleting them and which column supplies the search key. A method's non-empty searchKeyColumn
 * wins over the type-level one, and the empty string means unset.
 */
package io.github.ixtedex.nutrient.mybatis.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * 标注在Mapper接口上<br>
 * 用于在删除数据时，同时将其备份到另外的表保留<br>
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LogicDelete {

	String DEFAULT_SEARCH_KEY_COLUMN = "";

	Method[] methods() default {};

	String searchKeyColumn() default DEFAULT_SEARCH_KEY_COLUMN;

	/**
	 * 
	 * 与{@link LogicDelete#searchKeyColumn()}的关系：<br>
	 * 1.methods中的是最优先的<br>
	 * 2.上层定义了就获取不到下层的<br>
	 * 
	 */
	@interface Method {

		String name();

		/**
		 * 会覆盖{@link LogicDelete#searchKeyColumn()}
		 */
		String searchKeyColumn() default DEFAULT_SEARCH_KEY_COLUMN;
	}

}
