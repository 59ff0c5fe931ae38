/*
 * Stand-in for the in-app billing service's inventory, part of the billing stand-in (see IabHelper).
 */
package org.renralio.meditation.yii_king_tao.utilPurchase;

import java.util.Set;

public class Inventory {

    private final Set<String> ownedSkus;

    Inventory(Set<String> ownedSkus) {
        this.ownedSkus = ownedSkus;
    }

    public boolean hasPurchase(String sku) {
        return ownedSkus.contains(sku);
    }
}
