/*
 * Turns a broadcast into a MainService start command whose single boolean extra, set to true,
 * names the event. Any other action returns before anything is started.
 */
package com.daldeno.zzakkung;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

/**
 * Hands screen-off and GPS provider changes to MainService: ON_LOCK_SCREEN, GPS_OFF or GPS_ON.
 */
public class MainBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("MainBroadcastReceiver onReceive() : " + intent.getAction());
        Intent intentService = new Intent(context, MainService.class);
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            intentService.putExtra("ON_LOCK_SCREEN", true);
        } else if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // The GPS state is read afresh here, so a change to any provider resends the GPS
            // provider's current state, GPS_ON included.
            boolean bIsGpsOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            intentService.putExtra(bIsGpsOn ? "GPS_ON" : "GPS_OFF", true);
        } else {
            return;
        }
        // On a service that is already running, startService delivers the intent to onStartCommand
        // again and creates no second instance.
        context.startService(intentService);
    }
}
