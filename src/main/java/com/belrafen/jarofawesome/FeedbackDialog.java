/*
 * Shows a dialog with one text field plus Cancel and Share buttons. Share copies the typed text
 * into message, passes this fragment to the host's FeedbackListener, then dismisses. The host,
 * which onAttach requires to implement FeedbackListener, reads the text back through getMessage
 * inside onShare.
 */
package com.belrafen.jarofawesome;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

public class FeedbackDialog extends BaseDialogFragment {
    /**
     * Set in onAttach from the host context. The Share click calls it without a null check, so the
     * fragment has to be attached before that button can be pressed.
     */
    private FeedbackListener listener;
    private EditText messageInput;
    /**
     * Stays null until Share is clicked, and each later click overwrites it.
     */
    private String message;

    public interface FeedbackListener {
        void onShare(DialogFragment dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View contentView = View.inflate(context, R.layout.dialog_feedback_share, null);
        messageInput = contentView.findViewById(R.id.feedback_share_msg);

        // Cancel button
        TextView btNegative = contentView.findViewById(R.id.dialog_button_negative);
        btNegative.setText(R.string.cancel);
        btNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Share button
        TextView btPositive = contentView.findViewById(R.id.dialog_button_positive);
        btPositive.setText(R.string.share);
        btPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Captured before onShare runs, so getMessage already returns the current text
                // when the listener calls it.
                message = messageInput.getText().toString();
                listener.onShare(FeedbackDialog.this);
                dialog.dismiss();
            }
        });

        builder.setView(contentView);
        // This inflates the view for the title of the dialog
        ConstraintLayout titleLayout = (ConstraintLayout) View.inflate(context, R.layout.dialog_title, null);
        TextView title = titleLayout.findViewById(R.id.dialog_title);
        title.setText(getString(R.string.feedback_share_title));

        builder.setCustomTitle(titleLayout);
        return builder.create();
    }

    String getMessage() {
        return message;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The cast fails when the host context does not implement FeedbackListener, and the
            // catch rethrows with the context's description so the host is named in the error.
            listener = (FeedbackListener) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement NoticeDialogListener");
        }
    }
}
