/*
 * Lists the paid subscription plans and takes a Google Play purchase through to the server.
 * loadPlans starts the BillingProcessor. Once the processor reports it is initialized, request
 * 1001 fetches the organization's plans and current plan, looks up the store listing for each
 * non-free plan and fills the recycler. Tapping a plan's purchase button starts the store purchase
 * flow. onProductPurchased then hands the transaction to VerifyPaymentAsync, which checks it with
 * the Play Developer API and posts request 1002. The 1002 reply consumes the purchase, copies plan
 * and crypto settings into preferences and asks for 1001 again, so the list shows the new plan.
 */
package de.dalnolio.smaccloud.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseData;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.services.androidpublisher.AndroidPublisher;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.adapter.UpgradePlanRecyclerAdapter;
import de.dalnolio.smaccloud.base.Activity;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.base.RequestParams;
import de.dalnolio.smaccloud.data.DataHelper;
import de.dalnolio.smaccloud.helper.ApiEndpoints;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.widgets.LoadingDialog;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpgradePlanActivity extends Activity implements BillingProcessor.IBillingHandler {
    /**
     * Built in initListeners and attached to every adapter that a 1001 reply creates.
     */
    private UpgradePlanRecyclerAdapter.PlanClickListener clickListener;
    /**
     * Store product ids of the non-free plans from the last 1001 reply. It is cleared and refilled
     * together with planDetailArrayList.
     */
    ArrayList<String> planIds = new ArrayList<>();
    /**
     * Store listings, in the order the plans appear in the reply. The click listener reads it by
     * adapter position, so it must be the same list the adapter was given. That is why nulls are
     * removed before the adapter is built.
     */
    private List<SkuDetails> planDetailArrayList = new ArrayList<>();
    RecyclerView recyclerView;
    /**
     * Product id of the current plan from the last 1001 reply. It stays empty until a reply
     * carries one, so until then no plan matches as current.
     */
    private String currentPlanId = "";
    /**
     * True only after a 1001 reply with PlanExpireOrNot set to false. Together with currentPlanId
     * it stops the active plan from being bought again.
     */
    private boolean isPlanActive = false;
    /**
     * Assigned in initViews, started by loadPlans and released in onDestroy. Every purchase,
     * listing lookup and consume goes through it.
     */
    BillingProcessor billingProcessor;
    /**
     * Loading overlay, shown only while VerifyPaymentAsync is running.
     */
    LoadingDialog progressDialog;

    @Override
    public void onBillingInitialized() {
        if (billingProcessor != null && billingProcessor.isInitialized()) {
            billingProcessor.loadOwnedPurchasesFromGoogle();
            // Without a network this only shows a message. Unlike loadPlans, it offers no retry
            // dialog.
            if (Helper.isNetworkAvailable(context))
                sendRequest(1001, ApiEndpoints.PLAN_API_URL, "GET_PLAN_DETAIL", RequestParams.stringParam("Org_Id", PreferenceHelper.getOrganizationId(context)), RequestParams.stringParam("UserId", String.valueOf(PreferenceHelper.getUserId(context))));
            else
                showMessage(getString(R.string.msg_network_connection_not_available));
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        clickListener = new UpgradePlanRecyclerAdapter.PlanClickListener() {
            // position is an index into planDetailArrayList, the list the adapter was built from.
            @Override
            public void onPlanSelected(int position, View v) {
                // Only the purchase button reacts; other clicks in the row do nothing.
                if (v.getId() == R.id.buttonPurchasePlan) {
                    if (Helper.isNetworkAvailable(context)) {
                        try {
                            // Tapping the current plan while it is not expired only shows a
                            // notice. An expired current plan can be bought again, because
                            // isPlanActive is false then.
                            if (isPlanActive && planDetailArrayList.get(position).productId.equals(currentPlanId)) {
                                showMessage(getString(R.string.message_your_plan_is_active));
                            } else {
                                if (planDetailArrayList == null || planDetailArrayList.size() < position)
                                    return;
                                String planId = planDetailArrayList.get(position).productId;
                                // Purchasing needs an initialized processor. The store's answer
                                // arrives through onActivityResult and then onProductPurchased.
                                if (billingProcessor != null && billingProcessor.isInitialized())
                                    billingProcessor.purchase(UpgradePlanActivity.this, planId);
                                else
                                    showMessage(getString(R.string.msg_please_try_again_later));
                            }
                        } catch (Exception ex) {
                            // Any failure, such as a position outside the list, is logged and the
                            // user is asked to try again. dismissDialog does nothing when the
                            // loader is not showing.
                            Helper.logError(ex.getMessage());
                            showMessage(getString(R.string.msg_please_try_again_later));
                            dismissDialog();
                        }
                    } else {
                        showMessage(getString(R.string.msg_please_check_your_connection));
                    }
                }
            }
        };
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Passing this activity as the handler routes every IBillingHandler callback here. The
        // processor is only created here; loadPlans initializes it.
        billingProcessor = BillingProcessor.newBillingProcessor(UpgradePlanActivity.this, "YOUR_GOOGLE_PLAY_LICENSE_KEY", this);
        progressDialog = new LoadingDialog(context);
        // The loader has no title and a transparent background, and the user cannot cancel it. It
        // stays up until dismissDialog runs after verification.
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        // parentLayout is inherited. updateToolbar themes the views under it and onCreate uses it
        // for keyboard hiding.
        parentLayout = (LinearLayout) findViewById(R.id.parentLayout);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerUpgradePlans);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
    }

    public void updateToolbar() {
        // Runs on every resume, so theme and accent colors are read from preferences again each
        // time. Color.parseColor throws IllegalArgumentException on a malformed color string.
        initToolbar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.label_upgrade_monthly_plan));
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(PreferenceHelper.getThemeColor(context))));
            Drawable drawable = getResources().getDrawable(R.drawable.ic_back_material_vector);
            // SRC_ATOP keeps the arrow's shape and fills it with the accent color.
            drawable.setColorFilter(Color.parseColor(PreferenceHelper.getAccentColor(context)), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(drawable);
            toolbar.setTitleTextColor(Color.parseColor(PreferenceHelper.getAccentColor(context)));
        }
        Helper.applyThemeToViews(parentLayout);
    }

    public void dismissDialog() {
        // Can be called whether or not the loader is showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void loadPlans() {
        // With a network, this starts the processor, and its onBillingInitialized callback fetches
        // the plans. Without one, it shows a dialog whose Retry button calls loadPlans again, so
        // the user can keep retrying until connected.
        if (Helper.isNetworkAvailable(context)) {
            billingProcessor.initialize();
        } else {
            try {
                AlertDialog networkDialog = new AlertDialog.Builder(context).create();
                networkDialog.setMessage(getString(R.string.msg_network_connection_not_available));
                networkDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                networkDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.label_retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadPlans();
                        dialog.dismiss();
                    }
                });
                networkDialog.show();
            } catch (Exception e) {
                // Failures are only logged, and no plans load until loadPlans is called again.
                Helper.logError(e.getMessage());
            }
        }
    }

    public void showDialog() {
        // Does not show the loader a second time when it is already up.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing library sees the activity result first. Only results it does not handle go
        // to the base class.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBillingError(int errorCode, @Nullable Throwable error) {
        String message = "onBillingError() Called " + errorCode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreate needs initViews to have run before loadPlans, because loadPlans uses
        // billingProcessor and only initViews assigns it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade_plan);
        Helper.setupActivity(UpgradePlanActivity.this);
        Helper.setupKeyboardHiding(UpgradePlanActivity.this, parentLayout, parentLayout);
        loadPlans();
        Helper.setupActivity(UpgradePlanActivity.this);
    }

    @Override
    public void onDestroy() {
        // The processor's connection to the billing service is released before the base class
        // takes the activity down.
        if (billingProcessor != null) {
            billingProcessor.release();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow acts like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Helper.showLoader is a static flag shared across screens. It is set back to true here
        // and on every server response.
        Helper.showLoader = true;
    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The toolbar is restyled on each resume, so color changes made on other screens appear
        // when the user returns.
        updateToolbar();
    }

    @Override
    public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {
        // Owned purchases are reloaded right after a purchase, before the 1002 reply's isPurchased
        // check runs.
        billingProcessor.loadOwnedPurchasesFromGoogle();
        // Only purchases in the first (purchased) state are verified
        if (!productId.isEmpty() && details != null && details.purchaseInfo != null && details.purchaseInfo.purchaseData != null && details.purchaseInfo.purchaseData.purchaseState != null && details.purchaseInfo.purchaseData.purchaseState.ordinal() == 0) {
            if (Helper.isNetworkAvailable(context)) {
                // THREAD_POOL_EXECUTOR runs the task at once instead of queuing it behind other
                // AsyncTasks on the default serial executor.
                new VerifyPaymentAsync(UpgradePlanActivity.this, details).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                showMessage(getString(R.string.msg_network_connection_not_available));
            }
        }
    }

    @Override
    protected void onServerResponse(int reqId, boolean isSuccess, String responseData) {
        // The base class handles the response first. Both request ids are then handled only on
        // success; failures fall through here without a message.
        super.onServerResponse(reqId, isSuccess, responseData);
        Helper.showLoader = true;
        if (reqId == 1001) {
            if (isSuccess) {
                try {
                    JSONObject response = new JSONObject(responseData);
                    int status = response.optInt("Status");
                    // A Status above zero is an error code and becomes a localized message. Zero,
                    // or a missing Status (optInt returns 0), counts as success.
                    if (status > 0) {
                        showMessage(DataHelper.getErrorMessage(context, String.valueOf(status), Helper.languageCode));
                    } else {
                        if (response.has("Payload")) {
                            JSONObject payload = response.getJSONObject("Payload");
                            if (payload.has("Plans") && !payload.isNull("Plans")) {
                                JSONArray plans = payload.getJSONArray("Plans");
                                // The lists are cleared only when the reply has at least one plan.
                                // A missing, null or empty Plans array keeps the previous list.
                                if (plans != null && plans.length() > 0) {
                                    planIds.clear();
                                    planDetailArrayList.clear();
                                    for (int i = 0; i < plans.length(); i++) {
                                        // A plan is kept only if Asscociated_Plan is present, not
                                        // null and does not contain "free". For example, plans
                                        // with ids A, free_basic and B give planIds [A, B].
                                        if (plans.getJSONObject(i).has("Asscociated_Plan") && !plans.getJSONObject(i).isNull("Asscociated_Plan") && !plans.getJSONObject(i).optString("Asscociated_Plan").contains("free")) {
                                            planIds.add(plans.getJSONObject(i).optString("Asscociated_Plan"));
                                            // One listing lookup per kept plan. Until nulls are
                                            // removed below, this list lines up index for index
                                            // with planIds.
                                            planDetailArrayList.add(billingProcessor.getPurchaseListingDetails(plans.getJSONObject(i).optString("Asscociated_Plan")));
                                        }
                                    }
                                }
                            }
                            if (payload.has("currentPlan") && !payload.isNull("currentPlan")) {
                                // The current plan's fields are copied into preferences, so other
                                // screens can read them without another request.
                                JSONObject current_plan = payload.getJSONObject("currentPlan");
                                if (current_plan.has("Asscociated_Plan")) {
                                    PreferenceHelper.setAssociatedPlan(context, current_plan.optString("Asscociated_Plan"));
                                    // If the key is absent, currentPlanId keeps its previous
                                    // value.
                                    currentPlanId = current_plan.optString("Asscociated_Plan");
                                }
                                if (current_plan.has("IsEnableCrypto")) {
                                    PreferenceHelper.setCryptoEnabled(context, current_plan.optBoolean("IsEnableCrypto"));
                                }
                                if (current_plan.has("CtrptoEnableFrom")) {
                                    PreferenceHelper.setCryptoEnableFrom(context, current_plan.optString("CtrptoEnableFrom"));
                                }
                                if (current_plan.has("CtrptoExpireDate")) {
                                    PreferenceHelper.setCryptoExpireDate(context, current_plan.optString("CtrptoExpireDate"));
                                }
                                if (current_plan.has("LastCtrptoDate")) {
                                    // A JSON null clears the stored date. The other date keys are
                                    // stored as optString returns them.
                                    if (!current_plan.isNull("LastCtrptoDate"))
                                        PreferenceHelper.setLastCryptoDate(context, current_plan.optString("LastCtrptoDate"));
                                    else
                                        PreferenceHelper.setLastCryptoDate(context, null);
                                }
                                if (current_plan.has("PlanExpireOrNot")) {
                                    PreferenceHelper.setPlanExpired(context, current_plan.optBoolean("PlanExpireOrNot"));
                                    // The inverse of the expiry flag. If the key is absent,
                                    // isPlanActive keeps its previous value, which is false before
                                    // any reply.
                                    isPlanActive = !current_plan.optBoolean("PlanExpireOrNot");
                                }
                                if (current_plan.has("CryptoExpireOrNot")) {
                                    PreferenceHelper.setCryptoExpired(context, current_plan.optBoolean("CryptoExpireOrNot"));
                                }
                                if (current_plan.has("CryptoLastDateExpireOrNot")) {
                                    PreferenceHelper.setCryptoLastDateExpired(context, current_plan.optBoolean("CryptoLastDateExpireOrNot"));
                                }
                                if (current_plan.has("Filesize")) {
                                    // Filesize is read as a string and parsed with Long.parseLong.
                                    // A non-numeric value throws, skips the remaining keys and the
                                    // adapter, and ends in the catch below. TotalFilesize uses
                                    // optLong instead, which gives 0 for a missing or unparseable
                                    // value.
                                    PreferenceHelper.setFileSize(context, Long.parseLong(current_plan.optString("Filesize")));
                                }
                                if (current_plan.has("TotalFilesize")) {
                                    PreferenceHelper.setTotalFileSize(context, current_plan.optLong("TotalFilesize"));
                                }
                                if (current_plan.has("TotalSpaceUsed") && !current_plan.isNull("TotalSpaceUsed"))
                                    PreferenceHelper.setTotalSpaceUsed(context, current_plan.optLong("TotalSpaceUsed"));
                            }
                            // A new adapter is built for each reply that has plans. It receives
                            // currentPlanId and isPlanActive as they stand after this reply.
                            if (planDetailArrayList != null && !planDetailArrayList.isEmpty()) {
                                // Plans unknown to the store come back as null
                                planDetailArrayList.removeAll(Collections.singleton(null));
                                UpgradePlanRecyclerAdapter upgradePlanRecyclerAdapter = new UpgradePlanRecyclerAdapter(UpgradePlanActivity.this, planDetailArrayList, currentPlanId, isPlanActive);
                                recyclerView.setAdapter(upgradePlanRecyclerAdapter);
                                upgradePlanRecyclerAdapter.setClickListener(clickListener);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Every parse error shows the same message. Preferences written before the
                    // error stay written.
                    showMessage(getString(R.string.msg_invalid_response_from_server));
                }
            }
        } else if (reqId == 1002) {
            // Reply to UPDATE_ORGANIZATION_PLAN, which VerifyPaymentAsync sends after a verified
            // purchase.
            if (isSuccess) {
                try {
                    JSONObject response = new JSONObject(responseData);
                    int status = response.optInt("Status");
                    if (status > 0) {
                        showMessage(DataHelper.getErrorMessage(context, String.valueOf(status), Helper.languageCode));
                    } else {
                        if (response.has("Payload")) {
                            JSONObject payload = response.getJSONObject("Payload");
                            if (payload.has("Asscociated_Plan") && !payload.isNull("Asscociated_Plan")) {
                                // Consuming the product lets the same product id be bought again
                                // later. It is consumed only when the processor still lists it as
                                // purchased.
                                if (billingProcessor.isPurchased(payload.optString("Asscociated_Plan")))
                                    billingProcessor.consumePurchase(payload.optString("Asscociated_Plan"));
                            }
                            // loadPlans initializes the processor again, which leads to another
                            // 1001 through onBillingInitialized. With the direct 1001 request at
                            // the end of this block, the plans can be fetched twice, and each
                            // reply rebuilds the adapter.
                            loadPlans();
                            try {
                                AlertDialog paymentSuccessDialog = new AlertDialog.Builder(context).create();
                                paymentSuccessDialog.setTitle(getString(R.string.title_payment_successful));
                                paymentSuccessDialog.setMessage(getString(R.string.message_payment_successful));
                                paymentSuccessDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                // Only the OK button closes the success dialog.
                                paymentSuccessDialog.setCancelable(false);
                                paymentSuccessDialog.setCanceledOnTouchOutside(false);
                                paymentSuccessDialog.show();
                            } catch (Exception e) {
                                Helper.logError(e.getMessage());
                            }
                            // These keys are the same as in the 1001 reply, but currentPlanId and
                            // isPlanActive are not updated here. They change only when the next
                            // 1001 reply arrives.
                            if (payload.has("Asscociated_Plan")) {
                                PreferenceHelper.setAssociatedPlan(context, payload.optString("Asscociated_Plan"));
                            }
                            if (payload.has("IsEnableCrypto")) {
                                PreferenceHelper.setCryptoEnabled(context, payload.optBoolean("IsEnableCrypto"));
                            }
                            if (payload.has("CtrptoEnableFrom")) {
                                PreferenceHelper.setCryptoEnableFrom(context, payload.optString("CtrptoEnableFrom"));
                            }
                            if (payload.has("CtrptoExpireDate")) {
                                PreferenceHelper.setCryptoExpireDate(context, payload.optString("CtrptoExpireDate"));
                            }
                            if (payload.has("LastCtrptoDate")) {
                                if (!payload.isNull("LastCtrptoDate"))
                                    PreferenceHelper.setLastCryptoDate(context, payload.optString("LastCtrptoDate"));
                                else
                                    PreferenceHelper.setLastCryptoDate(context, null);
                            }
                            if (payload.has("PlanExpireOrNot")) {
                                PreferenceHelper.setPlanExpired(context, payload.optBoolean("PlanExpireOrNot"));
                            }
                            if (payload.has("CryptoExpireOrNot")) {
                                PreferenceHelper.setCryptoExpired(context, payload.optBoolean("CryptoExpireOrNot"));
                            }
                            if (payload.has("CryptoLastDateExpireOrNot")) {
                                PreferenceHelper.setCryptoLastDateExpired(context, payload.optBoolean("CryptoLastDateExpireOrNot"));
                            }
                            if (payload.has("Filesize")) {
                                // A non-numeric Filesize throws here, after the success dialog is
                                // already showing. The catch then also shows the invalid-response
                                // message and skips the remaining keys and the 1001 request.
                                PreferenceHelper.setFileSize(context, Long.parseLong(payload.optString("Filesize")));
                            }
                            if (payload.has("TotalFilesize")) {
                                PreferenceHelper.setTotalFileSize(context, payload.optLong("TotalFilesize"));
                            }
                            if (payload.has("TotalSpaceUsed") && !payload.isNull("TotalSpaceUsed"))
                                PreferenceHelper.setTotalSpaceUsed(context, payload.optLong("TotalSpaceUsed"));
                            if (Helper.isNetworkAvailable(context)) {
                                // Fetches the plans again, so the list and the adapter's
                                // current-plan marker reflect the purchase.
                                sendRequest(1001, ApiEndpoints.PLAN_API_URL, "GET_PLAN_DETAIL", RequestParams.stringParam("Org_Id", PreferenceHelper.getOrganizationId(context)), RequestParams.stringParam("UserId", String.valueOf(PreferenceHelper.getUserId(context))));
                            } else {
                                showMessage(getString(R.string.msg_network_connection_not_available));
                            }
                        }
                    }
                } catch (Exception e) {
                    Helper.logError(e.getMessage());
                    showMessage(getString(R.string.msg_invalid_response_from_server));
                }
            }
        }
    }


    // Checks the purchase against the Play Developer API before reporting it to the server
    class VerifyPaymentAsync extends AsyncTask<Object, String, String> {
        /**
         * The activity that started the task. It is used for preferences, the credential and
         * checking the network.
         */
        Context context;
        /**
         * The transaction from onProductPurchased. Its purchaseInfo and purchaseData were checked
         * for null there before the task was started.
         */
        TransactionDetails details;

        public VerifyPaymentAsync(Context context, TransactionDetails details) {
            this.context = context;
            this.details = details;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread, so the loader appears before the network call begins.
            showDialog();
        }

        @Override
        protected String doInBackground(Object... args) {
            try {
                // A null credential makes the task return null, which onPostExecute treats as an
                // invalid purchase.
                Credential credential = Helper.getCredential(context);
                if (credential != null) {
                    // The token is refreshed only when there is none. A token that exists but has
                    // expired is used as is.
                    if (credential.getAccessToken() == null) {
                        credential.refreshToken();
                    }
                    AndroidPublisher publisher = new AndroidPublisher.Builder(credential.getTransport(), credential.getJsonFactory(), credential).setApplicationName(getPackageName()).build();
                    // Asks for the product purchase record matching this package, product id and
                    // purchase token. execute() makes a blocking HTTP call, which is why it runs
                    // in doInBackground. toPrettyString turns the record into JSON text for
                    // onPostExecute.
                    return publisher.purchases().products().get(getPackageName(), details.purchaseInfo.purchaseData.productId, details.purchaseInfo.purchaseData.purchaseToken).execute().toPrettyString();
                } else {
                    return null;
                }
            } catch (Exception ex) {
                Helper.logError(ex.getMessage());
                // An empty result marks a network failure, null an invalid purchase
                if (ex instanceof UnknownHostException || ex instanceof SocketTimeoutException) {
                    return "";
                }
                return null;
            }
        }

        @Override
        protected void onPostExecute(String responseData) {
            super.onPostExecute(responseData);
            // The loader is dismissed before any outcome is handled.
            dismissDialog();
            if (responseData != null) {
                if (!responseData.isEmpty()) {
                    try {
                        JSONObject response = new JSONObject(responseData);
                        PurchaseData purchaseData = details.purchaseInfo.purchaseData;
                        // The store record must match the local purchase on orderId,
                        // developerPayload and purchaseTimeMillis, all compared as strings. For
                        // example, a local purchaseTime of 1700 ms must appear as "1700". A
                        // missing key or any mismatch makes the purchase invalid.
                        if (response.has("orderId") && response.optString("orderId").equals(purchaseData.orderId) && response.has("developerPayload") && response.optString("developerPayload").equals(details.purchaseInfo.purchaseData.developerPayload) && response.has("purchaseTimeMillis") && response.optString("purchaseTimeMillis").equals(String.valueOf(details.purchaseInfo.purchaseData.purchaseTime.getTime()))) {
                            // The time is sent with milliseconds. It is converted to local time
                            // first, and if that conversion throws, the unconverted time is
                            // formatted instead.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                            String purchaseTime;
                            try {
                                purchaseTime = sdf.format(Helper.convertToLocalDate(details.purchaseInfo.purchaseData.purchaseTime));
                            } catch (Exception e) {
                                Helper.logError(e.getMessage());
                                purchaseTime = sdf.format(purchaseData.purchaseTime);
                            }
                            if (Helper.isNetworkAvailable(context)) {
                                // Amount and currency come from a new listing lookup. If the
                                // listing is null, this throws, and the catch below handles it as
                                // an invalid purchase.
                                sendRequest(1002, ApiEndpoints.PLAN_API_URL, "UPDATE_ORGANIZATION_PLAN", RequestParams.stringParam("Org_Id", PreferenceHelper.getOrganizationId(context)), RequestParams.stringParam("UserId", String.valueOf(PreferenceHelper.getUserId(context))), RequestParams.stringParam("Transaction_Id", purchaseData.orderId), RequestParams.stringParam("Asscociated_Plan", purchaseData.productId), RequestParams.stringParam("Payment_Platform", "Android"), RequestParams.stringParam("ResponseData", details.purchaseInfo.responseData), RequestParams.stringParam("amount", String.valueOf(billingProcessor.getPurchaseListingDetails(purchaseData.productId).priceValue)), RequestParams.stringParam("currency_types", billingProcessor.getPurchaseListingDetails(purchaseData.productId).currency), RequestParams.stringParam("PaymentOn", purchaseTime));
                            } else {
                                showMessage(getString(R.string.msg_network_connection_not_available));
                            }
                        } else {
                            Helper.handleInvalidPurchase(context);
                        }
                    } catch (Exception e) {
                        Helper.logError(e.getMessage());
                        Helper.handleInvalidPurchase(context);
                    }
                } else {
                    // An empty result means a network failure. The user is asked to try again, and
                    // the purchase is neither reported nor marked invalid.
                    showMessage(getString(R.string.msg_please_try_again_later));
                }
            } else {
                // A null result, from a missing credential or any other failure, marks the
                // purchase invalid.
                Helper.handleInvalidPurchase(context);
            }
        }
    }
}
