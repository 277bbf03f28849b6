/*
 * Runs two tests. In the first, PlaceActivity, an NMapActivity, talks to a LoopbackHttpServer that
 * answers map info and reverse-geocode requests through mapApi. The dispatcher's serverUrl points
 * at that server. The test waits for the map view to initialise, checks the first request, asks
 * for two placemarks and checks that destroying the activity releases DataManager and clears the
 * current instance. In the second, synthetic two-finger pinches are dispatched to an NMapView, and
 * the controller's zoom level is checked after each. waitUntil polls because answers arrive from
 * network threads through the main looper.
 */
package com.nhn.android.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.nhn.android.data.DataManager;
import com.nhn.android.data.LoopbackHttpServer;
import com.nhn.android.maps.nmapdata.TileRequestDispatcher;
import com.nhn.android.maps.nmapmodel.NMapError;
import com.nhn.android.maps.nmapmodel.NMapPlacemark;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** NMapActivity with NMapDataProvider against a map API server on this machine, and pinch zoom. */
@RunWith(RobolectricTestRunner.class)
public class MapPartsTest {

    /** A map screen: the map view, set up from the server's map info, and reverse-geocode answers. */
    public static class PlaceActivity extends NMapActivity implements NMapActivity.OnDataProviderListener {
        /**
         * Set in onCreate. answers receives either a placemark's address string or the NMapError,
         * in arrival order.
         */
        NMapView mapView;
        final List<Object> answers = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mapView = new NMapView(this);
            setContentView(mapView);
            setMapDataProviderListener(this);
            setupMapView(mapView);
        }

