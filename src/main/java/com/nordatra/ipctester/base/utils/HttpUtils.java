/*
 * Performs an HTTP GET and returns the response body stream only for status 200. Otherwise it
 * returns null, and any exception is printed and also results in null. When a stream is returned,
 * the caller must close it.
 */
package com.nordatra.ipctester.base.utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

    public static InputStream getXML(String url) {
        InputStream inputStream = null;

        try {
            URL httpUrl = new URL(url);
            if (httpUrl != null) {
                HttpURLConnection uRLConnection = (HttpURLConnection) httpUrl
                        .openConnection();
                // Timeouts are in milliseconds: 5 s to connect and 3 s for each read.
                uRLConnection.setConnectTimeout(5000);
                uRLConnection.setReadTimeout(3000);
                uRLConnection.setDoOutput(false); // a GET: no request body
                uRLConnection.setDoInput(true);
                uRLConnection.connect();
                if (uRLConnection.getResponseCode() == 200) {
                    inputStream = uRLConnection.getInputStream();
                } else {
                    // On a non-200 response the connection is released and the method returns
                    // null.
                    uRLConnection.disconnect();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inputStream;
    }

}
