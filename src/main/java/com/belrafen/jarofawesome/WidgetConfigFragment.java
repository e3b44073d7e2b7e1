/*
 * Lists the app's home-screen widgets from both the small and the big provider, skipping those
 * whose width falls in size tier 1. Each row shows a running number, the widget's width-by-height
 * tier and the display option stored for it in shared preferences, with the chosen category names
 * when the option is the category filter. Tapping a row opens an OptionsDialog primed with that
 * widget's key, current choice, summary view and category builder. The list is rebuilt on every
 * resume so changes made elsewhere show up.
 */
package com.belrafen.jarofawesome;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.belrafen.jarofawesome.utils.AppSettings;
import com.belrafen.jarofawesome.utils.CategoryLayoutBuilder;
import com.belrafen.jarofawesome.widget.AweWidgetProviderBig;
import com.belrafen.jarofawesome.widget.AweWidgetProviderSmall;

import java.util.ArrayList;
import java.util.List;

public class WidgetConfigFragment extends Fragment {

    ///////////// lifecycle override methods //////////////////////

    public WidgetConfigFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_config_widgets, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshWidgetList();
    }

    ///////////// initial configs ////////////////////

    private int sizeTier(int dps) {

        // Returns 1 to 4 by comparing against three dimension thresholds in ascending order;
        // anything at or above the last one stays 4. getDimension yields pixels, matching the
        // pixel values passed in.
        int size = 4;
        if (dps < getResources().getDimension(R.dimen.widget_d2)) size = 1;
        else if (dps < getResources().getDimension(R.dimen.widget_d3)) size = 2;
        else if (dps < getResources().getDimension(R.dimen.widget_d4)) size = 3;
        return size;
    }

    private void refreshWidgetList() {

        final Activity act = requireActivity();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(act);
        final AppWidgetManager widMgr = AppWidgetManager.getInstance(act);

        // Small widgets come first, then big ones, so row numbers follow that order.
        int[] wid1 = widMgr.getAppWidgetIds(new ComponentName(act, AweWidgetProviderSmall.class));
        int[] wid2 = widMgr.getAppWidgetIds(new ComponentName(act, AweWidgetProviderBig.class));
        List<Integer> widIds = new ArrayList<>(wid1.length + wid2.length);
        for (int id : wid1) widIds.add(id);
        for (int id : wid2) widIds.add(id);

        LinearLayout widList = act.findViewById(R.id.widget_list);
        // With no widgets the list is hidden and the empty message shown instead.
        if (widIds.isEmpty()) {
            widList.setVisibility(View.GONE);
            act.findViewById(R.id.widget_empty_list).setVisibility(View.VISIBLE);
            return;
        } else {
            widList.setVisibility(View.VISIBLE);
            act.findViewById(R.id.widget_empty_list).setVisibility(View.GONE);
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        LinearLayout lltemp;
        TextView widname, widConfig;
        Bundle options;

        // Old rows are cleared before the loop adds new ones.
        widList.removeAllViews();
        final String[] optionTexts = getResources().getStringArray(R.array.option_texts_widget);
        int id, widthDP, heightDP;
        // Only rows actually shown increase this, so skipped widgets leave no gaps in the
        // numbering.
        int widgetCount = 1;
        for (final int widgetInd : widIds) {

            options = widMgr.getAppWidgetOptions(widgetInd);

            // The reported minimum width is in dp; applyDimension turns it into pixels, e.g. 110
            // dp at density 2 gives 220, for comparison with the pixel thresholds.
            widthDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH), metrics
            );
            // Widgets in the smallest tier get no row.
            if (sizeTier(widthDP) <= 1) continue;
            heightDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT), metrics
            );

            // create layout for the current widgetInd
            lltemp = (LinearLayout) View.inflate(
                    act, R.layout.cell_widget_config, null);

            widname = lltemp.findViewById(R.id.widget_name);
            id = AppSettings.toCustomKey(widgetInd);
            // The option index is stored under the custom key as a string, defaulting to 0, and
            // indexes optionTexts, so a stored value outside the array would throw.
            int type = sp.getInt(String.valueOf(id), 0);
            String config = optionTexts[type];
            final CategoryLayoutBuilder catBuilder = new CategoryLayoutBuilder(act);
            // Option 3 keeps its category list under "widget" + key + "CatIds"; the names are
            // added to the summary only when that list is not empty.
            if (type == 3) {
                // load the category ids saved in preference
                String catIds = sp.getString("widget" + id + "CatIds", "");
                catBuilder.parseSelectedIds(catIds);

                // initiate to the saved categories
                if (!catIds.isEmpty()) {
                    config = config + ": " + catBuilder.joinSelectedNames(false);
                }
            }

            // The size part is width tier, then height tier, e.g. tiers 3 and 2 give "3x2".
            widname.setText(getString(R.string.widget_name_format,
                    widgetCount, sizeTier(widthDP) + "x" + sizeTier(heightDP)));

            widConfig = lltemp.findViewById(R.id.widget_config);
            widConfig.setText(config);

            widList.addView(lltemp);
            // Final copies let the click listener capture this row's values, since the loop
            // variables change on each pass.
            final TextView summary = widConfig;
            final int selectedIndex = type;
            final int customKey = id;
            lltemp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OptionsDialog dialog = new OptionsDialog();
                    dialog.setTitleRes(R.string.config_select_widget);
                    dialog.setLabels(getResources().getStringArray(R.array.option_labels_widget));
                    dialog.setValues(optionTexts);
                    dialog.setDialogType(customKey);
                    dialog.setSelectedIndex(selectedIndex);
                    dialog.setSummaryView(summary);
                    dialog.setFilter(catBuilder);
                    dialog.setRetainInstance(true);
                    // show throws IllegalStateException once the activity's state is saved; the
                    // tap is then ignored.
                    try {
                        dialog.show(
                                requireActivity().getSupportFragmentManager(), "DialogOptions");
                    } catch (IllegalStateException ignored) {
                    }
                }
            });
            widgetCount++;
        }//end of for loop
    }//end of  void refreshWidgetList() {
}
