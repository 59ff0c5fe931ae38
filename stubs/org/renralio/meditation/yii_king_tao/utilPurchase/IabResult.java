/*
 * Stand-in for the in-app billing service's result, part of the billing stand-in (see IabHelper).
 */
package org.renralio.meditation.yii_king_tao.utilPurchase;

public class IabResult {

    private final boolean success;
    private final String message;

    public IabResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isFailure() {
        return !success;
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
