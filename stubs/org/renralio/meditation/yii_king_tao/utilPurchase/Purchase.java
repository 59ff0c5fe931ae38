/*
 * Stand-in for the in-app billing service's purchase, part of the billing stand-in (see IabHelper).
 */
package org.renralio.meditation.yii_king_tao.utilPurchase;

public class Purchase {

    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
