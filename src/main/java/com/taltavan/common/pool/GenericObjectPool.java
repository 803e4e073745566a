/*
 * Keeps a fixed set of objects and lends each calling thread at most one at a time. A semaphore
 * sized to the object count limits concurrent borrowers, and idleObjects holds the indexes into
 * objects of those not lent out. borrowObject gives a thread the object it already holds, or else
 * takes the first idle index and starts a GenericObjectTrack thread that hands the object back
 * when the borrower ends or the timeout passes. returnObject puts the index back, stops that
 * tracker and releases a permit. A JVM shutdown hook calls close, which destroys every object
 * through the factory.
 */
package com.taltavan.common.pool;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class GenericObjectPool<T> implements IObjectPool<T> {
	
	/**
	 * The object this thread currently holds, so that repeated borrowObject calls from one thread
	 * return it without taking another permit.
	 */
	private ThreadLocal<T> objectHolder = new ThreadLocal<T>();
	/**
	 * The tracker started for this thread's current borrow; returnObject interrupts it so it stops
	 * waiting.
	 */
	private ThreadLocal<Thread> track = new ThreadLocal<Thread>();
	private static final int MAX_OBJECTS = 20;
	private Semaphore semaphore;
	private IPoolableObjectFactory<T> factory;
	private List<T> objects;
	/**
	 * Borrowing takes from the front and returning appends at the end, so idle objects are reused
	 * in first-in, first-out order.
	 */
	private List<Integer> idleObjects;
	/**
	 * Passed to Thread.join in milliseconds; 0 makes the tracker wait until the borrowing thread
	 * ends.
	 */
	private int timeout;
	private Thread shutdownHook;

	public GenericObjectPool(IPoolableObjectFactory<T> factory) {
		this(factory, MAX_OBJECTS);
	}
	public GenericObjectPool(IPoolableObjectFactory<T> factory, int maxObjects) {
		this(factory, maxObjects, 0);
	}
	public GenericObjectPool(IPoolableObjectFactory<T> factory, int maxObjects, int timeout) {
		this.timeout = timeout;
		this.factory = factory;
		this.semaphore = new Semaphore(maxObjects);
		this.objects = new ArrayList<T>();
		this.idleObjects = new ArrayList<Integer>();
		// Every object is made and activated up front; any failure aborts construction with
		// PoolException.
		for (int i = 0; i < maxObjects; i++) {
			T obj;
			try {
				obj = this.factory.makeObject();
				this.factory.activateObject(obj);
			} catch (Exception e) {
				throw new PoolException("make or activate object failure", e);
			}
			this.objects.add(obj);
			this.idleObjects.add(i);
		}
		
		// Registered so objects are still destroyed at JVM exit if close was never called.
		shutdownHook = new Thread(new Runnable() {
			
			@Override
			public void run() {
				close();
			}
		});
		Runtime.getRuntime().addShutdownHook(shutdownHook);
		
	}
	
	/**use externally supplied objects **/
	public GenericObjectPool(List<T> objects, int timeout) {
		// No factory is set here, so activation, passivation and destruction are all skipped.
		this.timeout = timeout;
		// An empty list gives zero permits, so borrowObject then blocks.
		int maxObjects = objects.size();
		this.semaphore = new Semaphore(maxObjects);
		this.objects = new ArrayList<T>();
		this.idleObjects = new ArrayList<Integer>();
		for (int i = 0; i < maxObjects; i++) {
			this.objects.add(objects.get(i));
			this.idleObjects.add(i);
		}
		
		shutdownHook = new Thread(new Runnable() {
			
			@Override
			public void run() {
				close();
			}
		});
		Runtime.getRuntime().addShutdownHook(shutdownHook);
	}
	
	@Override
	public T borrowObject() {
		T obj = this.objectHolder.get();
		if (obj != null)
			return obj;

		// Blocks until a permit is free; an interrupt while waiting becomes PoolException.
		acquireSemaphore();

		synchronized (this) {
			if (this.idleObjects.size() > 0) {
				int index = this.idleObjects.get(0);
				obj = this.objects.get(index);
				if (this.factory != null) {
					try {
						this.factory.activateObject(obj);
					} catch (Exception e) {
						// The permit is given back because nothing was lent.
						releaseSemaphore();
						throw new PoolException("activate object failure", e);
					}
				}
				this.idleObjects.remove(0);
				// With timeout 5000, the object returns after 5 s or when the borrower ends,
				// whichever comes first.
				Thread thread = new Thread(new GenericObjectTrack(this, Thread.currentThread(), obj, this.timeout));
				thread.start();
				this.track.set(thread);
				this.objectHolder.set(obj);
				return obj;
			} else {
				// With no idle index, a factory-backed pool grows by one object appended at the
				// end of the list.
				if (this.factory != null) {
					try {
						obj = this.factory.makeObject();
						this.factory.activateObject(obj);
					} catch (Exception e) {
						releaseSemaphore();
						throw new PoolException("make or activate object failure", e);
					}
					this.objects.add(obj);
					
					Thread thread = new Thread(new GenericObjectTrack(this, Thread.currentThread(), obj, this.timeout));
					thread.start();
					this.track.set(thread);
					
					this.objectHolder.set(obj);
					
					return obj;
				}
				return null;
			}
		}
	}

	@Override
	public void returnObject(T obj) {		
		synchronized (this) {
			if (obj == null)
				return;
			
			// The contains check keeps a repeated return from adding the same index twice.
			int index = this.objects.indexOf(obj);
			if (!this.idleObjects.contains(index))
				this.idleObjects.add(index);
			this.objectHolder.remove();
			
			Thread track = this.track.get();
			// Interrupting ends the tracker's join, so it exits without returning the object
			// again.
			if (track != null)
				track.interrupt();
			
			try {
				if (this.factory != null)
					this.factory.passivateObject(obj);
			} catch (Exception e) {
				throw new PoolException("make or activate object failure", e);
			} finally {
				// Runs even when passivation throws, so the permit is never lost.
				releaseSemaphore();
			}
		}
	}

	@Override
	public void close() {
		try {
			// Throws IllegalStateException while the JVM is already shutting down, as when the
			// hook itself calls close; that is ignored.
			Runtime.getRuntime().removeShutdownHook(shutdownHook);
		} catch (Exception e) {
		}
		if (this.factory != null) {
			// Objects still lent out are destroyed too; each failure is printed and the loop goes
			// on.
			for (T obj : this.objects) {
				try {
					this.factory.destroyObject(obj);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void acquireSemaphore() {
		try {
			this.semaphore.acquire();
		} catch (InterruptedException e) {
			throw new PoolException("acquire semaphore failure", e);
		}
	}
	
	private void releaseSemaphore() {
		this.semaphore.release();
	}

}
