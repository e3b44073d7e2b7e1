/*
 * Lets the user pick one layout icon from a two-column grid and hands the choice back to the host
 * activity, which must implement LayoutSelectListener. The host seeds the dialog with
 * restoreState, passing a requestCode, the icon set type and a one-character encoded selection
 * that is decoded to an index. The inner adapter tracks taps, and its index is copied back to the
 * dialog only when the positive button is pressed. On confirm the host receives the dialog itself
 * and reads encodeSelection and requestCode from it, while all three values survive recreation
 * through the saved state bundle.
 */
package com.belrafen.jarofawesome;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.jarofawesome.utils.AppSettings;

public class LayoutSelectDialog extends BaseDialogFragment {
    // reference to the layout adapter
    private LayoutAdapter adapter;
    // callback listener
    private LayoutSelectListener listener;

    // the type of layout icons to display
    private int layoutType;
    /**
     * Index as last restored or confirmed; taps in the grid change only the adapter's own copy
     * until the positive button is pressed.
     */
    private int selectedIndex;
    int requestCode;


    interface LayoutSelectListener {
        // the user confirmed the selection of a layout
        void onDialogConfirmed(DialogFragment dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireContext();
        // Restored before the adapter is built, because the adapter takes the initial index and,
        // through its field initializer, the icon set for layoutType at construction.
        if (savedInstanceState != null) {
            requestCode = savedInstanceState.getInt("requestCode");
            layoutType = savedInstanceState.getInt("layoutType");
            selectedIndex = savedInstanceState.getInt("selectedIndex");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View customBody = View.inflate(context, R.layout.dialog_layouts, null);

        RecyclerView recyclerView = customBody.findViewById(R.id.dialog_layouts_recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        adapter = new LayoutAdapter(getContext(), selectedIndex);
        recyclerView.setAdapter(adapter);

        TextView tv_cancel = customBody.findViewById(R.id.dialog_button_negative);
        tv_cancel.setText(R.string.cancel);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v2) {
                // Cancelling drops any tapped selection and does not call the listener.
                dialog.dismiss();
            }
        });

        TextView tv_ok = customBody.findViewById(R.id.dialog_button_positive);
        tv_ok.setText(R.string.filter);
        tv_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v2) {
                // The tapped index is copied back before the callback fires, so the host can read
                // encodeSelection() inside onDialogConfirmed.
                selectedIndex = adapter.getSelectedIndex();
                listener.onDialogConfirmed(LayoutSelectDialog.this);
                dialog.dismiss();
            }
        });

        builder.setView(customBody);

        // Create and set custom title
        ConstraintLayout customTitle = (ConstraintLayout) View.inflate(context, R.layout.dialog_title, null);
        TextView tv_title = customTitle.findViewById(R.id.dialog_title);
        tv_title.setText(R.string.dialog_layouts_title);
        builder.setCustomTitle(customTitle);


        return builder.create();
    }


    /**
     * Get encoded result
     * @return the selected style
     */
    String encodeSelection() {
        // Encodes the index as one character offset from AppSettings.styleKeyBaseChar, so index 2
        // becomes the character two code points past that base; restoreState subtracts the same
        // base to reverse it.
        return String.valueOf((char)(selectedIndex + AppSettings.styleKeyBaseChar));
    }

    /**
     * Set initial selected item and dialog settings from encoded  result.
     *
     * @param encodedSelection the encoded style
     */
    void restoreState(int requestCode, int layoutType, String encodedSelection) {
        this.requestCode = requestCode;
        this.layoutType = layoutType;
        // Expects a non-empty string and reads only its first character; anything after it is
        // ignored.
        selectedIndex = encodedSelection.charAt(0) - AppSettings.styleKeyBaseChar;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("requestCode", requestCode);
        outState.putInt("layoutType", layoutType);
        // Saves the dialog's index, not the adapter's, so a tapped but unconfirmed choice is not
        // kept across recreation.
        outState.putInt("selectedIndex", selectedIndex);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the NoticeDialogListener so we can send events to the host
            listener = (LayoutSelectListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    /**
     * Grid adapter over the icon drawables for layoutType. It keeps its own selectedIndex,
     * shadowing the dialog's field, and remembers the single activated selector view so only one
     * cell is highlighted at a time.
     */
    private class LayoutAdapter extends RecyclerView.Adapter<LayoutAdapter.LayoutViewHolder> {
        // reference to the currently selected item
        View selectedView;
        int selectedIndex;
        // reference to the drawables that should be shown for every layout
        int[] drawableIds = AppSettings.getLayoutIcons(layoutType);

        LayoutAdapter(Context context, int initialSelectedItem) {
            selectedIndex = initialSelectedItem;
        }


        // adapter view holder
        class LayoutViewHolder extends RecyclerView.ViewHolder {
            final View root;
            final View selectorButton;
            final ImageView imageView;

            LayoutViewHolder(View itemView) {
                super(itemView);
                root = itemView;
                selectorButton = itemView.findViewById(R.id.selector_button);
                imageView = itemView.findViewById(R.id.layout_img);
            }
        }


        @Override
        public void onBindViewHolder(final LayoutViewHolder holder, int position) {
            // set the currently selected element
            if (position == selectedIndex) {
                // The previous highlight is cleared before this cell takes it, keeping at most one
                // activated selector.
                if (selectedView != null) selectedView.setActivated(false);
                holder.selectorButton.setActivated(true);
                selectedView = holder.selectorButton;
            } else {
                // A recycled holder may still be activated from an earlier position, so the flag
                // is reset explicitly.
                holder.selectorButton.setActivated(false);
            }
            // set the image
            holder.imageView.setImageResource(drawableIds[position]);
            // handle the click
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedView != null) selectedView.setActivated(false);
                    holder.selectorButton.setActivated(true);
                    selectedView = holder.selectorButton;
                    // getAdapterPosition gives the holder's position at click time rather than the
                    // position captured when this listener was bound.
                    selectedIndex = holder.getAdapterPosition();
                }
            });
        }

        int getSelectedIndex() {
            return selectedIndex;
        }

        @Override
        public LayoutViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.cell_select_layout, parent, false);
            return new LayoutViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return drawableIds.length;
        }
    }

}
