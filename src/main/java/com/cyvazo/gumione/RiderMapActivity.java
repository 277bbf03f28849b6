/*
 * Shows a map with the customer and rider positions that arrive in the launching intent as integer
 * micro-degrees, and offers actions on the customer position: recentring the map, handing off to
 * an external navigation app, or opening a web map. onCreate starts the asynchronous map load
 * first and only afterwards fills the flags and coordinates from the intent, so onMapReady, which
 * places markers from those fields, relies on them being set by the time it runs. Location display
 * goes through enableMyLocation, which may request permission and is entered again from
 * onRequestPermissionsResult once it is granted. The rider position is shifted by a random offset
 * of up to 150 micro-degrees per axis unless the session mode is 1 or 3.
 */
package com.cyvazo.gumione;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.kakao.sdk.navi.model.CoordType;
import com.kakao.sdk.navi.model.NaviOption;
import com.cyvazo.tools.LocationTracker;
import com.cyvazo.tools.ToastUtils;
import app.log.CommonUtils;
import app.log.DebugLog;

/**
 * Implements the map-ready, my-location-button and permission-result callbacks itself, so this
 * same instance is passed as the listener in each registration.
 */
public class RiderMapActivity extends FragmentActivity implements GoogleMap.OnMyLocationButtonClickListener,
        OnMapReadyCallback, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Taken from the GlobalRepository singleton in onCreate; reportStore is read only for getMode
     * when deciding whether to keep the rider offset.
     */
    protected GlobalRepository appSession = null;
    protected PlaybackState reportStore = null;

    @Override
    public boolean onMyLocationButtonClick() {
        // Returning false leaves the click unconsumed, so the map's default handling of the
        // my-location button still runs.
        return false;
    }

    // Google Map ----
    protected GoogleMap map = null;
    /**
     * Both are set in onCreate from the boolean extras customer and rider; together they decide
     * which marker onMapReady draws and whether enableMyLocation runs.
     */
    boolean hasCustomer = false;
    boolean hasRider = false;

    /**
     * Decimal degrees, from the intent's integer micro-degrees divided by 1,000,000; they stay 0.0
     * when the extras are absent, and every button requires both to be positive before acting.
     */
    double customerLat = 0.0;
    double customerLng = 0.0;
    /**
     * Rider position with the random offset already folded in; read only by onMapReady.
     */
    double riderLat = 0.0;
    double riderLng = 0.0;

    /**
     * Opens the customer position in whichever app handles a view intent for the built web link,
     * labelled with a fixed customer name; if no app can handle it, the ActivityNotFoundException
     * becomes a long toast instead of a crash.
     */
    private void openDaumMap() {

        // Latitude comes before longitude, both appended as plain double text.
        String uri = "http://map.daum.net/link/to/" + "고객님" + "," + customerLat + "," + customerLng;

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            ToastUtils.showToastWithDuration(RiderMapActivity.this, "서비스가 지원되지 않습니다.",Toast.LENGTH_LONG);
        }
    }

    /**
     * When the condition below is true, the customer position is handed to the navigation SDK as a
     * destination; otherwise a long toast is shown and an install page is opened in a browser.
     */
    @SuppressLint("WrongConstant")
    private void startKakaoNavi() {

        DebugLog.logError(getResources().getString(R.string.app_name) + "고객 " + customerLat + "," + customerLng);

        if (d.d.a.b.a.c().d(RiderMapActivity.this)) {

            String endName   = getResources().getString(R.string.app_name) + "고객";    // 목적지 이름
            // The SDK Location constructor takes name, X, Y, so longitude comes before latitude
            // here, unlike the LatLng calls elsewhere; both go in as strings.
            String endX      = "" + (customerLng );                                      // 목적지 X 좌표(longitude)
            String endY      = "" + (customerLat );                                      // 목적지 Y 좌표(latitude)

            com.kakao.sdk.navi.model.Location location = new com.kakao.sdk.navi.model.Location(endName, endX, endY);

            // The WGS84 degrees held in customerLat and customerLng are passed without conversion.
            NaviOption option  = new NaviOption(CoordType.WGS84);                                             // 좌표계. WGS84 좌표계를 사용

            Intent intent = d.d.a.b.a.c().e(location,option);

            startActivity(intent);

        } else {
            ToastUtils.showToastWithDuration(RiderMapActivity.this, "카카오내비가 설치되어 있지 않습니다. 설치를 위해 마켓으로 이동합니다.",Toast.LENGTH_LONG);

            // 카카오내비 다운로드 URL
            Uri uri = Uri.parse("https://kakaonavi.kakao.com/launch/index.do");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK starts the page in its own task rather than stacking it on this activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Tags the permission request so onRequestPermissionsResult can ignore results for any other
     * code.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    private boolean permissionDenied = false;

    /**
     * Runtime permission checks apply only above API 22; on 22 and older the permission is granted
     * at install, so the map call runs at once. When the permission is missing, only the request
     * is made, and this method runs again from onRequestPermissionsResult after a grant, this time
     * taking the granted branch. map is null-checked in both paths.
     */
    private void enableMyLocation() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 ) {
            // Request the location permission if it is missing.

            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                        LOCATION_PERMISSION_REQUEST_CODE);
            } else {
                // Enable the my location layer if the permission has been granted.
                if (map != null) {
                    map.f(true);
                }

            }
        } else {
            if (map != null) {
                map.f(true);
            }
        }
    }

    /**
     * Expects onMapReady to have assigned map. Adds the customer marker and moves the camera to it
     * at zoom 18; any exception while drawing is logged and swallowed, so the screen stays up
     * without a marker.
     */
    protected void showCustomerMarker() {
        if( hasCustomer ) {

            try {
                LatLng customer = new LatLng(customerLat, customerLng);
                map.addMarker(new MarkerOptions()
                        .position(customer)
                        .q("고객님위치")

                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_customer1)));

                map.d(CameraUpdateFactory.newLatLngZoom(customer, 18));

            } catch( Exception ex) {
                DebugLog.logError(ex.toString());
            }
        }
    }

    /**
     * Draws only when a rider is present and no customer is; in every other case the call does
     * nothing, which lets onMapReady call it without checking. For example rider=true,
     * customer=false draws the marker, while rider=true, customer=true skips it.
     */
    protected void showDriverMarker(double latitude, double longitude) {
        if( hasRider && !hasCustomer ) {

            try {
                LatLng driver = new LatLng(latitude, longitude);
                map.addMarker(new MarkerOptions()
                        .position(driver)
                        .q("기사님위치")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_driver)));

                map.d(CameraUpdateFactory.newLatLngZoom(driver, 18));

            } catch( Exception ex) {
                DebugLog.logError(ex.toString());
            }
        }
    }

    /**
     * Returns a uniform integer in [min, max] inclusive; the width max - min + 1 is what lets
     * truncation reach max. For (-150, 150), Math.random() * 301 lies in [0, 301), the cast gives
     * 0..300, and adding -150 gives -150..150; a draw of 0.5 gives 150.5, then 150, then 0.
     */
    public int randomOffset(int min, int max) {
        return (int) (Math.random()*(max - min + 1)) + min;
    }

    /**
     * Stores the map for the helpers and buttons, then picks markers from the flags: both flags
     * set draws the customer marker and calls enableMyLocation; otherwise the customer marker is
     * drawn if present and the rider marker is attempted.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {

        map = googleMap;

        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        map.getUiSettings().b(true);
        map.getUiSettings().a(true);
        map.getUiSettings().d(true);
        map.getUiSettings().c(true);

        map.b(CameraUpdateFactory.b(18.0f)); // 줌.

        map.setOnMyLocationButtonClickListener(this);

        // Each marker helper also moves the camera, replacing the camera update above; because the
        // rider marker is skipped whenever hasCustomer is true, the camera ends on the customer if
        // there is one and on the rider otherwise.
        showCustomerMarker();

        // With both present only the customer is marked, and enableMyLocation runs in place of a
        // rider marker.
        if( hasCustomer && hasRider ) {
            enableMyLocation();
        } else {
            showDriverMarker(riderLat, riderLng);
        }
    }


    /**
     * The layout must be set before the map fragment and buttons are looked up. The distance text
     * at the end is computed once here and not refreshed later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.google_map);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.GoogleMap);
        // getMapAsync returns at once; onMapReady later reads the flags and coordinates assigned
        // further down.
        mapFragment.getMapAsync(this);

        this.appSession = GlobalRepository.getInstance();
        // reportStore has to be in place before the mode check below.
        this.reportStore = this.appSession.getController();

        Intent intent = getIntent();

        hasRider = intent.getBooleanExtra("rider", false);

        // Positions arrive as integer micro-degrees; a missing extra reads as 0.
        int riderLatitude = intent.getIntExtra("riderLatitude", 0);
        int riderLongitude = intent.getIntExtra("riderLongitude", 0);

        // 위치를 ±150 (백만분의 1도) 범위에서 무작위로 보정
        int offsetLatitude = randomOffset(-150, 150);
        int offsetLongitude = randomOffset(-150, 150);

        DebugLog.logError("위치보정값:" + offsetLatitude + ","+ offsetLongitude);

        // Modes 1 and 3 keep the exact rider position; any other mode keeps the offset drawn
        // above. 150 micro-degrees of latitude is roughly 17 metres.
        if( reportStore.getMode() == 1 || reportStore.getMode() == 3) {
            offsetLatitude = 0;
            offsetLongitude = 0;
        }

        // The offset is added while still in integer micro-degrees and then converted: 1000000 +
        // 120 = 1000120 becomes 1.000120.
        riderLat = (double) (riderLatitude + offsetLatitude) / 1000000.0;
        riderLng = (double) (riderLongitude + offsetLongitude) / 1000000.0;


        hasCustomer = intent.getBooleanExtra("customer", false);

        int customerLatitude = intent.getIntExtra("customerLatitude", 0);
        int customerLongitude = intent.getIntExtra("customerLongitude", 0);




        // No offset is applied to the customer position.
        customerLat = (double)(customerLatitude) / 1000000.0;
        customerLng = (double)(customerLongitude) / 1000000.0;

        if( hasCustomer ) {
            // Only warns when either coordinate is exactly 0 and carries on; the buttons then
            // refuse to act because both coordinates must be positive.
            if (customerLatitude == 0 || customerLongitude == 0) {
                ToastUtils.showToastIfContext(this.getApplicationContext(), "고객 위치 정보 오류");
            }
        }

        Button btnNavi = (Button) findViewById(R.id.btnNavi);

        // Navigation starts only when both customer coordinates are positive; a zero or negative
        // coordinate counts as unknown and gets a toast.
        btnNavi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if ( customerLat > 0 && customerLng > 0 ) {
                    startKakaoNavi();
                } else {
                    ToastUtils.showToastIfContext(RiderMapActivity.this, "고객님의 위치를 확인할 수 없습니다.");
                }

            }
        });

        Button btnCustomer = (Button) findViewById(R.id.btnCustomer);

        // Recentres the map on the customer at zoom 18 without adding another marker.
        btnCustomer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if ( customerLat > 0 && customerLng > 0 ) {
                    LatLng customer = new LatLng(customerLat, customerLng);

                    // Before onMapReady there is no map; showCustomerMarker centres it there.
                    if (map != null) {
                        map.d(CameraUpdateFactory.newLatLngZoom(customer, 18));
                    }

                } else {
                    ToastUtils.showToastIfContext(RiderMapActivity.this, "고객님의 위치를 확인할 수 없습니다.");
                }
            }
        });

        Button btnCustomerDetailKM = (Button) findViewById(R.id.btnCustomerDetailKM);

        LinearLayout llMenu = (LinearLayout) findViewById(R.id.llMenu);

        // The menu row appears only when the customer extra is true; the detail button is set to
        // GONE in both branches.
        if ( hasCustomer ) {
            llMenu.setVisibility(View.VISIBLE);

            btnCustomerDetailKM.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (customerLat > 0 && customerLng > 0) {
                        openDaumMap();

                    } else {
                        ToastUtils.showToastIfContext(RiderMapActivity.this, "고객님의 위치를 확인할 수 없습니다.");
                    }


                }
            });
            btnCustomerDetailKM.setVisibility(View.GONE);

            TextView tvCustomerKM = (TextView) findViewById(R.id.tvCustomerKM);
            if (customerLat > 0 && customerLng > 0) {
                tvCustomerKM.setText(String.format("고객님과의 예상거리는 %dKm입니다.", 1));
            } else {
                tvCustomerKM.setText("고객님의 위치를 확인할 수 없습니다.");
            }

        } else {
            btnCustomerDetailKM.setVisibility(View.GONE);
            llMenu.setVisibility(View.GONE);
        }

        // Runs whenever both customer coordinates are positive, regardless of hasCustomer, and
        // replaces any text set in the branch above.
        if (customerLat > 0 && customerLng > 0) {

            TextView tvCustomerKM = (TextView) findViewById(R.id.tvCustomerKM);
            try {
                android.location.Location locationA = new android.location.Location("");

                android.location.Location locationB = new android.location.Location("");

                locationA.setLatitude(LocationTracker.getInstance().getLatitude());
                locationA.setLongitude(LocationTracker.getInstance().getLongitude());
                locationB.setLatitude(customerLat);
                locationB.setLongitude(customerLng);

                // Distance in metres from the position LocationTracker holds right now to the
                // customer.
                float distance = CommonUtils.distanceMeters(LocationTracker.getInstance().getLatitude(),
                        LocationTracker.getInstance().getLongitude(),
                        customerLat,
                        customerLng);

                DebugLog.logError("고객과의거리:" + distance);

                // Above 999 m the text switches to kilometres with three decimals, so 1523.4 shows
                // as 1.523; below that the float is truncated to whole metres, so 850.7 shows as
                // 850.
                if (distance > 999) {
                    tvCustomerKM.setText(String.format("고객님과의 예상거리는 약 %.3fKm", distance / 1000.0f));
                } else {
                    tvCustomerKM.setText(String.format("고객님과의 예상거리는 약 %dm", (int) distance));
                }

            } catch (Exception ex) {
                // Any exception from the tracker or distance call leaves a fixed
                // could-not-determine text.
                tvCustomerKM.setText("고객님과의 예상거리를 확인 불가");
            }
        }

    }


    /**
     * Results for other request codes are ignored. A single granted result re-enters
     * enableMyLocation, which now finds the permission granted; anything else, including the empty
     * grantResults delivered when the request is interrupted, takes the denied branch.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        if (requestCode != LOCATION_PERMISSION_REQUEST_CODE) {
            return;
        }
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Enable the my location layer if the permission has been granted.

                enableMyLocation();

            } else {
                // Permission was denied.
                permissionDenied = true;
            }
        }
    }

}
