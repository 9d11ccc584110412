/*
 * Runs a background Android service that counts steps into 24 hourly buckets for the current day,
 * records a timed GPS course, and keeps one foreground notification current. A Flutter engine
 * joins by binding and sending MSG_REGISTER_CLIENT with itself in msg.obj, which wires
 * MAIN_METHOD_CHANNEL to methodChannelHandler and opens the course and step event channels. Method
 * calls switch modes, and each switch ends in updateServiceState, which picks the notification or
 * drops foreground status. A one-second timer, posted to the main thread, registers the step
 * sensor on demand and counts down the course. Today's date, buckets and reward are mirrored in
 * MainSharedPreferences, and each finished day is archived under date-suffixed keys.
 */
package com.daldeno.zzakkung;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import io.flutter.FlutterInjector;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives step-counter readings as a SensorEventListener. Channel calls are handled by the
 * methodChannelHandler field, not by onMethodCall.
 */
public class MainService extends Service implements SensorEventListener, MethodChannel.MethodCallHandler {
    /**
     * The same id is passed to every startForeground call, so each update replaces the single
     * service notification instead of adding another.
     */
    private final static int serviceID = 117717;

    /** Command to the service */
    public static final int MSG_REGISTER_CLIENT = 1;
    /** Command to the service */
    public static final int MSG_UNREGISTER_CLIENT = 2;
    /**
     * Created in onCreate; every persisted key below is read and written through it.
     */
    private MainSharedPreferences prefs;
    /**
     * Set once the lock-screen engine is built and cached, and never reset, so at most one engine
     * is created per service instance.
     */
    private Boolean bIsFlutterEngineDone = false;
    /**
     * True once the service has started itself and registered the screen receiver.
     * updateServiceState clears it when no mode is active.
     */
    private Boolean bIsMainServiceRun = false;
    private Boolean bIsUseLockScreen = false;
    /**
     * Gates whether sensor deltas are added; the sensor baseline is still updated while it is
     * false.
     */
    private Boolean bIsStepTracking = false;

    /**
     * Date ("yyyy-MM-dd") that arrTodaySteps belongs to; empty means no day has been recorded yet,
     * so there is nothing to archive.
     */
    private String strToday = "";
    /**
     * One bucket per hour, indexed 0–23 by getHour().
     */
    private int [] arrTodaySteps = new int[24];
    /**
     * Running total kept equal to the bucket sum; onCreate recomputes it from the buckets.
     */
    private Integer iTodayTotalCnt = 0;
    /**
     * Last cumulative value reported by the step counter; 0 means no reading yet, so the first
     * event only sets the baseline.
     */
    private Integer iLastSensor_TYPE_STEP_COUNTER = 0;
    private Integer todayReward = 0;
    /**
     * Held only in memory and lost when the service is recreated.
     */
    private Integer myCash = 0;

    /**
     * Points of the current course; courseTrackingOn replaces the list.
     */
    private ArrayList<LatLng> latlngList = new ArrayList<LatLng>();
    /**
     * Sum of the distances between consecutive stored points, in metres.
     */
    private float courseDistanceMeter = 0;
    private long courseStartTimeMillisecond = 0;
    /**
     * Course length set by courseTrackingOn; timerWork ends the course once this many minutes have
     * passed since courseStartTimeMillisecond.
     */
    private long coursePeriodMinute = 0;
    private CourseTrackingState courseTrackingState = CourseTrackingState.IDLE;
    /**
     * Appends a fix to the course only while tracking and only when it differs from the last
     * point, adding the distance between them. Every fix is sent to the course sink whether
     * tracking or not. Example: a fix 0.001° of latitude north of the last point adds about 111 m.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            Location location = locationResult.getLastLocation();
            LatLng curLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            if (bIsCourseTracking()) {
                if (latlngList.size() > 0) {
                    LatLng lastLatLng = latlngList.get(latlngList.size() - 1);
                    // Exact repeats are skipped so a stationary phone adds neither points nor
                    // distance.
                    if (lastLatLng.latitude != curLatLng.latitude || lastLatLng.longitude != curLatLng.longitude) {
                        float[] distanceValue = new float[1];
                        Location.distanceBetween(lastLatLng.latitude, lastLatLng.longitude, curLatLng.latitude, curLatLng.longitude, distanceValue);
                        courseDistanceMeter += distanceValue[0];
                        latlngList.add(curLatLng);
                    }
                } else {
                    latlngList.add(curLatLng);
                }
            }
            try{
                if (m_mainAppCourseEventSink != null) {
                    JSONObject jObject = new JSONObject();
                    jObject.put("method", "courseCurLatLng");
                    jObject.put("lat", curLatLng.latitude);
                    jObject.put("lng", curLatLng.longitude);
                    // Cast truncates, e.g. 1234.9 m is sent as 1234.
                    jObject.put("distance", (int)courseDistanceMeter);
                    m_mainAppCourseEventSink.success(jObject.toString());
                }
            }catch(JSONException ex){
                System.out.println("MainService onLocationResult(): " + ex);
            }
        }
    };
    /**
     * Created lazily on the first locationUpdatesOn.
     */
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Records whether Dart asked for location; courseTrackingOnOff checks it before stopping
     * updates at FINISHED.
     */
    private Boolean bIsNeedFusedLocation = false;
    /**
     * Built once and reused: high accuracy, 2000 ms interval, 100 ms fastest.
     */
    private LocationRequest locationRequest;
    /**
     * Stays null until the first timer tick with step tracking on, which registers the listener.
     */
    private SensorManager _sensorManager;
    /**
     * Built on first use and reused; only its title and text change afterwards.
     */
    private NotificationCompat.Builder _mNotification;
    /**
     * Screen on/off receiver, registered while the service is in the foreground and unregistered
     * when every mode is off.
     */
    private BroadcastReceiver _mReceiver;
    private Timer timer;
    /**
     * The timer runs on its own thread; posting through this handler puts timerWork on the main
     * thread with the sinks and location calls.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Each sink is assigned in onListen of its event channel and is null until Dart listens, so
     * every send checks for null first.
     */
    private EventChannel.EventSink m_mainAppStepEventSink;
    private EventChannel.EventSink m_mainAppCourseEventSink;
    private EventChannel.EventSink m_lockEventSink;

