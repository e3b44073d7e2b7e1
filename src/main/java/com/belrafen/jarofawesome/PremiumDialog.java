/*
 * Shows an alert dialog with a starred custom title, a message taken from a string resource and
 * two buttons: "later" only closes it, while "check" first tells the host through
 * PremiumDialogListener and then closes it. The host context is captured as the listener in
 * onAttach, so the host must implement that interface. The message id must be given through
 * setMessageId before the dialog is built. It survives recreation through the saved state, and a
 * dialog built without one closes itself in onStart.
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
import androidx.fragment.app.DialogFragment;

public class PremiumDialog extends BaseDialogFragment {
    /**
     * -1 means no message was set; it must be set before the dialog is created, otherwise the
     * dialog closes itself.
     */
    private int messageId = -1;
    private PremiumDialogListener listener;
    /**
     * Raised in onCreateDialog when no message id is known, so that onStart closes the empty
     * dialog as soon as it starts.
     */
    private boolean dismissOnDestroy = false;

    public interface PremiumDialogListener {
        void onDialogConfirmed(DialogFragment dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        if(dialog != null && dismissOnDestroy) dialog.dismiss();
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under "msg", the key onCreateDialog reads back, so a recreated dialog keeps its
        // message instead of closing itself.
        outState.putInt("msg", messageId);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        //proper reload
        if(savedInstanceState != null) messageId = savedInstanceState.getInt("msg");
        if(messageId == -1) dismissOnDestroy = true;

        View dialogView = View.inflate(context, R.layout.dialog_premium, null);
        TextView text = dialogView.findViewById(R.id.dialog_premium_msg);
        // With no message the layout's own text stays, but the flag raised above closes the dialog
        // in onStart.
        if(messageId != -1) text.setText(messageId);

        TextView btnNegative = dialogView.findViewById(R.id.dialog_button_negative);
        btnNegative.setText(R.string.later);
        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView btnPositive = dialogView.findViewById(R.id.dialog_button_positive);
        btnPositive.setText(R.string.check);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is told before the dialog closes; it is the host captured in
                // onAttach.
                listener.onDialogConfirmed(PremiumDialog.this);
                dialog.dismiss();
            }
        });
        builder.setView(dialogView);

        //add a custom title
        ConstraintLayout titleView = (ConstraintLayout) View.inflate(context, R.layout.dialog_title, null);
        ((TextView)titleView.findViewById(R.id.dialog_title)).setText(R.string.dialog_premium_title);
        ImageView icon = titleView.findViewById(R.id.dialog_title_icon);
        icon.setImageResource(R.drawable.ic_star_on);
        icon.setVisibility(View.VISIBLE);

        builder.setCustomTitle(titleView);
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement PremiumDialogListener fails at once with a
        // ClassCastException naming the host, rather than later on the "check" click.
        try {
            //Parent must implement the interface
            listener = (PremiumDialogListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
        }
    }
}
