/*
 * Owns one IabHelper for the life of a MainActivity. The constructor builds the helper and starts
 * the inventory query at once, so every later launchPurchase works on a helper that has already
 * begun that query. The activity is passed as both context and listener, so the results land
 * there.
 */
package org.renralio.meditation.yii_king_tao.service;

import org.renralio.meditation.yii_king_tao.ui.main.MainActivity;
import org.renralio.meditation.yii_king_tao.utilPurchase.IabHelper;
import org.renralio.meditation.yii_king_tao.utils.Constant;

/**
 * Joins MainActivity to the billing helper: the user's purchases are queried at creation, and the
 * purchase of the meditations is launched on demand. Both report to MainActivity.
 */
public class PurchaseManager {

    private MainActivity activity;
    private IabHelper iabHelper;

    public PurchaseManager(MainActivity activity) {
        this.activity = activity;
        iabHelper = new IabHelper(activity);
        iabHelper.queryInventory(activity);
    }

    public void launchPurchase() {
        iabHelper.launchPurchaseFlow(activity, Constant.SALE_SKU, activity);
    }

    public void dispose() {
        // Ends the helper built in the constructor; this instance has no way to make another.
        iabHelper.dispose();
    }
}
