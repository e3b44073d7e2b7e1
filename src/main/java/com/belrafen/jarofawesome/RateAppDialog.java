/*
 * Asks the user how the app meets their expectations and branches on the answer. Each of the three
 * choices stores a rating of 1, 2 or 3 and swaps the chooser for a message. The two lower ones
 * reveal a contact route keyed by a lazily built contact code, and the top one reveals a further
 * box. Contacting opens an email handoff dialog when a mail app resolves; otherwise it copies the
 * code and opens the contact link. Rating opens the store app or its web page, and Later
 * reschedules the prompt only when nothing was picked.
 */
package com.belrafen.jarofawesome;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrafen.jarofawesome.utils.AppSettings;
import com.belrafen.jarofawesome.utils.DateTextHelper;

import java.util.List;

public class RateAppDialog extends BaseDialogFragment {
    private Context context;
    private View dialogView;
    private TextView titleView;

    /**
     * Built once, on first use by getContactCode. It is then reused for the shown code, the mail
     * address and the clipboard.
     */
    private String contactCode = null;

    private String getContactCode() {
        if (contactCode == null)
            contactCode = AppSettings.buildLicenseCode(getActivity());
        return contactCode;
    }

    /**
     * Set by any of the three choices; Later only reschedules the prompt while this is still
     * false.
     */
    private boolean rated = false;
    /**
     * Set only by the two lower ratings; after showing the email dialog, the contact button
     * dismisses this dialog only when this is true.
     */
    private boolean contacted = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        this.context = requireContext();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        dialogView = View.inflate(context, R.layout.dialog_rate_app2, null);

        // Once today reaches this threshold, derived from the installation date by
        // addDaysAndMonths with 10 and 2, the expectations text shows the update message instead.
        int updateShownDate = DateTextHelper.addDaysAndMonths(AppSettings.installationDate, 10, 2);

        if (AppSettings.todayDate >= updateShownDate) {
            TextView updateText = dialogView.findViewById(R.id.rate_expectations);
            updateText.setText(R.string.dialog_rate_update);
        }

        final View chooserBox = dialogView.findViewById(R.id.dialog_rate_chooserbox);
        final View expectNo = dialogView.findViewById(R.id.rate_expect_no);
        final View expectOk = dialogView.findViewById(R.id.rate_expect_psha);
        final View love = dialogView.findViewById(R.id.rate_expect_love);
        final TextView msg = dialogView.findViewById(R.id.rate_msg);
        final TextView contact = dialogView.findViewById(R.id.contact);
        final TextView contactCodeView = dialogView.findViewById(R.id.contact_code);
        final View contactButton = dialogView.findViewById(R.id.contact_button);
        final View loveBox = dialogView.findViewById(R.id.rate_love_box);

        expectNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleView.setText(R.string.your_opinion_counts);
                chooserBox.setVisibility(View.GONE);
                msg.setVisibility(View.VISIBLE);
                msg.setText(R.string.rate_msg_no);
                contact.setVisibility(View.VISIBLE);
                contact.setText(R.string.contact_text_problem);
                contactButton.setVisibility(View.VISIBLE);
                AppSettings.setLastRating(context, 1);
                // Reading the contact code here builds and caches it if no earlier click did.
                contactCodeView.setText(getString(R.string.contact_code, getContactCode()));
                rated = true;
                contacted = true;
            }
        });

        expectOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleView.setText(R.string.your_opinion_counts);
                chooserBox.setVisibility(View.GONE);
                msg.setVisibility(View.VISIBLE);
                msg.setText(R.string.rate_msg_ok);
                contact.setVisibility(View.VISIBLE);
                contact.setText(R.string.contact_text);
                contactButton.setVisibility(View.VISIBLE);
                AppSettings.setLastRating(context, 2);
                contactCodeView.setText(getString(R.string.contact_code, getContactCode()));
                rated = true;
                contacted = true;
            }
        });

        love.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleView.setText(R.string.your_opinion_counts);
                chooserBox.setVisibility(View.GONE);
                msg.setVisibility(View.VISIBLE);
                msg.setText(R.string.rate_msg_love);
                loveBox.setVisibility(View.VISIBLE);
                // Looked up at click time rather than together with the other views above.
                View fightFake = dialogView.findViewById(R.id.fight_fake);
                fightFake.setVisibility(View.VISIBLE);

                // The top rating sets rated but not contacted, and shows no contact code.
                AppSettings.setLastRating(context, 3);
                rated = true;
            }
        });

        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity activity = RateAppDialog.this.requireActivity();
                // Reschedules the prompt with the rating stored by the choice that revealed this
                // button.
                AppSettings.scheduleRateDate(context, AppSettings.lastRating);

                // The contact code goes into the address as a plus tag.
                String email = "acme.apps+" + getContactCode() + "@mail.example";
                String subject =  "Acme " + activity.getString(R.string.app_name) + " 2.19.1";
                String emailBody = activity.getString(R.string.contact_email_body);
                Intent emailDialogSelectorIntent = new Intent(Intent.ACTION_SENDTO);
                emailDialogSelectorIntent.setData(Uri.parse("mailto:"));

                // Create the proper email intent
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ email });
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, emailBody);
                intent.setSelector( emailDialogSelectorIntent );
                // Resolution goes through the mailto selector, so only apps that handle mailto are
                // considered, and the platform fallback activity counts as no match.
                ComponentName cn = intent.resolveActivity(activity.getPackageManager());

                if ( cn != null && !cn.getClassName().equals("com.android.fallback.Fallback")) {
                    ContactDialog dialog = new ContactDialog();
                    dialog.setIntent(intent);
                    dialog.setRetainInstance(true);
                    // Retained, so the base class clears its dismiss message when its view is
                    // destroyed.
                    dialog.show(requireActivity().getSupportFragmentManager(), "DialogEmailInstructions");
                    if (contacted)
                        dismiss();
                } else {
                    // Copy the contact code, then open the contact link
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    // Without a mail app the code is copied so the user can paste it on the
                    // contact page; a null clipboard service skips the copy.
                    if (clipboard != null)
                        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), getContactCode()));

                    String url = getString(R.string.contact_link);
                    Intent urlIntent = new Intent(Intent.ACTION_VIEW);
                    urlIntent.setData(Uri.parse(url));
                    // Starts the link only if some app handles it; otherwise it shows a toast
                    // naming the link instead of throwing.
                    if (urlIntent.resolveActivity(activity.getPackageManager()) != null)
                        activity.startActivity(urlIntent);
                    else
                        Toast.makeText(activity, activity.getString(R.string.no_app_for_intent, getString(R.string.contact_link)), Toast.LENGTH_LONG).show();
                    // Also shows the code on screen, which covers a skipped copy as well.
                    contactCodeView.setVisibility(View.VISIBLE);
                }
            }
        });

        // the feedback dialog
        dialogView.findViewById(R.id.dialog_feedback_button_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If showing fails with IllegalStateException, for example after state was saved,
                // the error is ignored and this dialog is still dismissed.
                try {
                    FeedbackDialog dialog = new FeedbackDialog();
                    dialog.setRetainInstance(true);
                    dialog.show(requireActivity().getSupportFragmentManager(), "DialogOptions");
                } catch (IllegalStateException ignored) {
                }
                // This is the base class field, because the local dialog went out of scope with
                // the try block.
                dialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.dialog_feedback_button_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.scheduleRateDate(context, AppSettings.lastRating);
                final String appPackageName = context.getPackageName(); // getPackageName() from Context or Activity object
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                // Tries the store app's market scheme first; when no activity handles it, the web
                // page address replaces it.
                marketIntent.setData(Uri.parse("market://details?id=" + appPackageName));
                List<ResolveInfo> otherApps = context.getPackageManager().queryIntentActivities(marketIntent, 0);
                if (otherApps == null || otherApps.isEmpty()) {
                    marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                }
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                // The second query checks the final intent with its flags, and starting only on a
                // match avoids an ActivityNotFoundException.
                otherApps = context.getPackageManager().queryIntentActivities(marketIntent, 0);
                if (otherApps != null && !otherApps.isEmpty())
                    context.startActivity(marketIntent);
                dialog.dismiss();
            }
        });

        final TextView later = dialogView.findViewById(R.id.dialog_button_negative);
        later.setText(R.string.later);
        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an unrated close reschedules, with rating 0; after a choice, Later leaves
                // the schedule untouched.
                if (!rated)
                    AppSettings.scheduleRateDate(getContext(), 0);
                dialog.dismiss();
            }
        });

        // The layout's own buttons are used, and the positive one has no role in this dialog.
        dialogView.findViewById(R.id.dialog_button_positive).setVisibility(View.GONE);

        builder.setView(dialogView);

        ConstraintLayout title = (ConstraintLayout) View.inflate(context, R.layout.dialog_title, null);
        // Assigned before any click can happen, so the choice listeners above can retitle through
        // it.
        titleView = title.findViewById(R.id.dialog_title);
        titleView.setText(R.string.dialog_rate_app_title);
        ImageView icon = title.findViewById(R.id.dialog_title_icon);
        icon.setImageResource(R.drawable.ic_contact);
        icon.setVisibility(View.VISIBLE);
        builder.setCustomTitle(title);

        return builder.create();
    }
}
