/*
 * Drives the about hub and the screens it starts under Robolectric, checking each one by the
 * intent it starts next, the views it shows and the preferences and settings it leaves. Every test
 * starts from a reset app launched through its launcher intent. It then brings up a screen by an
 * explicit intent whose action (feedback, updates or lang) picks the page ActivityConfigFrame
 * shows. installAppFor gives the shadow package manager a handler for one intent, so store, mail
 * and share buttons have somewhere to go; without it a test can check that nothing starts.
 */
package com.belrafen.jarofawesome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.belrafen.jarofawesome.utils.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/**
 * The about hub and the pages it opens: the three about pages, more apps, updates, language and feedback.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Before
    public void setUp() throws Exception {
        // Reset first so the launch below starts from cleared app state; tests that change a
        // preference or the locale call it again afterwards.
        AppTestSupport.resetAppState();
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
    }

    /**
     * A null action gives the screen its default page, and ActivityConfigFrame is told feedback,
     * updates or lang through it.
     */
    private static Activity open(Class<? extends Activity> screen, String action) {
        return AppTestSupport.bringUp(new Intent(RuntimeEnvironment.getApplication(), screen).setAction(action));
    }

    /** An app that answers intents like this one (a store, an e-mail or a share target). */
    static void installAppFor(Intent intent) {
        // The handler is registered for this one intent, so a test builds it with the same action,
        // data and type the screen uses.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.other";
        app.activityInfo.name = "com.example.other.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    @Test
    public void theAboutMenuOpensEachPage() throws Exception {
        Activity menu = open(ActivityAboutMenu.class, null);
        // rows, screens and actions are parallel arrays: row i must start screens[i] with
        // actions[i]. The first three rows all open ActivityAbout and differ only by their page
        // extra.
        int[] rows = {R.id.menu_about_whatis, R.id.menu_about_howto, R.id.menu_about_privacy, R.id.menu_config,
                R.id.menu_premium, R.id.menu_about_contact, R.id.menu_updates, R.id.menu_damapio};
        Class<?>[] screens = {ActivityAbout.class, ActivityAbout.class, ActivityAbout.class, ActivityConfig.class,
                ActivityPremium.class, ActivityConfigFrame.class, ActivityConfigFrame.class, ActivityDamapio.class};
        String[] actions = {null, null, null, null, null, "feedback", "updates", null};
        for (int i = 0; i < rows.length; i++) {
            menu.findViewById(rows[i]).performClick();
            // getNextStartedActivity takes the intent off the shadow's queue, so each pass sees
            // only the intent its own click started.
            Intent next = shadowOf(menu).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(actions[i], next.getAction());
            // Rows 0 to 2 ask for pages 0, 1 and 2; the -1 default makes a missing extra fail.
            if (i < 3) assertEquals(i, next.getIntExtra("page", -1));
        }
        // The language page is offered only in the languages other than English and Spanish.
        assertEquals(View.GONE, menu.findViewById(R.id.menu_lang).getVisibility());
    }

    @Test
    public void theAboutPagesShowTheAskedPageAndItsMark() throws Exception {
        ActivityAbout about = (ActivityAbout) AppTestSupport.bringUp(
                new Intent(RuntimeEnvironment.getApplication(), ActivityAbout.class).putExtra("page", 2));
        ViewPager pager = about.findViewById(R.id.pager);
        TextView marks = about.findViewById(R.id.page_marks);
        // The pager has three pages and opens on the asked one; the marks string holds one mark
        // per page, with the different one at position 2.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        assertEquals("\u25cb \u25cb \u25cf", marks.getText().toString());

        // Moving the pager without animation updates the marks at once, so the marks follow page
        // changes and not only the opening extra.
        pager.setCurrentItem(0, false);
        assertEquals("\u25cf \u25cb \u25cb", marks.getText().toString());
        // Back starts the about menu explicitly rather than only finishing.
        about.onBackPressed();
        assertEquals(ActivityAboutMenu.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());

        // opened on the first page, the privacy page is built offscreen; its link is live when swiped to
        about = (ActivityAbout) AppTestSupport.bringUp(
                new Intent(RuntimeEnvironment.getApplication(), ActivityAbout.class).putExtra("page", 0));
        ((ViewPager) about.findViewById(R.id.pager)).setCurrentItem(2, false);
        // Runs the queued main-looper work so the swiped-to page is set up before its link is
        // checked.
        AppTestSupport.pump();
        assertTrue(((TextView) about.findViewById(R.id.privacy_link)).getMovementMethod() instanceof LinkMovementMethod);
    }

    @Test
    public void moreAppsOpensTheStoreListingOfTheChosenApp() throws Exception {
        Activity more = open(ActivityDamapio.class, null);
        GridView grid = more.findViewById(R.id.app_grid);
        // Seven apps fill the grid; tapping the fourth (index 3) shows the travex panel and hides
        // the others, checked here on travelness.
        assertEquals(7, grid.getAdapter().getCount());
        grid.getChildAt(3).performClick();
        assertEquals(View.VISIBLE, more.findViewById(R.id.app_travex).getVisibility());
        assertEquals(View.GONE, more.findViewById(R.id.app_travelness).getVisibility());

        // The see-more button is found by its tag inside the visible panel.
        View seeMore = more.findViewById(R.id.app_travex).findViewWithTag("travex");

        // Without a store app nothing opens.
        seeMore.performClick();
        assertNull(shadowOf(more).getNextStartedActivity());

        // Once a handler exists for the market link, the screen starts a view intent carrying the
        // web listing address instead, so the data string checked is that address.
        installAppFor(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.travex")));
        seeMore.performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.travex",
                shadowOf(more).getNextStartedActivity().getDataString());
    }

    @Test
    public void theUpdatesPageClearsItsMarkAndLeadsToFeedback() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("showUpdatesGreenWarning", true).commit(); // as an update of the app leaves it
        // The flag is written before the reset, and the menu built afterwards shows the green
        // mark.
        AppTestSupport.resetAppState();
        Activity menu = open(ActivityAboutMenu.class, null);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.updates_warning).getVisibility());

        ActivityConfigFrame updates = (ActivityConfigFrame) open(ActivityConfigFrame.class, "updates");
        // The flag clears off the main flow, so the test waits for the mark to hide before
        // checking the static setting.
        AppTestSupport.pumpUntil(() -> updates.findViewById(R.id.green_warning).getVisibility() == View.GONE);
        assertFalse(AppSettings.showUpdatesGreenWarning);
        // The updates page's contact button reaches the feedback page through its action.
        updates.findViewById(R.id.updates_contact_button).performClick();
        assertEquals("feedback", shadowOf(updates).getNextStartedActivity().getAction());
    }

    @Test
    public void theLanguagePageIsOfferedInOtherLanguages() throws Exception {
        Locale.setDefault(Locale.FRENCH); // a phone in French, the app's language unchosen
        // Reset after changing the default locale, so the rebuilt state sees French and the menu
        // shows the language row.
        AppTestSupport.resetAppState();
        Activity menu = open(ActivityAboutMenu.class, null);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.menu_lang).getVisibility());
        menu.findViewById(R.id.menu_lang).performClick();
        assertEquals("lang", shadowOf(menu).getNextStartedActivity().getAction());

        // The language page has its own contact button, which also opens feedback.
        Activity lang = open(ActivityConfigFrame.class, "lang");
        lang.findViewById(R.id.lang_contact_button).performClick();
        assertEquals("feedback", shadowOf(lang).getNextStartedActivity().getAction());
    }

    @Test
    public void feedbackRatesContactsWithTheCodeSharesAndRates() throws Exception {
        ActivityConfigFrame feedback = (ActivityConfigFrame) open(ActivityConfigFrame.class, "feedback");
        // The contact button stays hidden until a rating is chosen.
        assertEquals(View.GONE, feedback.findViewById(R.id.contact_button).getVisibility());

        // Choosing the no answer stores a lastRating of 1 and shows the contact button, with the
        // license code in the contact text.
        feedback.findViewById(R.id.rate_expect_no).performClick();
        String code = AppSettings.buildLicenseCode(feedback);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(feedback).getInt("lastRating", 0));
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.contact_button).getVisibility());
        assertTrue(((TextView) feedback.findViewById(R.id.contact_code)).getText().toString().contains(code));

        LockTest.installMailApp();
        feedback.findViewById(R.id.contact_button).performClick();
        // Answering the instructions dialog with its first button starts a wrapper intent. The
        // mail itself is its EXTRA_INTENT, addressed with the code as a plus tag before the at
        // sign.
        AppTestSupport.answerDialog(feedback, "DialogEmailInstructions", 0, null);
        Intent email = shadowOf(feedback).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0].contains("+" + code + "@"));

        installAppFor(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        feedback.findViewById(R.id.dialog_feedback_button_share).performClick();
        AppTestSupport.answerDialog(feedback, "DialogOptions", R.id.feedback_share_msg, "Lovely app");
        Intent share = shadowOf(feedback).getNextStartedActivity();
        // The text intent may come wrapped in a chooser, so it is unwrapped before reading.
        if (Intent.ACTION_CHOOSER.equals(share.getAction())) share = share.getParcelableExtra(Intent.EXTRA_INTENT);
        // The user's message leads the shared text, followed by a blank line before the rest.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Lovely app\n\n"));

        installAppFor(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + feedback.getPackageName())));
        feedback.findViewById(R.id.dialog_feedback_button_rate).performClick();
        // Rating opens the market link of the app's own package, whereas the more-apps page opens
        // the web listing.
        assertEquals("market://details?id=" + feedback.getPackageName(), shadowOf(feedback).getNextStartedActivity().getDataString());
    }

    @Test
    public void theVersionLineNeverUnlocksAPromo() throws Exception {
        ActivityConfigFrame feedback = (ActivityConfigFrame) open(ActivityConfigFrame.class, "feedback");
        View version = feedback.findViewById(R.id.app_version);
        // Nine click and long-click pairs; whatever toast they raise, no product, pack4 flag or
        // stored pack4 value may follow.
        for (int i = 0; i < 9; i++) {
            version.performClick();
            version.performLongClick();
        }
        // Only the toast's leading text is checked.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("test o"));
        assertTrue(AppSettings.getOwnedProducts().isEmpty());
        assertFalse(AppSettings.pack4Owned);
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(feedback).getString("p_ja_pack4", ""));
    }
}
