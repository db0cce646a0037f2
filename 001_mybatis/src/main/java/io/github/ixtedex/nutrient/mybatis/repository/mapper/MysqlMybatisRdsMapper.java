package io.github.ixtedex.nutrient.mybatis.repository.mapper;

/**
 * Mapper接口的基础接口：其方法的返回类型可作为{@code BaseReadRequest}查询结果的目标类型
 */
public interface MysqlMybatisRdsMapper {

}
