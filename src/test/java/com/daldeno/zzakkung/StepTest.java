/*
 * Drives step counting through the channels and a shadowed step-counter sensor. It checks hourly
 * totals, the step notification, state restored by a new service instance, and the archiving of a
 * stored earlier day into stepDayLogs. hour and today are read once for each test instance.
 */
package com.daldeno.zzakkung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class StepTest {
    /**
     * One day of 24 zero hourly counts; replaceFirst("0", "7") sets hour 0 to 7.
     */
    private static final String ZERO_DAY = "[0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0]";
    /**
     * Index into arrTodaySteps, since steps are filed under the current hour, 0 to 23.
     */
    private final int hour = Integer.parseInt(new SimpleDateFormat("HH").format(new Date()));
    private final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    private static void sendSteps(ShadowSensorManager sensors, Sensor sensor, float counter) {
        // A step counter reports the cumulative count since boot, not the steps in this event.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {counter}).build());
    }

    /**
     * Parses the JSON array string inside the GET_STEP_INFO reply and takes the current hour's
     * count.
     */
    private int hourSteps(DartSide dart) throws Exception {
        return new JSONArray(dart.json("GET_STEP_INFO").getString("arrTodaySteps")).getInt(hour);
    }

    @Test
    public void stepCounterAddsDifferencesFromItsFirstReadingToTheCurrentHour() throws Exception {
        DartSide dart = new DartSide();
        ShadowSensorManager sensors = shadowOf(dart.service.get().getSystemService(SensorManager.class));
        Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        sensors.addSensor(counter);

        dart.call("stepTrackingOn", null);
        // Waits until the service listens, since an event sent earlier reaches no listener.
        DartSide.await(() -> sensors.hasListener(dart.service.get(), counter));
        // The first reading only sets the baseline: 5000 adds nothing, and 6000 then adds 6000 -
        // 5000 = 1000.
        sendSteps(sensors, counter, 5000);
        assertEquals(0, hourSteps(dart));
        sendSteps(sensors, counter, 6000);
        assertEquals(1000, hourSteps(dart));

        JSONObject event = DartSide.last(dart.stepEvents);
        assertEquals("TodayStep", event.getString("method"));
        assertEquals(1000, event.getInt("step"));
        assertEquals(hour, event.getInt("hour"));
        assertEquals("STEPS TRACKING", dart.notificationText(Notification.EXTRA_TITLE));
        // The expected text formats the step_counting string with the arguments the service must
        // use; 1000 * 0.65 / 60 = 10.833..., which is shown as 10.83.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.step_counting, 1000, 0.7, 40.0, 1000 * 0.65 / 60),
                dart.notificationText(Notification.EXTRA_TEXT));
        assertTrue(dart.notificationText(Notification.EXTRA_TEXT).contains("10.83"));

        // Each test step adds 10 to the current hour, taking 1000 to 1010.
        dart.call("test_step_counting", null);
        assertEquals(1010, hourSteps(dart));

        // Across the off and on cycle, only 5 of the counter's 105 steps are kept, 1010 + 5 =
        // 1015, with the 6100 reading acting as the new baseline.
        dart.call("stepTrackingOff", null);
        assertTrue(shadowOf(dart.service.get()).isForegroundStopped());
        sendSteps(sensors, counter, 6100);
        dart.call("stepTrackingOn", null);
        sendSteps(sensors, counter, 6105);
        assertEquals(1015, dart.json("GET_STEP_INFO").getInt("iTodayTotalCnt"));
    }

    @Test
    public void stepAndServiceInfoAnswerTodaysStepsAndFlags() throws Exception {
        DartSide dart = new DartSide();
        dart.call("stepTrackingOn", null);
        dart.call("test_step_counting", null);

        JSONObject step = dart.json("GET_STEP_INFO");
        assertEquals(today, step.getString("today"));
        assertEquals(10, step.getInt("iTodayTotalCnt"));
        assertEquals(10, new JSONArray(step.getString("arrTodaySteps")).getInt(hour));
        JSONObject service = dart.json("GET_SERVICE_INFO");
        assertEquals(today, service.getString("today"));
        // The replies are compared as strings, so both must serialize the hourly array
        // identically.
        assertEquals(step.getString("arrTodaySteps"), service.getString("arrTodaySteps"));
        assertEquals(true, service.getBoolean("bIsStepTracking"));
        assertEquals(false, service.getBoolean("bIsUseLockScreen"));
    }

    @Test
    public void dayChangeArchivesTheOldDayAndClearingEmptiesTheLog() throws Exception {
        MainSharedPreferences prefs = new MainSharedPreferences(RuntimeEnvironment.getApplication());
        // Seeds a stored day with 7 steps in hour 0 and reward 3 before any service exists, so
        // startup sees a day change.
        prefs.setString("strToday", "2026-01-01");
        prefs.setString("arrTodaySteps", ZERO_DAY.replaceFirst("0", "7"));
        prefs.setInteger("todayReward", 3);

        // Startup archives the stored day as one stepDayLogs entry with its date, hourly array and
        // reward, then starts today at zero.
        DartSide dart = new DartSide();
        JSONArray days = new JSONObject((String) dart.call("GET_STEP_LOG_INFO", null)).getJSONArray("stepDayLogs");
        assertEquals(1, days.length());
        assertEquals("2026-01-01", days.getJSONObject(0).getString("date"));
        assertEquals(ZERO_DAY.replaceFirst("0", "7"), days.getJSONObject(0).getString("arrTodaySteps"));
        assertEquals(3, days.getJSONObject(0).getInt("todayReward"));
        JSONObject step = dart.json("GET_STEP_INFO");
        assertEquals(today, step.getString("today"));
        assertEquals(0, step.getInt("iTodayTotalCnt"));
        assertEquals(0, dart.json("GET_REWARD_INFO").getInt("todayReward"));

        dart.call("CLEAR_STEP_LOG_INFO", null);
        assertEquals(0, new JSONObject((String) dart.call("GET_STEP_LOG_INFO", null)).getJSONArray("stepDayLogs").length());

        // Marking another stored day makes the next new service archive again; the cleared log
        // then holds only that day.
        prefs.setString("strToday", "2026-01-02");
        days = new JSONObject((String) new DartSide().call("GET_STEP_LOG_INFO", null)).getJSONArray("stepDayLogs");
        assertEquals(1, days.length());
        assertEquals("2026-01-02", days.getJSONObject(0).getString("date"));
    }

    @Test
    public void recreatedServiceRestoresTodaysStepsAndReward() throws Exception {
        DartSide first = new DartSide();
        first.call("test_step_counting", null);
        first.call("SET_REWARD_INFO", Map.of("todayReward", 25));

        // A second DartSide builds a new MainService over the same preferences, so the count and
        // reward must come back from storage.
        DartSide second = new DartSide();
        JSONObject step = second.json("GET_STEP_INFO");
        assertEquals(10, step.getInt("iTodayTotalCnt"));
        assertEquals(10, hourSteps(second));
        assertEquals(25, second.json("GET_REWARD_INFO").getInt("todayReward"));
    }

    @Test
    public void rewardAndCashAreSetAndRead() throws Exception {
        DartSide dart = new DartSide();
        dart.call("SET_REWARD_INFO", Map.of("todayReward", 40));
        dart.call("SET_CASH_INFO", Map.of("myCash", 1200));

        JSONObject reward = dart.json("GET_REWARD_INFO");
        assertEquals(40, reward.getInt("todayReward"));
        assertEquals(1200, reward.getInt("myCash"));
        assertEquals(1200, dart.json("GET_CASH_INFO").getInt("myCash"));
    }
}
