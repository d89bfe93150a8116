/*
 * Performs blocking HTTP GETs through a fresh OkHttpClient on each call, with a 5 s connect
 * timeout and a 20 s read timeout. It either returns the body as UTF-8 text or streams it into a
 * file. downloadCached names its file by the URL's hashCode plus .urlimage inside FileCache's
 * cache directory, the same name FileCache.urlImageName builds, so ImageLoader2 can find the file
 * and FileCache's expiry sweep can remove it. Every method blocks the calling thread and passes
 * network and I/O errors to the caller.
 */
package com.obdarix.manga.async;

import android.content.Context;

import com.nostra13.universalimageloader.utils.IoUtils;
import com.squareup.okhttp.OkHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

public class Downloader {
	/**
	 * Retrieves text from specified url.
	 * @param url URL to contact
	 * @return String returned from url.
	 * @throws Exception
	 */
	public static String fetchText(String url) throws Exception  
	{
		OkHttpClient client = new OkHttpClient();
   		client.setConnectTimeout(5000L, TimeUnit.MILLISECONDS);
   		client.setReadTimeout(20000L, TimeUnit.MILLISECONDS);
     
		URL reqUrl = new URL(url);
		HttpURLConnection urlConnection = client.open(reqUrl);
   		// The whole body is buffered in memory before decoding, so the response must fit in the
   		// heap; the stream is closed even when reading fails.
   		InputStream in = urlConnection.getInputStream();
   		byte[] byteArray;
   		try {
   			byteArray = readAllBytes(in);
   		} finally {
   			in.close();
   		}
   		return new String(byteArray, "UTF-8");
	}
	
	/**
	 * Downloads a file to a central cache for all application.
	 * @param ctx Context
	 * @param url Image url
	 * @return File pointing to saved output
	 * @throws Exception
	 */
	public static File downloadCached(Context ctx, String url) throws Exception
	{
		OkHttpClient client = new OkHttpClient();
   		client.setConnectTimeout(5000L, TimeUnit.MILLISECONDS);
   		client.setReadTimeout(20000L, TimeUnit.MILLISECONDS);
     	
   		URL reqUrl = new URL(url);
   		HttpURLConnection urlConnection = client.open(reqUrl);
 		InputStream in = urlConnection.getInputStream();
 	
 		// The same URL always maps to the same file, so a later download overwrites the earlier
 		// copy; hashCode can be negative, which gives names such as -42.urlimage.
 		String imageName = Integer.toString(url.hashCode()) + ".urlimage"; 
 		File imageFile = new File(FileCache.getCacheDirectory(ctx), imageName);

 		byte[] buffer = new byte[1024];
 		int bufferLength = 0;
 		// On a read or write failure the streams are closed and the partial file is deleted.
 		FileOutputStream fos = new FileOutputStream(imageFile);

 		try {
 			while((bufferLength = in.read(buffer)) != -1) {
 					fos.write(buffer, 0, bufferLength);
 			}
 		} catch (IOException e) {
 			IoUtils.closeSilently(fos);
 			imageFile.delete();
 			throw e;
 		} finally {
 			IoUtils.closeSilently(in);
 			fos.close();
 		}
 		return imageFile;
	}
    
    public static void downloadTo(String url, File destFile) throws Exception {
    	OkHttpClient client = new OkHttpClient();
   		client.setConnectTimeout(5000L, TimeUnit.MILLISECONDS);
   		client.setReadTimeout(20000L, TimeUnit.MILLISECONDS);
     	
   		URL reqUrl = new URL(url);
		HttpURLConnection urlConnection = client.open(reqUrl);
		// The header must be set before getInputStream, which sends the request.
		if (url.contains("centraldemangas.com.br")) {
			urlConnection.setRequestProperty("Referer", "http://centraldemangas.com.br");
		}
		InputStream in = urlConnection.getInputStream();
		
		byte[] buffer = new byte[1024];
		int bufferLength = 0;
		// destFile is created or truncated here, before any bytes arrive.
		FileOutputStream fos = new FileOutputStream(destFile);
		try {
			while((bufferLength = in.read(buffer)) != -1) {
				fos.write(buffer, 0, bufferLength);
			}
			fos.close();
		} finally {
			IoUtils.closeSilently(in);
			IoUtils.closeSilently(fos);
		}

    }
    
    /**
     * Copies the stream in 1 KB chunks until read returns -1; the caller owns closing the stream.
     */
    private static byte[] readAllBytes(InputStream in) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];

        int readLength;
        while ((readLength = in.read(buffer)) != -1) {
            output.write(buffer, 0, readLength);
        }
        return output.toByteArray();
    }
}
