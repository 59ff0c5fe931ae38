/*
 * Stand-in for the in-app billing helper. The store's billing service is not rebuilt here: this
 * class answers as the store would for an account that has bought nothing. Only a test's own call
 * to setOwned may record a purchase on that account.
 */
package org.renralio.meditation.yii_king_tao.utilPurchase;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /** The SKUs bought on the store account: none, unless a test sets one. */
    private static final Set<String> ownedSkus = new HashSet<>();

    private Context context;

    public IabHelper(Context context) {
        this.context = context;
    }

    /** For tests only: records sku as bought (or not) on the store account. */
    public static void setOwned(String sku, boolean owned) {
        if (owned)
            ownedSkus.add(sku);
        else
            ownedSkus.remove(sku);
    }

    /** Reports the account's purchases to the listener. */
    public void queryInventory(QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new IabResult(true, "Inventory refreshed"),
                new Inventory(new HashSet<>(ownedSkus)));
    }

    /** Ends in a purchase of sku when the account owns it, and in a failure otherwise. */
    public void launchPurchaseFlow(Activity activity, String sku, OnIabPurchaseFinishedListener listener) {
        if (ownedSkus.contains(sku))
            listener.onIabPurchaseFinished(new IabResult(true, "Purchase successful"), new Purchase(sku));
        else
            listener.onIabPurchaseFinished(new IabResult(false, "Not paid: " + sku), null);
    }

    /** Releases the helper; it is not used afterwards. */
    public void dispose() {
        context = null;
    }
}
