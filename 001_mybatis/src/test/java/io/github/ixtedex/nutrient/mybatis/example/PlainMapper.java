/*
 * Mapper with no logic-delete annotation and no base interface, so the tests use it for plain
 * deletes and typed reads.
 */
package io.github.ixtedex.nutrient.mybatis.example;

import io.github.ixtedex.nutrient.lang.repository.rds.BaseReadRequest;

import java.util.List;

import org.apache.ibatis.annotations.Delete;

/**
 * 没有@LogicDelete，也不继承MysqlMybatisRdsMapper
 */
public interface PlainMapper {

	@Delete("delete from users where id = #{id}")
	int deleteById(long id);

	/**
	 * PlainMapper.xml, resultType="map"
	 */
	List<User> find(BaseReadRequest request);
}
