/*
 * Asks the user for a password, with the title, optional message and confirm-button text given
 * through setResIds before showing. A text watcher enables the confirm button once the field holds
 * at least 8 characters. A tap on it then hides the keyboard, calls the host's onPasswordEntered
 * and closes the dialog. The host reads the trimmed text through getPassword, can tell which
 * action was requested through getPositiveRes, and can record a submission with markSubmitted.
 */
package com.belrafen.jarofawesome;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.belrafen.jarofawesome.utils.AppSettings;

public class PasswordDialog extends BaseDialogFragment {

    public interface PasswordListener {
        public void onPasswordEntered(DialogFragment dialog);
    }

    /**
     * Set only through markSubmitted.
     */
    private boolean passwordSubmitted = false;
    private boolean passwordValid = false;
    private int positiveRes;
    private int messageRes;
    private int titleRes;
    private EditText passwordEdit;
    private TextView positiveButton;
    private int accentColor;
    private int grayColor;
    private PasswordListener listener;

    /**
     * The length counts every character before trimming, and 8 or more enable the button. Example:
     * "  abcdef  " has length 10 and enables it, while getPassword returns the 6-character
     * "abcdef".
     */
    private void updateValidity(int length) {
        if (length > 7) {
            passwordValid = true;
            positiveButton.setTextColor(accentColor);
        } else {
            passwordValid = false;
            positiveButton.setTextColor(grayColor);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start marks the password invalid and greys the button until the next edit, whatever
        // text the field already holds.
        updateValidity(0);
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        final Context context = requireContext();
        accentColor = AppSettings.getThemeColor(context, R.attr.themeColorAccent);
        grayColor = ContextCompat.getColor(context, R.color.colorGris);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.dialog_pwd, null);

        TextView introPasswordView = view.findViewById(R.id.dialog_pwd_text);
        // A messageRes of 0 hides the message line.
        if(messageRes == 0)
            introPasswordView.setVisibility(View.GONE);
        else
            introPasswordView.setText(messageRes);


        passwordEdit = view.findViewById(R.id.dialog_pwd_edit);
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateValidity(s.length());
            }
        });

        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The keyboard is hidden only when the service is available; focus is cleared
                    // either way.
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    v.clearFocus();
                    return true;
                }
                return false;
            }
        });

        TextView cancelButton = view.findViewById(R.id.dialog_button_negative);
        cancelButton.setText(R.string.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        positiveButton = view.findViewById(R.id.dialog_button_positive);
        positiveButton.setText(positiveRes);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until the password is valid, and the dialog stays open.
                if(passwordValid) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    // The listener runs before dismiss, so getPassword can still read the field.
                    listener.onPasswordEntered(PasswordDialog.this);
                    dialog.dismiss();
                }
            }
        });

        builder.setView(view);

        final ConstraintLayout layout = (ConstraintLayout) View.inflate(context, R.layout.dialog_title, null);
        TextView title = layout.findViewById(R.id.dialog_title);
        title.setText(titleRes);
        ImageView icon = layout.findViewById(R.id.dialog_title_icon);
        icon.setImageResource(R.drawable.ic_private);
        icon.setColorFilter(accentColor);
        icon.setVisibility(View.VISIBLE);

        builder.setCustomTitle(layout);

        return builder.create();
    }

    /**
     * Needs onCreateDialog to have run, since passwordEdit is assigned there.
     */
    String getPassword() {
        return passwordEdit.getText().toString().trim();
    }

    int getPositiveRes() {
        return positiveRes;
    }

    boolean isPasswordSubmitted() {
        return passwordSubmitted;
    }

    void markSubmitted() {
        this.passwordSubmitted = true;
    }

    @SuppressWarnings("SameParameterValue")
    public void setResIds(int titleRes, int messageRes, int positiveRes) {
        this.titleRes = titleRes;
        this.messageRes = messageRes;
        this.positiveRes = positiveRes;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement PasswordListener; otherwise attaching fails with a
        // ClassCastException naming the context.
        try {
            listener = (PasswordListener) context;
        } catch (ClassCastException e) {
            // The hosting activity/fragment doesn't implement the
            // listener interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement NoticeDialogListener");
        }
    }
}
