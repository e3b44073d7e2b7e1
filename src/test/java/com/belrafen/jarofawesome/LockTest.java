/*
 * Checks the premium app lock end to end under Robolectric, reading the outcome from the static
 * AppSettings flags and from the activities and intents the app starts. lockOn builds the shared
 * starting point: a running app with two memories, the lock bought and switched on with PASSWORD.
 * Tests that call AppTestSupport.resetAppState after lockOn then start the app again and expect
 * the lock screen first. Because the flags are static and live across tests, every test begins
 * with a reset in setUp.
 */
package com.belrafen.jarofawesome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.belrafen.jarofawesome.utils.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The app lock: a premium feature switched on in the settings; the lock screen checks the password and then opens
 * what was asked for; the lock re-arms when the device locks; contact with the licence code.
 */
@RunWith(RobolectricTestRunner.class)
public class LockTest {

    /**
     * Used for both password dialog answers in lockOn and as the right answer in the unlock test,
     * so those must stay the same value.
     */
    private static final String PASSWORD = "secret-words";

    @Before
    public void setUp() throws Exception {
        // AppSettings fields such as appLockEnabled and appLockActive are static, so without this
        // reset one test's lock state would leak into the next.
        AppTestSupport.resetAppState();
    }

    /** A started app with two memories whose user buys the app lock and switches it on with a password. */
    private static void lockOn() throws Exception {
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
        AppTestSupport.writeMemory("Beach day", "Swam at dawn", "sea");
        AppTestSupport.writeMemory("Dinner", "With friends", "pasta");
        // The lock must be bought first; without the purchase the settings click opens the premium
        // dialog instead, as the first test shows.
        AppTestSupport.buy("p_ja_applock", R.id.premium_applock);
        ActivityConfig settings = (ActivityConfig) AppTestSupport.bringUp(
                new Intent(RuntimeEnvironment.getApplication(), ActivityConfig.class));
        settings.findViewById(R.id.config_applock).performClick();
        // The password dialog is answered twice with the same text, so both entries agree and the
        // lock can be switched on.
        AppTestSupport.answerDialog(settings, "DialogPwd", R.id.dialog_pwd_edit, PASSWORD);
        AppTestSupport.answerDialog(settings, "DialogPwd", R.id.dialog_pwd_edit, PASSWORD);
        // The lock only counts as on once appLockEnabled turns true, so later steps wait for it
        // rather than assume the dialogs finished at once.
        AppTestSupport.pumpUntil(() -> AppSettings.appLockEnabled);
    }

    /**
     * Only types and clicks; callers pump the looper themselves before checking the result.
     */
    private static void typePassword(ActivityLockApp lock, String password) {
        ((EditText) lock.findViewById(R.id.edit_lock_pwd)).setText(password);
        lock.findViewById(R.id.unlock_button).performClick();
    }

    @Test
    public void theLockIsPremiumAndUnpaidUsersMeetThePremiumDialog() throws Exception {
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
        ActivityConfig settings = (ActivityConfig) AppTestSupport.bringUp(
                new Intent(RuntimeEnvironment.getApplication(), ActivityConfig.class));

        settings.findViewById(R.id.config_applock).performClick();
        AppTestSupport.pump();

        // With no purchase the click shows the premium dialog under the "DialogConfirm" tag, and
        // the password dialog never opens, so the lock stays off.
        assertTrue(settings.getSupportFragmentManager().findFragmentByTag("DialogConfirm") instanceof PremiumDialog);
        assertNull(settings.getSupportFragmentManager().findFragmentByTag("DialogPwd"));
        assertFalse(AppSettings.appLockEnabled);
    }

    @Test
    public void theRightPasswordOpensTheScreenAShortcutAskedFor() throws Exception {
        lockOn();
        // The cast on the next line requires the restarted app to open the lock screen, so the
        // lock setting outlives this reset.
        AppTestSupport.resetAppState();

        ActivityLockApp lock = (ActivityLockApp) AppTestSupport.startApp(ShellTest.shortcut("timeline"));
        typePassword(lock, "wrong-words");
        // The contact button becomes visible after a wrong password, which gives the test a point
        // to wait for before checking the toast.
        AppTestSupport.pumpUntil(() -> lock.findViewById(R.id.contact_button).getVisibility() == View.VISIBLE);
        assertEquals(lock.getString(R.string.error_pwd_wrong), ShadowToast.getTextOfLatestToast());
        assertFalse(lock.isFinishing());
        // A wrong password leaves the lock armed and the lock screen open.
        assertTrue(AppSettings.appLockActive);

        typePassword(lock, PASSWORD);
        // The right password starts the screen the shortcut asked for, not the home screen.
        Activity timeline = AppTestSupport.followStart(lock);

        assertTrue(timeline.getClass().getSimpleName(), timeline instanceof ActivityAweList);
        assertTrue(lock.isFinishing());
        assertFalse(AppSettings.appLockActive);
        // "Dinner" was written in lockOn, so seeing it shows the real timeline loaded after
        // unlocking.
        assertTrue(ShellTest.texts(timeline).contains("Dinner"));
    }