    /**
     * Only TRACKING counts; FORCE_STOP, FINISHED and IDLE all behave as not tracking.
     */
    private Boolean bIsCourseTracking(){
        return (CourseTrackingState.TRACKING == courseTrackingState);
    }

    /**
     * Shared by the main app engine and the lock-screen engine, so both see the same state. Each
     * branch replies once: a JSON string for queries, null for commands, an empty string when JSON
     * building fails, and notImplemented for unknown names.
     */
    private final MethodChannel.MethodCallHandler methodChannelHandler = (call, result) -> {
        final String method = call.method;
        System.out.println("MainService methodChannelHandler() " + method);

        switch (call.method) {
            case "GET_SERVICE_INFO":
                try{
                    JSONObject object = new JSONObject();
                    object.put("today", strToday);
                    // Arrays.toString text such as "[0, 12, 3, ...]" is stored as a string value,
                    // so the receiver must parse it a second time.
                    object.put("arrTodaySteps", Arrays.toString(arrTodaySteps));
                    object.put("bIsStepTracking", bIsStepTracking);
                    object.put("bIsUseLockScreen", bIsUseLockScreen);
                    System.out.println("MainService GET_SERVICE_INFO: " + object.toString());
                    result.success(object.toString());
                } catch(JSONException ex){
                    result.success("");
                    System.out.println("MainService GET_SERVICE_INFO: " + ex);
                }
                break;
            case "GET_COURSE_TRACKING_DATA":
                try{
                    JSONObject object = new JSONObject();
                    object.put("courseTrackingState", courseTrackingState);
                    object.put("courseStartTimeMillisecond", courseStartTimeMillisecond);
                    object.put("coursePeriodMinute", coursePeriodMinute);
                    object.put("courseDistanceMeter", (int)courseDistanceMeter);
                    // Built by hand as nested arrays, e.g. two points give
                    // "[[lat1,lng1],[lat2,lng2]]" and an empty list gives "[]"; it is sent as a
                    // string field.
                    String strLatLngList = "[";
                    for(int i = 0; i < latlngList.size(); i++){
                        LatLng l = latlngList.get(i);
                        strLatLngList += "[" + l.latitude + "," + l.longitude + "]";
                        if(i != latlngList.size() - 1) strLatLngList += ",";
                    }
                    strLatLngList += "]";
                    object.put("latlngList", strLatLngList);
                    result.success(object.toString());
                    System.out.println("MainService GET_COURSE_TRACKING_DATA: " + object.toString());
                } catch(JSONException ex){
                    result.success("");
                    System.out.println("MainService GET_COURSE_TRACKING_DATA: " + ex);
                }
                break;
            case "SET_CASH_INFO":
                // The argument is cast to Integer; a missing key leaves myCash null.
                myCash = call.argument("myCash");
                System.out.println("MainService SET_CASH_INFO: myCash:" + myCash);
                result.success(null);
                break;
            case "GET_CASH_INFO":
                try{
                    JSONObject object = new JSONObject();
                    object.put("myCash", myCash);
                    System.out.println("MainService GET_CASH_INFO: " + object.toString());
                    result.success(object.toString());
                } catch(JSONException ex){
                    result.success("");
                    System.out.println("MainService GET_CASH_INFO: " + ex);
                }
                break;
            case "SET_REWARD_INFO":
                // Persisted under "todayReward" so onCreate restores it; todayStepCheck archives
                // it with the day's steps.
                todayReward = call.argument("todayReward");
                prefs.setInteger("todayReward", todayReward);
                System.out.println("MainService SET_REWARD_INFO:" + todayReward);
                result.success(null);
                break;
            case "GET_REWARD_INFO":
                try{
                    JSONObject object = new JSONObject();
                    object.put("todayReward", todayReward);
                    object.put("myCash", myCash);
                    System.out.println("MainService GET_REWARD_INFO: " + object.toString());
                    result.success(object.toString());
                } catch(JSONException ex){
                    result.success("");
                    System.out.println("MainService GET_REWARD_INFO: " + ex);
                }
                break;

            // Pushes a marker message to the step sink so Dart can see that the stream is live;
            // always replies null.
            case "getMainAppEventChannel":
                try{
                    JSONObject jObject = new JSONObject();
                    jObject.put("method", "createMainAppEventChannel");
                    if(m_mainAppStepEventSink != null) m_mainAppStepEventSink.success(jObject.toString());
                }catch(JSONException ex){
                    System.out.println("MainService GET_SERVICE_INFO: " + ex);
                }
                result.success(null);
                break;
            case "GET_STEP_INFO":
                try{
                    JSONObject object = new JSONObject();
                    object.put("today", strToday);
                    object.put("iTodayTotalCnt", iTodayTotalCnt);
                    object.put("arrTodaySteps", Arrays.toString(arrTodaySteps));
                    System.out.println("MainService GET_STEP_INFO: " + object.toString());
                    result.success(object.toString());
                } catch(JSONException ex){
                    System.out.println("MainService GET_STEP_INFO: " + ex);
                    result.success("");
                }
                break;
            // stepDayLogs holds a JSON array of archived dates. Each date D becomes
            // {"date":D,"arrTodaySteps":"[...]","todayReward":n}, read from the D-suffixed keys.
            // If the stored list does not parse, the reply is an empty string.
            case "GET_STEP_LOG_INFO":
                String stepDayLogs = prefs.getString("stepDayLogs");
                System.out.println("MainService GET_STEP_LOG_INFO stepDayLogs: " + stepDayLogs);
                try {
                    JSONArray arrayDays = new JSONArray(stepDayLogs);
                    System.out.println("MainService GET_STEP_LOG_INFO arrayDays: " + arrayDays.toString());
                    JSONObject jObject = new JSONObject();
                    JSONArray ja = new JSONArray();
                    for(int i = 0; i < arrayDays.length(); i++){
                        String sDate = arrayDays.get(i).toString();
                        JSONObject jDay = new JSONObject();
                        jDay.put("date", sDate);
                        String arrTodaySteps = prefs.getString("arrTodaySteps:" + sDate);
                        Integer todayReward = prefs.getInteger("todayReward:" + sDate);
                        jDay.put("arrTodaySteps", arrTodaySteps);
                        jDay.put("todayReward", todayReward);
                        ja.put(jDay);
                    }
                    jObject.put("stepDayLogs", ja);
                    System.out.println("MainService GET_STEP_LOG_INFO: " + jObject.toString());
                    result.success(jObject.toString());
                } catch (JSONException ex) {
                    System.out.println("MainService GET_STEP_LOG_INFO ex: " + ex);
                    result.success("");
                }
                break;
            // Blanks the per-day entries for each archived date before replacing the list. If the
            // list does not parse, nothing is cleared, but the call still replies null.
            case "CLEAR_STEP_LOG_INFO":
                String str = prefs.getString("stepDayLogs");
                try {
                    JSONArray arrayDays = new JSONArray(str);
                    for(int i = 0; i < arrayDays.length(); i++){
                        String sDate = arrayDays.get(i).toString();
                        prefs.setString("arrTodaySteps:"+sDate, "");
                        prefs.setInteger("todayReward:"+sDate, 0);
                    }
                    // keep a parsable empty list so later day logs can still be appended
                    prefs.setString("stepDayLogs", "[]");
                    System.out.println("MainService CLEAR_STEP_LOG_INFO: " + str);
                } catch (JSONException ex) {
                    System.out.println("MainService CLEAR_STEP_LOG_INFO: " + ex);
                }
                result.success(null);
                break;
            // Adds 10 steps to the current hour through the same path the sensor uses.
            case "test_step_counting":
                addTodayStep(10);
                result.success(null);
                break;
            // Resets path, distance, jump counter and start time before switching state, so the
            // countdown starts now. The period goes through toString so int and long arguments
            // both parse. Fixes reach the path only if locationUpdatesOn ran earlier, because that
            // method skips the request while a course is tracking.
            case "courseTrackingOn":
                this.coursePeriodMinute = Long.valueOf(call.argument("coursePeriodMinute").toString());
                this.latlngList = new ArrayList<LatLng>();
                this.vehicleCnt = 0;
                this.courseDistanceMeter = 0;
                this.courseStartTimeMillisecond = System.currentTimeMillis();
                courseTrackingOnOff(CourseTrackingState.TRACKING);
                result.success(null);
                break;
            // Path and distance are kept, so GET_COURSE_TRACKING_DATA still returns the last
            // course.
            case "courseTrackingOff":
                courseTrackingOnOff(CourseTrackingState.IDLE);
                result.success(null);
                break;
            case "stepTrackingOn":
                stepTrackingOnOff(true);
                result.success(null);
                break;
            case "stepTrackingOff":
                stepTrackingOnOff(false);
                result.success(null);
                break;
            case "locationUpdatesOn":
                locationUpdatesOnOff(true);
                result.success(null);
                break;
            case "locationUpdatesOff":
                locationUpdatesOnOff(false);
                result.success(null);
                break;
            case "lockScreenServiceOn":
                lockScreenOnOff(true);
                result.success(null);
                break;
            case "lockScreenServiceOff":
                lockScreenOnOff(false);
                result.success(null);
                break;
            default:
                result.notImplemented();
        }
    };

