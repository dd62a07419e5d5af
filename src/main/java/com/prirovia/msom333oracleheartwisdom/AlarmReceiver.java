/*
 * Shows the daily reminder when the alarm broadcast arrives: a random entry from the stored
 * notification texts, under the stored app title, opening SplashActivity with its parent back
 * stack when tapped. If the use-as-alarm setting is on, the launch intent is marked so the app
 * knows it came from the reminder, and a sound is picked from raw resources whose names contain
 * the current time-of-day word. On Oreo and later, a new channel with a random ten-letter id
 * replaces the one stored last time, because a channel's sound cannot be changed once it is
 * created.
 */
package com.prirovia.msom333oracleheartwisdom;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.prirovia.mindsetengine.UserDefaults;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Intent in = new Intent(context, SplashActivity.class);

        // SplashActivity sees this extra and sets Globals.continuousFromAlarm.
        if (UserDefaults.INSTANCE.getUseAsAlarm(context))
            in.putExtra("notification", "notification");
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        stackBuilder.addParentStack(SplashActivity.class);

        // Adds the Intent to the top of the stack

        stackBuilder.addNextIntent(in);

        // Gets a PendingIntent containing the entire back stack

        PendingIntent pendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        ArrayList<String> notificationText = UserDefaults.INSTANCE.getNotificationText(context);

        String appTitle = UserDefaults.INSTANCE.getAppTitle(context);

        Random r = new Random();

        // The text list must not be empty, since nextInt(0) throws.
        int randomMessage = r.nextInt(notificationText.size());

        // The chosen message is saved with setTestString, using the same index as the text shown
        // below.
        UserDefaults.INSTANCE.setTestString(notificationText.get(randomMessage), context);

        // generate a random channel id

        char[] letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();

        String newChannelId;

        StringBuilder id = new StringBuilder();

        while (id.length() < 10) {

            // nextFloat is in [0,1), so the index runs from 0 to 51; for example 0.5 * 52 = 26
            // picks 'a'.
            int index = (int) (r.nextFloat() * letters.length);

            id.append(letters[index]);

        }

        newChannelId = id.toString();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,newChannelId);

        Notification n = builder.setContentTitle(appTitle)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText.get(randomMessage)))
                .setTicker("New Message Alert!")
                .setSmallIcon(R.drawable.notification_icon)
                .setContentText(notificationText.get(randomMessage)).setContentIntent(pendingIntent)
                .setChannelId(newChannelId)
                .build();

        Uri uri = null;

        if (UserDefaults.INSTANCE.getUseAsAlarm(context)) {

            int hours = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

            ArrayList<String> notificationAlarmFiles = UserDefaults.INSTANCE.getNotificationAlarmFiles(context);
            String timeSegment;

            // Hours come from the 24-hour clock. For example, 11 gives morning, 16 gives
            // afternoon, and 17 or later gives evening.
            if (hours < 12)
                timeSegment = "morning";
            else if (hours < 17)
                timeSegment = "afternoon";
            else
                timeSegment = "evening";

            ArrayList<String> timeSpecificSounds = new ArrayList<>();

            for (String sound: notificationAlarmFiles) {
                // This is a substring match on the raw resource names that SplashActivity stored,
                // so any name containing the word qualifies.
                if (sound.contains(timeSegment))
                    timeSpecificSounds.add(sound);
            }

            // At least one sound must match the segment, or nextInt(0) throws; randomMessage is
            // reused here as the sound index.
            randomMessage = r.nextInt(timeSpecificSounds.size());

            String randomSound = timeSpecificSounds.get(randomMessage);

            uri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + randomSound);
            // The notification's own sound field is used before Oreo; from Oreo on, the channel's
            // sound set below is the one that plays.
            n.sound = uri;
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // if on Oreo or higher, delete previous channel and create a new one with sound

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Check for old channel and delete

            String oldChannelId = UserDefaults.INSTANCE.getNotificationChannelId(context);

            // Only the previous channel is deleted, so channels do not build up from one alarm to
            // the next.
            if (oldChannelId != null)
                nm.deleteNotificationChannel(oldChannelId);

            // The new id is stored so the next alarm can delete this channel.
            UserDefaults.INSTANCE.setNotificationChannelId(newChannelId,context);


            NotificationChannel channel = new NotificationChannel(newChannelId, "New Message", NotificationManager.IMPORTANCE_HIGH);

            // if using alarm, then add sound to channel

            if (uri != null) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                channel.setSound(uri, audioAttributes);
            }

            nm.createNotificationChannel(channel);

        }

        // A fixed id of 0 makes each reminder replace the one shown before it.
        nm.notify(0, n);

    }
}
