/*
 * Shows three swipeable pages inflated from PAGE_LAYOUTS in a ViewPager, with a row of page marks
 * under it, and opens on the page named by an optional "page" intent extra. onCreate and
 * onNewIntent both read that extra into the static currentPage and then call refreshPager, which
 * jumps the pager to it and redraws the marks. Swiping updates currentPage through the page-change
 * listener. The static fields outlive single instances, so the page and the last measured
 * orientation carry over when the activity is rebuilt. It also handles the feedback dialog's share
 * action by building a plain-text send intent.
 */
package com.belrafen.jarofawesome;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.belrafen.jarofawesome.utils.AppSettings;

public class ActivityAbout extends ActivityTabManager implements FeedbackDialog.FeedbackListener {
    /**
     * Shared by every instance: the page shown last, set by swipes and by the "page" extra and
     * applied by refreshPager.
     */
    static int currentPage = 0;
    /**
     * Last measured orientation, true when the display is taller than wide; null until
     * updatePortrait first runs.
     */
    static Boolean portrait = null;
    /**
     * Setting this to true makes the next refreshPager reattach the adapter; refreshPager moves it
     * into adapterReset and clears it, so each request is used once.
     */
    static boolean adapterPending = false;
    static boolean adapterReset = false;
    private TextView pageMarks;

    /**
     * Indexed by zero-based page, and SectionFragment subtracts one from its one-based number to
     * pick an entry, so the pager count must not exceed these three entries.
     */
    static final int[]  PAGE_LAYOUTS = new int[]{
            R.layout.about_whatis,
            R.layout.about_howuse,
            R.layout.about_privacy
    };
    /**
     * Builds one mark per adapter page separated by spaces, with a distinct mark at index; with
     * three pages and index 1 the text is mark, space, selected mark, space, mark. pageMarks must
     * already be found when this runs.
     */
    private void showPageMarks(int index) {
        String marks = "";
        for (int i = 0; i < sectionsAdapter.getCount(); i++) {
            if (i > 0)
                marks += " ";
            if (i == index)
                marks += "\u25cf";
            else
                marks += "\u25cb";
        }
        pageMarks.setText(marks);
    }

    public static class SectionFragment extends Fragment {

        /**
         * The one-based number is kept in the arguments, so a fragment the fragment manager
         * restores shows the same page.
         */
        static SectionFragment newInstance(int sectionNumber) {
            SectionFragment fragment = new SectionFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Converts back to a zero-based index: getItem(2) passes 3, which selects
            // PAGE_LAYOUTS[2].
            int sectionNumber = getArguments().getInt("section_number") - 1;
            View rootView = inflater.inflate(ActivityAbout.PAGE_LAYOUTS[sectionNumber], container, false);

            if (sectionNumber == 2) {
                // Links in the privacy text become clickable, also when the page is built offscreen.
                TextView link = (TextView) rootView.findViewById(R.id.privacy_link);
                link.setMovementMethod(LinkMovementMethod.getInstance());

            }
            return rootView;
        }
    }

    private class SectionsPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        /**
         * refreshPager resets this to three; any larger count would index past PAGE_LAYOUTS.
         */
        private int pageCount = 3;

        SectionsPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int sectionNumber) {
            return SectionFragment.newInstance(sectionNumber + 1);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        void setPageCount(int pageCount) {
            this.pageCount = pageCount;
        }
    }

    SectionsPagerAdapter sectionsAdapter;
    ViewPager pager;

    /**
     * Does not call super, so this activity is not finished; the menu activity is brought forward
     * over it instead, reusing its instance if one exists.
     */
    @Override
    public void onBackPressed() {
        Intent aboutIntent = new Intent(getApplicationContext(), ActivityAboutMenu.class);
        aboutIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(aboutIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setupTabs(R.id.activity_about);

        // Measures only on the first creation in the process, so the check below can tell whether
        // the orientation changed since the last instance.
        if (portrait == null)
            updatePortrait();
        pageMarks = (TextView) findViewById(R.id.page_marks);
        sectionsAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(sectionsAdapter);
        // A limit of two keeps all three pages built whichever one is current, so swiping never
        // rebuilds a fragment.
        pager.setOffscreenPageLimit(2);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                showPageMarks(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Only take the requested page when the orientation has not changed
        boolean portrait2 = portrait;
        // portrait2 is the orientation the previous instance saw; on a first launch both match
        // because portrait was just measured, so the extra is read, while after a rotation they
        // differ and currentPage keeps the user's page.
        if (updatePortrait() == portrait2) {
        Intent intent = getIntent();
        if (null!=intent) {
            Bundle extras = intent.getExtras();
            if (null!=extras) {
                if (extras.containsKey("page")) {
                    currentPage = extras.getInt("page");
                }
            }
            // Clearing the intent makes later getIntent calls in this instance return null, so the
            // extra is not applied again.
            setIntent(null);
        }}
        refreshPager();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (null!=intent) {
            Bundle extras = intent.getExtras();
            if (null!=extras) {
                if (extras.containsKey("page")) {
                    currentPage = extras.getInt("page");
                }
            }
            setIntent(null);
        }
        refreshPager();
    }

    @Override
    protected void onResume() {
        // Cancels the transition animation before the resume work, so moving between tab screens
        // shows no animation.
        overridePendingTransition(0, 0);
        super.onResume();

        setCurrentTab(R.id.activity_about);
        // An empty jar hides the side tabs; otherwise they are shown again only when tags have
        // changed.
        if (AppSettings.isEmptyJar)
            hideSideTabs();
        else if (AppSettings.tagsChanged)
            showSideTabs();
    }

    /**
     * Equal sides give false, so a square display counts as landscape; 1080 wide by 1920 high
     * gives true. The result is also stored in the static portrait.
     */
    public boolean updatePortrait() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        portrait = metrics.heightPixels > metrics.widthPixels;
        return portrait;
    }

    /**
     * Takes and clears any pending reset, resets the count, redraws the marks, then jumps to
     * currentPage without smooth scrolling; reattaching the adapter first makes the pager drop and
     * rebuild its pages.
     */
    public void refreshPager() {
        adapterReset = adapterPending;
        adapterPending = false;
        sectionsAdapter.setPageCount(3);
        sectionsAdapter.notifyDataSetChanged();
        showPageMarks(currentPage);
        pageMarks.setVisibility(View.VISIBLE);
        if (adapterReset)
            pager.setAdapter(sectionsAdapter);
        pager.setCurrentItem(currentPage, false);
    }

    @Override
    public void onShare(androidx.fragment.app.DialogFragment dialog) {
        // Uses exact class equality, so only a FeedbackDialog itself takes this path and any other
        // dialog goes to onDialogConfirmed.
        if (FeedbackDialog.class.equals(dialog.getClass())) {
            AppSettings.scheduleRateDate(this, 3);
            FeedbackDialog f = (FeedbackDialog) dialog;
            String msg = f.getMessage();
            // A typed message gets a blank line before the link text; an empty message yields the
            // link text alone.
            if (!msg.isEmpty())
                msg += "\n\n";
            msg += getString(R.string.feedback_share_msg_links);
            String shareSubject = getString(R.string.feedback_share_subject);
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TITLE, shareSubject);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
            // When no app can receive the intent, nothing is started and nothing is shown.
            if (sendIntent.resolveActivity(getPackageManager()) != null) {
                // On this branch a direct start is tried first, then a chooser, and if both throw,
                // the error text appears in a centered long toast; the other branch goes straight
                // to the chooser.
                if (AppSettings.apiAtLeast30) {
                    try {
                        startActivity(sendIntent);
                    } catch (Exception throwable) {
                        try {
                            startActivity(Intent.createChooser(sendIntent, this.getString(R.string.compartir_usando)));
                        } catch (Exception throwable2) {
                            Toast toast = Toast.makeText(this, "Intent Error:\n" + throwable2.getMessage(), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                } else {
                    startActivity(Intent.createChooser(sendIntent, this.getString(R.string.compartir_usando)));
                }
            }
        } else {
            super.onDialogConfirmed(dialog);
        }
    }
}
