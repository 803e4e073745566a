/*
 * Waits on its own thread for a borrowing thread to end, or for the timeout to pass, then returns
 * the object; an interrupt means it was already returned.
 */
package com.taltavan.common.pool;

class GenericObjectTrack implements Runnable {
	
	private GenericObjectPool pool;
	private Thread thread;
	private Object obj;
	private int timeout;
	
	public GenericObjectTrack(GenericObjectPool pool, Thread thread, Object obj, int timeout) {
		this.pool = pool;
		this.thread = thread;
		this.obj = obj;
		this.timeout = timeout;
	}

	@Override
	public void run() {
		try {
			this.thread.join(this.timeout);
		} catch (InterruptedException e) {
			return;
		}
		this.pool.returnObject(this.obj);
	}

}
