package com.obdarix.manga.async;

import android.os.Handler;

import java.util.concurrent.ExecutorService;

/**
 * Generic class implementing a task to perform in a worker thread
 */
public abstract class BackgroundTask<Param, Progress, Result> {

	/**
	 * Read from the UI thread and worker without synchronization.
	 */
	private boolean cancelled;
	private Status status = Status.PENDING;
	private final ExecutorService executor;
	private Thread worker;
	private final Runnable workerRunnable;
	private final Handler handler;
	private Param[] params;

	/**
	 * new Handler() binds to the calling thread's Looper, so this constructor must run on a thread
	 * that has one, normally the UI thread.
	 */
	public BackgroundTask() {
		this(new Handler(), null);
	}

	public BackgroundTask(Handler handler) {
		this(handler, null);
	}

	public BackgroundTask(Handler handler, ExecutorService executor) {
		if (handler == null)
			throw new NullPointerException();
		this.handler = handler;
		this.executor = executor;
		workerRunnable = new WorkerRunnable();
	}

	/**
	 * Attempts to cancel execution of this task. 
	 */
	public void cancel(boolean mayInterruptIfRunning) {
		cancelled = true;
		// Only a thread created by this task is interrupted; work handed to an executor keeps
		// running.
		if (executor == null && worker != null)
			//attempt to interrupt the asyncronous task
			//if running
			worker.interrupt(); 
		onCancelled();
		// Marking FINISHED here makes any later execute throw, even if the worker still posts a
		// result.
		status = Status.FINISHED;
	}

	/**
	 * Start the task execution
	 */
	@SuppressWarnings("unchecked")
	public BackgroundTask<Param, Progress, Result> execute(final Param... params) {
		// PENDING is the only state that proceeds; each instance runs once.
		switch (status) {
		case RUNNING:
			throw new IllegalStateException("Cannot execute task: the task is already running.");
		case FINISHED:
			throw new IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)");
		}

		status = Status.RUNNING;
		// onPreExecute and thread start are posted, so they run after execute returns, on the
		// handler thread; a task cancelled before then never starts.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (isCancelled())
					return;
				onPreExecute();
				BackgroundTask.this.params = params;
				if (executor != null)
					executor.execute(workerRunnable);
				else {
					worker = new Thread(workerRunnable);
					worker.start();
				}
			}
		});
		return this;
	}

	@SuppressWarnings("unused")
	/**
	 * Runs on the UI thread before {@link #doInBackground}.
	 */
	protected void onPreExecute() {}

	@SuppressWarnings("unused")
	/**
	 * Override this method to perform a computation on a background thread.
	 */
	protected abstract Result doInBackground(Param... params);

	@SuppressWarnings("unused")
	/**
	 * Runs on the UI thread after {@link #doInBackground}.
	 */
	protected void onPostExecute(Result result) {}

	@SuppressWarnings("unused")
	/**
	 * Runs on the UI thread after {@link #cancel(boolean)} is invoked.
	 */
	protected void onCancelled() {}

	@SuppressWarnings("unused")
	/**
	 * Runs on the UI thread after {@link #cancel(boolean)} is invoked and {@link #doInBackground}
	 * returns a result.
	 */
	protected void onCancelledResult(Result result) {}

	@SuppressWarnings("unused")
	/**
	 * Runs on the UI thread after {@link #publishProgress} is invoked.
	 */
	protected void onProgressUpdate(Progress... values) {}

	/**
	 * Transmits progress 
	 */
	protected final void publishProgress(Progress... values) {
		if (!isCancelled())
			handler.post(new ProgressPoster(values));
	}

	/**
	 * Indicates whether this task was cancelled before completion.
	 */
	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Some valid status helpers for this class
	 */
	public enum Status {
		/** Indicates that the task is ruynning. */
		RUNNING,

		/** Indicates that the task has not been executed yet. */
		PENDING,

		/** Indicates that execute() has finished. */
		FINISHED
	}

	private final class WorkerRunnable implements Runnable {
		@Override
		public void run() {
			final Result result = doInBackground(params);
			// The result is posted back so onPostExecute runs on the handler thread, not the
			// worker.
			handler.post(new ResultPoster(result));
		}
	}

	private final class ResultPoster implements Runnable {
		private final Result result;

		private ResultPoster(final Result result) {
			this.result = result;
		}

		@Override
		public void run() {
			// A cancelled task gets onCancelledResult instead of onPostExecute; the result is
			// never dropped silently.
			if (isCancelled())
				onCancelledResult(result);
			else
				onPostExecute(result);
			status = Status.FINISHED;
		}
	}

	private final class ProgressPoster implements Runnable {
		private final Progress[] progressValues;

		private ProgressPoster(final Progress... progressValues) {
			this.progressValues = progressValues;
		}

		@Override
		public void run() {
			if (!isCancelled())
				onProgressUpdate(progressValues);
		}
	}
}
