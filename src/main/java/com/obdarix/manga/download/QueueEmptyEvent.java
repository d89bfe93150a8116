package com.obdarix.manga.download;

/**
 * Posted by {@link MangaDownloadTaskService} when there are no more downloads to be done
 */
public class QueueEmptyEvent {
}
