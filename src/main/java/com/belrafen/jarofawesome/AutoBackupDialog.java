/*
 * Builds the auto-backup prompt as a custom alert dialog. Its message depends on two AppSettings
 * flags. Later only dismisses, while Check stores a boolean setting, notifies the host activity
 * and dismisses. The host is captured as the listener in onAttach, which the fragment lifecycle
 * runs before onCreateDialog, so the Check handler can rely on it.
 */
package com.belrafen.jarofawesome;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.belrafen.jarofawesome.utils.AppSettings;

/**
 * Dialog asking the user to check the Auto Backup settings
 */

public class AutoBackupDialog extends BaseDialogFragment {

    /**
     * Used to communicate user response to the host activity
     */
    public interface AutoBackupListener {
        void onDialogConfirmed(DialogFragment dialog);
    }

    private AutoBackupListener listener;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireContext();

        AlertDialog.Builder gp = new AlertDialog.Builder(context);

        TextView msgt;
        View v = View.inflate(context, R.layout.dialog_confirm, null);
        msgt = (TextView) v.findViewById(R.id.dialog_confirm_msg);
        // deleteOldVersionBackup is tested first, so when both flags are true the change message
        // wins and backupInProgress is left untouched.
        if (AppSettings.deleteOldVersionBackup) {
            msgt.setText(R.string.dialog_autobackup_change);
        }
        else if (AppSettings.autoBackupOffline) {
            msgt.setText(R.string.dialog_autobackup_connection);
            // This flag is set while the dialog is being built, not in response to the user's
            // answer, so it stays true even if the user then taps Later.
            AppSettings.backupInProgress = true;
        }
        else {
            msgt.setText(R.string.dialog_autobackup_msg);
        }

        msgt.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.textSp16Px);
        TextView dbutt = (TextView) v.findViewById(R.id.dialog_button_negative);
        dbutt.setText(R.string.later);

        dbutt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView pbutt = (TextView) v.findViewById(R.id.dialog_button_positive);
        pbutt.setText(R.string.check);
        pbutt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The setting is written before the listener runs, so the host already sees it
                // when onDialogConfirmed is called.
                AppSettings.setBooleanSetting(getContext(), 15, true);
                listener.onDialogConfirmed(AutoBackupDialog.this);
                dialog.dismiss();
            }
        });

        gp.setView(v);

        ConstraintLayout title = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        TextView tView = (TextView) title.findViewById(R.id.dialog_title);
        tView.setText(R.string.dialog_autobackup_title);
        ImageView iView = (ImageView) title.findViewById(R.id.dialog_title_icon);
        iView.setImageResource(R.drawable.ic_sync_cloud);
        iView.setVisibility(View.VISIBLE);
        gp.setCustomTitle(title);

        return gp.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement AutoBackupListener fails here at attach time with a
            // ClassCastException, not later when Check is tapped.
            listener = (AutoBackupListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement NoticeDialogListener");
        }
    }
}
