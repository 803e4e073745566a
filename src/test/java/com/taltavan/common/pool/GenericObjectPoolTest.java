/*
 * These tests drive GenericObjectPool through a factory that records every lifecycle call and can
 * be made to throw on one chosen call. Helpers borrow on separate threads, because the pool lends
 * at most one object per thread. A latch controls how long each of those threads keeps its object,
 * and the tests check waits, reclaiming and lifecycle calls.
 */
package com.taltavan.common.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class GenericObjectPoolTest {

	/**
	 * Upper bound in milliseconds for every wait, so a pool that never lends makes a test fail
	 * rather than hang.
	 */
	private static final long LIMIT = 10000;
	/**
	 * Its count is already zero, so await returns at once; a borrower given this latch ends
	 * straight after borrowing, without returning the object.
	 */
	private static final CountDownLatch OPEN = new CountDownLatch(0);

	/**
	 * The caller's factory: hands out numbered objects, records each call as "what number", and
	 * throws on the call named by fail.
	 */
	static class RecordingFactory implements IPoolableObjectFactory<Integer> {
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		String fail = "";
		private int made;

		/**
		 * The call is recorded before the throw, so count includes the failing call.
		 */
		private void record(String what, Integer obj) throws Exception {
			String call = what + " " + obj;
			this.calls.add(call);
			if (call.equals(this.fail))
				throw new Exception(call);
		}

		int count(String what) {
			int n = 0;
			// Iterates over a copy, because pool threads may still append to the synchronized
			// list.
			for (String call : new ArrayList<String>(this.calls))
				if (call.startsWith(what + " "))
					n++;
			return n;
		}

		public Integer makeObject() throws Exception {
			// The current number is recorded before the increment, so objects are 0, 1, 2. A
			// throwing make leaves made unchanged, so the next make reuses that number.
			record("make", this.made);
			return this.made++;
		}
		public void destroyObject(Integer obj) throws Exception {
			record("destroy", obj);
		}
		public boolean validateObject(Integer obj) {
			return true;
		}
		public void activateObject(Integer obj) throws Exception {
			record("activate", obj);
		}
		public void passivateObject(Integer obj) throws Exception {
			record("passivate", obj);
		}
	}

	/**
	 * Borrows on a new thread, which keeps the object until hold opens and then ends without
	 * returning it; gives what it got.
	 */
	private static Object borrowOnOtherThread(final IObjectPool<?> pool, final CountDownLatch hold) throws InterruptedException {
		final Object[] got = new Object[1];
		final CountDownLatch borrowed = new CountDownLatch(1);
		new Thread(() -> {
			got[0] = pool.borrowObject();
			borrowed.countDown();
			try {
				hold.await();
			} catch (InterruptedException e) {
			}
		}).start();
		// If the borrow never finishes within LIMIT, got[0] is still null and the caller's
		// assertion fails.
		borrowed.await(LIMIT, TimeUnit.MILLISECONDS);
		return got[0];
	}

	private static void awaitWaiting(Thread thread) throws InterruptedException {
		long end = System.currentTimeMillis() + LIMIT;
		// Polls every 5 ms until the thread is in WAITING state, which here means it is blocked
		// inside borrowObject.
		while (thread.getState() != Thread.State.WAITING) {
			if (System.currentTimeMillis() > end)
				fail("borrower never waited");
			Thread.sleep(5);
		}
	}

	@Test
	public void makesAndActivatesObjectsUpFront() {
		RecordingFactory factory = new RecordingFactory();
		new GenericObjectPool<Integer>(factory).close();
		assertEquals(20, factory.count("make"));
		assertEquals(20, factory.count("activate"));

		factory = new RecordingFactory();
		new GenericObjectPool<Integer>(factory, 3).close();
		assertEquals(3, factory.count("make"));

		factory = new RecordingFactory();
		// Fails the second make, which happens during construction; the factory's exception must
		// come back as the PoolException's cause.
		factory.fail = "make 1";
		try {
			new GenericObjectPool<Integer>(factory, 3);
			fail("no PoolException");
		} catch (PoolException e) {
			assertEquals("make 1", e.getCause().getMessage());
		}
	}

	@Test
	public void borrowKeepsOneObjectAThreadAndWaitsWhenAllAreOut() throws Exception {
		final GenericObjectPool<Integer> pool = new GenericObjectPool<Integer>(new RecordingFactory(), 2);
		Integer mine = pool.borrowObject();
		// A second borrow on the same thread returns the object that thread already holds.
		assertSame(mine, pool.borrowObject());
		CountDownLatch hold = new CountDownLatch(1);
		// The other thread keeps its object until hold opens, so both objects of this two-object
		// pool are now out.
		assertNotEquals(mine, borrowOnOtherThread(pool, hold));

		final Integer[] got = new Integer[1];
		Thread waiter = new Thread(() -> got[0] = pool.borrowObject());
		waiter.start();
		awaitWaiting(waiter);
		// Returning mine must wake the blocked waiter and hand it exactly this object.
		pool.returnObject(mine);
		waiter.join(LIMIT);
		assertEquals(mine, got[0]);
		hold.countDown();

		RecordingFactory factory = new RecordingFactory();
		GenericObjectPool<Integer> single = new GenericObjectPool<Integer>(factory, 1);
		// Set after construction, so only the activate done by borrow throws.
		factory.fail = "activate 0";
		try {
			single.borrowObject();
			fail("no PoolException");
		} catch (PoolException e) {
		}
		factory.fail = "";
		// The object whose activation failed must still be lendable.
		assertEquals(0, borrowOnOtherThread(single, OPEN));
	}

	@Test
	public void returnPassivatesAndFreesTheSlot() throws Exception {
		RecordingFactory factory = new RecordingFactory();
		GenericObjectPool<Integer> pool = new GenericObjectPool<Integer>(factory, 1);
		Integer obj = pool.borrowObject();
		// A null return is ignored, with no passivate call.
		pool.returnObject(null);
		assertEquals(0, factory.count("passivate"));
		pool.returnObject(obj);
		assertEquals(1, factory.count("passivate"));
		assertEquals(obj, borrowOnOtherThread(pool, OPEN));

		factory = new RecordingFactory();
		factory.fail = "passivate 0";
		pool = new GenericObjectPool<Integer>(factory, 1);
		obj = pool.borrowObject();
		try {
			pool.returnObject(obj);
			fail("no PoolException");
		} catch (PoolException e) {
			assertEquals("passivate 0", e.getCause().getMessage());
		}
		// The object is lent again even though its passivate threw.
		assertEquals(obj, borrowOnOtherThread(pool, OPEN));
	}

	@Test
	public void objectComesBackWhenItsBorrowerEnds() throws Exception {
		GenericObjectPool<Integer> pool = new GenericObjectPool<Integer>(new RecordingFactory(), 1);
		Object first = borrowOnOtherThread(pool, OPEN);
		assertEquals(first, borrowOnOtherThread(pool, OPEN));
	}

	@Test
	public void objectIsReclaimedAfterTheTimeout() throws Exception {
		// With a 200 timeout, the object is lent again while its first borrower is still alive.
		GenericObjectPool<Integer> pool = new GenericObjectPool<Integer>(new RecordingFactory(), 1, 200);
		CountDownLatch hold = new CountDownLatch(1);
		Object kept = borrowOnOtherThread(pool, hold);
		Object reclaimed = borrowOnOtherThread(pool, OPEN);
		hold.countDown();
		assertEquals(kept, reclaimed);
	}

	@Test
	public void closeDestroysEveryObjectPastAFailure() {
		RecordingFactory factory = new RecordingFactory();
		factory.fail = "destroy 0";
		new GenericObjectPool<Integer>(factory, 3).close();
		// Entries 0 to 5 are the make and activate calls for three objects. Destroy is still
		// called on 1 and 2 after destroy 0 throws.
		assertEquals(Arrays.asList("destroy 0", "destroy 1", "destroy 2"), factory.calls.subList(6, 9));
	}

	@Test
	public void poolOverACallersListLendsThoseObjects() throws Exception {
		GenericObjectPool<String> pool = new GenericObjectPool<String>(Arrays.asList("a", "b"), 0);
		// Objects from the caller's list are lent in list order.
		assertEquals("a", pool.borrowObject());
		assertEquals("b", borrowOnOtherThread(pool, OPEN));
		pool.close();
	}
}