        @Override
        public void onReverseGeocoderResponse(NMapPlacemark placemark, NMapError errInfo) {
            answers.add(placemark != null ? placemark.address : errInfo);
        }
    }

    /**
     * Polls the condition up to 2000 times, idling the main looper and sleeping 10 ms between
     * checks. It then asserts the condition, so a timeout fails the test.
     */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 2000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /** The map API server: map info names tile URLs by map type; a place is named by its position. */
    private static LoopbackHttpServer.Reply mapApi(String target, String base) {
        // The text after '?'. Without a '?', indexOf gives -1 and the whole target is used. A pair
        // without '=' maps to "", so "type=0&key=" gives type "0" and key "".
        String query = target.substring(target.indexOf('?') + 1);
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        if (target.startsWith("/mapinfo")) {
            // Type 0 gives tile URLs base + "tiles/0/map", ".../map-hd" and ".../sat".
            String tiles = base + "tiles/" + params.get("type");
            return new LoopbackHttpServer.Reply(200, "{\"code\":0,\"mapVersionUrl\":\"" + tiles + "/map\","
                    + "\"mapVersionUrlHD\":\"" + tiles + "/map-hd\",\"satelliteVersionUrl\":\"" + tiles + "/sat\"}");
        }
        double x = Double.parseDouble(params.get("x"));
        double y = Double.parseDouble(params.get("y"));
        // Position (0, 0) is answered with a 404. The test expects this to reach the activity as
        // error 1025 "Network error".
        if (x == 0 && y == 0) {
            return new LoopbackHttpServer.Reply(404, "no place");
        }
        // The address is the two numbers joined by a space, so x 126.978 and y 37.5666 give
        // "126.978 37.5666".
        return new LoopbackHttpServer.Reply(200, "{\"placemark\":{\"x\":" + x + ",\"y\":" + y
                + ",\"address\":\"" + x + " " + y + "\"}}");
    }

    @Test
    public void mapActivityTakesMapInfoAndPlacemarksFromTheServer() throws Exception {
        // A one-element array lets the responder lambda read the base URL, which is known only
        // after the server has been constructed.
        final String[] base = new String[1];
        try (LoopbackHttpServer server = new LoopbackHttpServer(target -> mapApi(target, base[0]))) {
            base[0] = server.baseUrl();
            // Set before the activity is built, so the requests made during setup go to this
            // server.
            TileRequestDispatcher.serverUrl = server.baseUrl();
            ActivityController<PlaceActivity> controller = Robolectric.buildActivity(PlaceActivity.class).setup();
            final PlaceActivity activity = controller.get();
            assertFalse(DataManager.getInstance().isReleased());

            waitUntil(() -> activity.mapView.mapInitialized);
            assertNull(activity.mapView.mapInitError);
            // The map info request is the first one received. It asks for map type 0 with an empty
            // key.
            assertTrue(server.requests.get(0).startsWith("/mapinfo?type=0&key=&clientId=3&client=android_"));
            // the controller already holds the URLs of the map info: setting them again changes nothing
            String tiles = server.baseUrl() + "tiles/0";
            assertFalse(activity.mapView.getMapController().setMapVersionUrl(tiles + "/map", tiles + "/map-hd",
                    tiles + "/sat", null, null, null));

            // The first argument becomes x and the second becomes y in the request, as the
            // expected answer shows.
            activity.findPlacemarkAtLocation(126.978, 37.5666);
            waitUntil(() -> activity.answers.size() == 1);
            assertEquals("126.978 37.5666", activity.answers.get(0));
            activity.findPlacemarkAtLocation(0, 0);
            waitUntil(() -> activity.answers.size() == 2);
            NMapError error = (NMapError) activity.answers.get(1);
            assertEquals(1025, error.code);
            assertEquals("Network error", error.message);

            assertSame(activity, NMapActivity.getInstance());
            // Runs the rest of the lifecycle, so onDestroy releases the shared state checked
            // below.
            controller.pause().stop().destroy();
            assertNull(DataManager.appContext);   // released (getInstance() would start a new one)
            assertNull(NMapActivity.getInstance());
        }
    }

    /**
     * Builds one MotionEvent with a finger pointer for each y, all at the view's horizontal centre
     * and with ids 0 upward. It dispatches and recycles the event, then sleeps 10 ms so the next
     * event gets a later time.
     */
    private static void touch(View view, int action, float... ys) {
        int count = ys.length;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = view.getWidth() / 2f;
            coords[i].y = ys[i];
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        SystemClock.sleep(10);
    }

    /** Two fingers on a vertical line through the centre, moving from one distance apart to another. */
    private static void pinch(View view, float fromSpan, float toSpan) {
        float cy = view.getHeight() / 2f;
        // Pointer index 1, shifted into the action bits, marks the second finger in
        // ACTION_POINTER_DOWN and ACTION_POINTER_UP.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(view, MotionEvent.ACTION_DOWN, cy - fromSpan / 2);
        touch(view, MotionEvent.ACTION_POINTER_DOWN | second, cy - fromSpan / 2, cy + fromSpan / 2);
        for (int step = 1; step <= 10; step++) {
            // Ten equal steps. From 200 to 400 the spans are 220, 240 and so on up to 400.
            float span = fromSpan + (toSpan - fromSpan) * step / 10;
            touch(view, MotionEvent.ACTION_MOVE, cy - span / 2, cy + span / 2);
        }
        // The second finger lifts first, then the first finger ends the gesture alone.
        touch(view, MotionEvent.ACTION_POINTER_UP | second, cy - toSpan / 2, cy + toSpan / 2);
        touch(view, MotionEvent.ACTION_UP, cy - toSpan / 2);
    }

    @Test
    public void pinchZoomsTheMapController() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NMapView mapView = new NMapView(activity);
        activity.setContentView(mapView);
        // Runs the work queued while the view was attached, before the zoom level is read.
        shadowOf(Looper.getMainLooper()).idle();
        NMapController mapController = mapView.getMapController();
        assertEquals(NMapController.DEFAULT_ZOOM_LEVEL, mapController.getZoomLevel());

        pinch(mapView, 200, 400);   // spread to twice the distance: one level in
        assertEquals(NMapController.DEFAULT_ZOOM_LEVEL + 1, mapController.getZoomLevel());
        pinch(mapView, 400, 200);   // half: one level out
        assertEquals(NMapController.DEFAULT_ZOOM_LEVEL, mapController.getZoomLevel());
        pinch(mapView, 300, 300);   // a two-finger tap: one level out
        assertEquals(NMapController.DEFAULT_ZOOM_LEVEL - 1, mapController.getZoomLevel());
    }
}
