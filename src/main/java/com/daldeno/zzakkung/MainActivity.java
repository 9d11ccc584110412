/*
 * Connects the Flutter UI to MainService through a Messenger. Binding starts once the engine is
 * configured, and the connection callback then sends MSG_REGISTER_CLIENT with the engine as the
 * Message's obj. onDestroy sends MSG_UNREGISTER_CLIENT before unbinding. mService is the only
 * shared state, and it is set only between connection and disconnection or destroy.
 */
package com.daldeno.zzakkung;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * The app's start. Binds MainService and hands it this activity's FlutterEngine, on which the
 * service registers its channels.
 */
public class MainActivity extends FlutterActivity {
    private Messenger mService;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Registration waits for this callback because sendToService needs mService set.
            mService = new Messenger(service);
            sendToService(MainService.MSG_REGISTER_CLIENT);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // BIND_AUTO_CREATE creates the service if it is not running, so the connection callback
        // follows even on a first launch.
        bindService(new Intent(this, MainService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        if (mService != null) {
            sendToService(MainService.MSG_UNREGISTER_CLIENT);
            unbindService(mConnection);
            mService = null;
        }
        super.onDestroy();
    }

    /**
     * Precondition: mService is non-null. A RemoteException is only printed, so a failed register
     * or unregister goes unnoticed by the caller.
     */
    private void sendToService(int what) {
        try {
            // The engine travels as the Message's obj, which reaches the service only within the
            // same process.
            mService.send(Message.obtain(null, what, getFlutterEngine()));
        } catch (RemoteException ex) {
            System.out.println("MainActivity sendToService(): " + ex);
        }
    }
}
