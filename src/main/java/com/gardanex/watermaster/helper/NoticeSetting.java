/*
 * Posts and clears status-bar notifications that open AppMainActivity when tapped, with vibration,
 * sound and LED light each switched on only if the user's stored setting allows it. There are two
 * posting methods: one builds a legacy Notification and sets its public fields, the other uses
 * Notification.Builder setters. Both post under the caller's id, so posting again with an id
 * replaces that notification, and clearNotification removes it.
 */
package com.gardanex.watermaster.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;

import com.gardanex.watermaster.AppMainActivity;
import com.gardanex.watermaster.R;

public class NoticeSetting {

    public static void startNotification(Context context, String ticker, String title, String text, int id) {
        ResHelper resHelper = ResHelper.getInstance(context);
        boolean vibrate = resHelper.getVibrate();
        boolean sound = resHelper.getSound();
        boolean led = resHelper.getLed();

        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, AppMainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification from this class share
        // one PendingIntent, which is updated and not duplicated.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification nf = new Notification(R.drawable.ic_launcher, ticker, System.currentTimeMillis());

        // Turns the legacy notification's icon, ticker and time into a Builder, adds title, text
        // and tap intent, and rebuilds it. The flag and field changes below are made on the
        // rebuilt object.
        nf = Notification.Builder.recoverBuilder(context, nf).setContentTitle(title).setContentText(text).setContentIntent(contentIntent).build();
        if (vibrate) {
            // The vibration pattern alternates off and on times in milliseconds: wait 100, buzz
            // 250, pause 100, buzz 500.
            nf.vibrate = new long[]{100, 250, 100, 500};
        }
        if (sound) {
            nf.defaults |= Notification.DEFAULT_SOUND;
        }
        if (led) {
            // Opaque green light, on for 300 ms and off for 1000 ms. FLAG_SHOW_LIGHTS is required
            // for these values to be used.
            nf.ledARGB = 0xff00ff00;
            nf.ledOnMS = 300;
            nf.ledOffMS = 1000;
            nf.flags |= Notification.FLAG_SHOW_LIGHTS;
        }

        // The notification is dismissed when the user taps it.
        nf.flags |= Notification.FLAG_AUTO_CANCEL;
        nManager.notify(id, nf);
    }

    /**
     * Builder-based version with the same settings. It also adds a large icon and uses the system
     * default notification ringtone for sound.
     */
    public static void startNotification11(Context context, String ticker, String title, String text, int id) {
        ResHelper resHelper = ResHelper.getInstance(context);
        boolean vibrate = resHelper.getVibrate();
        boolean sound = resHelper.getSound();
        boolean led = resHelper.getLed();

        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, AppMainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentIntent(contentIntent).setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher)).setTicker(ticker)
                .setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle(title).setContentText(text);

        if (vibrate)
            builder.setVibrate(new long[]{100, 250, 100, 500});

        if (sound) {
            Uri ringURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            builder.setSound(ringURI);
        }

        if (led)
            builder.setLights(0xff00ff00, 300, 1000);

        Notification nf = builder.getNotification();
        nManager.notify(id, nf);
    }

    /**
     * Removes the notification previously posted with this id.
     */
    public static void clearNotification(Context context, int id) {
        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.cancel(id);
    }

}
