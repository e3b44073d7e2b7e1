/*
 * Shows a warning that the user must acknowledge before the host continues: the positive button
 * stays gray and ignores taps until the read-confirmation row is toggled on. When
 * AppSettings.warningFirstImageAndroid11 is set, the dialog also shows four toggles for copying
 * photos, videos, audio and files, seeded from the matching AppSettings values and written back
 * through AppSettings only on confirm; otherwise it shows a plain disclaimer. The toggle values
 * live in fields and go into the saved state bundle so they survive recreation. On confirm the
 * host, which must implement MediaWarningListener, receives this dialog before it is dismissed.
 */
package com.belrafen.jarofawesome;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.belrafen.jarofawesome.utils.AppSettings;

/**
 * DialogFragment requesting from the user if all image files must also be stored inside the
 * internal gallery folder, aside from all references
 */
public class MediaWarningDialog extends BaseDialogFragment {

    // callback listener
    private MediaWarningDialog.MediaWarningListener listener;
    // flag to detect if the user confirmed the reading of the message
    private boolean confirmed = false;
    /**
     * Working copies of the four copy preferences; they reach AppSettings only when the user
     * confirms while the Android 11 variant is shown.
     */
    private boolean copyPhotos, copyVideos, copyAudio, copyFiles;


    /**
     * Callback to the container activity
     */
    public interface MediaWarningListener {
        void onDialogConfirmed(DialogFragment dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Context context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // set initial state
        if (savedInstanceState == null) {
            confirmed = false;
            copyPhotos = AppSettings.clonePhotos;
            copyVideos = AppSettings.cloneVideos;
            copyAudio = AppSettings.cloneAudio;
            copyFiles = AppSettings.cloneFiles;
        } else {
            copyPhotos = savedInstanceState.getBoolean("copyPhotos", AppSettings.clonePhotos);
            copyVideos = savedInstanceState.getBoolean("copyVideos", AppSettings.cloneVideos);
            copyAudio = savedInstanceState.getBoolean("copyAudio", AppSettings.cloneAudio);
            copyFiles = savedInstanceState.getBoolean("copyFiles", AppSettings.cloneFiles);
        }

        // inflate custom layout
        final int titleResource;
        // titleResource is final and assigned in exactly one branch below, so the same flag that
        // picks the message also picks the title.
        View customBody = View.inflate(context, R.layout.dialog_media_warning, null);

        if(AppSettings.warningFirstImageAndroid11){
            // custom dialog message
            titleResource = R.string.dialog_title_use_copies;
            TextView tv_msg = customBody.findViewById(R.id.msg_body);
            tv_msg.setText(R.string.config_use_copies_of_media_android11);
            // show additional notice for Android 11
            customBody.findViewById(R.id.msg_11).setVisibility(View.VISIBLE);
            // using copies of photos preference
            final CheckBox copyPhotosCheckbox = customBody.findViewById(R.id.config_use_copies_of_photos_checkbox);
            copyPhotosCheckbox.setChecked(AppSettings.clonePhotos);
            customBody.findViewById(R.id.config_use_copies_of_photos).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each row flips its field and mirrors it into the checkbox; the field, not
                    // the checkbox, is what gets saved and written on confirm.
                    copyPhotos = !copyPhotos;
                    copyPhotosCheckbox.setChecked(copyPhotos);
                }
            });
            // using copies of videos preference
            final CheckBox copyVideoCheckbox = customBody.findViewById(R.id.config_use_copies_of_videos_checkbox);
            copyVideoCheckbox.setChecked(AppSettings.cloneVideos);
            customBody.findViewById(R.id.config_use_copies_of_videos).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    copyVideos = !copyVideos;
                    copyVideoCheckbox.setChecked(copyVideos);
                }
            });
            // using copies of audio preference
            final CheckBox copyAudioCheckbox = customBody.findViewById(R.id.config_use_copies_of_audio_checkbox);
            copyAudioCheckbox.setChecked(AppSettings.cloneAudio);
            customBody.findViewById(R.id.config_use_copies_of_audio).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    copyAudio = !copyAudio;
                    copyAudioCheckbox.setChecked(copyAudio);
                }
            });
            // using copies of documents preference
            final CheckBox copyFilesCheckbox = customBody.findViewById(R.id.config_use_copies_of_files_checkbox);
            copyFilesCheckbox.setChecked(AppSettings.cloneFiles);
            customBody.findViewById(R.id.config_use_copies_of_files).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    copyFiles = !copyFiles;
                    copyFilesCheckbox.setChecked(copyFiles);
                }
            });
        } else {
            // custom title and dialog message
            titleResource = R.string.disclaimer_title;
            TextView tv_msg = customBody.findViewById(R.id.msg_body);
            tv_msg.setText(R.string.warning_images);
        }

        // preference to read warning
        final CheckBox confirmationCheckbox = customBody.findViewById(R.id.read_confirmation_checkbox);
        final TextView tv_ok = customBody.findViewById(R.id.dialog_button_positive);
        confirmationCheckbox.setChecked(confirmed);
        // show the button as disabled
        final int accentColor = AppSettings.getThemeColor(context, R.attr.themeColorAccent);
        final int grayColor = ContextCompat.getColor(context, R.color.colorGris);
        // Gray marks the button as inactive; the confirmation row's handler switches it between
        // gray and the theme accent color.
        tv_ok.setTextColor(grayColor);

        customBody.findViewById(R.id.read_confirmation_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirmation is a toggle, so a second tap withdraws it and grays the button
                // again.
                confirmed = !confirmed;
                confirmationCheckbox.setChecked(confirmed);
                // show the button as enabled or disabled
                if (confirmed) tv_ok.setTextColor(accentColor);
                else tv_ok.setTextColor(grayColor);
            }
        });

        TextView tv_moreInfo = customBody.findViewById(R.id.footnote_config);
        // Fills the footnote template with the config_photo_file_options string as its argument.
        String footnote = getString(R.string.dialog_footnote_more_settings, getString(R.string.config_photo_file_options));
        tv_moreInfo.setText(footnote);

        TextView tv_cancel = customBody.findViewById(R.id.dialog_button_negative);
        tv_cancel.setText(R.string.cancel);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        tv_ok.setText(R.string.continue_);
        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While unconfirmed a tap does nothing: the dialog stays open, and no setting or
                // callback changes.
                if (confirmed) {
                    // set the changed preference
                    if (AppSettings.warningFirstImageAndroid11) {
                        // Only the Android 11 variant writes these four values, so the plain
                        // disclaimer leaves the stored settings as they were.
                        AppSettings.setBooleanSetting(context, 55, copyPhotos);
                        AppSettings.setBooleanSetting(context, 56, copyVideos);
                        AppSettings.setBooleanSetting(context, 57, copyAudio);
                        AppSettings.setBooleanSetting(context, 58, copyFiles);
                    }
                    // trigger callback
                    listener.onDialogConfirmed(MediaWarningDialog.this);
                    // The host is notified first and the dialog then closes; cancel closes it
                    // without notifying the host.
                    dialog.dismiss();
                }
            }
        });

        builder.setView(customBody);

        // Create and set custom title
        ConstraintLayout customTitle = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        TextView tv_title = customTitle.findViewById(R.id.dialog_title);
        tv_title.setText(titleResource);
        // set icon
        ImageView imageView = customTitle.findViewById(R.id.dialog_title_icon);
        imageView.setImageResource(R.drawable.ic_warning_red);
        imageView.setVisibility(View.VISIBLE);
        builder.setCustomTitle(customTitle);

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The confirmed flag is not put into the bundle; only the four copy values are.
        outState.putBoolean("copyPhotos", copyPhotos);
        outState.putBoolean("copyVideos", copyVideos);
        outState.putBoolean("copyAudio", copyAudio);
        outState.putBoolean("copyFiles", copyFiles);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the NoticeDialogListener so we can send events to the host
            listener = (MediaWarningListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement NoticeDialogListener");
        }
    }
}
