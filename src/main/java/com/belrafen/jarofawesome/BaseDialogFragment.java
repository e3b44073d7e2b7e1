/*
 * Base for the app's dialog fragments: once the dialog starts, it is cached in a shared field for
 * subclasses, kept from closing on an outside touch, made focusable so the soft keyboard can
 * appear, and widened in landscape. The dialog is dismissed whenever the fragment stops. A
 * retained fragment's dismiss message is cleared so that destroying its view does not report a
 * dismissal back to the fragment.
 */
package com.belrafen.jarofawesome;

import android.app.Dialog;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.belrafen.jarofawesome.utils.AppSettings;

public class BaseDialogFragment extends androidx.fragment.app.DialogFragment {
    /**
     * Holds the shown dialog from onStart on and is null before that; subclasses dismiss through
     * it.
     */
    protected Dialog dialog = null;

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses on stop, so the dialog never survives going into the background. The
        // fragment manager counts as stopped here, so only a state-loss dismiss is allowed.
        dismissAllowingStateLoss();
    }

    @Override
    public void onStart() {
        super.onStart();

        this.dialog = getDialog();

        if (this.dialog != null && this.dialog.getWindow() != null) {
            this.dialog.setCanceledOnTouchOutside(false);
            // Clearing both flags lets the dialog window take focus and bring up the soft keyboard
            // for its text fields.
            this.dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

            Resources resources = requireContext().getResources();

            final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;

            // horizontal orientation
            if (width > height) {
                // refresh the metrics from the window's display
                this.dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                float dim = resources.getDimension(R.dimen.dialog_width);
                // Example: on a 1200 px wide screen this is 1200 * 5 / 6 = 1000 minus dp16Px, and
                // the dialog_width dimension is used instead when it is larger.
                width = (int) Math.max(dim, width * 5 / 6.0F - AppSettings.dp16Px);
                // resize
                this.dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        }
    }
}
