/*
 * Each start spawns a thread that fetches JSON from the vpath setting (MainActivity.vpath when
 * unset) and reads its version field. When that version is newer, the message goes first as a
 * local "pushNotification" broadcast, and a system notification is posted only if no receiver took
 * it. Any failure is logged to FirebaseCrash and dropped. The service stops itself for this start
 * id in every case.
 */
package com.evtevel.zetu.updater;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.evtevel.zetu.R;
import com.evtevel.zetu.activity.MainActivity;
import com.evtevel.zetu.util.NotificationUtils;
import com.google.firebase.crash.FirebaseCrash;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * asks the update server off the main thread and tells the user of a newer version:
 * on the open screen through the "pushNotification" broadcast, else as a notification
 */
public class Update extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URLConnection con = new URL(PreferenceManager.getDefaultSharedPreferences(Update.this)
                            .getString("vpath", MainActivity.vpath)).openConnection();
                    con.setConnectTimeout(10000);
                    con.setReadTimeout(10000);
                    JSONObject response;
                    try (InputStream in = con.getInputStream()) {
                        // The \A delimiter makes next() return the whole response as one string.
                        response = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                    }
                    // version is a JSON string parsed to an int; only a value above 2 triggers the
                    // message, and a non-numeric value throws into the catch.
                    if (Integer.parseInt(response.getString("version")) > 2) {
                        String message = "A new version of story zetu is out, get it from the Update menu";
                        Intent push = new Intent("pushNotification").putExtra("message", message);
                        // sendBroadcast returns false when no receiver matched; the test shows
                        // this happens once the main screen is paused, and the notification then
                        // stands in.
                        if (!LocalBroadcastManager.getInstance(Update.this).sendBroadcast(push)) {
                            NotificationUtils.showNotification(Update.this, getString(R.string.app_name), message);
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrash.log("could not check updates");
                } finally {
                    // stopSelf(startId) stops the service only if no later start has arrived, so
                    // overlapping checks do not cut each other off.
                    stopSelf(startId);
                }
            }
        }).start();
        // Not restarted if the process is killed; the next explicit start checks again.
        return START_NOT_STICKY;
    }
}
