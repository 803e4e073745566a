/*
 * Builds a pool of two strings from an anonymous factory that numbers each object it makes. Two
 * named threads each borrow one string, print it and return it. The main thread waits for both
 * threads before closing the pool, and the factory prints each object that close destroys.
 */
import com.taltavan.common.pool.GenericObjectPool;
import com.taltavan.common.pool.IPoolableObjectFactory;

/**
 * Hands a small factory to a pool of two objects, borrows from two threads, returns, closes.
 */
public class PoolExample {

	public static void main(String[] args) throws Exception {
		final GenericObjectPool<String> pool = new GenericObjectPool<String>(new IPoolableObjectFactory<String>() {
			// Counts objects made so far; it is pre-incremented, so the first string is "object
			// 1".
			private int made;

			public String makeObject() {
				return "object " + (++this.made);
			}
			public void destroyObject(String obj) {
				System.out.println("destroyed " + obj);
			}
			public boolean validateObject(String obj) {
				return true;
			}
			public void activateObject(String obj) {
			}
			public void passivateObject(String obj) {
			}
		}, 2);

		Runnable job = () -> {
			String obj = pool.borrowObject();
			System.out.println(Thread.currentThread().getName() + " borrowed " + obj);
			pool.returnObject(obj);
		};
		Thread first = new Thread(job, "first");
		Thread second = new Thread(job, "second");
		first.start();
		second.start();
		// Both joins must finish before close, so no borrower still holds an object when the pool
		// is torn down.
		first.join();
		second.join();
		pool.close();
	}
}
