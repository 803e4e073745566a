/*
 * Unchecked wrapper that lets factory and semaphore failures escape pool calls without declared
 * exceptions.
 */
package com.taltavan.common.pool;

public class PoolException extends RuntimeException {

	private static final long serialVersionUID = -2534909618417844753L;
	
	public PoolException(String message, Throwable cause) {
		super(message, cause);
	}

}
