/*
 * Decides whether a file on disk holds a usable image. It first asks BitmapFactory for the bounds
 * only, which reads the header without allocating pixels and yields the MIME type. JPEG and PNG
 * files are then compared byte for byte against fixed leading and trailing markers, so a file cut
 * off mid-download fails even though its header decodes. Other formats pass when the reported
 * width and height are both positive.
 */
package com.obdarix.manga.async;

import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ImageValidator {
    private static final byte[] pngHeader = new byte[] {
        (byte) 0x89, (byte) 0x50, (byte) 0x4E, (byte) 0x47,
        (byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A
    };

    private static final byte[] pngTrailer = new byte[] {
        (byte) 0x49, (byte) 0x45, (byte) 0x4E, (byte) 0x44,
        (byte) 0xAE, (byte) 0x42, (byte) 0x60, (byte) 0x82
    };

    private static final byte[] jpegHeader = new byte[] {
        (byte) 0xFF, (byte) 0xD8
    };

    private static final byte[] jpegTrailer = new byte[] {
        (byte) 0xFF, (byte) 0xD9
    };

    public static boolean isValidImage(File file) {
        if (file == null) {
            return false;
        }

        String path = file.getPath();
        return isDecodableImage(path);
    }

    public static boolean isDecodableImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        String mimeType = options.outMimeType;
        // BitmapFactory leaves the MIME type null when it cannot recognise the data, which
        // includes a missing file.
        if (mimeType == null) {
            return false;
        }

        if ("image/jpeg".equalsIgnoreCase(mimeType)) {
            return isValidJpeg(path);
        }

        if ("image/png".equalsIgnoreCase(mimeType)) {
            return isValidPng(path);
        }

        return options.outWidth > 0 && options.outHeight > 0;
    }

    public static boolean isValidJpeg(String path) {
        return hasMagicBytes(path, jpegHeader, jpegTrailer);
    }

    public static boolean isValidPng(String path) {
        return hasMagicBytes(path, pngHeader, pngTrailer);
    }

    /**
     * Reads header.length bytes from offset 0 and trailer.length bytes ending at the last byte;
     * any short read, mismatch or I/O error gives false. For a 1000-byte JPEG, the trailer read
     * starts at offset 998.
     */
    private static boolean hasMagicBytes(String path, byte[] header, byte[] trailer) {
        if (path == null) {
            return false;
        }

        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(path, "r");
            long length = file.length();
            // An empty file is rejected before any seek; a file shorter than the header fails the
            // short-read check below.
            if (length == 0L) {
                return false;
            }

            byte[] headerBuffer = new byte[header.length];
            file.seek(0L);
            if (file.read(headerBuffer) != headerBuffer.length) {
                return false;
            }
            if (!java.util.Arrays.equals(headerBuffer, header)) {
                return false;
            }

            byte[] trailerBuffer = new byte[trailer.length];
            file.seek(length - trailerBuffer.length);
            if (file.read(trailerBuffer) != trailerBuffer.length) {
                return false;
            }
            return java.util.Arrays.equals(trailerBuffer, trailer);
        } catch (IOException ignore) {
            return false;
        } finally {
            com.nostra13.universalimageloader.utils.IoUtils.closeSilently(file);
        }
    }
}
