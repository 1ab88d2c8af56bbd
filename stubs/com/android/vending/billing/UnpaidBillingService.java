// Stand-in for the store's billing service behind IInAppBillingService. It has no catalogue, sells
// nothing and owns nothing, so the app stays unpaid. Only a test's own call to setOwnedSku makes it
// report an item as owned.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class UnpaidBillingService extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;

    private final ArrayList<String> mOwnedSkus = new ArrayList<>();

    /**
     * For tests only: reports the SKU as owned from now on.
     */
    public void setOwnedSku(String sku) {
        mOwnedSkus.add(sku);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                               String developerPayload) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        // Only the item list is filled; the store's service also returns the purchase data and
        // signature lists.
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(mOwnedSkus));
        return result;
    }
}
