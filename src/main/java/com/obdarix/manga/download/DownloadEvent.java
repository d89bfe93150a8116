package com.obdarix.manga.download;

import com.obdarix.manga.models.Download_Struct;

/**
 * Event that is posted when a download is finished
 *
 */
public class DownloadEvent {

	
	/**
	 * Getters delegate to the finished struct, which is also used for delete jobs.
	 */
	public final Download_Struct struct;

	public DownloadEvent(Download_Struct struct) {
		this.struct = struct;
	}
	
	public int getPos() {
		return struct.get_POS();
	}
	
	public boolean isDownload() {
		return struct.isDownload();
	}
	
	public int getTag() {
		return struct.getTag();
	}
}
