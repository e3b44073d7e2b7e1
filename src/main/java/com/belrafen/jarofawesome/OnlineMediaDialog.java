/*
 * Collects up to six web addresses for images or, in file mode, for any files, and hands them to
 * the host activity. The caller sets the visible field count and the mode before showing.
 * onCreateDialog builds the view, restores saved text and mode, hides the extra fields and wires
 * the listeners. Every text change re-runs updateSaveButton, which checks all six fields, colours
 * or greys the save button and sets the urlsValid flag that the save click checks. On save, the
 * non-empty trimmed fields are added to the urls list in field order, and the host's
 * onOnlineMediaSaved is called, where it can read getUrls and isFileMode.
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

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class OnlineMediaDialog extends BaseDialogFragment {

    /**
     * Callback the host activity must implement; it receives this dialog so it can read the
     * collected addresses and the mode.
     */
    public interface OnlineMediaListener {
        public void onOnlineMediaSaved(DialogFragment dialog);
    }

    private TextView saveButton;

    /**
     * All six fields are validated and read on save, even when some are hidden; an empty field
     * counts as valid and is skipped on save.
     */
    private EditText urlEdit0;
    private EditText urlEdit1;
    private EditText urlEdit2;
    private EditText urlEdit3;
    private EditText urlEdit4;
    private EditText urlEdit5;
    private InputMethodManager inputMethodManager;

    /**
     * Set only by updateSaveButton; the save click does nothing while it is false.
     */
    private boolean urlsValid = false;
    private boolean fileMode = false;
    private int accentColor;
    private int grayColor;
    /**
     * Filled by the save click and read by the host through getUrls; nothing here clears it, so
     * each successful save appends to it.
     */
    private List<String> urls = new ArrayList<>();
    private OnlineMediaListener listener;
    /**
     * Holds one trimmed field at a time while the save click walks the six fields.
     */
    private String currentUrl;
    /**
     * Number of fields to show, from setUrlCount or the saved state; values 1 to 5 hide the fields
     * after that position, and any other value leaves all six visible.
     */
    private int urlCount;

    /**
     * The result is valid only when every one of the six trimmed fields passes isValidUrl, so one
     * bad field blocks saving; with all fields empty the check passes and the button takes the
     * accent colour.
     */
    private void updateSaveButton() {
        boolean valid = isValidUrl(urlEdit0.getText().toString().trim()) &&
                isValidUrl(urlEdit1.getText().toString().trim()) &&
                isValidUrl(urlEdit2.getText().toString().trim()) &&
                isValidUrl(urlEdit3.getText().toString().trim()) &&
                isValidUrl(urlEdit4.getText().toString().trim()) &&
                isValidUrl(urlEdit5.getText().toString().trim());
        if (valid) {
            urlsValid = true;
            saveButton.setTextColor(accentColor);
        } else {
            urlsValid = false;
            saveButton.setTextColor(grayColor);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Text restored in onCreateDialog is set before the text watcher is attached, so the
        // button colour and urlsValid are brought up to date here instead.
        updateSaveButton();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        accentColor = AppSettings.getThemeColor(context, R.attr.themeColorAccent);
        grayColor = ContextCompat.getColor(context, R.color.colorGris);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(getActivity(), R.layout.dialog_online_media, null);
        inputMethodManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        TextView resetButton = view.findViewById(R.id.dialog_button_negative);
        saveButton = view.findViewById(R.id.dialog_button_positive);
        urlEdit0 = view.findViewById(R.id.dialog_url_edit);
        urlEdit1 = view.findViewById(R.id.dialog_url_edit1);
        urlEdit2 = view.findViewById(R.id.dialog_url_edit2);
        urlEdit3 = view.findViewById(R.id.dialog_url_edit3);
        urlEdit4 = view.findViewById(R.id.dialog_url_edit4);
        urlEdit5 = view.findViewById(R.id.dialog_url_edit5);

        builder.setView(view);

        final ConstraintLayout layout = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        TextView title = layout.findViewById(R.id.dialog_title);
        ImageView icon = layout.findViewById(R.id.dialog_title_icon);
        icon.setVisibility(View.VISIBLE);

        builder.setCustomTitle(layout);

        // The mode and count must come back before the title and hidden fields are chosen below;
        // on recreation, the values set through enableFileMode and setUrlCount survive only in
        // this bundle.
        if (savedInstanceState != null) {
            fileMode = savedInstanceState.getBoolean("fileMode", fileMode);
            urlCount = savedInstanceState.getInt("urlCount", urlCount);
        }

        // File mode swaps the explanation text, title and icon; image mode keeps the layout's own
        // explanation.
        if (fileMode) {
            ((TextView)view.findViewById(R.id.online_media_explanation)).setText(R.string.online_media_explanation_files);
            title.setText(R.string.add_online_file);
            icon.setImageResource(R.drawable.ic_media_online_file);
        } else {
            title.setText(R.string.online_media_title);
            icon.setImageResource(R.drawable.ic_media_online_pic);
        }

        if (savedInstanceState != null) {
            //reload current state.
            urlEdit0.setText(savedInstanceState.getString("url0"));
            urlEdit1.setText(savedInstanceState.getString("url1"));
            urlEdit2.setText(savedInstanceState.getString("url2"));
            urlEdit3.setText(savedInstanceState.getString("url3"));
            urlEdit4.setText(savedInstanceState.getString("url4"));
            urlEdit5.setText(savedInstanceState.getString("url5"));
        }

        //hide the fields beyond the requested count:
        switch (urlCount) {
            case 1:
                urlEdit1.setVisibility(View.GONE);
                urlEdit2.setVisibility(View.GONE);
                urlEdit3.setVisibility(View.GONE);
                urlEdit4.setVisibility(View.GONE);
                urlEdit5.setVisibility(View.GONE);
                break;
            case 2:
                urlEdit2.setVisibility(View.GONE);
                urlEdit3.setVisibility(View.GONE);
                urlEdit4.setVisibility(View.GONE);
                urlEdit5.setVisibility(View.GONE);
                break;
            case 3:
                urlEdit3.setVisibility(View.GONE);
                urlEdit4.setVisibility(View.GONE);
                urlEdit5.setVisibility(View.GONE);
                break;
            case 4:
                urlEdit4.setVisibility(View.GONE);
                urlEdit5.setVisibility(View.GONE);
                break;
            case 5:
                urlEdit5.setVisibility(View.GONE);
                break;
        }

        // One shared watcher re-validates all six fields after an edit to any of them.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSaveButton();
            }
        };
        urlEdit0.addTextChangedListener(textWatcher);
        urlEdit1.addTextChangedListener(textWatcher);
        urlEdit2.addTextChangedListener(textWatcher);
        urlEdit3.addTextChangedListener(textWatcher);
        urlEdit4.addTextChangedListener(textWatcher);
        urlEdit5.addTextChangedListener(textWatcher);

        TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the keyboard hides it and drops focus; other actions return false so
                // that default handling applies.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    v.clearFocus();
                    return true;
                }
                return false;
            }

        };
        urlEdit0.setOnEditorActionListener(editorActionListener);
        urlEdit1.setOnEditorActionListener(editorActionListener);
        urlEdit2.setOnEditorActionListener(editorActionListener);
        urlEdit3.setOnEditorActionListener(editorActionListener);
        urlEdit4.setOnEditorActionListener(editorActionListener);
        urlEdit5.setOnEditorActionListener(editorActionListener);

        resetButton.setText(R.string.cancel);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        saveButton.setText(R.string.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps while any field is invalid are ignored, and the dialog stays open.
                if (urlsValid) {
                    currentUrl = urlEdit0.getText().toString().trim();
                    if (!currentUrl.isEmpty()) {
                        urls.add(currentUrl);
                    }
                    currentUrl = urlEdit1.getText().toString().trim();
                    if (!currentUrl.isEmpty()) {
                        urls.add(currentUrl);
                    }
                    currentUrl = urlEdit2.getText().toString().trim();
                    if (!currentUrl.isEmpty()) {
                        urls.add(currentUrl);
                    }
                    currentUrl = urlEdit3.getText().toString().trim();
                    if (!currentUrl.isEmpty()) {
                        urls.add(currentUrl);
                    }
                    currentUrl = urlEdit4.getText().toString().trim();
                    if (!currentUrl.isEmpty()) {
                        urls.add(currentUrl);
                    }
                    currentUrl = urlEdit5.getText().toString().trim();
                    if (!currentUrl.isEmpty()) {
                        urls.add(currentUrl);
                    }
                    // The listener runs before dismiss, so it can still read getUrls and
                    // isFileMode from this instance.
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    listener.onOnlineMediaSaved(OnlineMediaDialog.this);
                    dialog.dismiss();
                }
            }
        });

        return builder.create();
    }

    List<String> getUrls() {
        return urls;
    }

    boolean isFileMode() {
        return fileMode;
    }

    /**
     * Must be called before the dialog is created for the file texts and the looser address check
     * to apply.
     */
    void enableFileMode() {
        fileMode = true;
    }


    // an empty field counts as valid
    private boolean isValidUrl(String url) {
        if (!url.isEmpty()) {
            boolean valid = (url.length() > 12) && url.contains(".")
                    && url.contains("/");
            if (valid && !fileMode) {
                // The extension check is case-insensitive, so ".PNG" passes too.
                valid = url.toLowerCase().endsWith(".jpg")
                        || url.toLowerCase().endsWith(".jpeg")
                        || url.toLowerCase().endsWith(".png")
                        || url.toLowerCase().endsWith(".gif");
            }
            return valid;
        }
        return true;
    }

    void setUrlCount(int count) {
        this.urlCount = count;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Texts are stored trimmed, so restored fields lose any surrounding spaces.
        outState.putString("url0", urlEdit0.getText().toString().trim());
        outState.putString("url1", urlEdit1.getText().toString().trim());
        outState.putString("url2", urlEdit2.getText().toString().trim());
        outState.putString("url3", urlEdit3.getText().toString().trim());
        outState.putString("url4", urlEdit4.getText().toString().trim());
        outState.putString("url5", urlEdit5.getText().toString().trim());
        outState.putBoolean("fileMode", fileMode);
        outState.putInt("urlCount", urlCount);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnlineMediaListener; otherwise attaching fails with a
        // ClassCastException naming the context.
        try {
            listener = (OnlineMediaListener) context;
        } catch (ClassCastException e) {
            // The hosting activity/fragment doesn't implement the
            // listener interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement NoticeDialogListener");
        }
    }
}
