/*
 * Shows a Google map with a marker for each saved lock passed in the launching Intent, and follows
 * the device's position. onCreate wires the map-type spinner and zoom buttons and asks for the
 * map. onMapReady then stores the map, adds the markers, and builds and connects the location
 * client. Once it is connected, onConnected asks for high-accuracy updates and each update
 * recenters the camera; onStop removes the updates and disconnects, and onStart reconnects.
 * Because the client is built only after the map is ready, onStart and onStop skip it until then.
 */
package com.caldeza.microiqlock;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback,GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Null until onMapReady runs; the spinner and zoom listeners check it before use.
     */
    private GoogleMap mMap;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest locationRequest = LocationRequest.create();
    private ArrayList<LockLocationsClass> lock_locations;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);


        TinyDB tinydb = new TinyDB(getBaseContext());

        Spinner map_type_spinner = (Spinner) findViewById(R.id.accuracy_spinner);
                map_type_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        // The spinner's first selection can come before onMapReady; the map starts normal.
                        if(mMap == null) return;
                        // Spinner positions 0 to 3 map to normal, hybrid, satellite and terrain;
                        // any other position leaves the type unchanged.
                        if(pos==0){
                            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        }
                        if(pos==1){
                            mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        }
                        if(pos==2){
                            mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        }
                        if(pos==3){
                            mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

        Button ZoomIn = (Button) findViewById(R.id.zoomin);
        ZoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Move camera.
                if(mMap != null) mMap.animateCamera(CameraUpdateFactory.zoomIn());
            }
        });

        Button ZoomOut = (Button) findViewById(R.id.zoomout);
        ZoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                        // Move camera.
                        if(mMap != null) mMap.animateCamera(CameraUpdateFactory.zoomOut());

            }
        });

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called back later with the map, and markers and location tracking start
        // there.
        mapFragment.getMapAsync(this);

        Intent intent = getIntent();
        // Without extras, lock_locations stays null and no lock is marked.
        if(intent.getExtras()!=null) {
            // The extra is cast unchecked, so it must be a serialized ArrayList of
            // LockLocationsClass under the key locklocations.
            lock_locations = (ArrayList<LockLocationsClass>) intent.getExtras().get("locklocations");
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        if(lock_locations != null) for(LockLocationsClass llc: lock_locations)
        {
            // A lock gets a marker when either coordinate is a real non-zero number: lat 0 with
            // lon 0 is skipped as unset, while lat 51.5 with lon 0 is still shown.
            if((!Double.isNaN(llc.getLat()) && llc.getLat()!=0)||(!Double.isNaN(llc.getLon()) && llc.getLon()!=0)) {
                LatLng newLocation = new LatLng(llc.getLat(), llc.getLon());
                mMap.addMarker(new MarkerOptions().position(newLocation).title(llc.getName()).snippet(llc.getMac()));
            }
        }
        // Only ACCESS_COARSE_LOCATION is checked; without it the my-location layer stays off and a
        // toast shows the permissions_for_maps string.
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        }else {
            Toast.makeText(getApplicationContext(), getString(R.string.permissions_for_maps), Toast.LENGTH_SHORT).show();
        }

        // Create an instance of GoogleAPIClient.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // Connecting is asynchronous; onConnected or onConnectionFailed is called back afterward.
        mGoogleApiClient.connect();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_subpage, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_return) {
            // The return item closes this screen and goes back to the previous activity.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // After a stop, the client connects again and onConnected asks for the updates again.
        if (mGoogleApiClient != null) mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            // Updates are removed before disconnecting, because removing them needs a connected
            // client.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The same request object is reused on every reconnect, so the priority is simply set
        // again each time.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Updates are requested only when coarse location is granted; otherwise the map never
        // recenters.
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi
                    .requestLocationUpdates(mGoogleApiClient, locationRequest, this);
        }
    }

    /**
     * Suspension and failure are ignored, and no retry is made here.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // A null location shows the noLocation toast instead of moving the camera.
        if (location == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.noLocation), Toast.LENGTH_LONG).show();
        }
        else {

            LatLng newLocation = new LatLng(location.getLatitude(), location.getLongitude());
            // Every update recenters at zoom level 15, so the next fix overrides any manual
            // panning or zooming.
            final CameraUpdate center =
                    CameraUpdateFactory.newLatLngZoom(newLocation, 15);
            mMap.animateCamera(center);
        }
    }
}
