/*
 * Builds one app instance per use: a created MainService whose binder Robolectric returns for
 * bindService, then MainActivity set up so that its engine gets the service's channels. After the
 * main looper idles, the constructor can listen, because listen throws on a channel that has no
 * handler. call drives a method channel synchronously, each event sink appends its JSON string to
 * a list that last parses, and await polls the looper for effects driven by the timer.
 */
package com.daldeno.zzakkung;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the Dart side: launches MainActivity as Android does, with bindService answered by a new
 * MainService, then calls MAIN_METHOD_CHANNEL and listens on the step and course event channels.
 */
class DartSide {
    static final String NOT_IMPLEMENTED = "notImplemented";
    final ServiceController<MainService> service = Robolectric.buildService(MainService.class).create();
    final ActivityController<MainActivity> activity;
    final DartExecutor dart;
    final List<String> stepEvents = new ArrayList<>();
    final List<String> courseEvents = new ArrayList<>();

    DartSide() {
        Application app = RuntimeEnvironment.getApplication();
        // Every bindService for MainService gets this binder, so the activity connects to the
        // service built above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MainService.class), service.get().onBind(null));
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs pending main-looper work, including the connection callback and the register
        // message, which put the channels on the engine.
        idle();
        dart = activity.get().getFlutterEngine().getDartExecutor();
        dart.listen("STEP_EVENT_CHANNEL", null, event -> stepEvents.add((String) event));
        dart.listen("COURSE_EVENT_CHANNEL", null, event -> courseEvents.add((String) event));
    }

    /** Calls a method as Dart does and fails if the service leaves the awaiting Dart future open. */
    static Object call(DartExecutor dart, String method, Object arguments) {
        // A fresh sentinel tells "never answered" apart from a success whose value is null.
        Object unanswered = new Object();
        Object[] reply = {unanswered};
        dart.invokeMethod("MAIN_METHOD_CHANNEL", new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void notImplemented() {
                reply[0] = NOT_IMPLEMENTED;
            }
        });
        // This holds only if the handler replies before invokeMethod returns; a reply posted for
        // later counts as unanswered.
        assertNotSame(method + " was not answered", unanswered, reply[0]);
        return reply[0];
    }

    Object call(String method, Object arguments) {
        return call(dart, method, arguments);
    }

    JSONObject json(String method) throws JSONException {
        // Expects a JSON object string; a notImplemented reply fails here with JSONException.
        return new JSONObject((String) call(method, null));
    }

    static JSONObject last(List<String> events) throws JSONException {
        // Throws IndexOutOfBoundsException when no event has arrived yet.
        return new JSONObject(events.get(events.size() - 1));
    }

    Notification notification() {
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    String notificationText(String extra) {
        // String.valueOf turns a missing extra into "null" instead of throwing.
        return String.valueOf(notification().extras.getCharSequence(extra));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to five seconds for the service's one-second timer, run on the main looper, to bring the condition about. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 100 rounds of 50 ms make the five seconds, and each idle runs whatever the timer posted
        // in the meantime.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
