/*
 * Stand-in for the Play store's billing service, a billing host that cannot be had: the AIDL
 * service that anjlab's BillingProcessor binds (action com.android.vending.billing.InAppBillingService.BIND,
 * package com.android.vending). Billing is supported; a small catalogue prices the stub server's
 * paid plans, as one-time products ("inapp") and as subscriptions ("subs"); nothing is owned and
 * every buy is refused with the store's error code, so every purchase ends unpaid. Nothing here
 * makes a purchase. install(app) registers it with Robolectric, as the device would.
 */
package stubstore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStore extends IInAppBillingService.Stub {
    /** BILLING_RESPONSE_RESULT_OK and BILLING_RESPONSE_RESULT_ERROR of the store's billing API. */
    static final int OK = 0, ERROR = 6;
    static final String CURRENCY = "EUR";
    /** Product id, title, description, price in micros, subscription period. */
    static final Object[][] CATALOGUE = {
            {"smaccloud.plan1.standard.monthly", "Standard monthly", "100 GB, 50 users, files up to 2 GB", 4_990_000L, "P1M"},
            {"smaccloud.plan1.standard.yearly", "Standard yearly", "100 GB, 50 users, files up to 2 GB", 49_990_000L, "P1Y"},
            {"smaccloud.plan1.crypto.monthly", "Crypto monthly", "Encrypted channels, 100 GB, 50 users", 9_990_000L, "P1M"},
            {"smaccloud.plan1.crypto.yearly", "Crypto yearly", "Encrypted channels, 100 GB, 50 users", 99_990_000L, "P1Y"}};

    public static void install(Application app) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", PlayStore.class.getName()), new PlayStore());
    }

    private static Bundle answer(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static boolean knownType(String type) {
        return "inapp".equals(type) || "subs".equals(type);
    }

    @Override
    public int isBillingSupported(int version, String packageName, String type) {
        return knownType(type) ? OK : ERROR;
    }

    @Override
    public int isBillingSupportedExtraParams(int version, String packageName, String type, Bundle extraParams) {
        return isBillingSupported(version, packageName, type);
    }

    /** The catalogue's entry of each product id asked for, in the store's JSON, as the type asked for. */
    @Override
    public Bundle getSkuDetails(int version, String packageName, String type, Bundle skus) {
        if (!knownType(type)) return answer(ERROR);
        ArrayList<String> ids = skus.getStringArrayList("ITEM_ID_LIST");
        ArrayList<String> details = new ArrayList<>();
        try {
            for (Object[] product : CATALOGUE) {
                if (!ids.contains(product[0])) continue;
                long micros = (Long) product[3];
                JSONObject entry = new JSONObject().put("productId", product[0]).put("type", type)
                        .put("title", product[1]).put("description", product[2])
                        .put("price", String.format(Locale.US, "%.2f %s", micros / 1e6, CURRENCY))
                        .put("price_amount_micros", micros).put("price_currency_code", CURRENCY);
                if ("subs".equals(type)) entry.put("subscriptionPeriod", product[4]);
                details.add(entry.toString());
            }
        } catch (JSONException e) {
            return answer(ERROR);
        }
        Bundle bundle = answer(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    /** Nothing is owned. */
    @Override
    public Bundle getPurchases(int version, String packageName, String type, String continuationToken) {
        // Always an empty list, whatever the type or continuation token, and never a continuation
        // token. The Play store lists the items the user owns and may add INAPP_CONTINUATION_TOKEN
        // for more.
        Bundle bundle = answer(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return bundle;
    }

    @Override
    public Bundle getPurchaseHistory(int version, String packageName, String type, String continuationToken, Bundle extraParams) {
        return getPurchases(version, packageName, type, continuationToken);
    }

    /**
     * Every buy is refused with RESPONSE_CODE 6 and no BUY_INTENT, whatever the product. The Play
     * store instead answers 0 with a BUY_INTENT for a product it sells.
     */
    @Override
    public Bundle getBuyIntent(int version, String packageName, String sku, String type, String developerPayload) {
        return answer(ERROR);
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int version, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        return answer(ERROR);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int version, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return answer(ERROR);
    }

    @Override
    public int consumePurchase(int version, String packageName, String purchaseToken) {
        // Always 6 here, whatever the token. The Play store consumes an owned purchase and answers
        // 0.
        return ERROR;
    }

    @Override
    public int stub(int version, String packageName, String type) {
        return ERROR;
    }
}
