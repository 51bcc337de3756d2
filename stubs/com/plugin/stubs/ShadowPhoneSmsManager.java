/*
 * Stand-in for the phone's SMS service (a device), for Robolectric runs only; registered in
 * src/test/resources/robolectric.properties. Robolectric has no SMS subscription, so the real
 * SmsManager.getSubscriptionId() throws "Sms is not supported". This shadow answers that call
 * alone: the manager's own subscription, or for the default manager the default SMS
 * subscription that Robolectric keeps. divideMessage stays real, and Robolectric's
 * ShadowSmsManager, which this extends, records what is sent.
 */
package com.plugin.stubs;

import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(SmsManager.class)
public class ShadowPhoneSmsManager extends ShadowSmsManager {

    @RealObject
    private SmsManager realManager;

    @Implementation
    protected int getSubscriptionId() {
        int subId = ReflectionHelpers.getField(realManager, "mSubId");
        return subId == SubscriptionManager.DEFAULT_SUBSCRIPTION_ID
                ? SmsManager.getDefaultSmsSubscriptionId() : subId;
    }
}
