/*
 * Exercises the home-screen widget providers by placing widgets through Robolectric's
 * AppWidgetManager shadow and sending the options-changed broadcast that a launcher's resize
 * causes. The widget views are only filled once the queued JobIntentService work runs.
 * JobWorkRecorder captures every enqueued JobWorkItem in a static list, and runWidgetWork drains
 * that list into WidgetJobIntentService.onHandleWork. Tests must therefore call runWidgetWork
 * after placing, resizing or reconfiguring widgets and before they read the views. setUp clears
 * the shared list so that work from one test never reaches another.
 */
package com.belrafen.jarofawesome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import com.belrafen.jarofawesome.widget.AweWidgetProviderBig;
import com.belrafen.jarofawesome.widget.AweWidgetProviderButtonAdd;
import com.belrafen.jarofawesome.widget.AweWidgetProviderSmall;
import com.belrafen.jarofawesome.widget.WidgetJobIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The home-screen widgets: placed and resized through the widget manager as a launcher does, updated by the
 * broadcasts Android sends, their work run as the system runs a JobIntentService, and their taps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.JobWorkRecorder.class)
public class WidgetTest {

    /** Android's job scheduler, keeping the work items a JobIntentService enqueues (Robolectric's drops them). */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class JobWorkRecorder extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static and shared by every test in the class; setUp empties it and runWidgetWork drains
         * it.
         */
        static final List<JobWorkItem> enqueued = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            // The item is recorded first, then handed to the superclass, so scheduling behaves as
            // before.
            enqueued.add(work);
            return super.enqueue(job, work);
        }
    }

    private Context app;
    private AppWidgetManager manager;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppState();
        JobWorkRecorder.enqueued.clear();
        app = RuntimeEnvironment.getApplication();
        // The manager comes from the application, which Robolectric backs with its widget shadow.
        manager = AppWidgetManager.getInstance(app);
    }

    /** The system hands each enqueued work item to the widget service. */
    static void runWidgetWork() throws Exception {
        WidgetJobIntentService service = Robolectric.buildService(WidgetJobIntentService.class).create().get();
        // onHandleWork is protected and declared on JobIntentService, so it is looked up there and
        // made accessible.
        Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        // Items are taken from the head in the order they were enqueued. The loop runs until the
        // list is empty, so work enqueued while handling earlier work runs as well.
        while (!JobWorkRecorder.enqueued.isEmpty()) {
            onHandleWork.invoke(service, JobWorkRecorder.enqueued.remove(0).getIntent());
        }
        AppTestSupport.pump();
    }

    /** A launcher places the widget and gives it its size, which Android reports to the provider. */
    int place(Class<? extends android.appwidget.AppWidgetProvider> provider, int layout, int widthDp, int heightDp) {
        // createWidget returns a new id with the layout inflated. Only the resize that follows
        // gives the provider a size.
        int id = shadowOf(manager).createWidget(provider, layout);
        resize(provider, id, widthDp, heightDp);
        return id;
    }

    void resize(Class<?> provider, int id, int widthDp, int heightDp) {
        Bundle options = new Bundle();
        // Only the minimum width and height are set; these are the values the provider receives in
        // the options.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp);
        manager.updateAppWidgetOptions(id, options);
        // The broadcast names the provider's component explicitly and carries the id and options,
        // as Android's options-changed broadcast does.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setComponent(new ComponentName(app, provider))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        AppTestSupport.pump();
    }

    static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /** Taps the view in the widget and returns the screen its intent opens. */
    static android.app.Activity tap(View widget, int id) {
        // performClick fires the view's pending intent. Robolectric records the activity it
        // starts, and that activity is then brought up.
        widget.findViewById(id).performClick();
        return AppTestSupport.bringUp(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void randomMemoryWidgetsShowAMemoryAndTheirTapOpensIt() throws Exception {
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
        java.util.Map<String, Integer> ids = new java.util.HashMap<>();
        // writeMemory returns the new id, so each title maps to the id that the viewer should
        // open.
        ids.put("Beach day", AppTestSupport.writeMemory("Beach day", "Swam at dawn", "sea"));
        ids.put("Dinner", AppTestSupport.writeMemory("Dinner", "With friends", "pasta"));
        // A widget the launcher has not sized yet is left as placed
        int unsized = shadowOf(manager).createWidget(AweWidgetProviderSmall.class, R.layout.widget_small);
        int small = place(AweWidgetProviderSmall.class, R.layout.widget_small, 250, 110);
        int big = place(AweWidgetProviderBig.class, R.layout.widget_big, 250, 250);
        runWidgetWork();

        assertEquals("", text(shadowOf(manager).getViewFor(unsized), R.id.widget_title));
        View smallView = shadowOf(manager).getViewFor(small);
        String shown = text(smallView, R.id.widget_title);
        assertTrue(shown, ids.containsKey(shown));
        // The notes must belong to whichever memory the title shows.
        assertEquals(shown.equals("Dinner") ? "With friends" : "Swam at dawn", text(smallView, R.id.widget_notes));
        ActivityRandomAwe viewer = (ActivityRandomAwe) tap(smallView, R.id.widget);
        AppTestSupport.pumpUntil(() -> viewer.noteAdapter != null && viewer.noteAdapter.getItemCount() > 0);
        // The viewer opened from the widget shows the widget's memory first.
        assertEquals((int) ids.get(shown), viewer.noteAdapter.getFirstAweId());

        // Resized, the big widget is drawn again
        ((TextView) shadowOf(manager).getViewFor(big).findViewById(R.id.widget_title_big)).setText("");
        resize(AweWidgetProviderBig.class, big, 300, 300);
        runWidgetWork();
        assertTrue(ids.containsKey(text(shadowOf(manager).getViewFor(big), R.id.widget_title_big)));
    }

    @Test
    public void widgetSettingsSaveEachWidgetsFilterAndRedrawTheWidgets() throws Exception {
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
        // The assertions below rely on the second argument being the category and the third
        // marking a super memory.
        int picnic = ReminderTest.writeMemoryIn("Picnic with grandma", 2, false);
        ReminderTest.writeMemoryIn("Finished the report", 3, true);
        AppTestSupport.writeMemory("Sunny walk", "Around the lake", "walk");
        int small = place(AweWidgetProviderSmall.class, R.layout.widget_small, 250, 110);
        int big = place(AweWidgetProviderBig.class, R.layout.widget_big, 250, 250);
        runWidgetWork();
        ActivityConfigFrame frame = ReminderTest.openFrame(R.id.config_widgets);
        android.widget.LinearLayout rows = frame.findViewById(R.id.widget_list);
        // One row for each placed widget: the small one first, then the big one.
        assertEquals(2, rows.getChildCount());

        rows.getChildAt(0).performClick();
        SettingsTest.chooseOption(frame, 2);
        assertEquals("Super memories", text(rows.getChildAt(0), R.id.widget_config));
        rows.getChildAt(1).performClick();
        SettingsTest.chooseOption(frame, 3);
        android.app.Dialog filters = AppTestSupport.shownDialog(frame, "DialogFilters");
        ((View) filters.findViewById(R.id.filter_cats_container).findViewWithTag("cat2").getParent()).performClick();
        filters.findViewById(R.id.dialog_button_positive).performClick();
        AppTestSupport.pump();
        assertTrue(text(rows.getChildAt(1), R.id.widget_config).endsWith(": " + com.belrafen.jarofawesome.utils.CategoryRegistry.getCategoryName(2)));

        android.content.SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(app);
        // Each widget's filter option is stored under 1000 plus its widget id, and its category
        // ids under "widget", that key, then "CatIds".
        assertEquals(2, prefs.getInt(String.valueOf(1000 + small), -1));
        assertEquals(3, prefs.getInt(String.valueOf(1000 + big), -1));
        assertEquals("2", prefs.getString("widget" + (1000 + big) + "CatIds", ""));
        // Running the queued work redraws both widgets with their new filters: the super memory on
        // the small one and the category-2 memory on the big one.
        runWidgetWork();
        assertEquals("Finished the report", text(shadowOf(manager).getViewFor(small), R.id.widget_title));
        View bigView = shadowOf(manager).getViewFor(big);
        assertEquals("Picnic with grandma", text(bigView, R.id.widget_title_big));
        ActivityRandomAwe viewer = (ActivityRandomAwe) tap(bigView, R.id.widget_big);
        AppTestSupport.pumpUntil(() -> viewer.noteAdapter != null && viewer.noteAdapter.getItemCount() > 0);
        // A tap on the filtered big widget opens the viewer on the memory that widget shows.
        assertEquals(picnic, viewer.noteAdapter.getFirstAweId());
    }

    @Test
    public void addWidgetOpensTheEditorPastTheLock() throws Exception {
        AppTestSupport.startApp(AppTestSupport.launcherIntent());
        View button = shadowOf(manager).getViewFor(shadowOf(manager).createWidget(AweWidgetProviderButtonAdd.class, R.layout.widget_button));
        button.findViewById(R.id.widget_button).performClick();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The add button goes through ActivityLauncher, which leads straight to ActivityAddAwe
        // while no lock is set.
        assertEquals(com.belrafen.jarofawesome.ActivityLauncher.class.getName(), tap.getComponent().getClassName());
        assertTrue(AppTestSupport.startApp(tap) instanceof ActivityAddAwe);

        // The app lock is bought and then enabled, with the password entered twice in two password
        // dialogs.
        AppTestSupport.buy("p_ja_applock", R.id.premium_applock);
        ActivityConfig settings = SettingsTest.openSettings();
        settings.findViewById(R.id.config_applock).performClick();
        AppTestSupport.answerDialog(settings, "DialogPwd", R.id.dialog_pwd_edit, "secret-words");
        AppTestSupport.answerDialog(settings, "DialogPwd", R.id.dialog_pwd_edit, "secret-words");
        AppTestSupport.pumpUntil(() -> com.belrafen.jarofawesome.utils.AppSettings.appLockEnabled);
        // Resetting app state makes the next start behave like a cold launch, so the same tap
        // intent now lands on the lock screen.
        AppTestSupport.resetAppState();
        ActivityLockApp lock = (ActivityLockApp) AppTestSupport.startApp(tap);
        ((android.widget.EditText) lock.findViewById(R.id.edit_lock_pwd)).setText("secret-words");
        lock.findViewById(R.id.unlock_button).performClick();
        // After the right password, the lock screen goes on to the editor that the widget asked
        // for.
        assertTrue(AppTestSupport.followStart(lock) instanceof ActivityAddAwe);
    }
}
