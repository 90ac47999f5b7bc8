/*
 * Registers the device's messaging token with the server as a scheduled job under one fixed id.
 * scheduleJob enqueues it unless a job with that id is pending, and onStartJob hands processToken
 * to a new thread. processToken needs a stored access token, fetches the messaging token and posts
 * device info. It posts only when the token, device model, OS version or app version differs from
 * the values saved after the last successful post. Success stores those values through
 * saveRegistrationInfo, and each exit ends the job without rescheduling.
 */
package com.dorritor.ja.catalogue.components.fcm;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.iid.FirebaseInstanceId;
import com.dorritor.de2.catalogue.R;
import com.dorritor.catalogue.Constants;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.components.common.DeviceInfo;
import com.dorritor.ja.catalogue.components.common.Logger;
import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.message.MessageApiStatus;
import com.dorritor.ja.catalogue.models.api.message.MessageModel;

import java.io.IOException;
import java.util.List;

public class FCMTokenJobService extends JobService {

    /**
     * Checks the token, device model, OS version and app version in that order, returning true at
     * the first mismatch. A changed token also deletes the stored one, so if the post then fails,
     * the next run still sees a mismatch. For example, a matching token with a new app version
     * returns true and leaves the stored values untouched.
     */
    private boolean needsUpdate(String token, AppPreferences appPreferences, Context context) {
        if (!TextUtils.equals(appPreferences.getString("registration_id", null), token)) {
            appPreferences.edit().remove("registration_id").apply();
            return true;
        }
        if (!TextUtils.equals(appPreferences.getString("device_name", null), DeviceInfo.getDeviceModelName())) {
            return true;
        }
        if (!TextUtils.equals(appPreferences.getString("os_version", null), DeviceInfo.getOsVersion())) {
            return true;
        }
        if (!TextUtils.equals(appPreferences.getString("uqapp_version", null), DeviceInfo.getAppVersionName(context))) {
            return true;
        }
        return false;
    }

    private void processToken(final JobParameters jobParameters) {
        final Context context = getBaseContext();
        final AppPreferences appPreferences = new AppPreferences(context);
        // With no access token nothing is posted. This job does not retry; it runs again only when
        // scheduleJob is called again.
        if (TextUtils.isEmpty(appPreferences.getAccessToken())) {
            Logger.logWarning("FCMTokenJobService", "processToken Access token empty");
            jobFinished(jobParameters, false);
            return;
        }
        String senderId = getResources().getString(R.string.gcm_sender_id);
        String token = null;
        try {
            // This call blocks, hence the worker thread. On an I/O failure the job ends, and the
            // token registered before stays as it is.
            token = FirebaseInstanceId.getInstance().getToken(senderId, "FCM");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // token stays null when the call threw or returned nothing, and the job ends without
        // posting.
        if (token == null) {
            jobFinished(jobParameters, false);
            return;
        }
        // The anonymous callback can only capture a final local, hence this copy.
        final String securedToken = token;
        if (!needsUpdate(securedToken, appPreferences, context)) {
            jobFinished(jobParameters, false);
            return;
        }
        Logger.logWarning("FCMTokenJobService", "postDeviceInfo request");
        final MessageModel model = MessageModel.getInstance();
        // jobFinished is called from the callbacks, so the job stays active until the server
        // answers. Values are saved only on success, so after a failure needsUpdate still returns
        // true on the next run.
        model.postDeviceInfo(securedToken, new ApiCallback<MessageApiStatus>() {
            @Override
            public void onSuccess(@NonNull MessageApiStatus data) {
                Logger.logWarning("FCMTokenJobService", "postDeviceInfo Success");
                saveRegistrationInfo(securedToken, appPreferences, context);
                jobFinished(jobParameters, false);
            }

            @Override
            public void onFailure(int statusCode, @Nullable MessageApiStatus errorData) {
                Logger.logWarning("FCMTokenJobService", "postDeviceInfo failed");
                jobFinished(jobParameters, false);
            }
        });
    }

    /**
     * Stores exactly the four values that needsUpdate compares against, in a single editor apply.
     */
    private void saveRegistrationInfo(String token, AppPreferences appPreferences, Context context) {
        appPreferences.edit()
                .putString("registration_id", token)
                .putString("device_name", DeviceInfo.getDeviceModelName())
                .putString("os_version", DeviceInfo.getOsVersion())
                .putString("uqapp_version", DeviceInfo.getAppVersionName(context)).apply();
    }

    /**
     * The fixed id plus the pending check mean repeated calls while a job is waiting leave just
     * one job queued. Without the check, scheduling with the same id would replace the pending
     * job.
     */
    public static void scheduleJob(Context context) {
        Logger.logVerbose("FCMTokenJobService", "execute " + Thread.currentThread());

        JobScheduler scheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName jobService = new ComponentName(context,
                FCMTokenJobService.class);

        JobInfo jobInfo = new JobInfo.Builder(Constants.tokenJobId, jobService)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setOverrideDeadline(1)
                .build();

        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        for (JobInfo info : jobs) {
            if (info.getId() == Constants.tokenJobId) {
                return;
            }
        }
        scheduler.schedule(jobInfo);
    }

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        // The blocking token fetch and the network call run off the main thread. Returning true
        // keeps the job held until jobFinished.
        new Thread(new Runnable() {
            @Override
            public void run() {
                processToken(jobParameters);
            }
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a stopped registration is not rescheduled by the system.
        jobFinished(params, false);
        return false;
    }
}
