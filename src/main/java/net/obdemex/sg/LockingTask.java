package net.obdemex.sg;

import java.util.concurrent.Executor;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs its task at most once at a time. A call that finds the lock taken is dropped, not queued.
 */
public class LockingTask implements Runnable {

	private Runnable nestedTask = null;
	private final Lock lock = new ReentrantLock();
	
	public LockingTask() {
		super();
	}
	
	public LockingTask(Runnable nestedTask) {
		super();
		this.nestedTask = nestedTask;
	}

	private final Runnable wrappingRunable = new Runnable() {
		
		@Override
		public void run() {
			if (lock.tryLock()) {
				try {
					LockingTask.this.run();
				} finally {
					lock.unlock();
				}
			}
		}
	};
	
	public final void sync() {
		wrappingRunable.run();
	}
	
	public final void async(Executor executor) {
		// Nothing is queued while a run holds the lock. The lock is released before the hand-off,
		// so the executor's thread, which takes it again inside wrappingRunable, never finds it
		// still held by this caller and skips the run.
		if (lock.tryLock()) {
			lock.unlock();
			executor.execute(wrappingRunable);
		}
	}
	
	/**
	 * Subclasses may override this. By default it runs nestedTask if one was given.
	 */
	@Override
	public void run() {
		if (nestedTask != null) {
			nestedTask.run();
		}
	}

}
