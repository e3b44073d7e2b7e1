/*
 * Checks that AppSettings, a set of static fields backed by the default SharedPreferences, keeps
 * its values across a simulated restart. Each test writes through AppSettings, wipes the static
 * fields with freshState, calls loadSettings again and reads the fields back. The fields are
 * static and shared by every test in the process, so setUp resets and reloads them before each
 * test. The same fields also feed the SQL filter clauses for media and privacy, the password reset
 * and the theme accent lookup covered here.
 */
package com.belrafen.jarofawesome.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.belrafen.jarofawesome.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    /**
     * The Robolectric application, used as the context for every preference read and write.
     */
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // No write reminder, so loading the settings schedules no work.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("reminderWriteTimespan", 0).commit();
        // Resetting before loading stops static values left by an earlier test from leaking into
        // this one.
        freshState();
        AppSettings.loadSettings(context);
    }

    /** What a new process starts with: loadSettings runs again and the fields hold their defaults. */
    private static void freshState() {
        AppSettings.timespan = null;
        AppSettings.bigTextbox = false;
        AppSettings.mosaicByDefault = true;
        AppSettings.mosaicStyleLabel = "b";
        AppSettings.milisFrom = null;
        AppSettings.milisTo = null;
        AppSettings.resetMediaFilters();
        AppSettings.privateFilterEnabled = false;
        AppSettings.privateOnly = false;
    }

    @Test
    public void theBigTextBoxSwitchOfTheSettingsScreenSurvivesARestart() {
        // The test expects this setting id to set bigTextbox and also store it, since the field is
        // read back only after a reload.
        AppSettings.setBooleanSetting(context, 68, true);

        freshState();
        AppSettings.loadSettings(context);

        assertTrue(AppSettings.bigTextbox);
    }

    @Test
    public void newNotesKeepMosaicsOffAfterARestartWhenTheDefaultWasSwitchedOff() {
        AppSettings.setBooleanSetting(context, 67, false);
        // Switching the default off changes mosaicStyleLabel at once, before any reload.
        assertEquals(AppSettings.mosaicStyleOffLabel, AppSettings.mosaicStyleLabel);

        freshState();
        AppSettings.loadSettings(context);

        assertFalse(AppSettings.mosaicByDefault);
        assertEquals(AppSettings.mosaicStyleOffLabel, AppSettings.mosaicStyleLabel);
    }

    @Test
    public void theDateRangeTheListSavesIsTheOneTheCalendarReadsAfterARestart() {
        long from = 1_600_000_000_000L;
        long to = 1_600_500_000_000L;
        AppSettings.setEmptyJar(context, false);
        AppSettings.milisFrom = from;
        AppSettings.milisTo = to;
        AppSettings.saveSettings(context);

        freshState();
        AppSettings.loadSettings(context);

        assertEquals(Long.valueOf(from), AppSettings.milisFrom);
        assertEquals(Long.valueOf(to), AppSettings.milisTo);
    }

    @Test
    public void mediaFiltersAreJoinedWithOrAndClearedTogether() {
        // With no media flag set, the clause is the empty string rather than a SQL fragment.
        assertEquals("", AppSettings.buildMediaFilterClause());

        AppSettings.filterUnattached = true;
        AppSettings.filterMedia2 = true;
        // Each set flag adds its own parenthesised condition, joined with OR; here the unattached
        // condition comes before the media-type 2 condition.
        assertEquals("(imgPath IS NULL OR imgPath = \"\") OR (mediaType LIKE \"%2%\")",
                AppSettings.buildMediaFilterClause());

        AppSettings.resetMediaFilters();
        assertEquals("", AppSettings.buildMediaFilterClause());
    }

    @Test
    public void resettingPrivacyHidesPrivateNotesAndForgetsThePassword() {
        // Arbitrary byte arrays; the test only checks what resetPrivacy removes afterwards.
        AppSettings.savePassword(context, new byte[]{1, -2, 3}, new byte[]{4, 5}, false);
        AppSettings.privateFilterEnabled = true;
        AppSettings.privateOnly = true;
        // With the filter enabled and privateOnly set, only private rows are selected.
        assertEquals("private = 1", AppSettings.getPrivacyFilterClause());

        AppSettings.resetPrivacy(context, false);

        // After the reset the clause hides private rows, although privateOnly was true before.
        assertEquals("private = 0", AppSettings.getPrivacyFilterClause());
        assertFalse(AppSettings.hasPwd);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertFalse(prefs.contains("private"));
        // The default of true in getBoolean means this passes only if hasPwd was stored as false,
        // not merely if the key was removed.
        assertFalse(prefs.getBoolean("hasPwd", true));
    }

    @Test
    public void everyColourThemeCarriesItsOwnAccent() {
        AppSettings.themeStyle = R.style.AppTheme;
        int appAccent = AppSettings.getStyleColor(context, R.style.AppTheme, R.attr.themeColorAccent);
        int blueAccent = AppSettings.getStyleColor(context, R.style.color1blue, R.attr.themeColorAccent);

        // Expected ARGB values of the accent attribute in the two styles; they differ, so each
        // style resolves its own value.
        assertEquals(0xFFE65100, appAccent);
        assertEquals(0xFF1E88E5, blueAccent);
    }
}
