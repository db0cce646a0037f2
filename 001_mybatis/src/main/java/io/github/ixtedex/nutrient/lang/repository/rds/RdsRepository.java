/*
 * Has one abstract method, so a lambda or method reference like list::addAll implements it.
 */
package io.github.ixtedex.nutrient.lang.repository.rds;

import java.util.List;

/**
 * 关系数据库的存储，由使用方实现
 */
public interface RdsRepository {

	void addBatch(List<AddRequest> requests);
}
