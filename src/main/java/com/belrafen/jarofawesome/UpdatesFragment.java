/*
 * Shows a scrollable text page sized to the screen, with a button that opens the configuration
 * activity for feedback. onCreate reads the display size, which onCreateView later uses to set the
 * scroll view's height. onCreate also clears a warning setting and hides the host's warning view
 * one second later. onResume stops an enclosing scroll view, if one exists, from taking touch
 * events so the inner view can scroll.
 */
package com.belrafen.jarofawesome;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.belrafen.jarofawesome.utils.AppSettings;

/**
 * Presents a finite scrolling text
 */
public class UpdatesFragment extends Fragment
{
    private int screenHeight;
    private boolean isLandscape;

    @Override
    public void onResume() {
        super.onResume();
        final ScrollView parentScroll = requireActivity().findViewById(R.id.parent_scroll);
        if (parentScroll != null) {
            parentScroll.requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.frag_updates, container, false);
        NestedScrollView vi = rootView.findViewById(R.id.scroll);

        //margins
        int factor = AppSettings.dp10Px;
        int currentPerc = 20;
        if (  isLandscape ) {
            //extra correction
            currentPerc += 7;
        }
        // The height cut is dp10Px times a percentage: 20, or 27 when isLandscape, plus one more
        // dp10Px below Android M; with dp10Px = 30, for example, the cut is 600 px, or 810 px.
        int toCorrect = factor * currentPerc;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            toCorrect += AppSettings.dp10Px;
        }
        ViewGroup.LayoutParams params = vi.getLayoutParams();
        params.height = screenHeight - toCorrect;
        vi.setLayoutParams(params);


        rootView.findViewById(R.id.updates_contact_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent configIntent = new Intent(getActivity(), ActivityConfigFrame.class);
                configIntent.setAction("feedback");
                // REORDER_TO_FRONT brings an existing config activity forward instead of stacking
                // a new one, and the "feedback" action is passed to it.
                configIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                configIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(configIntent);
            }
        });

        return rootView;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics metrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // isLandscape is true when the height is greater than the width; onCreate runs before
        // onCreateView, so both values are ready for the sizing there.
        isLandscape = screenHeight > screenWidth;

        //hide the updates warning once it has been seen
        if ( AppSettings.showUpdatesGreenWarning ) {
            AppSettings.setBooleanSetting(requireActivity(), 46, false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The delayed task can run after the fragment is detached, when
                    // requireActivity would throw, so it returns early; the host must be an
                    // ActivityTabManager.
                    if (!UpdatesFragment.this.isAdded()) {
                        return;
                    }
                    ActivityTabManager frame = (ActivityTabManager) UpdatesFragment.this.requireActivity();
                    frame.warningView.setVisibility(View.GONE);
                }
            }, 1000);
        }
    }
}
