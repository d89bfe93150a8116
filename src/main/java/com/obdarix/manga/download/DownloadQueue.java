/*
 * Keeps chapter download jobs in an in-memory task queue, with a parallel list of their structs
 * that screens can read. Each enqueue adds to both lists, posts the new size on the Otto bus and
 * starts the download service. remove drops the head of both lists and posts the size again, so
 * the two lists stay in the same order.
 */
package com.obdarix.manga.download;

import android.content.Context;
import android.content.Intent;

import com.obdarix.manga.models.Download_Struct;
import com.google.gson.Gson;
import com.squareup.otto.Bus;
import com.squareup.otto.Produce;
import com.squareup.tape.InMemoryObjectQueue;
import com.squareup.tape.ObjectQueue;
import com.squareup.tape.Task;
import com.squareup.tape.TaskQueue;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulate the downloads
 */

public class DownloadQueue extends TaskQueue {

	  private final Context context;
	  private final Bus bus;
	  private List<Download_Struct> pending = new ArrayList<Download_Struct>();
	  
	/**
	 * Sends the inherited add through enqueue so tracking and the service start are not skipped.
	 * enqueue calls super.add, so it does not loop back here.
	 */
	@Override
	public void add(Task task) {
		enqueue((DownloadJob) task);
	}
	
	
	  private DownloadQueue(ObjectQueue<DownloadJob> delegate, Context context, Bus bus) {
	    super(delegate);
	    this.context = context;
	    this.bus = bus;
	    bus.register(this);
	    if(size() > 0){
	    	startDownloadService();
	    }
	  }

	  private void startDownloadService() {
	    context.startService(new Intent(context, MangaDownloadTaskService.class));
	  }

	  
	  
	  public void enqueue(DownloadJob job) {
		  
		pending.add(job.getStruct());
	    super.add(job);

	    bus.post(produceSizeChanged());
	    startDownloadService();
	  }
	  
	  /**
	   * Returns the live list, not a copy.
	   */
	  public List<Download_Struct> getPendingStructs() {
			return pending;
	  }

	  @Override
	  public void remove() {
	    super.remove();
	    pending.remove(0);
	    bus.post(produceSizeChanged());
	  }

	  /**
	   * Otto calls this producer when a subscriber registers, which gives that subscriber the
	   * current size at once.
	   */
	  @Produce
	  public QueueSizeEvent produceSizeChanged() {
	    return new QueueSizeEvent(size());
	  }

	  public static DownloadQueue create(Context context, Gson gson, Bus bus) {
	    ObjectQueue<DownloadJob> delegate = new InMemoryObjectQueue<DownloadJob>();

	    return new DownloadQueue(delegate, context, bus);
	  }
	}
