/*
 * Makes a blocking HTTP GET and turns the whole reply body into one JSONObject. Because it reads
 * from the network, Android requires it to run off the main thread.
 */
package com.dalbemex.viss.pictin;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches a URL with a GET request and parses the body into a JSONObject.
 */
public class JsonParser {

    private static final String TAG = "JSON_PARSER";

    /**
     * A failed request or a body that is no JSON object gives an empty JSONObject, so the caller
     * finds no "response" in it.
     */
    public JSONObject getJSONFromUrl(String url) throws MalformedURLException {
        // A malformed URL fails here, before the try, so it reaches the caller as an exception
        // rather than as an empty object.
        URL requestUrl = new URL(url);
        StringBuilder body = new StringBuilder();
        try {
            HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
            // For an error status, getInputStream throws IOException, which sends the call to the
            // catch below.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops the line breaks, so the lines are joined directly; JSON accepts
                // this because line breaks only count as whitespace between its tokens.
                body.append(line);
            }
            reader.close();
            connection.disconnect();
            return new JSONObject(body.toString());
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }
}
