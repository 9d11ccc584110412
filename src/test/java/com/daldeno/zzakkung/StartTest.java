/*
 * Checks one launch end to end. The service answers info with 24 hourly counts, a test step
 * reaches the step sink, and the notification opens MainActivity. After the activity is destroyed,
 * step events no longer reach the old sinks.
 */
package com.daldeno.zzakkung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchRegistersChannelsOnTheEngineAndLeavingClearsTheSinks() throws Exception {
        DartSide dart = new DartSide();

        JSONObject info = dart.json("GET_SERVICE_INFO");
        assertEquals(false, info.getBoolean("bIsStepTracking"));
        // There are always 24 hourly counts, even with tracking off.
        assertEquals(24, info.getString("arrTodaySteps").split(",").length);
        dart.call("test_step_counting", null);
        assertEquals(1, dart.stepEvents.size());
        Intent tap = shadowOf(dart.notification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        // Destroying sends MSG_UNREGISTER_CLIENT; the count staying at 1 shows that the service
        // dropped this sink.
        dart.activity.destroy();
        DartSide.idle();
        dart.call("test_step_counting", null);
        assertEquals(1, dart.stepEvents.size());
        assertTrue(dart.courseEvents.isEmpty());
    }
}
