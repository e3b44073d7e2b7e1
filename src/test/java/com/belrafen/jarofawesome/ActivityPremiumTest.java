/*
 * Drives ActivityPremium through Robolectric using the billing library's test purchase record.
 * Each test records zero or more purchases, opens the screen and clicks buy, restore, a long press
 * or a hidden title gesture. It then idles the main looper and checks AppSettings entitlements,
 * the stored preference string and the icons. The order record, open, click, idle matters, because
 * results land only when the looper runs. setUp and tearDown clear recorded purchases and the
 * database singleton, so one test's state does not carry into the next.
 */
package com.belrafen.jarofawesome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.belrafen.jarofawesome.utils.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/**
 * Buys through ActivityPremium's own code against the billing stand-in: an unpaid user owns nothing and a purchase
 * does not complete; once the test has recorded a purchase in the stand-in, buying or restoring it unlocks exactly
 * the entitlements of that product.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityPremiumTest {

    @Before
    public void setUp() throws Exception {
        // The static instance would otherwise carry over; clearing it makes the next access open a
        // database for this test.
        resetDatabaseSingleton();
        // No write reminder, so loading the settings schedules no work.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("reminderWriteTimespan", 0).commit();
        // Settings are loaded again from this test's preferences.
        AppSettings.timespan = null;
        BillingClient.clearTestPurchases();
    }

    @After
    public void tearDown() throws Exception {
        // Cleared on the way out as well, so no recorded purchase is left for other test classes.
        BillingClient.clearTestPurchases();
        resetDatabaseSingleton();
    }

    private static void resetDatabaseSingleton() throws Exception {
        Field f = NotesDatabase.class.getDeclaredField("instance");
        f.setAccessible(true);
        // The field is static, so the target object passed to set is null.
        f.set(null, null);
    }

    private static void idle() {
        // Runs every task queued on the main looper, so work posted there, such as billing
        // results, is done before the assertions read it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the premium screen as the About menu does, and lets the store connect and list its products. */
    private static ActivityPremium openPremium() {
        // setup() drives create, start and resume; the idle after it lets the store connection and
        // product listing finish.
        ActivityPremium activity = Robolectric.buildActivity(ActivityPremium.class).setup().get();
        idle();
        return activity;
    }

    private static String storedProductValue(ActivityPremium activity, String productId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // An empty string means nothing is stored for that product.
        return prefs.getString(productId, "");
    }

    @Test
    public void unpaidUserOwnsNothingAndAPurchaseDoesNotComplete() {
        ActivityPremium activity = openPremium();

        assertTrue(activity.billingReady);
        TextView searchPrice = activity.findViewById(R.id.premium_price_search);
        assertEquals(View.VISIBLE, searchPrice.getVisibility());
        assertFalse(searchPrice.getText().toString().isEmpty());
        assertFalse(AppSettings.isProductOwned("p_ja_search"));

        // With nothing recorded the purchase does not complete: nothing is stored, no entitlement
        // is set and the error counter reads exactly 1.
        activity.findViewById(R.id.premium_search).performClick();
        idle();

        assertFalse(AppSettings.searchEntitled);
        assertFalse(AppSettings.isProductOwned("p_ja_search"));
        assertEquals("", storedProductValue(activity, "p_ja_search"));
        assertEquals(View.GONE, activity.findViewById(R.id.icon_got_search).getVisibility());
        assertEquals(1, activity.purchaseErrorCount);

        // Restoring with nothing recorded leaves no owned products and no entitlements.
        activity.findViewById(R.id.restore_purchases_button).performClick();
        idle();

        assertTrue(AppSettings.getOwnedProducts().isEmpty());
        assertFalse(AppSettings.mmediaEntitled);
        assertFalse(AppSettings.backupEntitled);
        assertFalse(AppSettings.applockEntitled);
    }

    @Test
    public void buyingARecordedPurchaseUnlocksItsFeatureOnly() {
        BillingClient.recordTestPurchase("p_ja_search");
        ActivityPremium activity = openPremium();
        // A recorded purchase alone unlocks nothing; only the buy click below does.
        assertFalse(AppSettings.searchEntitled);

        activity.findViewById(R.id.premium_search).performClick();
        idle();

        assertTrue(AppSettings.searchEntitled);
        assertTrue(AppSettings.isProductOwned("p_ja_search"));
        assertFalse(AppSettings.privateEntitled);
        assertFalse(AppSettings.mmediaEntitled);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.icon_got_search).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.premium_price_search).getVisibility());

        // Stored as "sku;order;time;token;signature;", every field filled, so the next start still counts it.
        String[] fields = storedProductValue(activity, "p_ja_search").split(";");
        // split drops the trailing empty string after the last ';', so a full value gives exactly
        // 5 fields, and an empty field between semicolons fails the loop.
        assertEquals(5, fields.length);
        assertEquals("p_ja_search", fields[0]);
        for (String field : fields) {
            assertFalse(field.isEmpty());
        }
    }

    @Test
    public void buyingARecordedPackUnlocksEveryFeatureOfThePack() {
        BillingClient.recordTestPurchase("p_ja_pack5");
        ActivityPremium activity = openPremium();

        activity.findViewById(R.id.premium_pack).performClick();
        idle();

        assertTrue(AppSettings.pack5Owned);
        assertTrue(AppSettings.mmediaEntitled);
        assertTrue(AppSettings.searchEntitled);
        assertTrue(AppSettings.privateEntitled);
        assertTrue(AppSettings.backupEntitled);
        assertTrue(AppSettings.applockEntitled);
        assertTrue(AppSettings.printPdfEntitled);
        assertTrue(AppSettings.isProductOwned("p_ja_mosaics"));
        // The pack turns on every feature flag and also owns p_ja_mosaics, but not the support
        // product.
        assertFalse(AppSettings.supportOwned);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.icon_got_pack).getVisibility());
    }

    @Test
    public void restoringFindsTheRecordedPurchase() {
        BillingClient.recordTestPurchase("p_ja_private");
        ActivityPremium activity = openPremium();
        assertFalse(AppSettings.privateEntitled);

        // Restore finds the recorded purchase without any buy click and stores it just as buying
        // does.
        activity.findViewById(R.id.restore_purchases_button).performClick();
        idle();

        assertTrue(AppSettings.privateEntitled);
        assertTrue(AppSettings.isProductOwned("p_ja_private"));
        assertFalse(AppSettings.searchEntitled);
        assertFalse(storedProductValue(activity, "p_ja_private").isEmpty());
    }

    @Test
    public void longPressingABoughtProductCopiesItsOrder() {
        BillingClient.recordTestPurchase("p_ja_search");
        ActivityPremium activity = openPremium();
        activity.findViewById(R.id.premium_search).performClick();
        idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        // A product not bought has no order to copy.
        activity.findViewById(R.id.premium_private).performLongClick();
        // The clipboard holds no clip until a bought product is long-pressed.
        assertFalse(clipboard.hasPrimaryClip());

        activity.findViewById(R.id.premium_search).performLongClick();
        String[] fields = storedProductValue(activity, "p_ja_search").split(";");
        // The clip is the second and third stored fields joined by ';', and a toast confirms the
        // copy.
        assertEquals(fields[1] + ";" + fields[2], clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(fields[1].startsWith("TEST.ORDER-"));
        assertEquals(activity.getString(R.string.premium_copied_order), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theHiddenResetConsumesEveryOwnedPurchase() {
        BillingClient.recordTestPurchase("p_ja_search");
        BillingClient.recordTestPurchase("p_ja_backup");
        ActivityPremium activity = openPremium();
        activity.findViewById(R.id.restore_purchases_button).performClick();
        idle();
        assertTrue(AppSettings.searchEntitled && AppSettings.backupEntitled);
        View title = activity.findViewById(R.id.premium_title);

        // Two taps before the long press are not the gesture.
        title.performClick();
        title.performClick();
        title.performLongClick();
        idle();
        // Still entitled, and both purchases remain with the billing client, so the first attempt
        // consumed nothing.
        assertTrue(AppSettings.searchEntitled);
        assertEquals(2, activity.billingClient.queryPurchases("inapp").getPurchasesList().size());

        // One more tap and a long press complete the gesture. The toast reads RESET, the billing
        // client holds no purchases, and every owned product and entitlement is cleared.
        title.performClick();
        title.performLongClick();
        idle();

        assertEquals("RESET", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.billingClient.queryPurchases("inapp").getPurchasesList().isEmpty());
        assertTrue(AppSettings.getOwnedProducts().isEmpty());
        assertFalse(AppSettings.searchEntitled);
        assertFalse(AppSettings.backupEntitled);
    }
}
