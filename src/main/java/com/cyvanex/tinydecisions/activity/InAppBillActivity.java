/*
 * Sells and restores a single in-app product through the Google Play billing service. onCreate
 * binds to the service, and once the connection callback supplies mService, a background task
 * looks up the product's price and writes it onto the buy button. The buy button asks the service
 * for a buy intent and launches it; the outcome arrives in onActivityResult. The restore link, and
 * a buy attempt answered with code 7, query the owned items instead. Either path, once it finds
 * the product, marks the application as purchased and closes the screen.
 */
package com.cyvanex.tinydecisions.activity;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.cyvanex.tinydecisions.DecisionApplication;
import com.cyvanex.tinydecisions.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Checked before a purchase is started; while it is true, the buy button does nothing.
     */
    private static boolean isPurchasing = false;
    private Button mPurchaseNowBtn;
    private Button mPurchaseCancelBtn;

    /**
     * Billing service proxy. It is null until onServiceConnected runs and again after a
     * disconnect, and every billing call below goes through it.
     */
    IInAppBillingService mService;
    /**
     * Receives the binding started in onCreate. The price lookup starts here rather than in
     * onCreate because mService only exists once this callback fires.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            requestInAppPrice();
        }
    };
    private TextView mRestoreTv;
    /**
     * Formatted price from the product details. It is written on the background thread and read in
     * onPostExecute, and stays null if the lookup fails or the reply lacks the configured SKU.
     */
    private String mImAppPrice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_bill);
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package limits the bind intent to the Play Store app; the binding is
        // released in onDestroy.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, BIND_AUTO_CREATE);
        mPurchaseNowBtn = (Button) findViewById(R.id.btn_purchase_now);
        mPurchaseCancelBtn = (Button) findViewById(R.id.btn_purchase_cancel);
        mRestoreTv = (TextView) findViewById(R.id.tv_purchase_restore);

        mPurchaseNowBtn.setOnClickListener(this);
        mPurchaseCancelBtn.setOnClickListener(this);
        mRestoreTv.setOnClickListener(this);
    }

    /**
     * Calls getSkuDetails off the main thread and reports through the Integer result: 2 when the
     * service answered code 2, and null in every other case, including success, exceptions and
     * other codes. onPostExecute uses that result to choose between the network toast and the
     * button label.
     */
    private void requestInAppPrice() {
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                ArrayList<String> imAppSkuList = new ArrayList<String>();
                imAppSkuList.add(getResources().getString(R.string.inAppSku));
                Bundle querySkus = new Bundle();
                // The query carries a one-element list holding the SKU from resources.
                querySkus.putStringArrayList("ITEM_ID_LIST", imAppSkuList);
                try {
                    // Billing API version 3, item type "inapp".
                    Bundle skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
                    int responseCode = skuDetails.getInt("RESPONSE_CODE");
                    if (responseCode == 0) {
                        ArrayList<String> responseList
                                = skuDetails.getStringArrayList("DETAILS_LIST");
                        // Each entry is a JSON string; the first one whose productId matches the
                        // configured SKU supplies the price and ends the loop.
                        for (String thisResponse : responseList) {
                            JSONObject object = new JSONObject(thisResponse);
                            String sku = object.getString("productId");
                            String price = object.getString("price");
                            if (sku.equals(getResources().getString(R.string.inAppSku))) {
                                // price of mImAppSku
                                mImAppPrice = price;
                                break;
                            }
                        }

                    } else if (responseCode == 2) {
                        return 2;
                    }
                } catch (Exception e) {
                    // A failure leaves mImAppPrice unset, so the button falls back to its plain
                    // label.
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Integer res) {
                super.onPostExecute(res);
                // res is boxed, so it is checked for null before it is compared with 2.
                if (res != null && res == 2) {
                    Toast.makeText(InAppBillActivity.this, R.string.purchase_bad_network, Toast.LENGTH_SHORT).show();
                } else {
                    if (!TextUtils.isEmpty(mImAppPrice)) {
                        // Appends the price in parentheses, so a label L and a price $0.99 give
                        // "L($0.99)".
                        mPurchaseNowBtn.setText(new StringBuilder(getString(R.string.purchase_purchase_now)).append("(").append(mImAppPrice).append(")"));
                    } else {
                        mPurchaseNowBtn.setText(getString(R.string.purchase_purchase_now));
                    }
                }


            }
        }.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinding is skipped while mService is null, that is, before the connection callback or
        // after a disconnect.
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_purchase_now:
                if (!isPurchasing) {
                    try {
                        // Requests a buy intent for the configured SKU with an empty developer
                        // payload.
                        Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
                                getResources().getString(R.string.inAppSku), "inapp", "");
                        int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
                        if (responseCode == 0) {
                            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                            // Request code 1001 is the value onActivityResult matches to recognise
                            // this purchase flow.
                            startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                                    Integer.valueOf(0));
                        } else if (responseCode == 7) {
                            Toast.makeText(InAppBillActivity.this, R.string.purchase_already, Toast.LENGTH_SHORT).show();
                            restorePurchase();
                        } else if (responseCode == 2) {
                            Toast.makeText(InAppBillActivity.this, R.string.purchase_bad_network, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(InAppBillActivity.this, R.string.purchase_failed, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.btn_purchase_cancel:
                finish();
                break;
            case R.id.tv_purchase_restore:
                restorePurchase();
                break;
        }
    }


    /**
     * Queries the owned "inapp" items synchronously on the calling thread, here the main thread,
     * with a null continuation token. Only an exact match on the configured SKU counts as a
     * restore.
     */
    private void restorePurchase() {
        try {
            Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);

            int responseCode = ownedItems.getInt("RESPONSE_CODE");
            if (responseCode == 0) {
                ArrayList<String> ownedSkus =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

                boolean purchase = false;
                // Empty entries are skipped, and the first matching SKU stops the scan.
                for (int i = 0; i < ownedSkus.size(); ++i) {
                    String sku = ownedSkus.get(i);
                    if (!TextUtils.isEmpty(sku) && sku.equals(getResources().getString(R.string.inAppSku))) {
                        purchase = true;
                        break;
                    }
                }

                if (purchase) {
                    Toast.makeText(InAppBillActivity.this, R.string.purchase_restore_successfully, Toast.LENGTH_SHORT).show();
                    // The purchase flag lives on the application object, so it is visible to the
                    // other screens after this one finishes.
                    DecisionApplication application = (DecisionApplication) getApplication();
                    application.setPurchase(true);
                    finish();

                } else {
                    Toast.makeText(InAppBillActivity.this, R.string.purchase_buy_first, Toast.LENGTH_SHORT).show();
                }

            } else if (responseCode == 2) {
                Toast.makeText(InAppBillActivity.this, R.string.purchase_bad_network, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ee) {
            // Any exception from the query or the bundle access shows the restore-failed toast
            // instead.
            ee.printStackTrace();
            Toast.makeText(InAppBillActivity.this, R.string.purchase_restore_failed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Handles only the result of the buy flow launched with request code 1001 in onClick.
        if (requestCode == 1001) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

            // Any result other than RESULT_OK changes nothing and shows no message.
            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    // A purchase whose productId differs from the configured SKU leaves the flag
                    // unset and keeps the screen open.
                    if (!TextUtils.isEmpty(sku) && sku.equals(getResources().getString(R.string.inAppSku))) {
                        Toast.makeText(InAppBillActivity.this, R.string.purchase_succeed, Toast.LENGTH_SHORT).show();
                        DecisionApplication application = (DecisionApplication) getApplication();
                        application.setPurchase(true);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(InAppBillActivity.this, R.string.purchase_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
