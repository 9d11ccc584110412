/*
 * Tests course tracking through MAIN_METHOD_CHANNEL and COURSE_EVENT_CHANNEL, with the Play
 * services location client mocked statically. setUp makes LocationServices return one mock client
 * and builds a fresh DartSide; tearDown turns course tracking off and closes the static mock.
 * Fixes are fed by calling the LocationCallback that the service registered, captured from the
 * mock. Distances are checked against Location.distanceBetween, and the once-a-second countdown is
 * awaited on the main looper.
 */
package com.daldeno.zzakkung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CourseTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final FusedLocationProviderClient client = mock(FusedLocationProviderClient.class);
    private MockedStatic<LocationServices> locationServices;
    private DartSide dart;

    @Before
    public void setUp() {
        // A static mock must be opened per test and closed after it, because opening a second one
        // on the same thread throws.
        locationServices = mockStatic(LocationServices.class);
        // any(Context.class) matches whatever context the service passes, so it always gets this
        // mock client.
        locationServices.when(() -> LocationServices.getFusedLocationProviderClient(any(android.content.Context.class))).thenReturn(client);
        dart = new DartSide();
    }

    @After
    public void tearDown() {
        // Turns course tracking off even when a test left a course running.
        dart.call("courseTrackingOff", null);
        locationServices.close();
    }

    /** Turns location updates on and hands back the callback that the code registered, as Play services would. */
    private LocationCallback locationUpdatesOn() {
        dart.call("locationUpdatesOn", null);
        ArgumentCaptor<LocationCallback> callback = ArgumentCaptor.forClass(LocationCallback.class);
        // verify requires exactly one requestLocationUpdates call, so each test calls this helper
        // at most once.
        verify(client).requestLocationUpdates(any(LocationRequest.class), callback.capture(), any());
        return callback.getValue();
    }

    /**
     * Delivers one fix carrying only latitude and longitude, wrapped as a one-element
     * LocationResult.
     */
    private static void fix(LocationCallback callback, double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        callback.onLocationResult(LocationResult.create(List.of(location)));
    }

    /**
     * Distance in metres by Android's own formula; the course total is expected to be the sum of
     * these legs.
     */
    private static float meters(double lat1, double lng1, double lat2, double lng2) {
        float[] distance = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, distance);
        return distance[0];
    }

    private String courseState() throws Exception {
        return dart.json("GET_COURSE_TRACKING_DATA").getString("courseTrackingState");
    }

    /** Delivers the intent that MainBroadcastReceiver last started MainService with to the service. */
    private void deliverReceiverIntent(String extra) {
        // Runs the main looper so that the receiver has handled the broadcast and its startService
        // call is recorded.
        DartSide.idle();
        List<Intent> started = new ArrayList<>(shadowOf(app).getAllStartedServices());
        Intent intent = started.get(started.size() - 1);
        assertTrue(intent.getBooleanExtra(extra, false));
        // startCommand(0, 1) hands this intent to onStartCommand with flags 0 and start id 1.
        dart.service.withIntent(intent).startCommand(0, 1);
    }

    @Test
    public void eachFixGoesToTheCourseSinkUntilUpdatesAreOff() throws Exception {
        LocationCallback callback = locationUpdatesOn();
        // Even with no course running, a fix reaches the course sink, with distance 0.
        fix(callback, 37.5, 127.0);

        JSONObject event = DartSide.last(dart.courseEvents);
        assertEquals("courseCurLatLng", event.getString("method"));
        assertEquals(37.5, event.getDouble("lat"), 0);
        assertEquals(127.0, event.getDouble("lng"), 0);
        assertEquals(0, event.getInt("distance"));

        dart.call("locationUpdatesOff", null);
        // Removal must name the same callback object that was registered.
        verify(client).removeLocationUpdates(callback);
    }

    @Test
    public void courseBuildsPathAndDistanceFromFixesAndCountsDown() throws Exception {
        LocationCallback callback = locationUpdatesOn();
        dart.call("courseTrackingOn", Map.of("coursePeriodMinute", 30));
        fix(callback, 37.5, 127.0);
        assertEquals(0, DartSide.last(dart.courseEvents).getInt("distance"));
        // The repeated point is not added to the path, as the three-point latlngList below shows.
        // The legs are about 88 m east and then about 111 m north, so roughly 199 m in total.
        fix(callback, 37.5, 127.0);
        fix(callback, 37.5, 127.001);
        fix(callback, 37.501, 127.001);
        float meters = meters(37.5, 127.0, 37.5, 127.001) + meters(37.5, 127.001, 37.501, 127.001);

        JSONObject data = dart.json("GET_COURSE_TRACKING_DATA");
        assertEquals("TRACKING", data.getString("courseTrackingState"));
        assertEquals(30, data.getInt("coursePeriodMinute"));
        assertTrue(System.currentTimeMillis() - data.getLong("courseStartTimeMillisecond") < 5000);
        // The cast truncates, so the service's integer metres must truncate too rather than round.
        assertEquals((int) meters, data.getInt("courseDistanceMeter"));
        assertEquals("[[37.5,127.0],[37.5,127.001],[37.501,127.001]]", data.getString("latlngList"));
        assertEquals((int) meters, DartSide.last(dart.courseEvents).getInt("distance"));

        // Metres become kilometres with three decimals; for example, about 199 m gives "Distance
        // 0.199 km".
        String distance = String.format("Distance %.3f km", meters / 1000);
        // A 30-minute countdown reads 00:29:5x in its first ten seconds; await lets the one-second
        // timer fire at least once.
        DartSide.await(() -> dart.notificationText(Notification.EXTRA_TEXT).matches("00:29:5\\d " + distance));
        assertEquals("COURSE TRACKING", dart.notificationText(Notification.EXTRA_TITLE));

        dart.call("courseTrackingOff", null);
        assertEquals("IDLE", courseState());
    }

    @Test
    public void courseEndsFinishedWhenItsPeriodRunsOut() throws Exception {
        // Step tracking is on so that finishing has a step notification to refresh; the listener
        // records the thread that sends each step event.
        dart.call("stepTrackingOn", null);
        List<Thread> stepSenders = new ArrayList<>();
        dart.dart.listen("STEP_EVENT_CHANNEL", null, event -> stepSenders.add(Thread.currentThread()));
        // With a zero-minute period, the first timer tick ends the course.
        dart.call("courseTrackingOn", Map.of("coursePeriodMinute", 0));
        DartSide.await(() -> {
            try {
                return "FINISHED".equals(courseState());
            } catch (Exception ex) {
                // The supplier may not throw checked exceptions, so a JSON failure becomes an
                // AssertionError.
                throw new AssertionError(ex);
            }
        });
        // Finishing refreshes the step notification, which sends a step event: on the main thread, as Flutter requires.
        assertEquals(List.of(Looper.getMainLooper().getThread()), stepSenders);
    }

    @Test
    public void gpsTurnedOffForceStopsARunningCourse() throws Exception {
        dart.call("courseTrackingOn", Map.of("coursePeriodMinute", 30));
        // GPS is switched off in the shadow LocationManager before delivery, so the receiver reads
        // it as off and sends GPS_OFF.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        deliverReceiverIntent("GPS_OFF");
        assertEquals("FORCE_STOP", courseState());
    }

    @Test
    public void lockScreenOpensOnTheCachedEngineAndReceivesSteps() throws Exception {
        dart.call("lockScreenServiceOn", null);
        // lockScreenServiceOn caches an engine under this id, and that engine answers
        // MAIN_METHOD_CHANNEL by itself.
        FlutterEngine engine = FlutterEngineCache.getInstance().get("onLockScreen");
        assertNotNull(engine);
        assertEquals("ON LOCK SCREEN", dart.notificationText(Notification.EXTRA_TITLE));
        assertTrue(new JSONObject((String) DartSide.call(engine.getDartExecutor(), "GET_SERVICE_INFO", null)).getBoolean("bIsUseLockScreen"));
        List<String> lockEvents = new ArrayList<>();
        engine.getDartExecutor().listen("LOCK_EVENT_CHANNEL", null, event -> lockEvents.add((String) event));

        // Screen off starts MainService with ON_LOCK_SCREEN, which opens a FlutterActivity naming
        // the cached engine; building that activity shows that it reuses the same engine.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        deliverReceiverIntent("ON_LOCK_SCREEN");
        Intent lockScreen = shadowOf(app).getNextStartedActivity();
        FlutterActivity activity = Robolectric.buildActivity(FlutterActivity.class, lockScreen).setup().get();
        assertSame(engine, activity.getFlutterEngine());

        // One test step (10) reaches the lock-screen engine's LOCK_EVENT_CHANNEL as the day total.
        dart.call("test_step_counting", null);
        assertEquals(10, DartSide.last(lockEvents).getInt("iTodayTotalCnt"));

        // Turning the lock-screen service off stops the foreground notification and unregisters
        // the screen-off receiver.
        dart.call("lockScreenServiceOff", null);
        assertTrue(shadowOf(dart.service.get()).isForegroundStopped());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
    }

    @Test
    public void pingGoesToTheStepSinkAndUnknownCallsAreNotImplemented() throws Exception {
        // The ping answers on the step sink, while an unknown method is answered with
        // notImplemented rather than left open.
        dart.call("getMainAppEventChannel", null);
        assertEquals("createMainAppEventChannel", DartSide.last(dart.stepEvents).getString("method"));
        assertEquals(DartSide.NOT_IMPLEMENTED, dart.call("noSuchMethod", null));
    }
}
