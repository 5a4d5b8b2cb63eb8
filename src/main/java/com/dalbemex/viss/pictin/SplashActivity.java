/*
 * Launch screen that gets the device location, searches for nearby venues and opens MapsActivity
 * with the results. onCreate prepares a Pictures/pictin folder and asks for the overlay
 * permission. Each onResume sets the layout for the current rotation and connects the location
 * client, and onStop disconnects it. Once connected, onConnected uses a stored fix under 20
 * seconds old or requests updates, and onLocationChanged accepts a fix only when it is accurate
 * and no search is running. A search runs in JSONParse, which fills venuesList and passes it with
 * the coordinates to startMapActivity, while granting a runtime permission restarts the whole app
 * so the flow begins again.
 */
package com.dalbemex.viss.pictin;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.IntentCompat;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String TAG = "SPLASH_ACTIVITY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // folderExists is false on a fresh instance, so createDir runs on every creation; when
        // write permission is missing it only asks, and the folder is made after the grant.
        if(!folderExists){
            createDir();
        }
        // Runs right after createDir, so on first launch both the storage permission dialog and
        // the overlay settings screen may be started.
        permissionToDrawOverlays();
    }


    /**
     * Filled by JSONParse.onPostExecute and passed whole to MapsActivity; an empty list after
     * parsing means there are no places to show.
     */
    private List<Venue> venuesList = new ArrayList<Venue>();

    private Typeface custom_font;

    private GoogleApiClient googleApiClient;

    private LocationRequest locationRequest;

    //lastKnownLocation represents last location
    private Location lastKnownLocation;

    /**
     * Rebound in each onResume, because setContentView replaces the layout there; the connection
     * and search callbacks write their progress to it.
     */
    private TextView statusTextView;

    //the search started by the last accepted location update
    private JSONParse jsonParse;

    /**
     * Request codes route results back to onRequestPermissionsResult and onActivityResult, so each
     * must differ from the others.
     */
    private static final int WRITE_EXTERNAL_STORAGE_REQUEST = 2;

    public static final int PERM_REQUEST_CODE_DRAW_OVERLAYS = 3;

    /**
     * Set by createDir from isDirectory, so it is true whether the folder was created just now or
     * already existed.
     */
    private Boolean folderExists = false;

    private static final int FINE_LOCATION_REQUEST = 1;

    //coordinates for the url request
    private String lat;
    private String lng;

    /**
     * Create directory
     */
    public void createDir(){
        // Without write permission only the request is made; onRequestPermissionsResult calls
        // createDir again on a grant and finishes the activity on a denial.
        if (ContextCompat.checkSelfPermission(SplashActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(SplashActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    WRITE_EXTERNAL_STORAGE_REQUEST);
        } else {
            File folder = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), File.separator + "pictin");
            // mkdirs returns false when the folder already exists, so its result is ignored and
            // isDirectory decides folderExists.
            folder.mkdirs();
            folderExists = folder.isDirectory();
        }
    }

    /**
     * Ask for permission to draw overlays if it is not granted yet
     */
    public void permissionToDrawOverlays(){
        // The overlay check uses Settings.canDrawOverlays, which exists from API 23 on; below that
        // this step is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                // The user's choice comes back through onActivityResult under
                // PERM_REQUEST_CODE_DRAW_OVERLAYS.
                startActivityForResult(intent, PERM_REQUEST_CODE_DRAW_OVERLAYS);
            }
        }
    }

    /**
     * Restart app after get permission
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a returned grant restarts the app; if overlays are still not allowed, nothing
        // happens and the activity carries on.
        if (requestCode == PERM_REQUEST_CODE_DRAW_OVERLAYS) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    finish();
                    Intent mStartActivity = new Intent(this, SplashActivity.class);
                    int mPendingIntentId = 123456;
                    // FLAG_CANCEL_CURRENT replaces any pending intent left with this request code
                    // by an earlier restart.
                    PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId, mStartActivity,
                            PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    // The alarm fires about 100 ms later, after System.exit has ended the process,
                    // and relaunches SplashActivity in a fresh process.
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                    System.exit(0);
                }
            }
        }
    }

    /**
     * restart activity
     */
    private void restartApp() {
        // Builds a relaunch of the package's launcher activity; makeRestartActivityTask clears the
        // current task so the new instance becomes its root.
        PackageManager packageManager = getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(getPackageName());
        ComponentName componentName = intent.getComponent();
        Intent mainIntent = IntentCompat.makeRestartActivityTask(componentName);
        startActivity(mainIntent);
        // Ending the process makes the relaunch rebuild state such as googleApiClient and
        // folderExists from scratch.
        System.exit(0);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // A result of 0 selects the portrait layout and any other value the landscape one; see
        // getOrientation for the mapping.
        int orientation = this.getOrientation();
        if (orientation == 0) {
            setContentView(R.layout.activity_splash_portrait);
        } else {
            setContentView(R.layout.activity_splash_landscape);
        }
        statusTextView = findViewById(R.id.status_text_view);
        statusTextView.setText("Connecting..");
        // The font is loaded from assets again on each resume, along with the new layout.
        this.custom_font = Typeface.createFromAsset(getAssets(),  "fonts/UnGraphic.ttf");
        statusTextView.setTypeface(custom_font);

        // Connects on every resume; onStop disconnects, so the location flow restarts each time
        // the screen returns.
        connectGoogleApiClient();
    }

    private void connectGoogleApiClient() {
        // The client is built only once and reused; later calls just connect it again.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        googleApiClient.connect();
    }

    //get current screen orientation
    private int getOrientation() {
        // Rotation constants are 0 to 3 for 0, 90, 180 and 270 degrees. 180 is mapped to 0 and 270
        // to 1, so 0 and 180 give 0, and 90 and 270 give 1; a device turned to 270 degrees gets
        // the landscape layout.
        Display display = getWindowManager().getDefaultDisplay();
        int orientation = display.getRotation();
        switch (orientation) {
            case Surface.ROTATION_180:
                orientation = 0;
                break;
            case Surface.ROTATION_270:
                orientation = 1;
                break;
        }
        return orientation;
    }


    /**
     * Create location request
     */
    protected void createLocationRequest() {
        // Must exist before startLocationUpdates passes it on; onConnected creates it first.
        locationRequest = new LocationRequest();
        //set interval update request
        locationRequest.setInterval(3000);
        //set fastest request update
        locationRequest.setFastestInterval(2000);
        //set duration request
        locationRequest.setExpirationDuration(60000);
        // Fixes from this request must still pass the 1000 m accuracy check in onLocationChanged
        // before a search starts.
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }

    /**
     * Start(request) location updates
     */
    protected void startLocationUpdates() {
        // Without fine location permission only the request is made; a grant restarts the app, and
        // onConnected then runs again with the permission held.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(SplashActivity.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    FINE_LOCATION_REQUEST);
        } else {
            // Updates arrive in onLocationChanged; at this point googleApiClient must be connected
            // and locationRequest set.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        }
    }

    /**
     * Stop location updates
     */
    protected void stopLocationUpdates() {
        // Guarded because removing updates needs a connected client, and onStop can run after a
        // failed or suspended connection.
        if (googleApiClient.isConnected())
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        createLocationRequest();

        // Without permission the request goes out, and the location steps wait for the app restart
        // that follows a grant.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(SplashActivity.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    FINE_LOCATION_REQUEST);
        } else {
            lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

            // A stored fix is used only when it is under 20 seconds old; otherwise fresh updates
            // are requested and the search starts from onLocationChanged.
            if (lastKnownLocation != null && locationRecent(lastKnownLocation)) {
                lat = String.valueOf(lastKnownLocation.getLatitude());
                lng = String.valueOf(lastKnownLocation.getLongitude());
                new JSONParse().execute();
                statusTextView.setText("Getting places..");
            } else {
                startLocationUpdates();
            }
        }


    }

    @Override
    public void onConnectionSuspended(int i) {
        statusTextView.setText("Connection suspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // After a failure the status text becomes a retry button; the check stops a tap during an
        // ongoing or completed connection from starting another one.
        statusTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!googleApiClient.isConnecting() && !googleApiClient.isConnected())
                    googleApiClient.reconnect();
            }
        });
        statusTextView.setText("Connection failed.\nClick here to retry");
    }


    @Override
    public void onLocationChanged(Location location) {
        // Fixes with an accuracy radius of 1000 m or more are ignored, and the next update is
        // awaited. So are updates while a search runs or after the map has been started.
        if(location.getAccuracy()<1000 && (jsonParse == null || jsonParse.getStatus() == AsyncTask.Status.FINISHED) && !isFinishing()) {
            // Kept because onPostExecute reads its coordinates to centre the map.
            lastKnownLocation = location;
            lat = String.valueOf(location.getLatitude());
            lng = String.valueOf(location.getLongitude());
            // Stored so that later updates can see whether this search is still running.
            jsonParse = new JSONParse();
            jsonParse.execute();
            statusTextView.setText("Getting places..");
        }
    }

    @Override
    protected void onStop() {
        // Updates are removed and the client disconnected before super.onStop so no callback
        // reaches a stopped activity. onResume connects again.
        stopLocationUpdates();
        googleApiClient.disconnect();
        super.onStop();
    }

    /**
     * Handle permission after request
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case FINE_LOCATION_REQUEST: {
                // An empty grantResults means the request was interrupted, so the length is
                // checked before index 0 is read.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // When location is granted, the app restarts so onResume and onConnected run
                    // again with the permission; a denial leaves the screen as it was.
                    restartApp();
                }
                break;
            }

            case WRITE_EXTERNAL_STORAGE_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // When storage is granted, the folder is made now and then the app restarts; a
                    // denial closes the splash screen.
                    createDir();
                    restartApp();
                } else {
                    finish();
                }
                break;
            }
        }
    }

    //check if last location is recent and return true/false
    @NonNull
    private Boolean locationRecent(Location lastKnownLocation) {
        // Both times are wall-clock milliseconds. A fix taken at 85000 and checked at 100000 is
        // 15000 ms old and counts as recent; one taken at 75000 is 25000 ms old and does not.
        long realTime = System.currentTimeMillis();
        long locationTime = lastKnownLocation.getTime();
        return realTime - locationTime < 20000;
    }

    //async task which running in background and get json
    private class JSONParse extends AsyncTask<String, String, JSONObject> {

        /**
         * Holds the reply; it stays null when getJSONFromUrl returns null or the URL is malformed.
         */
        private JSONObject jsonObject;

        private JSONArray venues;

        @Override
        protected JSONObject doInBackground(String... params) {
            // Runs off the main thread and reads lat and lng as they were set just before execute;
            // the URL carries them as the ll parameter.
            JsonParser jsonParser = new JsonParser();
            try {
                // On a malformed URL the exception is only printed, and null is returned, which
                // onPostExecute treats as places being unavailable.
                jsonObject = jsonParser.getJSONFromUrl(new UrlGenerator().getURL(lat, lng));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }


        @Override
        //run next main actions
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            // Runs on the main thread and needs response.venues in the reply. Without a response
            // object a toast is shown and the screen stays, and a later accepted location update
            // can start another search.
            if (jsonObject != null && jsonObject.has("response")){
                try {
                    if(jsonObject.getJSONObject("response").has("venues")) {
                        venues = jsonObject.getJSONObject("response").getJSONArray("venues");
                        //get data about venues and create venue objects for list
                        for(int i = 0; i<venues.length(); i++){
                            // A field the venue lacks stays empty.
                            String name = "";
                            String address= "";
                            String iconUrl = "";
                            if(venues.getJSONObject(i).has("name"))
                                name = venues.getJSONObject(i).get("name").toString();

                            if(venues.getJSONObject(i).has("location"))
                                if(venues.getJSONObject(i).getJSONObject("location").has("address"))
                                    address = venues.getJSONObject(i).getJSONObject("location").get("address").toString();

                            // Only the first category's icon is used: its prefix plus 44.png gives
                            // the icon URL, so prefix x/y/ becomes x/y/44.png once backslashes are
                            // stripped.
                            if(venues.getJSONObject(i).has("categories"))
                                if(venues.getJSONObject(i).getJSONArray("categories").getJSONObject(0).has("icon"))
                                    if(venues.getJSONObject(i).getJSONArray("categories").getJSONObject(0).getJSONObject("icon").has("prefix")) {
                                        iconUrl = venues.getJSONObject(i).getJSONArray("categories").getJSONObject(0).getJSONObject("icon").get("prefix").toString() + "44.png";
                                        iconUrl = iconUrl.replace("\\", "");
                                    }
                            // Added at index i, so the list keeps the reply's order.
                            venuesList.add(i, new Venue(name,address, iconUrl));
                        }

                    }
                } catch (JSONException e) {
                    // A JSONException ends the loop, but venues added before it are kept and still
                    // lead to the map; an empty categories array is one such case, since index 0
                    // is read.
                    e.printStackTrace();
                }
                // The map is centred on lastKnownLocation, which holds the fix this search used.
                if(venuesList.size()>0)
                    startMapActivity(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
                else
                    statusTextView.setText("Places not available");
            }
            else
                Toast.makeText(SplashActivity.this, "places temporary unavailable", Toast.LENGTH_SHORT).show();

        }
    }

    //start main activity
    private void startMapActivity(Double lat, Double lng) {
        Intent intent = new Intent(SplashActivity.this, MapsActivity.class);
        // The list goes as a Serializable extra under the key venuelist, beside lat and lng as
        // Double extras.
        intent.putExtra("venuelist", (Serializable) venuesList);
        intent.putExtra("lat", lat);
        intent.putExtra("lng", lng);
        startActivity(intent);
        // Finishing makes isFinishing true, so onLocationChanged starts no further search, and the
        // splash leaves the back stack.
        finish();
    }

}
