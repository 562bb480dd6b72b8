package com.valritor.nuts;

import java.util.LinkedList;

public class WorkQueue
{
	private final PoolWorker[] threads;
	private final LinkedList<Runnable> queue;

	/**
	 * Workers start immediately and loop forever. Nothing stops them.
	 */
	public WorkQueue(int nThreads)
	{
		queue = new LinkedList<Runnable>();
		threads = new PoolWorker[nThreads];

		for(int i=0; i<nThreads; i++)
		{
			threads[i] = new PoolWorker();
			threads[i].start();
		}
	}

	public void execute(Runnable r)
	{
		synchronized(queue)
		{
			queue.addLast(r);
			// notify wakes a single waiting worker, which is enough because each execute adds one
			// task.
			queue.notify();
		}
	}

	private class PoolWorker extends Thread
	{
		@Override
		public void run()
		{
			Runnable r;
			while (true)
			{
				synchronized(queue)
				{
					// Waiting in a loop guards against spurious wakeups, and an interrupt does not
					// end the worker.
					while (queue.isEmpty())
					{
						try
						{
							queue.wait();
						}
						catch (InterruptedException ignored)
						{
							//just moving on
						}
					}
					r = queue.removeFirst();
				}
				// The task runs outside the lock so other workers can take tasks meanwhile. An
				// exception thrown by a task ends only that task, not the worker thread.
				try
				{
					r.run();
				}
				catch (RuntimeException ignored)
				{
					//just moving on to the next task
				}
			}
		}
	}
}