    @Test
    public void theLockReArmsOnlyWhenTheScreenTurnsOffLocked() throws Exception {
        lockOn();
        Activity jar = AppTestSupport.bringUp(new Intent(RuntimeEnvironment.getApplication(), ActivityJar.class));
        assertFalse(AppSettings.appLockActive); // switched on, not yet locked
        KeyguardManager keyguard = (KeyguardManager) jar.getSystemService(Context.KEYGUARD_SERVICE);

        // Screen off while the keyguard is not in restricted input mode, meaning the device is not
        // locked, must leave the lock disarmed.
        shadowOf(keyguard).setinRestrictedInputMode(false);
        jar.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppTestSupport.pump();
        assertFalse(AppSettings.appLockActive);

        // The same broadcast with the keyguard locked arms the app lock.
        shadowOf(keyguard).setinRestrictedInputMode(true);
        jar.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppTestSupport.pump();
        assertTrue(AppSettings.appLockActive);

        // Back on the screen after unlocking the device, the lock screen comes first.
        Activity menu = AppTestSupport.bringUp(new Intent(jar, ActivityAboutMenu.class));
        // While armed, bringing up any screen redirects to ActivityLockApp, and the screen first
        // asked for is kept in ActivityLockApp.pendingIntent so it can be opened after unlocking.
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(ActivityLockApp.class.getName(), next.getComponent().getClassName());
        assertEquals(ActivityAboutMenu.class.getName(), ActivityLockApp.pendingIntent.getComponent().getClassName());
    }

    @Test
    public void contactFromTheLockCarriesTheLicenceCode() throws Exception {
        lockOn();
        AppTestSupport.resetAppState();
        ActivityLockApp lock = (ActivityLockApp) AppTestSupport.startApp(AppTestSupport.launcherIntent());
        typePassword(lock, "wrong-words");
        AppTestSupport.pumpUntil(() -> lock.findViewById(R.id.contact_button).getVisibility() == View.VISIBLE);
        // Built from the lock activity's context so it matches the code the contact button
        // produces.
        String code = AppSettings.buildLicenseCode(lock);

        // No e-mail app: the code goes to the clipboard and onto the screen.
        lock.findViewById(R.id.contact_button).performClick();
        ClipboardManager clipboard = (ClipboardManager) lock.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        TextView shown = lock.findViewById(R.id.contact_code);
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertEquals(code, shown.getText().toString());

        // With an e-mail app, the contact dialog's OK sends the e-mail to an address holding the code.
        installMailApp();
        lock.findViewById(R.id.contact_button).performClick();
        // Tab 0 and null text: the e-mail instructions dialog has no field, so this only confirms
        // it.
        AppTestSupport.answerDialog(lock, "DialogEmailInstructions", 0, null);
        Intent chooser = shadowOf(lock).getNextStartedActivity();
        // The send intent is wrapped in a chooser, so it is read back from EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // The licence code sits between "+" and "@" in the first recipient address.
        assertTrue(email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0].contains("+" + code + "@"));
    }

    @Test
    public void theStartsSilentPurchaseCheckKeepsOnlyWhatTheStoreHolds() throws Exception {
        lockOn();
        // A second purchase, so the later check has one product the store keeps and one it drops.
        AppTestSupport.buy("p_ja_search", R.id.premium_search);
        assertTrue(AppSettings.searchEntitled);
        // A restored backup asks for the purchases to be checked; the store then holds the search only.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("needsValidatePurchases", true).commit();
        // The reset makes the next start run the purchase check requested by the flag just
        // written.
        AppTestSupport.resetAppState();
        // Only the search product is recorded, so the store no longer holds the app lock.
        BillingClient.recordTestPurchase("p_ja_search");

        Activity home = AppTestSupport.startApp(AppTestSupport.launcherIntent());

        // With the lock dropped, the start opens the jar directly instead of the lock screen.
        assertTrue(home.getClass().getSimpleName(), home instanceof ActivityJar);
        assertTrue(AppSettings.searchEntitled);
        assertFalse(AppSettings.applockEntitled);
        assertFalse(AppSettings.appLockEnabled);
        // The dropped entitlement also clears the saved lock switch and the stored app-lock
        // purchase value, not just the in-memory flags.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("useAppLock", true));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(home).getString("p_ja_applock", "").isEmpty());
    }

    /** An e-mail app. Robolectric resolves an intent without its mailto: selector, so the app answers ACTION_SEND. */
    static void installMailApp() {
        // Answers ACTION_SEND, so the contact button finds an e-mail app and shows the
        // instructions dialog.
        AboutTest.installAppFor(new Intent(Intent.ACTION_SEND));
    }
}
