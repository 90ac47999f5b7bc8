/*
 * Serves both as a runnable JUnit entry point and as the Host helper other tests reuse. Host keeps
 * Robolectric ActivityControllers in start order, and top walks that list backwards to find the
 * newest live activity. idleOnce drains the main looper and starts every activity the app asked
 * for. With platformLifecycle set, it also pauses, resumes and destroys them as the platform
 * would. settle and waitUntil loop over idleOnce; describe turns an activity's visible texts into
 * the string settle uses to detect a stable screen and that the test prints.
 */
package com.dorritor.catalogue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import localapi.LocalApiServer;

/**
 * The app's start under Robolectric, its host here: starts the local API server, launches the
 * launcher activity (or SchemeReceiverActivity with -Dapp.link=...), follows the activities the
 * app starts, idles the main looper until the screen settles, then prints the activity, its title
 * and the visible texts and writes target/screens/&lt;activity&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * From the launcher it starts twice (-Dapp.starts=N to change): the second start runs as after a
     * new process, with what the first one stored (a normal launch), and writes &lt;activity&gt;-2.png.
     */
    @Test
    public void start() throws Exception {
        LocalApiServer.start();
        Host host = new Host();
        // Turned on so both starts pass through pause, stop and destroy as on a device; the
        // default is off.
        host.platformLifecycle = true;
        // A real first launch: the location ask comes up; the shopper allows location.
        new com.dorritor.ja.catalogue.components.common.AppPreferences(RuntimeEnvironment.getApplication())
                .edit().remove("settings.gps_allow_once").apply();
        // With the flag removed the location question appears, and granting both permissions up
        // front lets the allow answer succeed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        String link = System.getProperty("app.link", "");
        // For example, no properties give two starts, a link alone gives one, and -Dapp.starts=3
        // gives three either way.
        int starts = Integer.getInteger("app.starts", link.isEmpty() ? 2 : 1);
        for (int i = 1; i <= starts; i++) {
            if (i > 1) {
                // Finishing lets idleOnce pause and destroy the activity; resetting the startup
                // sequence while stored preferences stay is what makes the next launch behave as
                // after a new process.
                host.top().finish();
                host.idleOnce();
                MainApplication.getInstance().getStartupSequence().reset();
            }
            Activity activity = link.isEmpty() ? host.launch() : host.open(Uri.parse(link));
            // app.settleMs caps each settle, 15 seconds by default; settle returns earlier once
            // the screen has not changed for five seconds.
            activity = host.settle(activity, Long.getLong("app.settleMs", 15000));
            // With a link, or on the first start, confirm what stands before the screen (the
            // location ask, the start-up message), as a person would.
            for (int n = 0; n < 3 && (!link.isEmpty() || i == 1) && confirmDialog(); n++) {
                // Settles again after each confirmed dialog; at most three are confirmed per
                // start, and the loop ends once none has a visible positive button.
                activity = host.settle(activity, Long.getLong("app.settleMs", 15000));
            }
            System.out.println("start " + i + " (" + MainApplication.getInstance().getStartupSequence().getLaunchType() + ")");
            System.out.println(describe(activity));
            // Only dialogs still showing are printed, since getShownDialogs may also list ones
            // dismissed since.
            for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    StringBuilder texts = new StringBuilder();
                    collectTexts(dialog.getWindow().getDecorView(), texts);
                    System.out.println("dialog:\n" + texts);
                }
            }
            // Later starts get a suffix, e.g. start 2 on MainActivity writes MainActivity-2.png,
            // so the first screenshot is not overwritten.
            screenshot(activity, new File("target/screens/" + activity.getClass().getSimpleName()
                    + (i > 1 ? "-" + i : "") + ".png"));
        }
    }

    /** Taps the positive button of a dialog that is showing; false when there is none. */
    private static boolean confirmDialog() {
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            // button1 is the positive button of platform alert dialogs; a hidden one is skipped so
            // an invisible layout is never clicked.
            View ok = dialog.isShowing() ? dialog.findViewById(android.R.id.button1) : null;
            if (ok != null && ok.isShown()) {
                // Returns performClick's result, true when a click listener ran, which keeps the
                // caller's loop going.
                return ok.performClick();
            }
        }
        return false;
    }

    /** Starts activities as the platform would and idles the main looper for them. */
    public static class Host {
        /**
         * Kept in start order; finished activities are never removed, so top and the controller
         * lookups scan every activity this host started.
         */
        private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
        /**
         * When set, idleOnce moves activities as the platform does: the top one pauses when the app
         * starts another, and when the top one finishes, the one below resumes and it is destroyed.
         */
        public boolean platformLifecycle;

        public Host() {
            // Android starts the manifest's providers before the app runs; Robolectric does not.
            Robolectric.setupContentProvider(FirebaseInitProvider.class,
                    "com.dorritor.de2.catalogue.firebaseinitprovider");
            // A new process has no LocalBroadcastManager yet: drop the one an earlier test's
            // application made, with the receivers of that test's activities still on it.
            try {
                // Reflection clears the library's static singleton field; if the field is missing,
                // the constructor fails at once rather than letting receivers carry over.
                java.lang.reflect.Field instance =
                        androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            // Nor Glide: the one an earlier test made holds that test's caches.
            com.bumptech.glide.Glide.tearDown();
            // A first launch asks once for location and waits for the answer (StartupManager's
            // agreement gate): tests start as after that answer, unless they remove this.
            new com.dorritor.ja.catalogue.components.common.AppPreferences(RuntimeEnvironment.getApplication())
                    .edit().putBoolean("settings.gps_allow_once", true).apply();
        }

        public Activity launch() {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
            // The explicit class matters because start reads the component to pick the activity
            // type.
            return start(intent);
        }

        public Activity open(Uri link) {
            Intent intent = new Intent(Intent.ACTION_VIEW, link)
                    .setClass(RuntimeEnvironment.getApplication(), SchemeReceiverActivity.class);
            return start(intent);
        }

        @SuppressWarnings("unchecked")
        public Activity start(Intent intent) {
            try {
                // The activity class comes from the intent's component by name, so an intent
                // without a component fails here; idleOnce passes only ones that have one.
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
                        intent.getComponent().getClassName());
                // setup runs create, start, post-create, resume and visible, so every started
                // activity is resumed at once.
                ActivityController<? extends Activity> controller =
                        Robolectric.buildActivity(type, intent).setup();
                controllers.add(controller);
                return controller.get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        /** The controller that started the activity, to move it through its lifecycle. */
        public ActivityController<? extends Activity> controllerOf(Activity activity) {
            for (ActivityController<? extends Activity> c : controllers) {
                if (c.get() == activity) {
                    return c;
                }
            }
            throw new IllegalArgumentException("not started by this host: " + activity);
        }

        /** The controller that started the activity (to pause and resume it as the platform would). */
        public ActivityController<? extends Activity> controller(Activity activity) {
            for (ActivityController<? extends Activity> c : controllers) {
                if (c.get() == activity) {
                    return c;
                }
            }
            throw new IllegalArgumentException("not started by this host: " + activity);
        }

        /** The top activity that is not finishing, or null. */
        public Activity top() {
            // Newest first: with A started, then B started and finishing, top returns A.
            for (int i = controllers.size() - 1; i >= 0; i--) {
                Activity a = controllers.get(i).get();
                if (!a.isFinishing() && !a.isDestroyed()) {
                    return a;
                }
            }
            return null;
        }

        /** Idles the main looper, starting activities the app asks for, until time is up. */
        public Activity settle(Activity current, long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            String last = "";
            long stableSince = System.currentTimeMillis();
            // The screen counts as settled once describe's text has stayed the same for more than
            // five seconds; otherwise the loop runs until millis has passed.
            while (System.currentTimeMillis() < end) {
                idleOnce();
                Activity top = top();
                String now = top == null ? "" : describe(top);
                if (!now.equals(last)) {
                    last = now;
                    stableSince = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - stableSince > 5000) {
                    break;
                }
            }
            Activity top = top();
            // Falls back to current when every activity has finished.
            return top != null ? top : current;
        }

        /** Idles as settle does until the condition holds; fails after the timeout. */
        public void waitUntil(String what, java.util.function.BooleanSupplier condition, long millis)
                throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            // The condition is checked before each idle, so one already true returns without
            // idling; the timeout is tested only after a failed check.
            while (!condition.getAsBoolean()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what + "\n" + (top() == null ? "" : describe(top())));
                }
                idleOnce();
            }
        }

        public void idleOnce() throws InterruptedException {
            // Runs every main-looper task that is due, then handles the activities those tasks
            // asked to start.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            // Each started intent is taken from the application's queue once; starting one may
            // queue more, and the loop takes those too.
            while ((next = shadowOf(RuntimeEnvironment.getApplication())
                    .getNextStartedActivity()) != null) {
                if (next.getComponent() != null) {
                    Activity below = top();
                    // The activity underneath is paused before the new one starts, in the
                    // platform's order; without platformLifecycle it stays resumed.
                    if (platformLifecycle && below != null && below.isResumed()) {
                        controllerOf(below).pause();
                    }
                    start(next);
                }
            }
            if (platformLifecycle) {
                for (ActivityController<? extends Activity> c : new ArrayList<>(controllers)) {
                    Activity a = c.get();
                    if (a.isFinishing() && !a.isDestroyed()) {
                        if (a.isResumed()) {
                            c.pause();
                        }
                        // top skips finishing activities, so below is the next live one down.
                        Activity below = top();
                        if (below != null && !below.isResumed()) {
                            controllerOf(below).resume();
                        }
                        // Stop and destroy come after the one below resumes, so its onResume
                        // precedes the finished activity's onStop, as on a device.
                        c.stop().destroy();
                    }
                }
            }
            // A 20 ms pause lets other threads post their results before the next idle, so the
            // settle and waitUntil loops do not spin.
            Thread.sleep(20);
        }
    }

    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder();
        out.append("activity: ").append(activity.getClass().getName()).append('\n');
        out.append("title: ").append(activity.getTitle()).append('\n');
        out.append("texts:\n");
        collectTexts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collectTexts(View view, StringBuilder out) {
        // isShown is false when the view or any ancestor is hidden, so whole hidden subtrees are
        // skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                // Each text is trimmed, flattened to one line and indented by two spaces.
                out.append("  ").append(text.toString().trim().replace('\n', ' ')).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A decor view that was never laid out has zero size, so a 480 by 800 canvas is used
        // instead.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // The quality value is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screen: " + file.getPath());
    }
}
