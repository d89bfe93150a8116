/*
 * Carries the download queue's job count, posted on the bus.
 */
package com.obdarix.manga.download;

public class QueueSizeEvent {
  final public int size;

  public QueueSizeEvent(int size) {
    this.size = size;
  }
}
