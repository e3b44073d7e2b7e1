/*
 * Builds a menu screen whose rows each open another screen with reorder-to-front and no-animation
 * flags, so an existing instance is brought forward instead of a new one being stacked. Three rows
 * open ActivityAbout with page extras 0, 1 and 2, which it reads into its current page. Three
 * others open ActivityConfigFrame and differ only in the intent action. The privacy row also
 * records a day key and hides its update badge. onResume syncs the two warning badges with
 * AppSettings flags on each return and rebuilds the screen once when a backup was scheduled.
 */
package com.belrafen.jarofawesome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import com.belrafen.jarofawesome.utils.AppSettings;
import com.belrafen.jarofawesome.utils.DateTextHelper;

public class ActivityAboutMenu extends ActivityTabManager {
    /**
     * Badge views looked up in onCreate and shown or hidden on each resume.
     */
    View updatesWarning;
    View damapioWarning;

    @Override
    public void onDialogConfirmed(androidx.fragment.app.DialogFragment dialog) {
        super.onDialogConfirmed(dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_menu);
        // These locals are final so the anonymous click listeners can capture them.
        final View privacyMenu, privacyUpdate;

        // Runs before setupTabs and before any AppSettings flag below is read.
        AppSettings.loadSettings(this);
        setupTabs(R.id.activity_about);

        findViewById(R.id.menu_about_whatis).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), ActivityAbout.class);
                intent.putExtra("page", 0);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });
        findViewById(R.id.menu_about_howto).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), ActivityAbout.class);
                intent.putExtra("page", 1);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });
        privacyUpdate = findViewById(R.id.privacy_update);
        privacyMenu = findViewById(R.id.menu_about_privacy);
        privacyMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), ActivityAbout.class);
                intent.putExtra("page", 2);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                // Stores the day key for 0L under setting 19 and clears privacyPolicyOld, then
                // hides the badge at once without waiting for a rebuild.
                AppSettings.setIntSetting(getBaseContext(), 19, DateTextHelper.getDayKey(0L));
                AppSettings.privacyPolicyOld = false;
                privacyUpdate.setVisibility(View.GONE);
            }
        });
        // The badge is only switched on here, never off; the privacy click is what hides it.
        if (AppSettings.privacyPolicyOld)
            privacyUpdate.setVisibility(View.VISIBLE);
        findViewById(R.id.menu_about_contact).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Same target as the updates and language rows; the action string is the only
                // difference among the three.
                Intent intent = new Intent(getBaseContext(), ActivityConfigFrame.class);
                intent.setAction("feedback");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });
        findViewById(R.id.menu_config).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), ActivityConfig.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });

        findViewById(R.id.menu_premium).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), ActivityPremium.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });
        findViewById(R.id.menu_damapio).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), ActivityDamapio.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });
        damapioWarning = findViewById(R.id.damapio_warning);
        findViewById(R.id.menu_updates).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(getBaseContext(), ActivityConfigFrame.class);
                intent.setAction("updates");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });
        updatesWarning = findViewById(R.id.updates_warning);

        // English and Spanish locales drop the language row and its separator. Other locales keep
        // it, with a fixed title for European locales and, for the rest, a title_lang string
        // formatted with the locale's display language.
        Locale locale = Locale.getDefault();
        if (AppSettings.isEnglishOrSpanish(locale)) {
            findViewById(R.id.menu_lang).setVisibility(View.GONE);
            findViewById(R.id.separator_lang).setVisibility(View.GONE);

        } else {
            TextView titleLang = (TextView) findViewById(R.id.title_lang);
            if (AppSettings.isEuropeanLocale(locale))
                titleLang.setText(R.string.lang_title);
            else
                titleLang.setText(getString(R.string.title_lang, locale.getDisplayLanguage()));

            findViewById(R.id.menu_lang).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(getBaseContext(), ActivityConfigFrame.class);
                    intent.setAction("lang");
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        overridePendingTransition(0, 0);
        super.onResume();
        // The flag is cleared before recreate, so the rebuilt instance's resume does not recreate
        // again.
        if (AppSettings.backupScheduled) {
            AppSettings.backupScheduled = false;
            recreate();
        }
        setCurrentTab(R.id.activity_about);
        if (AppSettings.isEmptyJar)
            hideSideTabs();
        else if (AppSettings.tagsChanged)
            showSideTabs();
        // Each badge is set either way on every resume, so a flag cleared elsewhere hides its
        // badge when the user comes back.
        if (AppSettings.showDamapioWarning)
            damapioWarning.setVisibility(View.VISIBLE);
        else
            damapioWarning.setVisibility(View.GONE);
        if (AppSettings.showUpdatesGreenWarning)
            updatesWarning.setVisibility(View.VISIBLE);
        else
            updatesWarning.setVisibility(View.GONE);
    }
}
