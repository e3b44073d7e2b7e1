/*
 * Builds the advanced settings screen by inflating its layout and setting four checkboxes from
 * static AppSettings flags each time the view is created. The code only reads those flags and
 * attaches no listeners, so toggling a box here writes nothing back to AppSettings.
 */
package com.belrafen.jarofawesome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import com.belrafen.jarofawesome.utils.AppSettings;

/**
 * A simple {@link Fragment} subclass.
 */
public class AdvancedConfigFragment extends Fragment {

    /**
     * onResume and onCreate only call the superclass, so the checkbox states are loaded in
     * onCreateView and re-read whenever the view is rebuilt.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View mainView = inflater.inflate(R.layout.frag_config_advanced, container, false);

        // load checkboxes
        CheckBox autoscroll = mainView.findViewById(R.id.advanced_autoscroll_checkbox);
        // The flag is inverted in meaning: a checked box means autoscroll is disabled.
        autoscroll.setChecked(AppSettings.disableAutoscroll);

        CheckBox limitHeight = mainView.findViewById(R.id.advanced_limit_height_checkbox);
        limitHeight.setChecked(AppSettings.limitEditTextHeight);

        CheckBox extract = mainView.findViewById(R.id.advanced_extract_checkbox);
        extract.setChecked(AppSettings.extractUiEnabled);

        CheckBox hide = mainView.findViewById(R.id.advanced_hide_checkbox);
        hide.setChecked(AppSettings.hideNontext);

        // The view is inflated without attaching it to the container, because the fragment manager
        // adds it.
        return mainView;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

    }
}
