package com.taltavan.common.pool;

/**
 * A factory for creating and initializing objects for a pool
 *
 * @param <T> type of object to be managed by object pool
 */
public interface IPoolableObjectFactory<T> {
    /**
     * Creates an object
     *
     * @return new object
     * @throws Exception
     */
    T makeObject() throws Exception;

    /**
     * Destroys an object to clean up any resources
     *
     * @param obj the object to be destroyed
     * @throws Exception
     */
    void destroyObject(T obj) throws Exception;

    /**
     * Checks if the object is still valid
     *
     * @param obj the object to check
     * @return true if object is still valid otherwise false
     */
    boolean validateObject(T obj);

    /**
     * Initializes an object
     *
     * @param obj the object to initialize
     * @throws Exception
     */
    void activateObject(T obj) throws Exception;

    /**
     * Deactivates an object
     *
     * @param obj the object to passivate
     * @throws Exception
     */
    void passivateObject(T obj) throws Exception;

}
