/*
 * Shows the user's position on a Google map together with a list of nearby venues passed in by the
 * launching intent. Tapping a venue opens StockCameraActivity with the venue name as PLACENAME.
 * onCreate picks the layout once from the display rotation, the marker is placed when the map
 * fragment calls onMapReady, and onResume fills the list. The venue list survives recreation
 * through the saved instance state. An introduction dialog appears on resume until the user ticks
 * its checkbox before dismissing it.
 */
package com.dalbemex.viss.pictin;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback {
    private static final String TAG = "MAP_ACTIVITY";

    private GoogleMap map;
    private Double lat;
    private Double lng;
    private ListView venueListView;
    private List<Venue> venuesList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getOrientation returns 0 for rotations 0 and 180 and 1 for 90 and 270, so 0 selects the
        // portrait layout.
        setContentView((getOrientation() == 0) ? R.layout.activity_maps_portrait : R.layout.activity_maps_landscape);

        // getDouble returns 0.0 when a key is absent, so a missing lat or lng puts the marker at
        // 0,0.
        Bundle b = new Bundle(getIntent().getExtras());
        lat = b.getDouble("lat");
        lng = b.getDouble("lng");
        venuesList = (List<Venue>) b.getSerializable("venuelist");

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady runs later and reads the lat and lng fields, which are set above.
        mapFragment.getMapAsync(this);

        venueListView = findViewById(R.id.venueListView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onRestoreInstanceState runs before onResume, so after recreation this reads the restored
        // list. An empty list leaves the ListView without an adapter.
        if (venuesList.size() > 0) {
            populateVenueList(venuesList);
        }
        if (getIntroStatus()) {
            showIntro();
        }
    }

    private void setIntroStatus(boolean status) {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("intro", status);
        // commit writes synchronously, so the flag is stored before the dismiss callback returns.
        editor.commit();
    }

    private boolean getIntroStatus() {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        // The default is true, so the intro appears on every resume until setIntroStatus(false)
        // has been stored.
        return sharedPref.getBoolean("intro", true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The list is saved under "VENUES_LIST", not the intent's "venuelist" key, and is read
        // back in onRestoreInstanceState.
        outState.putSerializable("VENUES_LIST", (Serializable) venuesList);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        venuesList = (List<Venue>) savedInstanceState.getSerializable("VENUES_LIST");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        LatLng currentPosition = new LatLng(lat, lng);
        map.addMarker(new MarkerOptions().position(currentPosition).title("you are here"));
        // The camera jumps without animation to the marker at zoom level 16.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, 16));
    }

    private int getOrientation() {
        Display display = getWindowManager().getDefaultDisplay();
        int orientation = display.getRotation();
        // The Surface rotation constants are 0 to 3. ROTATION_0 (0) and ROTATION_90 (1) pass
        // through unchanged, and 270 becomes 1 while 180 becomes 0, so upright or upside-down
        // gives 0 and sideways gives 1.
        switch (orientation) {
            case Surface.ROTATION_270:
                orientation = 1;
                break;
            case Surface.ROTATION_180:
                orientation = 0;
                break;
        }
        return orientation;
    }

    private void populateVenueList(List<Venue> venuesList) {
        final VenueAdapter adapter = new VenueAdapter(getApplicationContext(), venuesList);
        venueListView.setAdapter(adapter);
        venueListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The name is looked up by row position, so the adapter and the list rows share
                // the same order.
                String placeName = adapter.getItemName(position);
                startCameraActivity(placeName);
            }
        });
    }

    private void startCameraActivity(String placeName) {
        Intent intent = new Intent(this, StockCameraActivity.class);
        intent.putExtra("PLACENAME", placeName);
        startActivity(intent);
    }

    private void showIntro() {
        final View introView = getLayoutInflater().inflate(R.layout.introduction, null);
        introView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        final CheckBox introCheckBox = introView.findViewById(R.id.introCheckBox);
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Translucent_NoTitleBar);
        dialogBuilder.setView(introView);
        dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Only a ticked box stores false. Dismissing without ticking leaves the intro on
                // for the next resume.
                if (introCheckBox.isChecked()) {
                    setIntroStatus(false);
                }
            }
        });
        Dialog dialog = dialogBuilder.create();
        dialog.show();
    }
}
