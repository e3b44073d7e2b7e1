package com.belrafen.jarofawesome;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * This popupwindow uses the {link R.layout.dialog_confirm} as the layout
 */

public class CloneConfirmDialog extends BaseDialogFragment {

    // Use this instance of the interface to deliver action events
    private CloneListener listener;
    /**
     * Off by default; the neutral button stays hidden unless enableSeeMore is called before the
     * dialog is created.
     */
    private boolean showSeeMore = false;


    /**
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it.
     */
    public interface CloneListener {// Use to communicate with the parent activity

        void onDialogConfirmed(androidx.fragment.app.DialogFragment dialog);

        void onCancel(androidx.fragment.app.DialogFragment cloneConfirmDialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Context context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // get the layout
        View dialogView = View.inflate(context, R.layout.dialog_confirm, null);
        ((TextView) dialogView.findViewById(R.id.dialog_confirm_msg)).setText(R.string.confirm_clone_msg);

        // set the buttons
        TextView cancelButton = dialogView.findViewById(R.id.dialog_button_negative);
        cancelButton.setText(R.string.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel reports to the host before dismissing, unlike a plain dismiss.
                listener.onCancel(CloneConfirmDialog.this);
                dialog.dismiss();
            }
        });

        TextView agreeButton = dialogView.findViewById(R.id.dialog_button_positive);
        agreeButton.setText(R.string.continue_);
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDialogConfirmed(CloneConfirmDialog.this);
                dialog.dismiss();
            }
        });

        // The neutral button is only wired up when enabled, so it otherwise keeps the layout's
        // default visibility.
        if (showSeeMore) {
            TextView seeMoreButton = dialogView.findViewById(R.id.dialog_button_neutral);
            seeMoreButton.setVisibility(View.VISIBLE);
            seeMoreButton.setText(R.string.button_see_more);
            seeMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent getFullUriAccess = new Intent(requireActivity(), ActivityUriPermits.class);
                    // Reorders an existing instance to the front instead of stacking a second one,
                    // and skips the transition.
                    getFullUriAccess.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    getFullUriAccess.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    requireActivity().startActivity(getFullUriAccess);
                }
            });
        }// end of   if (showSeeMore) {
        builder.setView(dialogView);//end of inflating and configuring dialog layout

        ConstraintLayout llTitle = (ConstraintLayout) View.inflate(context, R.layout.dialog_title, null);
        ((TextView) llTitle.findViewById(R.id.dialog_title)).setText(R.string.confirm_clone_title);
        builder.setCustomTitle(llTitle);

        return builder.create();
    }

    /**
     * Must be called before the dialog is created to have any effect.
     */
    void enableSeeMore() { showSeeMore = true; }

    @Override
    public void onAttach(Context context) {
        // The host context must implement CloneListener; otherwise attaching throws
        // ClassCastException.
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the NoticeDialogListener so we can send events to the host
            listener = (CloneConfirmDialog.CloneListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement NoticeDialogListener");
        }
    }
}// end of public class CloneConfirmDialog extends BaseDialogFragment {
