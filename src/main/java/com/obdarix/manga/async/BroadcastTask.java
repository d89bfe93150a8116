/*
 * Runs a BackgroundTask on the TaskManager's handler and sends the same state-changed broadcast
 * through the stored Context when the task starts, finishes or is cancelled, so receivers can
 * re-read task state after each transition. When the object is finalized it asks the host to drop
 * the entry keyed by its hashCode.
 */
package com.obdarix.manga.async;

import android.content.Context;
import android.content.Intent;

public abstract class BroadcastTask<Params, Progress, Result> extends
	BackgroundTask<Params, Progress, Result> {
	private final Context context;
	private final TaskManager host;
	private final String tag;
	
	public BroadcastTask(Context context, TaskManager host) {	
		this(context, host, null);
	}
	
	public BroadcastTask(Context context, TaskManager host, String customTag) {
		// The host must be non-null, because its handler is read before any field is set.
		super(host.getHandler());
		this.host = host;
		this.context = context;
		this.tag = customTag;
	}
	
	@Override 
	protected void finalize() throws Throwable {
	    host.removeTask(hashCode());
	    super.finalize();
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		
		Intent intent = new Intent("com.lordalia.mangahere.TASK_STATE_CHANGED");
		context.sendBroadcast(intent);
	}
	
	@Override
	protected void onPostExecute(Result result) {
		super.onPostExecute(result);
		Intent intent = new Intent("com.lordalia.mangahere.TASK_STATE_CHANGED");
		context.sendBroadcast(intent);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		Intent intent = new Intent("com.lordalia.mangahere.TASK_STATE_CHANGED");
		context.sendBroadcast(intent);
	}
}
