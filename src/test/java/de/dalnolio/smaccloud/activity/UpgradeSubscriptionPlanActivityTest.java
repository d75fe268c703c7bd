/*
 * Opens UpgradeSubscriptionPlanActivity for a user signed in by SignedIn and checks the plans the
 * stub server lists, with the prices the store reports, and that the store refuses a purchase.
 * openPlans builds the screen, waits for the adapter and lays the list out, and it sets the
 * activity field the tests then use. One test binds UpgradeSubscriptionPlanRecyclerAdapter
 * directly to check that a reused row holder resets its views. Another makes billing unreachable,
 * leaving only the free plan.
 */
package de.dalnolio.smaccloud.activity;

import static de.dalnolio.smaccloud.SignedIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.anjlab.android.iab.v3.SkuDetails;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.SignedIn;
import de.dalnolio.smaccloud.adapter.UpgradeSubscriptionPlanRecyclerAdapter;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The subscription plans from the stub server, priced by the store's stand-in, in which nothing is bought. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeSubscriptionPlanActivityTest {
    private SignedIn signedIn;
    private Application app;
    /**
     * Set by openPlans, so it must be called before a test reads this field.
     */
    private UpgradeSubscriptionPlanActivity activity;

    @Before
    public void setUp() throws Exception {
        signedIn = new SignedIn();
        app = signedIn.app;
    }

    @After
    public void tearDown() {
        signedIn.server.stop();
    }

    /** Opens the screen and waits for its list; the list is laid out on a phone-sized screen. */
    private RecyclerView openPlans() throws Exception {
        activity = Robolectric.buildActivity(UpgradeSubscriptionPlanActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerSubscriptionPlans);
        // The adapter is set only once the plans have loaded, so its presence marks the end of
        // loading.
        await(() -> list.getAdapter() != null);
        // A RecyclerView has no child views until measured and laid out; 1080 by 5000 pixels fits
        // every row, so getChildAt works for each.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsThePlansWithTheStorePricesAndTheStoreRefusesTheBuy() throws Exception {
        RecyclerView list = openPlans();

        // Three rows: the free plan, the standard plan and a third, each read from a laid-out
        // child.
        assertEquals(3, list.getAdapter().getItemCount());
        View free = list.getChildAt(0), standard = list.getChildAt(1), crypto = list.getChildAt(2);
        assertEquals(app.getString(R.string.label_free), text(free, R.id.textPlanName));
        assertEquals(app.getString(R.string.label_current_plan), text(free, R.id.textPlanStatus));
        assertEquals(app.getString(R.string.label_plan_standard), text(standard, R.id.textPlanName));
        assertEquals(app.getString(R.string.label_upgrade_to), text(standard, R.id.textPlanStatus));
        assertEquals("4.99 EUR / " + app.getString(R.string.label_month), text(standard, R.id.textMonthlyPlanPrice));
        assertEquals("49.99 EUR / " + app.getString(R.string.label_year), text(standard, R.id.textYearlyPlanPrice));
        assertEquals("9.99 EUR / " + app.getString(R.string.label_month), text(crypto, R.id.textMonthlyPlanPrice));

        // Tapping the standard plan's monthly price tries to buy it.
        standard.findViewById(R.id.layout_month_plan_price).performClick();
        // Runs the billing work the tap posted to the main thread before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The store refuses the buy, which billing reports as 101 (the purchase could not start): no purchase page
        // opens and the organisation stays on its free plan
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> "onBillingError() 101".equals(log.msg)));
        // No intent sender was requested, so no purchase page was opened.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        // Asks the server directly: the organisation's plan is still smaccloud.free.
        assertEquals("smaccloud.free", signedIn.post("Plan", "GET_SUBSCRIPTION_PLAN_DETAIL", "{\"UserId\":\"" + signedIn.userId + "\"}", null)
                .getJSONObject("currentPlan").getString("Asscociated_Plan"));
    }

    @Test
    public void aHolderThatShowedTheHiddenFreePlanShowsTheCurrentPaidPlanInFull() throws Exception {
        RecyclerView list = openPlans();
        // A LinkedHashMap keeps insertion order, so the free plan binds at position 0 and the
        // standard plan at position 1.
        LinkedHashMap<String, List<SkuDetails>> plans = new LinkedHashMap<>();
        plans.put("free", Arrays.asList(new SkuDetails(new JSONObject().put("productId", "smaccloud.free"))));
        plans.put("standard", Arrays.asList(new SkuDetails(new JSONObject().put("productId", "smaccloud.plan1.standard.monthly")),
                new SkuDetails(new JSONObject().put("productId", "smaccloud.plan1.standard.yearly"))));
        // The adapter is given the monthly standard plan as the current one.
        RecyclerView.Adapter adapter = new UpgradeSubscriptionPlanRecyclerAdapter(activity, plans, "smaccloud.plan1.standard.monthly", true, true);
        // A paying user's free plan row hides its price and status; its holder is bound again to the current plan.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        // The same holder is bound to position 0 and then to position 1, as a recycled row would
        // be.
        adapter.bindViewHolder(holder, 0);
        adapter.bindViewHolder(holder, 1);
        // Binding position 1 shows again the price and status that binding position 0 hid.
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.layout_month_plan_price).getVisibility());
        assertEquals(app.getString(R.string.label_current_plan), text(holder.itemView, R.id.textPlanStatus));
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.textPlanStatus).getVisibility());
    }

    @Test
    public void withoutAStoreOnlyTheFreePlanShows() throws Exception {
        // The billing bind intent is given no service, so the screen finds no store to bind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), null, null);
        RecyclerView list = openPlans();

        // With no store only the free plan is listed, and it is marked as the current plan.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(app.getString(R.string.label_current_plan), text(list.getChildAt(0), R.id.textPlanStatus));
    }
}
