/*
 * Tests the singleton message model's last-delivery-time rule. updateLastDeliveryTimeIfNewer
 * stores a value and returns true only when it is strictly later than the stored one, and
 * isSameLastDeliveryTime compares a value against what is stored.
 */
package com.dorritor.ja.catalogue.models.api.message;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageModelTest {

    @Test
    public void lastDeliveryTimeIsNewOnlyWhenLaterThanTheStoredOne() {
        MessageModel model = MessageModel.getInstance();
        // The first time is stored without counting as new.
        assertFalse(model.updateLastDeliveryTimeIfNewer(1797000000L));
        assertTrue(model.isSameLastDeliveryTime(1797000000L));
        // An equal value is not newer, and a smaller one neither counts as new nor replaces the
        // stored value.
        assertFalse(model.updateLastDeliveryTimeIfNewer(1797000000L));
        assertFalse(model.updateLastDeliveryTimeIfNewer(1796000000L));
        assertTrue(model.isSameLastDeliveryTime(1797000000L));
        // Only a strictly larger value returns true and becomes the stored one.
        assertTrue(model.updateLastDeliveryTimeIfNewer(1798000000L));
        assertTrue(model.isSameLastDeliveryTime(1798000000L));
    }
}
