package io.github.ixtedex.nutrient.lang.concurrent.lock;

/**
 * 分布式锁
 */
public interface DistributedLock {

}
