package com.a.a.a;

import android.app.PendingIntent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Stand-in for the app store's billing service: it answers unpaid, with the response code
 * BILLING_UNAVAILABLE (3), no prices and no purchase intent. Only a test's own call to answer()
 * makes it list prices and hand out a purchase intent.
 */
public final class StoreBillingService extends a_2.a_3 {

    private static final int BILLING_UNAVAILABLE = 3;

    private ArrayList<String> details;
    private PendingIntent buyIntent;

    /**
     * For tests: answer with these sku details (JSON strings) and this purchase intent.
     */
    public void answer(ArrayList<String> details, PendingIntent buyIntent) {
        this.details = details;
        this.buyIntent = buyIntent;
    }

    @Override
    public Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", buyIntent == null ? BILLING_UNAVAILABLE : 0);
        if (buyIntent != null) {
            bundle.putParcelable("BUY_INTENT", buyIntent);
        }
        return bundle;
    }

    @Override
    public Bundle a(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", details == null ? BILLING_UNAVAILABLE : 0);
        if (details != null) {
            ArrayList<String> asked = skusBundle.getStringArrayList("ITEM_ID_LIST");
            ArrayList<String> answered = new ArrayList<>();
            for (String detail : details) {
                for (String sku : asked) {
                    // A sku is matched by its quoted text anywhere in the JSON, not by the
                    // productId field.
                    if (detail.contains("\"" + sku + "\"")) {
                        answered.add(detail);
                    }
                }
            }
            bundle.putStringArrayList("DETAILS_LIST", answered);
        }
        return bundle;
    }
}
