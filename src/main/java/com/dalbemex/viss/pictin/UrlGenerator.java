/*
 * Builds the venue search URL from a base address, fixed client, version and mode parameters, and
 * the caller's coordinates.
 */
package com.dalbemex.viss.pictin;

import android.net.Uri;

public class UrlGenerator {

    /**
     * The system property "pictin.search.url" points the search at another server.
     */
    static final String url = System.getProperty("pictin.search.url", "https://api.foursquare.com/v2/venues/search?");

    static final String CLIENT_ID = "YOUR_CLIENT_ID";

    static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    static final String PARAM_CLIENT_ID = "client_id";

    static final String PARAM_CLIENT_SECRET = "client_secret";

    static final String PARAM_V = "v";
    static final String V = "20130815";

    static final String PARAM_M = "m";
    static final String M = "swarm";

    static final String PARAM_LL = "ll";

    /**
     * Parameters are appended in this order and each value is percent-encoded, so lat 52.1 and lng
     * 21.0 end the query with ll=52.1%2C21.0.
     */
    public final String getURL(String lat, String lng) {
        Uri uri = Uri.parse(UrlGenerator.url).buildUpon()
                .appendQueryParameter(UrlGenerator.PARAM_CLIENT_ID, UrlGenerator.CLIENT_ID)
                .appendQueryParameter(UrlGenerator.PARAM_CLIENT_SECRET, UrlGenerator.CLIENT_SECRET)
                .appendQueryParameter(UrlGenerator.PARAM_V, UrlGenerator.V)
                .appendQueryParameter(UrlGenerator.PARAM_M, UrlGenerator.M)
                .appendQueryParameter(UrlGenerator.PARAM_LL, lat+","+lng).build();
        return uri.toString();

    }




}
