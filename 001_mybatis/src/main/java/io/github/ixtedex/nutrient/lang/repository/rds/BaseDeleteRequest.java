/*
 * Mutable delete options that the tests fill in before handing them to the logic-delete request
 * holder.
 */
package io.github.ixtedex.nutrient.lang.repository.rds;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class BaseDeleteRequest {

	/**
	 * 删除前是否备份将被删除的数据
	 */
	private Boolean logicDelete;
	private String searchKeyColumn;
}
