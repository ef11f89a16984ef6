package com.elnovik.ads;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.elnovik.utilities.AdsRemovalHelper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: puts a billing service on the device for this test's application. A plain binder
 * gets the stand-in's unpaid answers; {@link #paid()} is the store of a user who bought ad removal,
 * which only tests use.
 */
final class Billing {
    private Billing() {
    }

    static void install(IBinder binder) throws Exception {
        // AdsRemovalHelper keeps the first Application it saw; each test has a new one.
        Field instance = AdsRemovalHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        ComponentName service = new ComponentName("com.android.vending", "InAppBillingService");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = service.getPackageName();
        info.serviceInfo.name = service.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), info);
        shadowOf(app).setComponentNameAndServiceForBindService(service, binder);
    }

    static IBinder unpaid() {
        return new Binder();
    }

    static IBinder paid() {
        return new IInAppBillingService.Unpaid() {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                Bundle owned = super.getPurchases(apiVersion, packageName, type, token);
                owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Collections.singletonList("ads_removal")));
                return owned;
            }
        };
    }
}
