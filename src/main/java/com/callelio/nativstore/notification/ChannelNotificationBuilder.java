/*
 * On API 26 and above, ensures that the four notification channels "Download", "Downloaded",
 * "Updates" and "General" exist, and lets callers route a notification to one of them by id. All
 * four are created with low importance and no sound. The two download channels also have lights
 * and vibration off, while Updates and General have both on.
 */
package com.callelio.nativstore.notification;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.callelio.nativstore.R;

@TargetApi(26)
public final class ChannelNotificationBuilder extends ActionNotificationBuilder {

    private NotificationChannel downloadChannel;

    private NotificationChannel downloadedChannel;

    private NotificationChannel updatesChannel;

    private NotificationChannel generalChannel;

    public ChannelNotificationBuilder(final Context c) {
        super(c);

        // If no NotificationManager is available, the constructor returns early and all channel
        // fields stay null.
        final NotificationManager manager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

        if (manager == null) {
            return;
        }

        // A channel that already exists is fetched and kept as it is; only a missing channel is
        // created below, so settings already on the device are not changed here.
        downloadChannel = manager.getNotificationChannel("Download");
        downloadedChannel = manager.getNotificationChannel("Downloaded");
        updatesChannel = manager.getNotificationChannel("Updates");
        generalChannel = manager.getNotificationChannel("General");

        if (downloadChannel == null) {
            downloadChannel = new NotificationChannel(
                    "Download",
                    c.getString(R.string.noti_channel_download),
                    NotificationManager.IMPORTANCE_LOW
            );

            downloadChannel.setSound(null, null);
            downloadChannel.enableLights(false);
            downloadChannel.enableVibration(false);
            downloadChannel.setLightColor(c.getResources().getColor(R.color.colorPrimary));

            // Registration uses the same id the lookup above used, so the next construction finds
            // this channel instead of creating it again.
            manager.createNotificationChannel(downloadChannel);
        }

        if (downloadedChannel == null) {
            downloadedChannel = new NotificationChannel(
                    "Downloaded",
                    c.getString(R.string.noti_channel_downloaded),
                    NotificationManager.IMPORTANCE_LOW
            );

            downloadedChannel.setSound(null, null);
            downloadedChannel.enableLights(false);
            downloadedChannel.enableVibration(false);
            downloadedChannel.setLightColor(c.getResources().getColor(R.color.colorPrimary));

            manager.createNotificationChannel(downloadedChannel);
        }

        if (updatesChannel == null) {
            updatesChannel = new NotificationChannel(
                    "Updates",
                    c.getString(R.string.noti_channel_updates),
                    NotificationManager.IMPORTANCE_LOW
            );
            updatesChannel.setSound(null, null);
            updatesChannel.enableLights(true);
            updatesChannel.enableVibration(true);
            updatesChannel.setLightColor(c.getResources().getColor(R.color.colorPrimary));

            manager.createNotificationChannel(updatesChannel);
        }

        if (generalChannel == null) {
            generalChannel = new NotificationChannel(
                    "General",
                    c.getString(R.string.noti_channel_general),
                    NotificationManager.IMPORTANCE_LOW
            );

            generalChannel.setSound(null, null);
            generalChannel.enableLights(true);
            generalChannel.enableVibration(true);
            generalChannel.setLightColor(c.getResources().getColor(R.color.colorPrimary));

            manager.createNotificationChannel(generalChannel);
        }
    }

    @Override
    public NotificationBuilder setChannelId(String channelId) {
        // The id must match a channel that exists, such as one of the four registered in the
        // constructor.
        this.builder.setChannelId(channelId);
        return this;
    }
}
