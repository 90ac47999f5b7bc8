/*
 * Checks that Config.buildLocale turns a fixed set of lower-case language and country pairs into
 * locales and throws IllegalArgumentException for anything else. The last assertion expects the
 * config's own locale to stay Locale.GERMANY after the other locales have been built and the bad
 * pairs rejected.
 */
package com.dorritor.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/** Config.buildLocale: the listed lower-case pairs only. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void buildLocalePairs() {
        Config config = Config.getInstance();
        assertEquals(Locale.GERMANY, config.buildLocale("de", "de"));
        // The country code "uk" must map to Locale.UK, whose country is GB.
        assertEquals(Locale.UK, config.buildLocale("en", "uk"));
        assertEquals(new Locale("fr", "BE"), config.buildLocale("fr", "be"));
        assertEquals(new Locale("nl", "NL"), config.buildLocale("nl", "nl"));
        // An upper-case language, a pair not in the list and a null language must each be rejected
        // with IllegalArgumentException.
        for (String[] pair : new String[][]{{"DE", "de"}, {"de", "at"}, {null, "de"}}) {
            try {
                config.buildLocale(pair[0], pair[1]);
                fail("accepted " + pair[0] + "_" + pair[1]);
            } catch (IllegalArgumentException expected) {
            }
        }
        // Building locales does not change the config's current locale.
        assertEquals(Locale.GERMANY, config.getLocale());
    }
}
