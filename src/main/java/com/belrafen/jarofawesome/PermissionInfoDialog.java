/*
 * Shows an information dialog that states how many URI permits remain and lists, in bold, the
 * standard directories they apply to. The caller sets the count before the dialog is shown; the
 * count is saved in the instance state and restored in onCreateDialog, so a recreated dialog shows
 * the same number. AppSettings entitlement flags decide which directories are listed. The dialog
 * has a single OK button and is also dismissed when its view is destroyed.
 */
package com.belrafen.jarofawesome;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrafen.jarofawesome.utils.AppSettings;

public class PermissionInfoDialog extends BaseDialogFragment {

    /**
     * The count stays 0 if the setter is never called and there is no saved state.
     */
    private int remainingPermits;
    /** Closes the dialog when the view is destroyed */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dialog.dismiss();
    }

    public void setRemainingPermits(int remainingPermits) {
        this.remainingPermits = remainingPermits;
    }


    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        // This key must match the one read back in onCreateDialog.
        outBundle.putInt("numRemainingPermits", remainingPermits);
    }

    /** Generates the alert dialog */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // On recreation the restored count replaces the field; otherwise the value given to
        // setRemainingPermits is used.
        if(savedInstanceState != null) {
            remainingPermits = savedInstanceState.getInt("numRemainingPermits");
        }

        // show the dialog content
        @SuppressLint("InflateParams") View fragLayout = View.inflate(context, R.layout.dialog_confirm, null);
        TextView message = fragLayout.findViewById(R.id.dialog_confirm_msg);
        String permitsMsg = getString(R.string.dialog_warning_uri_permits, remainingPermits);
        // Example: with neither flag set, the text is the message, a newline, then the Pictures
        // directory name. Each extra directory is added on its own line.
        String text = permitsMsg + "\n"
                + Environment.DIRECTORY_PICTURES;
        if(AppSettings.mmediaEntitled) {
            text += "\n" + Environment.DIRECTORY_MOVIES;
        }
        // Either flag adds Documents and Downloads with a "(?)" marker, so mmediaEntitled alone
        // adds Movies, Documents and Downloads.
        if(AppSettings.mmediaEntitled || AppSettings.mediaFilesEntitled) {
            text += "\n" + Environment.DIRECTORY_DOCUMENTS + " (?)"  + "\n" + Environment.DIRECTORY_DOWNLOADS + " (?)";
        }
        // bold the list of directories after the message
        SpannableStringBuilder payload = new SpannableStringBuilder(text);
        // The bold span starts right after the permit message, so it covers the first newline and
        // every directory line up to the end.
        payload.setSpan(new StyleSpan(Typeface.BOLD), permitsMsg.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        message.setText(payload);

        View addPermit = fragLayout.findViewById(R.id.dialog_button_negative);
        // Only one button is needed, so the negative button of the shared confirm layout is
        // hidden.
        addPermit.setVisibility(View.GONE);

        TextView okay = fragLayout.findViewById(R.id.dialog_button_positive);
        okay.setText(android.R.string.ok);
        okay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        builder.setView(fragLayout);

        // inflate title
        ConstraintLayout customTitle = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);

        // set title text
        TextView textView = customTitle.findViewById(R.id.dialog_title);
        textView.setText(R.string.file_permissions_title);

        // set icon
        ImageView icon = customTitle.findViewById(R.id.dialog_title_icon);
        icon.setImageResource(R.drawable.ic_media_file);
        icon.setVisibility(View.VISIBLE);

        // set title
        builder.setCustomTitle(customTitle);

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
