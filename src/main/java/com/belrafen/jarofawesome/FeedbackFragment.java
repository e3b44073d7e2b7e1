/*
 * Runs the feedback page of the settings frame: a three-choice rating prompt, a contact path, and
 * share and store-rating buttons. AppSettings.lastRating decides in onResume which boxes are
 * shown, and each rating button stores its value through setLastRating and switches the view to
 * the matching message. The contact button builds an email intent whose recipient includes a code
 * from getContactCode; when no real email app resolves it, the code is copied to the clipboard and
 * a web contact link is opened instead. Views are looked up in onCreateView, which must therefore
 * run before onResume touches them.
 */
package com.belrafen.jarofawesome;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.List;

public class FeedbackFragment extends Fragment {

    /**
     * Host activity, set by setActivity or else taken from getActivity in onCreateView; used for
     * settings, intents and the fragment manager.
     */
    private ActivityConfigFrame activity = null;

    private View feedbackRateBox;
    private View contactButton;
    private View rateLoveBox;

    private TextView contactCodeView;
    private TextView rateMessage;
    private TextView contactText;
    private String contactCode = null;

    private int promoTapCount = 0;

    /**
     * Builds the code once on first use and caches it, so the text view, the email recipient and
     * the clipboard all show the same value.
     */
    private String getContactCode() {
        if (contactCode == null) {
            contactCode = com.belrafen.jarofawesome.utils.AppSettings.buildLicenseCode(activity);
        };
        return contactCode;
    }

    public FeedbackFragment() {
        // Required empty public constructor
    }

    @Override
    public void onResume() {
        super.onResume();
        // lastRating 0 means no choice yet, so only the chooser box shows. Any other value hides
        // the chooser and shows the contact text and button, and 3 also shows the love box.
        if (com.belrafen.jarofawesome.utils.AppSettings.lastRating == 0) {
            feedbackRateBox.setVisibility(View.VISIBLE);
            rateMessage.setVisibility(View.GONE);
            rateLoveBox.setVisibility(View.GONE);
            contactText.setVisibility(View.GONE);
            contactButton.setVisibility(View.GONE);
            contactCodeView.setVisibility(View.GONE);
        } else {
            feedbackRateBox.setVisibility(View.GONE);
            rateMessage.setVisibility(View.GONE);
            contactText.setVisibility(View.VISIBLE);
            contactButton.setVisibility(View.VISIBLE);
            // The code text is filled in here, but this branch does not make contactCodeView
            // visible; only the contact fallback does that.
            contactCodeView.setText(getString(R.string.contact_code, getContactCode()));
            if (com.belrafen.jarofawesome.utils.AppSettings.lastRating == 3) {
                rateLoveBox.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Lets the host supply the activity before the view is created; otherwise onCreateView falls
     * back to getActivity.
     */
    public void setActivity(ActivityConfigFrame activity) {this.activity = activity;}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the fragment to be hosted by ActivityConfigFrame.
        if (activity == null) activity = (ActivityConfigFrame) getActivity();

        // Inflate layout
        View v = inflater.inflate(R.layout.frag_config_feedback, container, false);

        // Add version number to about
        final TextView aboutTV = v.findViewById(R.id.app_version);
        aboutTV.setText(getString(R.string.app_version, "2.19.1"));
        aboutTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        aboutTV.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press grants the product value when the counter equals 7; otherwise it
                // stores the negation of AppSettings.tryAntialiasing as a boolean setting and
                // shows a toast based on tryAntialiasing as read afterwards.
                if (promoTapCount == 7) {
                    com.belrafen.jarofawesome.utils.AppSettings.setProductValue(activity, "p_ja_pack4", "Promo_code");
                    Toast.makeText(getActivity(),R.string.premium_title_pack,Toast.LENGTH_SHORT).show();
                } else {
                    com.belrafen.jarofawesome.utils.AppSettings.setBooleanSetting(activity, 63, !com.belrafen.jarofawesome.utils.AppSettings.tryAntialiasing);

                    String text = "";
                    if (com.belrafen.jarofawesome.utils.AppSettings.tryAntialiasing) text = "test on";
                    else text = "test off";
                    Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
                }

                return true;
            }
        });

        // Hide frame title
        if (((ActivityConfigFrame) requireActivity()).hasResumed) v.findViewById(R.id.frag_title).setVisibility(View.GONE);

        // Rating chooser box
        feedbackRateBox = v.findViewById(R.id.feedback_rate_chooserbox);

        // Expectation chooser buttons
        View rateExpectNoButton = v.findViewById(R.id.rate_expect_no);
        View rateExpectPshaButton = v.findViewById(R.id.rate_expect_psha);
        View rateExpectLoveButton = v.findViewById(R.id.rate_expect_love);

        rateMessage = v.findViewById(R.id.rate_msg);
        contactText = v.findViewById(R.id.contact);

        // Contact code
        contactCodeView = v.findViewById(R.id.contact_code);
        contactButton = v.findViewById(R.id.contact_button);

        rateLoveBox = v.findViewById(R.id.rate_love_box);

        // Shared by the "no" rating button and the report-bug link, so both store rating 1 and
        // show the problem contact text.
        View.OnClickListener bugReport = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                feedbackRateBox.setVisibility(View.GONE);
                rateMessage.setVisibility(View.VISIBLE);
                rateMessage.setText(R.string.rate_msg_no);
                contactText.setVisibility(View.VISIBLE);
                contactText.setText(R.string.contact_text_problem);
                contactButton.setVisibility(View.VISIBLE);
                com.belrafen.jarofawesome.utils.AppSettings.setLastRating(activity, 1);

