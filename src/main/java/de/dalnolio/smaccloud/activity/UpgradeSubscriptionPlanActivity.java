/*
 * Sets up the Play billing connection first, because the plan list needs Play's prices.
 * onBillingInitialized loads owned purchases and then asks the server for the plans; showPlans
 * merges the two into one row per plan name. A purchase completed in Play comes back through
 * onProductPurchased, is reported to the server, and triggers a reload of the plans. Billing
 * results reach the processor through onActivityResult, and the processor is released in
 * onDestroy.
 */
package de.dalnolio.smaccloud.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.adapter.UpgradeSubscriptionPlanRecyclerAdapter;
import de.dalnolio.smaccloud.base.Activity;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.base.RequestParams;
import de.dalnolio.smaccloud.helper.ApiEndpoints;
import de.dalnolio.smaccloud.helper.PreferenceHelper;
import de.dalnolio.smaccloud.service.FCMMessagingService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The subscription plans: the server names them (GET_SUBSCRIPTION_PLAN_DETAIL), Google Play gives
 * the prices of the paid ones, one row per plan with its monthly and yearly subscription. A
 * subscription bought in Play is reported with UPDATE_ORGANIZATION_PLAN.
 */
public class UpgradeSubscriptionPlanActivity extends Activity implements BillingProcessor.IBillingHandler {
    /**
     * Built once in initListeners and handed to every adapter that showPlans creates.
     */
    private UpgradeSubscriptionPlanRecyclerAdapter.PlanClickListener clickListener;
    /**
     * Maps a plan's display name to its subscriptions. A paid plan ends up with a monthly and a
     * yearly entry, and the free plan with a single placeholder.
     */
    private LinkedHashMap<String, List<SkuDetails>> planDetails = new LinkedHashMap<>();
    RecyclerView recyclerView;
    /**
     * Updated from the server's currentPlan, and used both for the click check and by the adapter.
     */
    private String currentPlanId = "";
    private boolean isPlanActive = false;
    BillingProcessor billingProcessor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade_subscription_plan);
        updateToolbar();
        // Also kept in the inherited refreshListener field, so a push message can redraw the
        // toolbar, including its theme colour.
        FCMMessagingService.refreshListener = refreshListener = new FCMMessagingService.RefreshListener() {
            @Override
            public void onRefresh() {
                updateToolbar();
            }
        };
        // When offline, billing is never initialised, so onBillingInitialized never runs and no
        // plans are requested.
        if (Helper.isNetworkAvailable(context))
            billingProcessor.initialize();
        else
            showMessage(getString(R.string.msg_network_connection_not_available));
    }

    @Override
    protected void initViews() {
        super.initViews();
        billingProcessor = BillingProcessor.newBillingProcessor(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY", this);
        recyclerView = findViewById(R.id.recyclerSubscriptionPlans);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        clickListener = new UpgradeSubscriptionPlanRecyclerAdapter.PlanClickListener() {
            @Override
            public void onPlanClick(int position, View view) {
                // The row's view carries its SkuDetails as its tag.
                SkuDetails plan = (SkuDetails) view.getTag();
                // The free plan has no subscription to buy.
                if (plan == null || plan.productId.contains("free"))
                    return;
                // Tapping the plan that is already active shows a message instead of starting a
                // purchase.
                if (isPlanActive && plan.productId.equals(currentPlanId)) {
                    showMessage(getString(R.string.message_your_plan_is_active));
                } else if (!Helper.isNetworkAvailable(context)) {
                    showMessage(getString(R.string.msg_please_check_your_connection));
                } else if (billingProcessor.isInitialized()) {
                    // Play's purchase screen opens; its result comes back through onActivityResult
                    // and onProductPurchased.
                    billingProcessor.subscribe(UpgradeSubscriptionPlanActivity.this, plan.productId);
                } else {
                    showMessage(getString(R.string.msg_please_try_again_later));
                }
            }
        };
    }

    public void updateToolbar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.label_upgrade_your_subscription));
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(PreferenceHelper.getThemeColor(context))));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void requestPlans() {
        // Request code 1001 makes onServerResponse build the plan list.
        sendRequest(1001, ApiEndpoints.SUBSCRIPTION_PLAN_URL, "GET_SUBSCRIPTION_PLAN_DETAIL",
                RequestParams.stringParam("Org_Id", PreferenceHelper.getOrganizationId(context)),
                RequestParams.stringParam("UserId", String.valueOf(PreferenceHelper.getUserId(context))));
    }

    @Override
    public void onBillingInitialized() {
        // Owned purchases are loaded before the plans are asked for.
        billingProcessor.loadOwnedPurchasesFromGoogle();
        requestPlans();
    }

    @Override
    public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {
        // A purchase without purchase data is not reported to the server.
        if (details != null && details.purchaseInfo != null && details.purchaseInfo.purchaseData != null) {
            sendRequest(1002, ApiEndpoints.PLAN_API_URL, "UPDATE_ORGANIZATION_PLAN",
                    RequestParams.stringParam("Org_Id", PreferenceHelper.getOrganizationId(context)),
                    RequestParams.stringParam("UserId", String.valueOf(PreferenceHelper.getUserId(context))),
                    RequestParams.stringParam("Transaction_Id", details.purchaseInfo.purchaseData.orderId),
                    RequestParams.stringParam("Asscociated_Plan", productId),
                    RequestParams.stringParam("Payment_Platform", "Android"),
                    RequestParams.stringParam("ResponseData", details.purchaseInfo.responseData));
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingError(int errorCode, @Nullable Throwable error) {
        Helper.logError("onBillingError() " + errorCode);
    }

    @Override
    protected void onServerResponse(int requestCode, boolean ok, String response) {
        super.onServerResponse(requestCode, ok, response);
        // A failed request shows a generic message and leaves the current list as it is.
        if (!ok) {
            showMessage(getString(R.string.msg_please_try_again_later));
            return;
        }
        try {
            JSONObject answer = new JSONObject(response);
            // A missing Status reads as 0 and counts as success; any value above 0 shows the
            // server's error text.
            int status = answer.optInt("Status");
            if (status > 0) {
                showMessage(LoginActivity.errorText(context, answer));
            } else if (requestCode == 1001) {
                showPlans(answer.getJSONObject("Payload"));
            } else if (requestCode == 1002) {
                showMessage(getString(R.string.message_payment_successful));
                // Reloads the plans so that the new current plan shows.
                requestPlans();
            }
        } catch (Exception e) {
            Helper.logException(e);
            showMessage(getString(R.string.msg_invalid_response_from_server));
        }
    }

    /**
     * Rows in the server's order: the free plan as it is, a paid plan once Play knows both its
     * subscriptions, monthly first.
     */
    private void showPlans(JSONObject payload) throws Exception {
        JSONObject currentPlan = payload.optJSONObject("currentPlan");
        // Without a currentPlan, the previous values and the stored preferences stay as they were.
        if (currentPlan != null) {
            currentPlanId = currentPlan.optString("Asscociated_Plan");
            // The server reports whether the plan has expired, so active is its opposite.
            isPlanActive = !currentPlan.optBoolean("PlanExpireOrNot");
            PreferenceHelper.setAssociatedPlan(context, currentPlanId);
            PreferenceHelper.setPlanExpired(context, !isPlanActive);
        }
        planDetails.clear();
        ArrayList<String> subscriptionIds = new ArrayList<>();
        JSONArray plans = payload.optJSONArray("Plans");
        for (int i = 0; plans != null && i < plans.length(); i++) {
            String planId = plans.getJSONObject(i).optString("Asscociated_Plan");
            // Rows are keyed by display name, so several product ids that share a name fall into
            // one row.
            String name = Helper.getPlanName(context, planId);
            if (!planDetails.containsKey(name))
                planDetails.put(name, new ArrayList<SkuDetails>());
            if (planId.contains("free"))
                planDetails.get(name).add(new SkuDetails(new JSONObject().put("productId", planId)));
            else
                subscriptionIds.add(planId);
        }
        // Play is asked only when there are paid ids; a null answer leaves every paid row empty.
        List<SkuDetails> subscriptions = subscriptionIds.isEmpty() ? null : billingProcessor.getSubscriptionListingDetails(subscriptionIds);
        if (subscriptions != null) {
            for (SkuDetails subscription : subscriptions) {
                List<SkuDetails> plan = planDetails.get(Helper.getPlanName(context, subscription.productId));
                // Subscriptions whose name matches no server plan are skipped.
                if (plan != null) {
                    // Monthly ("P1M") entries go to the front. For example, if Play returns the
                    // yearly entry and then the monthly one, the row ends up as [monthly, yearly].
                    if ("P1M".equals(subscription.subscriptionPeriod)) plan.add(0, subscription);
                    else plan.add(subscription);
                }
            }
        }
        Iterator<Map.Entry<String, List<SkuDetails>>> iterator = planDetails.entrySet().iterator();
        while (iterator.hasNext()) {
            List<SkuDetails> plan = iterator.next().getValue();
            // A row is removed if it is empty, or if it is a paid row without exactly 2 entries. A
            // row with 1 entry, such as monthly only, disappears.
            if (plan.isEmpty() || (!plan.get(0).productId.contains("free") && plan.size() != 2))
                iterator.remove();
        }
        UpgradeSubscriptionPlanRecyclerAdapter adapter = new UpgradeSubscriptionPlanRecyclerAdapter(this, planDetails, currentPlanId, isPlanActive, true);
        recyclerView.setAdapter(adapter);
        adapter.setClickListener(clickListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing processor sees the result first; only results it does not handle go on to
        // the base class.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Closes the billing connection; the processor can be null if the activity ends before
        // initViews runs.
        if (billingProcessor != null)
            billingProcessor.release();
        super.onDestroy();
    }
}