    /** Handler of incoming messages from clients. */
    private final Messenger mMessenger = new Messenger(new Handler(msg -> {
        System.out.println("MainService handleMessage() : " + msg);
        switch (msg.what) {
            case MSG_REGISTER_CLIENT:
                FlutterEngine _flutterEngine = (FlutterEngine)msg.obj;
                new MethodChannel(_flutterEngine.getDartExecutor(), "MAIN_METHOD_CHANNEL").setMethodCallHandler(methodChannelHandler);
                createMainAppEventChannel(_flutterEngine, "COURSE_EVENT_CHANNEL");
                createMainAppEventChannel(_flutterEngine, "STEP_EVENT_CHANNEL");
                break;
            case MSG_UNREGISTER_CLIENT:
                // Only the sinks are dropped; the method channel handler stays set on the engine.
                m_mainAppCourseEventSink = null;
                m_mainAppStepEventSink = null;
                break;
            default:
                break;
        }
        return false;
    }));

    @Override
    public IBinder onBind(Intent intent) {
        System.out.println("MainService onBind.................................");
        return mMessenger.getBinder();
    }


    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        System.out.println("MainService onMethodCall.................................");
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        System.out.println("MainService onAccuracyChanged.................................");
    }

    /**
     * Starts carrying ON_LOCK_SCREEN open the lock-screen activity, and GPS_OFF force-stops an
     * active course. The service's self-start carries none of these extras and does nothing here.
     * START_STICKY lets the system restart the service with a null intent, hence the null check.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.println("MainService onStartCommand.................................");
        if(intent != null) {

            if(!intent.getBooleanExtra("START_SERVICE", false)) {
                if (intent.getBooleanExtra("ON_LOCK_SCREEN", false)) {
                    onLockScreen();
                } else if (intent.getBooleanExtra("GPS_OFF", false)) {
                    if (bIsCourseTracking()) courseTrackingOnOff(CourseTrackingState.FORCE_STOP);
                } else if (intent.getBooleanExtra("GPS_ON", false)) {

                }
            }
        }
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        System.out.println("MainService onCreate.................................");

        prefs = new MainSharedPreferences(this);
        strToday = prefs.getString("strToday");
        String str = prefs.getString("arrTodaySteps");
        try {
            JSONArray arr = new JSONArray(str);
            for(int i = 0; i < arr.length(); i++){
                // The array was saved with Arrays.toString, whose "[a, b, ...]" form JSONArray
                // reads back.
                Integer step = Integer.parseInt(arr.get(i).toString());
                arrTodaySteps[i] = step;
            }
        } catch (JSONException e) {
            System.out.println("MainService onCreate: " + e);
        }
        System.out.println("MainService onCreate  arrTodaySteps:" + Arrays.toString(arrTodaySteps));
        iTodayTotalCnt = IntStream.of(arrTodaySteps).sum();
        todayReward = prefs.getInteger("todayReward");
        // Runs after restoring, so a day change while the service was down archives the restored
        // buckets and starts a fresh day.
        todayStepCheck();
        // Ticks every 1000 ms starting immediately. Each tick runs on the main thread, where the
        // Flutter sinks and the service state are used.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                mainHandler.post(() -> timerWork());
            }
        }, 0, 1000);
    }

    @Override
    public void onDestroy() {
        timer.cancel();
        if (_sensorManager != null) _sensorManager.unregisterListener(this);
        super.onDestroy();
    }

    /**
     * TYPE_STEP_COUNTER reports steps counted since boot, so only the change from the last reading
     * is added. Example: baseline 5000 and reading 5012 add 12. The baseline moves even while
     * tracking is off, so steps taken then are never counted later.
     */
    public void onSensorChanged(SensorEvent sensorEvent) {
        System.out.println("MainService onSensorChanged() sensorEvent: " + sensorEvent);
        if (sensorEvent.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
            if(bIsStepTracking){
                if(iLastSensor_TYPE_STEP_COUNTER == 0) iLastSensor_TYPE_STEP_COUNTER = (int)sensorEvent.values[0];
                int diffValue = (int)sensorEvent.values[0] - iLastSensor_TYPE_STEP_COUNTER;
                addTodayStep(diffValue);
            }
            iLastSensor_TYPE_STEP_COUNTER = (int)sensorEvent.values[0];
        }
    }

    /**
     * Called on every tick while step tracking; the null check makes the listener register only
     * once.
     */
    private void autoCreateSensorManager() {
        if (_sensorManager == null) {
            _sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

            _sensorManager.registerListener(this, _sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER), SensorManager.SENSOR_DELAY_FASTEST);
            System.out.println("MainService autoCreateSensorManager() registerListener");
        }
    }

    /**
     * The stream handler stores the sink for whichever channel name it was created with. A new
     * listen replaces the old sink, and onCancel leaves the stored sink in place.
     */
    private void createMainAppEventChannel(FlutterEngine flutterEngine, String channel){
        System.out.println("MainService createMainAppEventChannel() : " + channel);
        new EventChannel(flutterEngine.getDartExecutor(), channel).setStreamHandler(
                new EventChannel.StreamHandler() {
                    @Override
                    public void onListen(Object arguments, EventChannel.EventSink events) {
                        if (channel == "STEP_EVENT_CHANNEL") {
                            m_mainAppStepEventSink = events;
                        } else if (channel == "COURSE_EVENT_CHANNEL") {
                            m_mainAppCourseEventSink = events;
                        } else if (channel == "LOCK_EVENT_CHANNEL") {
                            m_lockEventSink = events;
                        }
                    }

                    @Override
                    public void onCancel(Object arguments) {

                    }
                }
        );
    }

    /**
     * The first enable starts a headless engine at Dart entry point "onLockScreen" and caches it
     * under the key onLockScreen later looks up. It also gives that engine the shared method
     * handler and a LOCK_EVENT_CHANNEL. Disabling keeps the engine; a later enable reuses it.
     */
    private void lockScreenOnOff(Boolean bOn) {
        bIsUseLockScreen = bOn;
        if (bIsUseLockScreen && !bIsFlutterEngineDone) {
            bIsFlutterEngineDone = true;
            String dartEntryPoint = "onLockScreen";
            // Instantiate a FlutterEngine.
            FlutterEngine flutterEngine = new FlutterEngine(this);

            // Start executing Dart code to pre-warm the FlutterEngine.
            flutterEngine.getDartExecutor().executeDartEntrypoint(
                    new DartExecutor.DartEntrypoint(
                            FlutterInjector.instance().flutterLoader().findAppBundlePath(),
                            dartEntryPoint
                    )
            );

            // Cache the FlutterEngine to be used by FlutterActivity or FlutterFragment.
            FlutterEngineCache.getInstance().put(dartEntryPoint, flutterEngine);

            new MethodChannel(flutterEngine.getDartExecutor(), "MAIN_METHOD_CHANNEL").setMethodCallHandler(methodChannelHandler);
            createMainAppEventChannel(flutterEngine, "LOCK_EVENT_CHANNEL");
        }
        updateServiceState();
    }

    /**
     * Checks the date first, so a day rollover is archived before the mode changes.
     */
    private void stepTrackingOnOff(Boolean bOn) {
        todayStepCheck();
        bIsStepTracking = bOn;
        updateServiceState();
    }

    /**
     * Counts fixes that jumped more than 12 m; courseTrackingOn resets it.
     */
    private int vehicleCnt = 0;
    /**
     * Converts radians to degrees (about 57.2958 per radian).
     */
    private static float TO_DEGREES = (float)(180/Math.PI);

    /**
     * With fewer than two points, it just appends. It compares the direction previous→last with
     * previous→current, both taken from atan2 on lat/lng differences. A move of more than 2 m and
     * less than 12 m adds the last→current distance. A turn of more than 5° then appends the
     * point; otherwise it subtracts the previous→last distance and replaces the last point. Moves
     * of exactly 2 or 12 m change nothing.
     */
    private void correctionCoursePath(LatLng curLocation){
        int lastIndex = latlngList.size() - 1;
        if(lastIndex > 0) {
            LatLng prelatlng = latlngList.get(lastIndex - 1);
            LatLng lastlatlng = latlngList.get(lastIndex);

            float preAngle =
                    (float) Math.abs(Math.atan2(prelatlng.latitude - lastlatlng.latitude, prelatlng.longitude - lastlatlng.longitude)*TO_DEGREES);
            float curAngle =
                    (float) Math.abs(Math.atan2(prelatlng.latitude - curLocation.latitude, prelatlng.longitude - curLocation.longitude)*TO_DEGREES);

            float[] distanceValue = new float[1];

            Location.distanceBetween(lastlatlng.latitude, lastlatlng.longitude, curLocation.latitude, curLocation.longitude, distanceValue);
            float diffAngle = Math.abs(preAngle - curAngle);
            float diffDistance = distanceValue[0];
            // Example: an 8 m move with a 3° turn replaces the last point, while an 8 m move with
            // a 20° turn appends it.
            if(2 < diffDistance && diffDistance < 12){                
                courseDistanceMeter += diffDistance;
                float[] distanceValue2 = new float[1];
                if(5 < diffAngle){                    
                    latlngList.add(curLocation);
                }else {                    
                    Location.distanceBetween(lastlatlng.latitude, lastlatlng.longitude, prelatlng.latitude, prelatlng.longitude, distanceValue2);
                    courseDistanceMeter -= distanceValue2[0];
                    latlngList.set(lastIndex, curLocation);
                }
                System.out.println(String.format("MainService.correctionCoursePath size %d, ang %.2f, dis %.2f, Lat %.6f, Lng %.6f, Lat %.6f, Lng %.6f", 
                latlngList.size(), diffAngle, distanceValue[0], lastlatlng.latitude - curLocation.latitude, lastlatlng.longitude - curLocation.longitude, 
                curLocation.latitude, curLocation.longitude));
            } else if(12 < diffDistance){
                vehicleCnt++;
                if(10 < vehicleCnt) {
                    courseTrackingOnOff(CourseTrackingState.FORCE_STOP);
                }
            }
        } else {
            latlngList.add(curLocation);
        }
    }

    /**
     * While a course is tracking, it neither requests nor removes updates, so an active course
     * keeps its location stream. A null looper delivers callbacks on the calling thread, which is
     * the main thread for channel calls.
     */
    private void locationUpdatesOnOff(Boolean bOn) {
        System.out.println("code7debugging locationUpdatesOnOff() : "+ bOn);
        bIsNeedFusedLocation = bOn;
        
        if(bIsNeedFusedLocation) {
            if (mFusedLocationClient == null)
                mFusedLocationClient = LocationServices.getFusedLocationProviderClient(MainService.this);
            if(locationRequest == null) {
                locationRequest = LocationRequest.create();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                locationRequest.setInterval(2000);
                locationRequest.setFastestInterval(100);
            }
            if(!bIsCourseTracking()) {
                mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
            }
        } else {
            if (mFusedLocationClient != null && !bIsCourseTracking()) {
                mFusedLocationClient.removeLocationUpdates(locationCallback);
            }
        }
    }

    /**
     * The state is set before anything else, so the locationUpdatesOnOff(false) call sees the
     * course as not tracking and removal goes through. Only FINISHED stops updates, and only when
     * Dart has not asked for them; FORCE_STOP and IDLE leave them running.
     */
    private void courseTrackingOnOff(CourseTrackingState _courseTrackingState) {

        System.out.println("code7debugging courseTrackingOnOff() : "+ _courseTrackingState);
        this.courseTrackingState = _courseTrackingState;
        if (CourseTrackingState.FINISHED == courseTrackingState) {
            if (!bIsNeedFusedLocation){
                locationUpdatesOnOff(false);
            }
        }
        updateServiceState();
    }

    /**
     * Needs both the cached engine and lock screen enabled. NEW_TASK is needed to start an
     * activity from a service context; MULTIPLE_TASK and EXCLUDE_FROM_RECENTS keep it apart from
     * the app's own task.
     */
    private void onLockScreen() {
        System.out.println("MainService onLockScreen() bIsFlutterEngineDone: " + bIsFlutterEngineDone);
        if (bIsFlutterEngineDone && bIsUseLockScreen) {
            // Launch a FlutterActivity backed by the cached lock screen engine
            Intent intent = FlutterActivity
                    .withCachedEngine("onLockScreen")
                    .build(this);

            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            System.out.println("MainService onLockScreen() intent: " + intent);
            startActivity(intent);
        }
    }

    /**
     * Checks the date first so steps after midnight go into the new day. It saves the buckets and
     * total on every call. A call with 0 steps, from updateServiceState, only refreshes the
     * notification and sends the event.
     */
    private void addTodayStep(int _steps) {
        todayStepCheck();
        arrTodaySteps[getHour()] += _steps;
        iTodayTotalCnt += _steps;
        prefs.setInteger("iTodayTotalCnt", iTodayTotalCnt);
        prefs.setString("arrTodaySteps", Arrays.toString(arrTodaySteps));

        System.out.println("MainService addTodayStep(): " + Arrays.toString(arrTodaySteps));
        // Skipped during a course, whose countdown owns the notification.
        if (!bIsCourseTracking()) {
            // Example: 1000 steps give 0.7, 40.0 and 1000*0.65/60 ≈ 10.83 for the notification
            // text.
            Double calories = iTodayTotalCnt * 0.0007;
            Double distance = iTodayTotalCnt * 0.04;
            Double workHours = iTodayTotalCnt * 0.65 / 60;
            updateNotificationChannelForAlarm("STEPS TRACKING", getString(R.string.step_counting, iTodayTotalCnt, calories, distance, workHours));
        }

        try{
            JSONObject jObject = new JSONObject();
            jObject.put("method", "TodayStep");
            jObject.put("arrTodaySteps", Arrays.toString(arrTodaySteps));
            jObject.put("iTodayTotalCnt", iTodayTotalCnt);
            jObject.put("hour", getHour());
            jObject.put("step", _steps);
            if (m_mainAppStepEventSink != null) m_mainAppStepEventSink.success(jObject.toString());
            // The same event goes to the main app and to the lock-screen engine.
            if (m_lockEventSink != null) m_lockEventSink.success(jObject.toString());

        }catch(JSONException ex){
            System.out.println("MainService addTodayStep(): " + ex);
        }
    }

    /**
     * When the stored date differs from today, it archives the old day's buckets and reward under
     * date-suffixed keys, appends the date to stepDayLogs, and then resets everything to zero. On
     * the first run the date is empty, so nothing is archived. If stepDayLogs does not parse, the
     * archive is skipped but the reset still happens.
     */
    private void todayStepCheck() {
        String today = getToday();
        if(strToday == null || strToday.length() == 0 || !strToday.equals(today)) {
            if(strToday.length() > 0){
                String strStepDayLogs = prefs.getString("stepDayLogs");
                try {
                    JSONArray arr = new JSONArray(strStepDayLogs);
                    arr.put(strToday);
                    prefs.setString("stepDayLogs", arr.toString());
                    prefs.setString("arrTodaySteps:"+strToday, Arrays.toString(arrTodaySteps));
                    prefs.setInteger("todayReward:"+strToday, todayReward);

                    System.out.println("MainService todayStepCheck(): stepDayLogs:" + arr.toString());
                } catch (JSONException e) {
                    System.out.println("MainService todayStepCheck(): " + e);
                }
            }

            strToday = today;
            arrTodaySteps = new int[24];
            iTodayTotalCnt = 0;
            todayReward = 0;
            prefs.setString("strToday", strToday);
            prefs.setInteger("iTodayTotalCnt", iTodayTotalCnt);
            prefs.setString("arrTodaySteps", Arrays.toString(arrTodaySteps));
            prefs.setInteger("todayReward", todayReward);
        }
    }

    /**
     * Creates the channel (Android 8.0+, low importance) and the builder once. The first call
     * while not running starts the service itself and registers the screen receiver. Every call
     * then re-posts the notification with startForeground. The content goes through Html.fromHtml,
     * so it may carry markup, such as the step_counting string resource.
     */
    private void updateNotificationChannelForAlarm(String title, String content) {
        if (this._mNotification == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Android 8.0 이상
                String CHANNEL_ID = "zzakkung_service_channel";
                String CHANNEL_NAME = "zzakkung_channel";

                NotificationChannel serviceChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
                serviceChannel.setDescription("Executing process in background");

                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                manager.createNotificationChannel(serviceChannel);
            }

            Intent notificationIntent = new Intent(this, MainActivity.class);
            // From Android 12 a PendingIntent must declare mutability, so FLAG_MUTABLE is added
            // there.
            int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_CANCEL_CURRENT : PendingIntent.FLAG_CANCEL_CURRENT;

            this._mNotification = new NotificationCompat.Builder(this, "zzakkung_service_channel")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel(true)
                    .setOngoing(true)
                    .setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, flag));
        }

        if (!this.bIsMainServiceRun) {
            bIsMainServiceRun = true;
            Intent intentService = new Intent(this, MainService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intentService);
            } else {
                startService(intentService);
            }

            if (this._mReceiver == null) {
                IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                this._mReceiver = new MainBroadcastReceiver();
                registerReceiver(this._mReceiver, filter);
            }
        }

        SpannableString spannableText = new SpannableString(content);
        Spanned fSpannableText = Html.fromHtml(spannableText.toString(), Html.FROM_HTML_MODE_LEGACY);

        this._mNotification.setContentTitle(title)
                .setContentText(fSpannableText);
        startForeground(serviceID, this._mNotification.build());
    }

    /**
     * Priority is course, then lock screen, then step tracking. The step case refreshes the step
     * notification only when the stored day is today, keeping timerWork's rollover notice
     * otherwise. With no mode active, it unregisters the receiver and removes the notification;
     * the service itself keeps running.
     */
    private void updateServiceState() {
        if (bIsCourseTracking()) {
            updateNotificationChannelForAlarm("COURSE TRACKING", "Ready to start");
        } else if (bIsUseLockScreen) {
            updateNotificationChannelForAlarm("ON LOCK SCREEN", "Activate lock screen.");
        } else if (bIsStepTracking) {
            String today = getToday();
            if (strToday.equals(today)) addTodayStep(0);
        } else if (bIsMainServiceRun) {
            bIsMainServiceRun = false;
            if (_mReceiver != null) {
                unregisterReceiver(_mReceiver);
                _mReceiver = null;
            }
            stopForeground(true);
        }
    }

    /**
     * Runs once a second on the main thread. When the day rolls over during step tracking, it
     * shows the rollover notice; the old buckets stay until the next todayStepCheck.
     */
    private void timerWork() {
        if(bIsStepTracking) {
            autoCreateSensorManager();
            if (strToday.length() > 0 && !strToday.equals(getToday())) {
                updateNotificationChannelForAlarm("YESTERDAY TRACKING FINISHED", "Tap for new tracking.");
            }
        }

        if (bIsCourseTracking()) {
            // Example: a 30-minute course after 10 min 5 s has 1,195,000 ms left, shown as
            // "00:19:55". A negative remainder finishes the course and returns without a countdown
            // update.
            long totalCoursePeriodMillisecond = coursePeriodMinute * 60 * 1000;
            long remainTimeMillisecond = totalCoursePeriodMillisecond - (System.currentTimeMillis() - courseStartTimeMillisecond);
            if(remainTimeMillisecond < 0) {
                System.out.println("MainService timerWork COURSE TRACKING 종료 coursePeriodMinute: " + coursePeriodMinute + " remainTimeMillisecond: " + remainTimeMillisecond);
                courseTrackingOnOff(CourseTrackingState.FINISHED);
                return;
            }
            int seconds = (int) remainTimeMillisecond / 1000;
            // Distance is shown in km with three decimals, e.g. 1234 m as 1.234 km.
            String text = String.format("%02d:%02d:%02d Distance %.3f km", seconds / 3600, (seconds / 60) % 60, seconds % 60, this.courseDistanceMeter / 1000);
            updateNotificationChannelForAlarm("COURSE TRACKING", text);
            System.out.println("MainService timerWork COURSE TRACKING: " + text);
        }
    }

    /**
     * Local date in the device time zone; used to compare days and as the suffix of the per-day
     * keys.
     */
    private String getToday() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return simpleDateFormat.format(date);
    }

    /**
     * Local hour 0–23, used as the bucket index.
     */
    private int getHour () {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH");
        return Integer.parseInt(simpleDateFormat.format(date));
    }

    /**
     * Formats the current local time as "yyyy-MM-dd HH:mm:ss".
     */
    private String getNow() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return simpleDateFormat.format(date);
    }
}
