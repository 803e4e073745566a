/*
 * Lending contract: borrow an object, give it back, then close to release everything.
 */
package com.taltavan.common.pool;

public interface IObjectPool<T> {
	public T borrowObject();
	public void returnObject(T obj);
	public void close();
}