                // Add code
                contactCodeView.setText(getString(R.string.contact_code, getContactCode()));

            }
        };
        rateExpectNoButton.setOnClickListener(bugReport);

        // Bug report button
        View rateReportBug = v.findViewById(R.id.rate_report_bug);
        rateReportBug.setOnClickListener(bugReport);
        int accentColor = com.belrafen.jarofawesome.utils.AppSettings.getThemeColor(activity, R.attr.themeColorAccent);
        ((TextView) rateReportBug).setTextColor(accentColor);

        // The middle choice stores rating 2 and shows the standard contact text.
        rateExpectPshaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                feedbackRateBox.setVisibility(View.GONE);
                rateMessage.setVisibility(View.VISIBLE);
                rateMessage.setText(R.string.rate_msg_ok);
                contactText.setVisibility(View.VISIBLE);
                contactText.setText(R.string.contact_text);
                contactButton.setVisibility(View.VISIBLE);
                com.belrafen.jarofawesome.utils.AppSettings.setLastRating(activity, 2);

                // Add code
                contactCodeView.setText(getString(R.string.contact_code, getContactCode()));
            }
        });

        // Only this choice also shows the love box, matching onResume's handling of rating 3; the
        // rating is stored after the views change.
        rateExpectLoveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                feedbackRateBox.setVisibility(View.GONE);
                rateMessage.setVisibility(View.VISIBLE);
                rateMessage.setText(R.string.rate_msg_love);
                rateLoveBox.setVisibility(View.VISIBLE);
                contactText.setVisibility(View.VISIBLE);
                contactText.setText(R.string.contact_text);
                contactButton.setVisibility(View.VISIBLE);

                // Add code
                contactCodeView.setText(getString(R.string.contact_code, getContactCode()));

                com.belrafen.jarofawesome.utils.AppSettings.setLastRating(activity, 3);
            }
        });

        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores clicks while the activity is absent or finishing.
                if (activity != null && !activity.isFinishing()) {
                    // The contact code is built into the recipient address, so each message
                    // carries the same code shown on screen.
                    String contactEmail = "feedback+" + getContactCode() + "@lumora.example";
                    String subject = "Lumora " + activity.getString(R.string.app_name) + " 2.19.1";
                    String body = activity.getString(R.string.contact_email_body);

                    Intent emailSelector = new Intent(Intent.ACTION_SENDTO);
                    emailSelector.setData(Uri.parse("mailto:"));
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{contactEmail});
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                    // The ACTION_SENDTO selector with a bare mailto: URI limits resolution to
                    // email apps, while the ACTION_SEND intent keeps the recipient, subject and
                    // body extras.
                    sendIntent.setSelector(emailSelector);

                    ComponentName emailApp = sendIntent.resolveActivity(activity.getPackageManager());
                    // A resolution to the fallback component means no real email app is present,
                    // so it is treated the same as no match.
                    if (emailApp != null && !emailApp.getClassName().equals("com.android.fallback.Fallback")) {
                        // The intent is handed to ContactDialog to send rather than being started
                        // here.
                        ContactDialog emailDialog = new ContactDialog(); // Use custom dialog for the requsite instructions
                        emailDialog.setIntent(sendIntent);
                        emailDialog.setRetainInstance(true);
                        emailDialog.show(activity.getSupportFragmentManager(),"DialogEmailInstructions");
                    } else {
                        // Try copying feedback code
                        final ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        // getSystemService may return null, and the copy is then skipped;
                        // otherwise the code can be pasted into the web form.
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), getContactCode()));
                        }

                        // Direct browsers to website to send feedback
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(getString(R.string.contact_link)));
                        // The link is started only if some app can open it; otherwise a long toast
                        // names the link.
                        if (intent.resolveActivity(activity.getPackageManager()) != null) {
                            activity.startActivity(intent);
                        } else {
                            Toast.makeText(activity, activity.getString(R.string.no_app_for_intent, getString(R.string.contact_link)), Toast.LENGTH_LONG).show();
                        }
                        // Also shows the code on screen, since the web path does not carry it on
                        // its own.
                        contactCodeView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Share button
        v.findViewById(R.id.dialog_feedback_button_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show throws IllegalStateException after the state is saved; the share dialog is
                // then skipped.
                try {
                    FeedbackDialog dialog = new FeedbackDialog();
                    dialog.setRetainInstance(true);
                    dialog.show(activity.getSupportFragmentManager(),"DialogOptions");
                } catch (IllegalStateException ise) {

                }
            }
        });
        // Rate button
        v.findViewById(R.id.dialog_feedback_button_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current lastRating to scheduleRateDate before leaving for the store.
                com.belrafen.jarofawesome.utils.AppSettings.scheduleRateDate(activity, com.belrafen.jarofawesome.utils.AppSettings.lastRating);

                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                String pname = activity.getPackageName();
                marketIntent.setData(Uri.parse("market://details?id=" + pname));
                List<ResolveInfo> appList = activity.getPackageManager().queryIntentActivities(marketIntent, 0);
                // Prefers the market: scheme, and falls back to the web store page when no app
                // handles it.
                if (appList == null || appList.isEmpty()) {
                    marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + pname));
                }
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                // The intent is resolved again after the flags are added and started only if
                // something handles it, so a device with neither a store nor a browser does
                // nothing.
                appList = activity.getPackageManager().queryIntentActivities(marketIntent, 0);
                if (appList != null && !appList.isEmpty()) {
                    activity.startActivity(marketIntent);
                }
            }
        });

        TextView privacy = v.findViewById(R.id.privacy_link);
        // LinkMovementMethod makes the links in the privacy text clickable.
        privacy.setMovementMethod(LinkMovementMethod.getInstance());

        return v;
    }
}
