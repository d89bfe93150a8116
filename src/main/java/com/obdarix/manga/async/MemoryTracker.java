package com.obdarix.manga.async;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the bytes of the bitmaps the app tracks.
 */
public class MemoryTracker {
	private static final AtomicLong trackedBytes = new AtomicLong();

	public static void addBytes(int bytes) {
		// Atomic, so adds from several threads are never lost; a negative count subtracts.
		trackedBytes.addAndGet(bytes);
	}
}
