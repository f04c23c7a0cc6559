// Stand-in for Play's billing service (not rebuilt): it answers unpaid. Billing is supported,
// only what a test adds to owned is owned, a purchase is refused (1), a consume finds nothing (8).
package play;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

public class BillingService extends IInAppBillingService.Stub {
    public final List<String> owned = new ArrayList<>();

    private static Bundle answer(int responseCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", responseCode);
        return bundle;
    }

    public int isBillingSupported(int api, String pkg, String type) { return 0; }
    public int isBillingSupportedExtraParams(int api, String pkg, String type, Bundle extra) { return 0; }
    public int stub(int api, String pkg, String type) { return 0; }
    public Bundle getSkuDetails(int api, String pkg, String type, Bundle skus) { return answer(4); }
    public Bundle getPurchaseHistory(int api, String pkg, String type, String token, Bundle extra) { return answer(0); }

    public Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload) { return answer(1); }
    public Bundle getBuyIntentToReplaceSkus(int api, String pkg, List<String> old, String sku, String type, String payload) { return answer(1); }
    public Bundle getBuyIntentExtraParams(int api, String pkg, String sku, String type, String payload, Bundle extra) { return answer(1); }

    public int consumePurchase(int api, String pkg, String token) { return 8; }

    /**
     * Only INAPP_PURCHASE_DATA_LIST is filled, each entry holding just productId; Play's service
     * also returns item and signature lists.
     */
    public Bundle getPurchases(int api, String pkg, String type, String token) {
        ArrayList<String> purchases = new ArrayList<>();
        if (type.equals("inapp"))
            for (String sku : owned) purchases.add("{\"productId\":\"" + sku + "\"}");
        Bundle bundle = answer(0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
        return bundle;
    }
}
