/*
 * Builds a one-button dialog that shows a contact message and, when OK is tapped, opens a chooser
 * to send either a caller-supplied intent or a default e-mail. onCreateDialog lays out the
 * message, the custom title and the single button. The OK listener reads the intent field only at
 * tap time, so setIntent takes effect only if it is called before the tap. When no intent was set,
 * the first tap builds a send intent with recipient, subject and body and keeps it in the field,
 * so later taps reuse it.
 */
package com.belrafen.jarofawesome;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrafen.jarofawesome.utils.AppSettings;

public class ContactDialog extends BaseDialogFragment {


    /**
     * If not set, the simple case (email app) is assumed.
     */
    private Intent intent = null;

    /**
     * Sets the intent to send instead of the default e-mail.
     * @param intent
     */
    void setIntent(Intent intent) {
        this.intent = intent;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Context ctx = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        //Inflate the layout
        View dialogLayout = View.inflate(ctx, R.layout.dialog_confirm, null);

        //Populate the text view with setters
        String email = getString(R.string.dialog_contact_email_text, getString(R.string.app_name), "2.19.1");
        // The message is the contact string with the app name and a fixed version label filled
        // into its placeholders.
        TextView msgView = dialogLayout.findViewById(R.id.dialog_confirm_msg);
        msgView.setText(email);

        //Confirm dialog buttons (NEUTRAL, POSITIVE and NEGATIVE)
        dialogLayout.findViewById(R.id.dialog_button_negative).setVisibility(View.GONE);
        // The negative button is hidden just above, so OK is the only action button the dialog
        // offers.
        TextView ok = dialogLayout.findViewById(R.id.dialog_button_positive);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = requireActivity();

                if (intent == null) {
                    //prepare subject and body
                    String recipient = "appmaker+" +AppSettings.buildLicenseCode(activity)+ "@mail.example";
                    // The recipient built just above embeds AppSettings.buildLicenseCode, so the
                    // address changes with that code; the subject carries the app name.
                    String subjectEmail = "Appmaker "+ activity.getString(R.string.app_name) +" 2.19.1";
                    String bodyEmail = activity.getString(R.string.contact_email_body);
                    // the SENDTO selector limits the chooser to e-mail apps
                    Intent selector = new Intent(Intent.ACTION_SENDTO);
                    selector.setData(Uri.parse("mailto:"));
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[] {recipient});
                    intent.putExtra(Intent.EXTRA_SUBJECT, subjectEmail);
                    intent.putExtra(Intent.EXTRA_TEXT, bodyEmail);
                    intent.setSelector(selector);
                }
                // createChooser wraps either the caller's intent or the one just built, so the
                // user picks the target app before the dialog is dismissed.
                activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.contact_email_chooser)));
                dialog.dismiss();
            }
        });

        //custom title
        ConstraintLayout titleLayout = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        // The title comes from its own layout so it can carry an icon, and the icon is made
        // visible explicitly here.
        TextView titleView = titleLayout.findViewById(R.id.dialog_title);
        titleView.setText(R.string.contact_email_chooser);
        ImageView iconView = titleLayout.findViewById(R.id.dialog_title_icon);
        iconView.setImageResource(R.drawable.ic_contact);
        iconView.setVisibility(View.VISIBLE);

        builder.setCustomTitle(titleLayout);
        builder.setView(dialogLayout);
        return builder.create();
    }

}
