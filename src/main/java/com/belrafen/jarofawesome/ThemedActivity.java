/*
 * Base activity that applies the saved theme, night mode and language on create. On resume it
 * re-reads the settings and either recreates itself if any of these changed, or hands off to the
 * lock screen. The values captured in onCreate are what onResume compares against. canRefresh
 * tells subclasses whether this instance is about to be replaced.
 */
package com.belrafen.jarofawesome;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.belrafen.jarofawesome.utils.AppSettings;

import java.util.Locale;

public class ThemedActivity extends AppCompatActivity {
    int savedTheme;
    boolean savedFlag;
    String savedLocale;
    /**
     * Cleared in onResume just before recreation, so subclass onResume code that runs after super
     * can skip loading work.
     */
    boolean canRefresh = true;
    /**
     * When false, onResume never launches the lock screen.
     */
    boolean lockEnabled = true;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.loadSettings(this);
        this.savedTheme = AppSettings.themeStyle;
        // Applied after reading the settings and before any subclass calls setContentView, so the
        // views are inflated with this theme.
        setTheme(this.savedTheme);
        AppCompatDelegate.setDefaultNightMode(AppSettings.colorScheme);
        this.savedFlag = AppSettings.darkThemeActive;
        this.savedLocale = AppSettings.langCode;
        AppSettings.setLanguage(this, this.savedLocale, false);
        // Keep the layout direction left-to-right regardless of the language
        if (Build.VERSION.SDK_INT >= 17) {
            Resources res = getResources();
            Configuration config = new Configuration(res.getConfiguration());
            config.setLayoutDirection(Locale.US);
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        this.canRefresh = true;
    }

    protected void onResume() {
        super.onResume();
        AppSettings.loadSettings(this);
        // The lock screen is launched only when the lock check is enabled and
        // AppSettings.appLockActive is set; in that case no theme comparison is made.
        if (!this.lockEnabled || !AppSettings.appLockActive) {
            AppCompatDelegate.setDefaultNightMode(AppSettings.colorScheme);
            AppSettings.updateDarkTheme(this);
            // Recreate when theme or language settings changed while in the background
            if (!(this.savedFlag == AppSettings.darkThemeActive && this.savedTheme == AppSettings.themeStyle && this.savedLocale.equals(AppSettings.langCode))) {
                this.canRefresh = false;
                // Below API 21 the recreate is posted 50 ms later instead of running at once.
                if (Build.VERSION.SDK_INT < 21) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            ThemedActivity.this.recreate();
                        }
                    }, 50);
                    return;
                }
                recreate();
                return;
            }
            return;
        }
        ActivityLockApp.launch(this, getIntent());
        overridePendingTransition(0, 0);
    }
}
