package com.dorritor.ja.catalogue.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dorritor.catalogue.MainApplication;
import com.dorritor.ja.catalogue.components.common.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/** The launch-type rule (J01/J02) and the retry rule (J03) of the startup sequence. */
@RunWith(RobolectricTestRunner.class)
public class StartupManagerTest {

    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    private final StartupManager startup = new StartupManager(app);

    private StartupManager.LaunchType launchType() throws Exception {
        Method m = StartupManager.class.getDeclaredMethod("determineLaunchType");
        m.setAccessible(true);
        return (StartupManager.LaunchType) m.invoke(startup);
    }

    private void legacyCertificate(String id) {
        new AppPreferences(app, AppPreferences.PreferenceFile.Old).edit().putString("certificate_id", id).apply();
    }

    @Test
    public void launchTypeNeedsAllFourIdentityKeys() throws Exception {
        assertEquals(StartupManager.LaunchType.FirstLaunch, launchType());
        AppPreferences prefs = new AppPreferences(app);
        prefs.edit().putString("uqapp_login_hash", "l").putString("uqapp_device_hash", "d")
                .putString("channeluid", "c").apply();
        assertEquals(StartupManager.LaunchType.FirstLaunch, launchType());
        prefs.edit().putString("uqapp_user_secret", "s").apply();
        assertEquals(StartupManager.LaunchType.NormalLaunch, launchType());
    }

    @Test
    public void legacyCertificateOfThirteenCharactersIsVersionUp() throws Exception {
        legacyCertificate("123456789012");
        assertEquals(StartupManager.LaunchType.FirstLaunch, launchType());
        legacyCertificate("1234567890123");
        assertEquals(StartupManager.LaunchType.VersionUpLaunch, launchType());
    }

    @Test
    public void retryOnlyAfterFailure() {
        assertFalse(startup.hasFailed());
        startup.retryIfFailed();
        assertEquals(null, startup.getLaunchType());
        assertFalse(StartupManager.isStartupComplete());
    }
}
