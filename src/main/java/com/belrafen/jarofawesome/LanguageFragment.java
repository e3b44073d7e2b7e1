/*
 * Shows the language page, whose only wired control opens the feedback page of
 * ActivityConfigFrame.
 */
package com.belrafen.jarofawesome;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class LanguageFragment extends Fragment {

    public LanguageFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate layout
        final View v = inflater.inflate(R.layout.frag_lang, container, false);


        v.findViewById(R.id.lang_contact_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(requireActivity(), ActivityConfigFrame.class);
                // The target page is chosen through the intent action "feedback" rather than
                // through an extra.
                intent.setAction("feedback");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);    // Reuse a running instance of the activity
                // No transition animation is played when switching to the settings frame.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });

        return v;
    }
}
