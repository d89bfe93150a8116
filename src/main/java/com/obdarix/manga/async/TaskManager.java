package com.obdarix.manga.async;

import android.os.Handler;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

/**
 * Simple class to handle tasks
 */
public class TaskManager {
  
  private static TaskManager instance;
  private final ArrayList<BackgroundTask<?, ?, ?>> tasks = new ArrayList<BackgroundTask<?, ?, ?>>();
  private final Handler handler;

  TaskManager() {
    this(new Handler());
  }

  TaskManager(Handler handler) {
    this.handler = handler;
  }

  /**
   * Adds a new task and, if requested, executes it right away without parameters.
   * Returns the id of the task.
   */
  @SuppressWarnings("unchecked")
  public <T> int addTask(BackgroundTask<T, ?, ?> task, boolean postExecution, T... backgroundTaskExecuteParams) {
    // The id is the identity hash code unless the task overrides hashCode; two tasks with equal
    // hashes would collide in findTask.
    int id = task.hashCode();
    
    tasks.add(task);
    
    // The varargs passed in are not forwarded; postResult runs the task with no parameters.
    if (postExecution)
      postResult(id);
    
    return id;
  }
  
  public void cancelAll() {
    for (BackgroundTask<?, ?, ?> task : getTasks()) {
      task.cancel(true);
    }
    // Cancelled tasks are removed in one pass; getTasks iterates a copy so cancel cannot disturb
    // the loop.
    tasks.clear();
  }
  
  /**
   * Executes the task with the given id, passing null when no params are given.
   * Returns false if no such task is registered.
   */
  @SuppressWarnings("unchecked")
  public <T> boolean postResult(int taskId, final T... paramsList) {
    BackgroundTask task = findTask(taskId);
    if (task != null) {
      // An empty vararg array becomes null, so doInBackground may receive a null params array.
      task.execute(paramsList == null || paramsList.length == 0 ? null : paramsList);
      return true;
    }
    return false;
  }

  public Handler getHandler() {
    return handler;
  }
  
  public ArrayList<BackgroundTask<?, ?, ?>> getTasks() {
    // A copy, so callers can iterate while tasks are added or removed.
    return new ArrayList<BackgroundTask<?,?,?>>(tasks);
  }
  
  public void removeTask(int taskId) {
    try {
      // A missing id passes null to remove, which removes nothing.
      tasks.remove(findTask(taskId));
    } catch (ConcurrentModificationException e) {
      // ignored
    }
  }
  
  @SuppressWarnings({ "rawtypes", "unchecked" })
private <T> BackgroundTask<?, ?, ?> findTask(int taskId) {
    for (BackgroundTask task : getTasks()) {
      if (taskId == task.hashCode())
        return task;
    }
    return null;
  }
  
  /**
   * Returns the singleton instance of the {@link TaskManager} object.
   */
  public static TaskManager getInstance() {
    // Lazy and unsynchronized; the first call must come from a Looper thread because of new
    // Handler().
    if (instance == null) 
      instance = new TaskManager();
    return instance;
  }
}
