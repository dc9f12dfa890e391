package com.a.a.a;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Stand-in for the app store's in-app billing service (API version 3), under the names the main
 * screen calls it by. The store itself can't be had here; StoreBillingService beside this answers
 * in its place.
 */
public interface a_2 extends IInterface {

    /**
     * getBuyIntent: a bundle with RESPONSE_CODE and, when 0, BUY_INTENT.
     */
    Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload);

    /**
     * getSkuDetails: a bundle with RESPONSE_CODE and, when 0, DETAILS_LIST.
     */
    Bundle a(int apiVersion, String packageName, String type, Bundle skusBundle);

    /**
     * The service side of the binder.
     */
    abstract class a_3 extends Binder implements a_2 {

        static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        protected a_3() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * asInterface: the service behind a binder the store handed over.
         */
        public static a_2 a(IBinder binder) {
            // A binder from another process gives null here. Generated AIDL code wraps such a
            // binder in a proxy.
            return binder == null ? null : (a_2) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
