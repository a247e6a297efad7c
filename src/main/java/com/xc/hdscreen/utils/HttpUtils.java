/*
 * Downloads an image synchronously with HttpURLConnection, sending the cached session cookie and a
 * body built by HttpInferaceFactory.getPostNameParma from mapParams, then decodes the reply into a
 * Bitmap. Returns null when the URL is malformed, an I/O error occurs or the bytes are not an
 * image.
 */
package com.xc.hdscreen.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.xc.hdscreen.net.HttpInferaceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class HttpUtils {
	
	public static Bitmap getNetWorkBitmap(String imgUrl,Map<String, String> mapParams){
		
		Bitmap bitmap = null;
		
		try {
			URL url = new URL(imgUrl);
			
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			// Requesting output makes HttpURLConnection send the request as a POST so the
			// parameter body can be written.
			connection.setDoOutput(true);
			connection.setRequestProperty("Cookie", "PHPSESSID="+StringCache.getInstance().queryCache("cookie", ""));
			// The call blocks until the server replies; Android throws if network I/O like this
			// runs on the main thread.
			connection.connect();
			
			String paramString = HttpInferaceFactory.getPostNameParma(mapParams);
			System.out.println("httpResponse==== request param::::" + paramString);
			OutputStream outputStream = connection.getOutputStream();
			outputStream.write(paramString.getBytes());
			
			InputStream inputStream = connection.getInputStream();
			bitmap = BitmapFactory.decodeStream(inputStream);
			inputStream.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			System.out.println("bitmap connection MalformedURLException");
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("bitmap connection IOException");
		}
		
		return bitmap;
	}
	
	
}
