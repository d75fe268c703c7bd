package de.dalnolio.smaccloud.activity;

import static de.dalnolio.smaccloud.SignedIn.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.IInAppBillingService;

import de.dalnolio.smaccloud.R;
import de.dalnolio.smaccloud.SignedIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The subscription plans from the stub server, priced by a Play store in which nothing is bought. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeSubscriptionPlanActivityTest {
    /** The test's Play store: it prices any subscription asked for, owns none and sells none. */
    static class UnpaidStore extends IInAppBillingService.Stub {
        private static Bundle answer(int code) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", code);
            return bundle;
        }

        @Override
        public Bundle getSkuDetails(int version, String packageName, String type, Bundle skus) {
            ArrayList<String> details = new ArrayList<>();
            for (String id : skus.getStringArrayList("ITEM_ID_LIST")) {
                boolean yearly = id.contains("year");
                details.add("{\"productId\":\"" + id + "\",\"type\":\"subs\",\"price\":\"" + (yearly ? "49.99 EUR" : "4.99 EUR")
                        + "\",\"subscriptionPeriod\":\"" + (yearly ? "P1Y" : "P1M") + "\"}");
            }
            Bundle bundle = answer(0);
            bundle.putStringArrayList("DETAILS_LIST", details);
            return bundle;
        }

        @Override
        public Bundle getPurchases(int version, String packageName, String type, String token) {
            Bundle bundle = answer(0);
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return bundle;
        }

        @Override
        public int isBillingSupported(int version, String packageName, String type) {
            return 0;
        }

        @Override
        public int isBillingSupportedExtraParams(int version, String packageName, String type, Bundle extraParams) {
            return 0;
        }

        // 3: billing unavailable, so nothing can be bought
        @Override
        public Bundle getBuyIntent(int version, String packageName, String sku, String type, String payload) {
            return answer(3);
        }

        @Override
        public Bundle getBuyIntentToReplaceSkus(int version, String packageName, List<String> oldSkus, String newSku, String type, String payload) {
            return answer(3);
        }

        @Override
        public Bundle getBuyIntentExtraParams(int version, String packageName, String sku, String type, String payload, Bundle extraParams) {
            return answer(3);
        }

        @Override
        public Bundle getPurchaseHistory(int version, String packageName, String type, String token, Bundle extraParams) {
            return answer(3);
        }

        @Override
        public int consumePurchase(int version, String packageName, String purchaseToken) {
            return 3;
        }

        @Override
        public int stub(int version, String packageName, String type) {
            return 3;
        }
    }

    private SignedIn signedIn;
    private Application app;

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
        UpgradeSubscriptionPlanActivity activity = Robolectric.buildActivity(UpgradeSubscriptionPlanActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerSubscriptionPlans);
        await(() -> list.getAdapter() != null);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsThePlansWithTheStorePricesWhileNothingIsBought() throws Exception {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Billing"), new UnpaidStore());

        RecyclerView list = openPlans();

        assertEquals(3, list.getAdapter().getItemCount());
        View free = list.getChildAt(0), standard = list.getChildAt(1);
        assertEquals(app.getString(R.string.label_free), text(free, R.id.textPlanName));
        assertEquals(app.getString(R.string.label_current_plan), text(free, R.id.textPlanStatus));
        assertEquals(app.getString(R.string.label_plan_standard), text(standard, R.id.textPlanName));
        assertEquals(app.getString(R.string.label_upgrade_to), text(standard, R.id.textPlanStatus));
        assertEquals("4.99 EUR / " + app.getString(R.string.label_month), text(standard, R.id.textMonthlyPlanPrice));
        assertEquals("49.99 EUR / " + app.getString(R.string.label_year), text(standard, R.id.textYearlyPlanPrice));
    }

    @Test
    public void withoutAStoreOnlyTheFreePlanShows() throws Exception {
        RecyclerView list = openPlans();

        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(app.getString(R.string.label_current_plan), text(list.getChildAt(0), R.id.textPlanStatus));
    }
}
