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
import androidx.core.content.ContextCompat;

import com.belrafen.jarofawesome.media.ItemRecord;
import com.belrafen.jarofawesome.utils.AppSettings;

import java.util.List;

/**
 * This popupwindow uses the {link R.layout.dialog_confirm} as the layout
 */

public class ConfirmDialog extends BaseDialogFragment {

    // Use this instance of the interface to deliver action events
    private ConfirmDialogListener listener;
    /**
     * Resource ids for the message, title and positive button, passed straight to setText.
     */
    private int msgRes, titleRes, posButtonRes;
    private EditCategoryDialog catDialog;
    private List<Integer> widgetIds;

    /**
     * Narrows the long id to int, truncating values outside int range.
     */
    int getDialogIdAsInt() { return (int) dialogId; }

    private ItemRecord selection = null;
    private int iconRes;
    private boolean hasIcon = false;
    /**
     * Stays -1 until restored from saved state.
     */
    private long dialogId = -1;

    /**
     * The icon appears only after this call; hasIcon itself is not written to the saved state.
     */
    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
        hasIcon = true;
    }

    /**
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it.
     */
    public interface ConfirmDialogListener{// Use to communicate with the parent activity

        void onDialogConfirmed(androidx.fragment.app.DialogFragment dialog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreateDialog.
        outState.putLong("AWE_ID", dialogId);
        outState.putInt("msg", msgRes);
        outState.putInt("title", titleRes);
        outState.putInt("posButton", posButtonRes);
        outState.putInt("icon", iconRes);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Context context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // After recreation, the saved values replace whatever setResources set.
        if (savedInstanceState!=null){
            dialogId = savedInstanceState.getLong("AWE_ID");
            msgRes = savedInstanceState.getInt("msg");
            titleRes = savedInstanceState.getInt("title");
            posButtonRes = savedInstanceState.getInt("posButton");
        }

        // get the layout
        View dialogView = View.inflate(context, R.layout.dialog_confirm, null);
        TextView msg = dialogView.findViewById(R.id.dialog_confirm_msg);
        msg.setText(msgRes);
        // Uses the pixel unit so the precomputed size is not scaled a second time.
        msg.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.textSp17Px);

        // set the buttons
        TextView cancelButton = dialogView.findViewById(R.id.dialog_button_negative);
        cancelButton.setText(R.string.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView agreeButton = dialogView.findViewById(R.id.dialog_button_positive);
        agreeButton.setText(posButtonRes);
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host is notified before the dialog is dismissed.
                listener.onDialogConfirmed(ConfirmDialog.this);
                dialog.dismiss();
            }
        });

        builder.setView(dialogView);//end of inflating and configuring dialog layout

        ConstraintLayout llTitle = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        ((TextView) llTitle.findViewById(R.id.dialog_title)).setText(titleRes);

        if (hasIcon) {
            ImageView icon = llTitle.findViewById(R.id.dialog_title_icon);
            icon.setImageResource(iconRes);
            icon.setColorFilter(ContextCompat.getColor(context, R.color.textBlack));
            icon.setVisibility(View.VISIBLE);
        }

        builder.setCustomTitle(llTitle);

        return builder.create();
    }// end of   public Dialog onCreateDialog(Bundle savedInstanceState)


    boolean dismissed = false;

    void markDismissed(){ dismissed = true; }

    boolean isDismissed() {return dismissed;}

    public void setSelection(ItemRecord sel) { this.selection = sel; }

    public ItemRecord getSelection() { return this.selection; }

    int getPosButton() { return this.posButtonRes; }

    /**
     * Must be called before the dialog is created, since onCreateDialog reads these ids.
     */
    public void setResources(int title, int message, int posButton) {
        this.titleRes = title;
        this.msgRes = message;
        this.posButtonRes = posButton;
    }

    public int getTitle() {
        return titleRes;
    }

    EditCategoryDialog getCatDialog() { return catDialog; }

    void setCatDialog(EditCategoryDialog catDialog) { this.catDialog = catDialog; }

    void setWidgetIds(List<Integer> widgetIds){ this.widgetIds = widgetIds; }

    List<Integer> getWidgetIds(){ return this.widgetIds; }

    /**
     * The host context must implement ConfirmDialogListener; otherwise attaching throws
     * ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the NoticeDialogListener so we can send events to the host
            listener = (ConfirmDialogListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement NoticeDialogListener");
        }
    }

}
