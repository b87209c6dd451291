/*
 * Robolectric tests of DonateActivity against the billing stub: each test sets the stub's static
 * switches (products on sale, setup and query codes, disconnection, paid), opens the screen, idles
 * the main looper so the posted billing answers arrive, then checks buttons, toasts, dialogs and
 * the stored donation flag. resetStore puts the switches back after every test because static
 * state would otherwise leak into later tests.
 */
package com.evnera.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DonateActivityTest {

    /**
     * Taken anew for each test instance, so prices can be compared after a test removes products,
     * and resetStore can bring removed entries back.
     */
    private final Map<String, String> onSale = Map.copyOf(BillingClient.PRODUCTS);

    @After
    public void resetStore() throws Exception {
        BillingClient.PRODUCTS.putAll(onSale);
        BillingClient.setupCode = BillingResponseCode.OK;
        BillingClient.queryCode = BillingResponseCode.OK;
        BillingClient.disconnects = false;
        setPaid(false);
    }

    /**
     * The stub's paid flag is private and static with no setter, so reflection sets it, with null
     * as the target.
     */
    private static void setPaid(boolean paid) throws Exception {
        Field field = BillingClient.class.getDeclaredField("paid");
        field.setAccessible(true);
        field.setBoolean(null, paid);
    }

    /**
     * Runs every queued main-looper task; the stub answers connection, query and purchase only
     * there.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DonateActivity open() {
        return Robolectric.buildActivity(DonateActivity.class).setup().get();
    }

    private static void tap(DonateActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Checks the latest AlertDialog's message against the given string, presses its positive
     * button and expects that to finish the Activity.
     */
    private static void assertDialogCloses(DonateActivity activity, int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void opensWithPricedButtonsForProductsOnSaleAndNoImageInLandscape() {
        // With donation_large off sale its button must be hidden, while donation_small shows its
        // stub price, e.g. $0.99, filled into R.string.donate_button.
        BillingClient.PRODUCTS.remove("donation_large");
        DonateActivity activity = open();
        TextView small = activity.findViewById(R.id.donate_small);
        assertEquals(View.VISIBLE, small.getVisibility());
        assertEquals(activity.getString(R.string.donate_button, onSale.get("donation_small")),
                small.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.donate_large).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image).getVisibility());
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals(View.GONE, open().findViewById(R.id.image).getVisibility());
    }

    @Test
    public void unpaidPurchaseShowsFaultAndPaidOneRecordsDonationAndThanks() throws Exception {
        DonateActivity activity = open();
        // Unpaid, the stub answers USER_CANCELED (1) with no purchases, so a toast shows that code
        // and was_donated stays false.
        tap(activity, R.id.donate_medium);
        assertEquals(activity.getString(R.string.purchase_fault, BillingResponseCode.USER_CANCELED),
                ShadowToast.getTextOfLatestToast());
        assertFalse(SettingsHelper.getInstance(activity).getBoolean("was_donated"));
        setPaid(true);
        tap(activity, R.id.donate_large);
        assertTrue(SettingsHelper.getInstance(activity).getBoolean("was_donated"));
        assertDialogCloses(activity, R.string.donate_thanks);
    }

    @Test
    public void tapWithoutDetailsShowsDisconnectedToast() {
        // A non-OK setup means a tap reports the client as disconnected rather than starting a
        // purchase.
        BillingClient.setupCode = BillingResponseCode.ERROR;
        DonateActivity activity = open();
        tap(activity, R.id.donate_small);
        assertEquals(activity.getString(R.string.billing_client_disconnected),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void disconnectionOrFailedQueryShowsDialogThatCloses() {
        BillingClient.disconnects = true;
        assertDialogCloses(open(), R.string.billing_client_disconnected);
        // Cleared so setup succeeds and only the product query fails in the second case.
        BillingClient.disconnects = false;
        BillingClient.queryCode = BillingResponseCode.ERROR;
        assertDialogCloses(open(), R.string.billing_client_disconnected);
    }

    @Test
    public void navigationArrowClosesScreen() {
        RateActivityTest.assertNavigationCloses(open());
    }
}
