/*
 * Mapper used to test both plugins. It extends the base mapper so find's row type can come from
 * its return type, and it carries the logic-delete annotation.
 */
package io.github.ixtedex.nutrient.mybatis.example;

import io.github.ixtedex.nutrient.lang.repository.rds.BaseReadRequest;
import io.github.ixtedex.nutrient.mybatis.annotation.LogicDelete;
import io.github.ixtedex.nutrient.mybatis.repository.mapper.MysqlMybatisRdsMapper;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Select;

/**
 * deleteById uses the class-wide search key column name; deleteByName overrides it with email;
 * purge is not listed.
 */
@LogicDelete(searchKeyColumn = "name", methods = { @LogicDelete.Method(name = "deleteById"),
		@LogicDelete.Method(name = "deleteByName", searchKeyColumn = "email") })
public interface UserMapper extends MysqlMybatisRdsMapper {

	@Delete("delete from users where id = #{id}")
	int deleteById(long id);

	@Delete("delete from users where name = #{name}")
	int deleteByName(String name);

	/**
	 * 不在methods中：直接删除
	 */
	@Delete("delete from users where id = #{id}")
	int purge(long id);

	/**
	 * UserMapper.xml, resultType="map"
	 */
	List<User> find(BaseReadRequest request);

	// Returns a scalar count, not rows, and the tests expect it back as a number.
	@Select("select count(*) from users")
	long count(BaseReadRequest request);
}
