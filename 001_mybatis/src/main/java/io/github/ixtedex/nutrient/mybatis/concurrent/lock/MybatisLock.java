package io.github.ixtedex.nutrient.mybatis.concurrent.lock;

import io.github.ixtedex.nutrient.lang.concurrent.lock.DistributedLock;

/**
 * 基于Mybatis的锁
 */
public interface MybatisLock extends DistributedLock {

}
