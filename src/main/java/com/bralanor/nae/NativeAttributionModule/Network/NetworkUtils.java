/*
 * Sends HTTP GET and POST requests and returns their bodies as strings, and offers static helpers
 * that build form or JSON request bodies. postData and getData both open their connection through
 * HttpObject, which sets the timeouts and an origin header, then read the body through
 * readInputStream. Each returns the body only on status 200, and null on any other status or an
 * IOException. Once a connection is opened it is disconnected in finally. The two request methods
 * are reached through the shared getInstance object; the helpers are static.
 */
package com.bralanor.nae.NativeAttributionModule.Network;

import android.content.ContentValues;
import android.util.Log;

import com.bralanor.nae.NativeAttributionModule.Constants;
import com.bralanor.nae.NativeAttributionModule.util.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

public class NetworkUtils {

    private final String sTag = this.getClass().getSimpleName();
    private static NetworkUtils instance = null;
    /**
     * Timeouts are in seconds and multiplied by 1000 where they are set, so a read gives up after
     * 5000 ms and a connect after 10000 ms.
     */
    private static final int READ_CONNECTION_TIMEOUT =  5;
    private static final int SERVER_CONNECTION_TIMEOUT =  10;

    private NetworkUtils() {
    }

    public static NetworkUtils getInstance() {
        if (instance == null) {
            synchronized (NetworkUtils.class) {
                instance = new NetworkUtils();
            }
        }

        return instance;
    }

    /**
     * A null requestData sends no body, and an empty type leaves Content-Type unset. Only status
     * 200 yields a value: a 201 or a 500 both return null, and the error body is only logged.
     */
    public String postData(URL url, String type, String requestData) {
        HttpURLConnection urlConnection = null;
        String result = null;

        try {
			urlConnection = HttpPostObject(url, type);
        	if (requestData != null) {
        		Log.d(sTag, "postFormEncodedData data = " + requestData);
        		// writeOutputStream writes the body and closes this stream, so the request body is
        		// complete before getResponseCode waits for the reply.
        		OutputStream out = urlConnection.getOutputStream();
        		writeOutputStream(out, requestData);
        	}
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                result = readInputStream(urlConnection.getInputStream());
                Log.d(sTag, "success postFormEncodedData url " + url +
                               " response data " + result);
            }
            else {
                // getErrorStream can return null, which readInputStream turns into a null error
                // that is only logged.
                String error = readInputStream(urlConnection.getErrorStream());
                Log.d(sTag, "failed postFormEncodedData url:" + url +
                                " error cause: " + error);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(sTag, "in postData(), IOException");
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return result;
    }

    public String getData(URL url) {
        HttpURLConnection urlConnection = null;
        String result = null;
        try {
            urlConnection = HttpGetObject(url);
            urlConnection.connect();

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                result = readInputStream(urlConnection.getInputStream());
                Log.i(sTag, "sucess in getData url " + url +
                        " response " + result);
            }
            else {
                String error = readInputStream(urlConnection.getErrorStream());
                Log.i(sTag, "failed in getData url " + url +
                        " error cause " + error);
            }
        } catch (IOException e) {
            Log.d(sTag, "in getData(), IOException");
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return result;
    }

    private HttpURLConnection HttpPostObject(URL url, String type) throws IOException {
		HttpURLConnection urlConnection = HttpObject(url);
		urlConnection.setRequestMethod("POST");
		if (!type.equals("")) {
			urlConnection.setRequestProperty("Content-Type", type);
		}
		urlConnection.setDoOutput(true);
		return urlConnection;
	}

    private HttpURLConnection HttpGetObject(URL url) throws IOException {
        HttpURLConnection urlConnection = HttpObject(url);
        urlConnection.setRequestMethod("GET");
        return urlConnection;
    }

    private HttpURLConnection HttpObject(URL url) throws IOException {
        // openConnection does not connect yet, so every setting below takes effect before the
        // first stream or response-code call.
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(SERVER_CONNECTION_TIMEOUT * 1000);
        urlConnection.setReadTimeout(READ_CONNECTION_TIMEOUT * 1000);
        // Utils.isPlayCircle takes precedence over the channel id check. Any channel other than
        // REVERIE_CHANNEL_ID gets the last origin value.
        if(Utils.isPlayCircle){
            urlConnection.setRequestProperty("origin", "origin-a.example");
        }else if(Constants.REVERIE_CHANNEL_ID.equals(Utils.getChannelId())) {
            urlConnection.setRequestProperty("origin", "origin-b.example");
        }
        else {
            urlConnection.setRequestProperty("origin", "origin-c.example");
        }
        urlConnection.setDoInput(true);
        return urlConnection;
    }

    // Return a url encoded String using given data
    public static String getFormEncodedData(ContentValues data) {
        StringBuilder result = new StringBuilder();

        try {
            boolean first = true;
            for (Map.Entry<String, Object> entry : data.valueSet()) {
                if (first) {
                    first = false;
                }
                else {
                    result.append("&");
                }
                result.append(
                    URLEncoder.encode(entry.getKey(), "UTF-8")).
                    append("=").
                    append(URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    // Return a String using given data without URL encoding
    public static String getFormData(ContentValues data) {
        StringBuilder result = new StringBuilder();

        boolean first = true;
        for (Map.Entry<String, Object> entry : data.valueSet()) {
            if (first) {
                first = false;
            }
            else {
                result.append("&");
            }
            result.append(entry.getKey() + "=" + entry.getValue());
        }

        return result.toString();
    }

    /**
     * The whole JSON text is URL-encoded, so {"a":1} becomes %7B%22a%22%3A1%7D.
     */
    public static String getJsonEncodedData(JSONObject jsonObject) throws UnsupportedEncodingException{
        return URLEncoder.encode(jsonObject.toString(), "UTF-8");
    }

    public static void writeOutputStream(OutputStream out, String data)
        throws IOException {

        // Closing the writer also closes the underlying stream, so out cannot be written again
        // after this call.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
        writer.write(data);
        writer.flush();
        writer.close();
        out.close();
    }

    public static String readInputStream(InputStream in) throws IOException {
        // No stream, as getErrorStream gives for a status below 400 or an empty error body, reads
        // as null.
        if (in == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        // Bytes are decoded with the default charset, and readLine drops line breaks, so a
        // two-line body "a" and "b" returns "ab".
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String inputLine = "";
        while ((inputLine = reader.readLine()) != null) {
            sb.append(inputLine);
        }
        in.close();

        return sb.toString();
    }

}
