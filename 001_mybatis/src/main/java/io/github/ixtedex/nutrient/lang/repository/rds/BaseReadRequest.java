package io.github.ixtedex.nutrient.lang.repository.rds;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 查询请求，子类加入查询条件
 */
@Getter
@Setter
@ToString
public class BaseReadRequest {

	/**
	 * 查询结果的每一行转换成的类型
	 */
	private Class<?> actualReturnType;
}
