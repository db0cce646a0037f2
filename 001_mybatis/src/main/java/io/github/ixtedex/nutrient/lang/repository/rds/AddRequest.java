/*
 * Immutable pair of a target table name and the row data to add to it.
 */
package io.github.ixtedex.nutrient.lang.repository.rds;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * 向tableName表新增一条数据
 */
@Getter
@ToString
@AllArgsConstructor
public class AddRequest {

	private final String tableName;
	private final Object data;
}
