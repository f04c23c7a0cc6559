/*
 * Runs BuyCoinActivity under Robolectric with the billing stub bound in place of Play's billing
 * service and a local HTTP server answering the app's save requests. start() prepares each test in
 * order: server, proxy, device id, inline AsyncTasks, service binding, then the activity. Tests
 * then click buttons or call the purchase callbacks directly, and read the latest toast, or the
 * latest alert dialog through answer().
 */
package com.lorvefen.sifresizbegeni;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import play.BillingService;
import server.SavePurchaseServer;

@RunWith(RobolectricTestRunner.class)
public class BuyCoinActivityTest {
    BillingService billing = new BillingService();
    SavePurchaseServer server;
    BuyCoinActivity activity;

    @Before
    public void start() throws Exception {
        server = new SavePurchaseServer();
        // The server was bound to port 0, so its real port is read back here; with these
        // properties, plain HTTP requests go to it.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.http.getAddress().getPort());
        Application app = RuntimeEnvironment.getApplication();
        // This id is the key that ownedPurchaseIsReportedAndTheAnswerShown expects in both the
        // server's answer and its coin map.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // Runs AsyncTask work synchronously on the calling thread, so results are posted before
        // the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "play.BillingService"), billing);
        activity = Robolectric.buildActivity(BuyCoinActivity.class).setup().get();
        // Delivers queued main-thread work, such as the service connection, before any test runs;
        // opensStoreAndBackButtonCloses relies on bp being initialized.
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void stop() {
        server.http.stop(0);
    }

    /**
     * Polls about ten seconds: each pass idles the looper, then sleeps 100 ms. A ProgressDialog is
     * also an AlertDialog, so it is skipped to reach the result dialog; null means none appeared.
     */
    private String answer() throws InterruptedException {
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            shadowOf(getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog))
                return shadowOf((AlertDialog) dialog).getMessage().toString();
        }
        return null;
    }

    @Test
    public void opensStoreAndBackButtonCloses() {
        assertTrue(activity.bp.isInitialized());
        activity.findViewById(R.id.addCoinBackButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void buyingAPackEndsUnpaid() {
        ((ViewGroup) activity.findViewById(R.id.addCoinBackButton).getParent()).getChildAt(1).performClick();
        assertEquals(activity.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void purchaseNotSignedWithTheAppKeyIsRefused() {
        // The signature is not made with the app's key, so the purchase must be rejected and never
        // recorded.
        activity.onActivityResult(32459, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"coin_500\"}").putExtra("INAPP_DATA_SIGNATURE", "c2ln"));
        assertEquals(activity.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.bp.isPurchased("coin_500"));
    }

    @Test
    public void ownedPurchaseIsReportedAndTheAnswerShown() throws Exception {
        // Nothing is owned yet, so no dialog appears; once coin_500 is owned, the server adds 500
        // to an empty total and returns 500.
        activity.onProductPurchased("coin_500", null);
        shadowOf(getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        billing.owned.add("coin_500");
        activity.onProductPurchased("coin_500", null);
        assertEquals("{\"device_id\":\"device-1\",\"coins\":500}", answer());
        assertEquals(500, (int) server.coins.get("device-1"));
    }

    @Test
    public void networkErrorIsShown() throws Exception {
        // With the server stopped, the save request fails and the network error text is shown.
        server.http.stop(0);
        billing.owned.add("coin250");
        activity.onProductPurchased("coin250", null);
        assertEquals(activity.getString(R.string.error_network), answer());
    }
}
