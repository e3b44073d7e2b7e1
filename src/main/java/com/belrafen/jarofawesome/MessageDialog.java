/*
 * Shows a one-button information dialog whose title, body and optional title icon come from
 * resource ids set before it is shown. The title and message ids survive recreation by being saved
 * in onSaveInstanceState and read back in onCreateDialog. Two specific resources are formatted
 * with AppSettings.cachedCount, which the title step then resets to 0.
 */
package com.belrafen.jarofawesome;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrafen.jarofawesome.utils.AppSettings;

public class MessageDialog extends BaseDialogFragment {
    // Data needed
    private int titleRes;
    private int messageRes;
    private int iconRes;
    private boolean hasIcon = false;

    @Override
    public void onDestroyView() {
        // The dialog is closed along with the fragment's view.
        super.onDestroyView();
        dialog.dismiss();
    }

    public void setTitleAndMessage(int titleId, int messageId) {
        this.titleRes = titleId;
        this.messageRes = messageId;
    }

    public void setIconResource(int resourceId) {
        this.iconRes = resourceId;
        // Only this setter turns hasIcon on; without it the title icon view is left as the layout
        // defines it.
        this.hasIcon = true;
    }

    // Saves the message and title resources
    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        outstate.putInt("msg", messageRes);
        outstate.putInt("title", titleRes);
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Context context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Restore the saved resources
        if(bundle != null) {
            // On recreation the saved ids overwrite the fields, and a missing key reads as 0.
            messageRes = bundle.getInt("msg");
            titleRes = bundle.getInt("title");
        }

        // Inflate the dialog layout
        View contentView = View.inflate(context, R.layout.dialog_confirm, null);
        TextView confirmMessage = contentView.findViewById(R.id.dialog_confirm_msg);
        // The counted body formats cachedCount and runs before the title code below resets it, so
        // both show the same number. For example, with cachedCount 5 both body and title use 5,
        // and 0 is left afterwards.
        if(messageRes == R.string.dialog_num_memories_body) {
            confirmMessage.setText(getString(messageRes, AppSettings.cachedCount));
        } else {
            confirmMessage.setText(messageRes);
        }

        // Hide button negative
        contentView.findViewById(R.id.dialog_button_negative).setVisibility(View.GONE);
        // Positive works as an OK button that only dismisses
        TextView btPositive = contentView.findViewById(R.id.dialog_button_positive);
        btPositive.setText(android.R.string.ok);
        btPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        builder.setView(contentView);

        // This shows the title for the dialog
        ConstraintLayout titleLayout = (ConstraintLayout) View.inflate(context, R.layout.dialog_title, null);
        TextView title = titleLayout.findViewById(R.id.dialog_title);
        if(titleRes == R.string.dialog_num_memories) {
            title.setText(getString(titleRes, AppSettings.cachedCount));
            // Cleared after use, so a later dialog of this kind shows 0 unless the count is set
            // again.
            AppSettings.cachedCount = 0;
        } else {
            title.setText(titleRes);
        }
        if(hasIcon) {
            ImageView icon = titleLayout.findViewById(R.id.dialog_title_icon);
            icon.setImageResource(iconRes);
            icon.setVisibility(View.VISIBLE);
            // Only the congratulations icon gets the celebration background.
            if(iconRes == R.drawable.ic_congrats) {
                icon.setBackgroundResource(R.drawable.bg_app_celebrate);
            }
        }
        builder.setCustomTitle(titleLayout);

        return builder.create();
    }
}
