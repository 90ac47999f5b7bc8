/*
 * Turns incoming push data into a shown notification through JobScheduler. scheduleJob copies five
 * known keys from the message map into job extras under a free job id, and onStartJob runs
 * processJob on a new thread. processJob drops messages without an id or text and repeats of the
 * last stored id. It then records the id, marks the unread state and badge, and calls
 * showMessageNotification. That method fills collapsed and expanded custom layouts and posts the
 * notification, after an image load when a URL is given. It then plays sound and vibration
 * according to the stored settings.
 */
package com.dorritor.ja.catalogue.components.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dorritor.de2.catalogue.R;
import com.dorritor.catalogue.Constants;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.components.common.Logger;
import com.dorritor.ja.catalogue.managers.badge.BadgeManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class FCMMessagingJobService extends JobService {

    /**
     * Only the keys "m", "message", "t", "image_url" and "title" are carried; a missing key is
     * stored as null. The override deadline of 1 ms lets the job run at once even if the network
     * requirement is not yet met.
     */
    public static void scheduleJob(Context context, Map<String, String> data) {
        JobScheduler scheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName jobService = new ComponentName(context, FCMMessagingJobService.class);
        // A separate id per message keeps a second message that arrives before the first runs from
        // replacing it. Scheduling with an id that is already pending replaces that job.
        int jobId = findFreeJobId(scheduler);
        PersistableBundle extras = new PersistableBundle();
        extras.putString("m", data.get("m"));
        extras.putString("message", data.get("message"));
        extras.putString("t", data.get("t"));
        extras.putString("image_url", data.get("image_url"));
        extras.putString("title", data.get("title"));
        JobInfo jobInfo = new JobInfo.Builder(jobId, jobService)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setOverrideDeadline(1)
                .setExtras(extras)
                .build();
        Logger.logVerbose("FCMMessagingJobService", "execute " + Thread.currentThread() + " " + jobInfo.toString());
        scheduler.schedule(jobInfo);
    }

    /**
     * Creating a channel whose id already exists does not add a duplicate, so doing it on each
     * call is harmless. From O on, a notification needs its channel to exist before notify.
     */
    private void showNotification(Notification notification) {
        Context context = getApplicationContext();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel for push notification
            notificationManager.createNotificationChannel(new NotificationChannel(
                    context.getString(R.string.default_notification_channel_id),
                    context.getString(R.string.text_app_notification_default_channel),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The current time in ms, cast to int, is used as the notification id. Each notification
        // normally gets a different id and so does not replace an earlier one.
        notificationManager.notify((int)System.currentTimeMillis(), notification);
    }

    /**
     * Walks the sorted pending ids up to the candidate, stepping past each one it meets; lower ids
     * (the token job's) are passed over. For example, starting at N with pending N, N+1 and N+3,
     * this returns N+2.
     */
    private static int findFreeJobId(JobScheduler scheduler) {
        int iJobId = Constants.firstMessagingJobId;
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        if (jobs.size() == 0) {
            return iJobId;
        }
        int jobNum = jobs.size();
        int[] jobIds = new int[jobNum];

        for (int i = 0; i < jobs.size(); i++) {
            jobIds[i] = jobs.get(i).getId();
        }
        // Sorting lets the walk below stop at the first pending id above the candidate.
        Arrays.sort(jobIds);

        int iPos = 0;
        while (iPos < jobNum && iJobId >= jobIds[iPos]) {
            if (iJobId == jobIds[iPos]) {
                iJobId++;
            }
            iPos++;
        }
        return iJobId;
    }

    private void processJob(JobParameters jobParameters) {
        AppPreferences appPreferences = new AppPreferences(getApplicationContext());
        PersistableBundle extras = jobParameters.getExtras();
        String messageId = extras.getString("m");
        String message = extras.getString("message");
        String transition = extras.getString("t");
        String imageUrl = extras.getString("image_url");
        String title = extras.getString("title");
        // Needs a non-empty id and non-null text; an empty message string still passes.
        if (TextUtils.isEmpty(messageId) || message == null) {
            jobFinished(jobParameters, false);
            return;
        }
        // check if it's the latest message.
        if (TextUtils.equals(messageId, appPreferences.getString("gcm.last_message_id", ""))) {
            jobFinished(jobParameters, false);
            return;
        }
        // save last message id
        appPreferences.edit().putString("gcm.last_message_id", messageId).apply();
        // save message count.
        appPreferences.edit().putInt("unread_message_count", 1).apply();
        // update badge
        BadgeManager.getInstance().setBadge("message", BadgeManager.BadgeType.NEW_MARK, 0);
        showMessageNotification(messageId, message, transition, imageUrl, title);
        jobFinished(jobParameters, false);
    }

    private void showMessageNotification(String messageId, String message, String transition, String imageUrl, String title) {
        Logger.logWarning("FCMMessagingJobService", "messageId=" + messageId + " message=" + message);
        AppPreferences appPreferences = new AppPreferences(getApplicationContext());

        // Create callback intent
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtra("message_id", messageId);
        intent.putExtra("transition", transition);
        intent.setData(Uri.parse("uniqloapp://"));
        // Intents that differ only in extras count as the same PendingIntent, so the id's hash
        // code as request code keeps each message's intent separate. messageId is non-empty here
        // because processJob checked it.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), messageId.hashCode(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        RemoteViews collapsedViews = new RemoteViews(getPackageName(), R.layout.push_collapsed);
        collapsedViews.setTextViewText(R.id.push_collapsed_message, message);
        collapsedViews.setImageViewResource(R.id.image, R.drawable.uniqlo_logo);

        RemoteViews expandedViews = new RemoteViews(getPackageName(), R.layout.push_expanded);
        // A null or empty title falls back to the app name. Reassigning title makes the expanded
        // layout use that same value.
        if (title != null && !title.isEmpty()) {
            collapsedViews.setTextViewText(R.id.push_collapsed_title, title);
        } else {
            collapsedViews.setTextViewText(R.id.push_collapsed_title, getApplicationContext().getString(R.string.app_name));
            title = getApplicationContext().getString(R.string.app_name);
        }
        expandedViews.setTextViewText(R.id.push_expanded_title, title);
        expandedViews.setTextViewText(R.id.push_expanded_message, message);
        expandedViews.setImageViewResource(R.id.image, R.drawable.uniqlo_logo);

        final String channelId = getApplicationContext().getString(R.string.default_notification_channel_id);
        // setSilent suppresses the notification's own sound and vibration; the code plays them
        // itself below, per the settings.
        final long[] mVibratePattern = new long[] { 0L };
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(collapsedViews)
                .setCustomBigContentView(expandedViews)
                .setAutoCancel(true)
                .setSilent(true)
                .setVibrate(mVibratePattern)
                .setContentIntent(contentIntent);

        // With an image URL, posting waits for the load callback. The builder holds these same
        // RemoteViews, so setting the bitmap before build puts the image in both layouts. A failed
        // load still posts the notification without the image. The sound and vibration below start
        // without waiting for the load.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            Context context = getApplicationContext();
            RequestBuilder<Bitmap> bmap = Glide.with(context)
                    .asBitmap();
            bmap.load(imageUrl);
            bmap.into(new CustomTarget<Bitmap>() {
                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                }

                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    collapsedViews.setImageViewBitmap(R.id.push_collapsed_image, resource);
                    expandedViews.setImageViewBitmap(R.id.push_expanded_image, resource);
                    showNotification(builder.build());
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    showNotification(builder.build());
                }
            });
        } else {
            showNotification(builder.build());
        }

        // Both settings default to true, so sound and vibration play unless the setting was stored
        // as false. No sound plays if no ringtone can be obtained.
        if (appPreferences.getBoolean("settings.push_sound_enabled", true)) {
            Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notificationUri);
            if (r != null) {
                r.play();
            }
        }

        if (appPreferences.getBoolean("settings.push_vibration_enabled", true)) {
            final Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Both branches vibrate for 500 ms; the VibrationEffect form is used from O on.
                vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
            }
            else {
                vibrator.vibrate(500);
            }
        }
    }

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        new Thread(new Runnable() {
                @Override
                public void run() {
                    processJob(jobParameters);
                }
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a stopped job is not rescheduled, so its message is not shown.
        jobFinished(params, false);
        return false;
    }
}
