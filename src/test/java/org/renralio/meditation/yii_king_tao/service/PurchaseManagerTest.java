/*
 * Checks the purchase gate behind the play button on the hexagram screen. Without ownership, a tap
 * requests the storage permission, then, after its grant, the phone-state permission; after both
 * grants the purchase fails, premium stays unsaved and nothing starts. With the sale SKU marked
 * owned in IabHelper, a tap saves premium in the activity's preferences and starts PlayMeditation
 * for the hexagram shown.
 */
package org.renralio.meditation.yii_king_tao.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.renralio.meditation.yii_king_tao.Screens.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renralio.meditation.yii_king_tao.R;
import org.renralio.meditation.yii_king_tao.ui.main.MainActivity;
import org.renralio.meditation.yii_king_tao.utilPurchase.IabHelper;
import org.renralio.meditation.yii_king_tao.utils.Constant;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {

    /**
     * One grant result, matching the single permission each request carries.
     */
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};

    private static boolean premiumSaved(MainActivity activity) {
        // Premium lives in the activity's private preferences under Constant.IS_PREMIUM, and reads
        // false when it was never written.
        return activity.getPreferences(Context.MODE_PRIVATE).getBoolean(Constant.IS_PREMIUM, false);
    }

    @Test
    public void unpaidPlayAsksThePermissionsThenFailsThePurchase() {
        MainActivity activity = hexagramScreen();
        ShadowActivity shadow = shadowOf(activity);

        click(activity, R.id.buttonPlay);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(Constant.PERM_CODE_SD, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        // The shadow is granted first so that any later permission check sees the grant; the
        // result callback is then called by hand, since Robolectric doesn't deliver it.
        shadow.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(0, request.requestedPermissions, GRANTED);
        request = shadow.getLastRequestedPermission();
        assertEquals(Constant.PERM_CODE_PHONE_STATE, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);

        shadow.grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity.onRequestPermissionsResult(1, request.requestedPermissions, GRANTED);
        // Idling lets the purchase attempt run and log its error.
        idle();
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(l -> l.msg.startsWith("Error purchasing")));
        assertFalse(premiumSaved(activity));
        // A failed purchase shows no dialog and starts no service.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadow.getNextStartedService());
    }

    @Test
    public void paidPurchaseSavesPremiumAndPlays() throws Exception {
        MainActivity activity = hexagramScreen();
        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        int number = hexaKey(activity);
        // An empty local copy for the hexagram shown, so play needs no download once the purchase
        // succeeds.
        new FileOutputStream(new File(activity.getFilesDir(), number + "_en.mp3")).close();
        // setOwned is static and would leak into later tests, hence the reset in finally even when
        // the click throws.
        IabHelper.setOwned(Constant.SALE_SKU, true);
        try {
            // The purchase, the premium save and the service start all complete within this
            // click's idle.
            click(activity, R.id.buttonPlay);
        } finally {
            IabHelper.setOwned(Constant.SALE_SKU, false);
        }
        assertTrue(premiumSaved(activity));
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(PlayMeditation.class.getName(), started.getComponent().getClassName());
        // The number must arrive under HEXA_NUMBER; the default of 0 marks a missing extra.
        assertEquals(number, started.getIntExtra(MainActivity.HEXA_NUMBER, 0));
    }
}
