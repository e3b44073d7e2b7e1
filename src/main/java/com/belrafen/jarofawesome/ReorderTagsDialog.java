/*
 * Lets the user reorder a list of tags by dragging rows in a RecyclerView, then hands the result
 * to the host activity, which must implement ReorderDialogListener. The caller supplies the tags
 * through setTagsAndIndex before the dialog is created, and the dialog works on its own copy,
 * which the drag callback reorders in step with the adapter. Drags start on a long press and move
 * only up and down, and a short delayed runnable clears the highlight on a dragged row. On
 * confirmation the listener is called with this dialog, whose getTags returns the reordered list,
 * and the list is saved across recreation.
 */
package com.belrafen.jarofawesome;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import com.belrafen.jarofawesome.utils.CategoryLayoutBuilder;

public class ReorderTagsDialog extends BaseDialogFragment {

    interface ReorderDialogListener {
        void onFilterConfirmed(DialogFragment dialog);
    }

    private RecyclerView recyclerView;
    /**
     * Reads the tags and tagIndex fields directly, so both must be set before any row is bound.
     */
    private TagAdapter adapter;
    private List<String> tags;
    private int tagIndex;
    private ReorderDialogListener listener;

    /**
     * Creates the adapter, attaches it and wires up the drag callback. It must run after
     * recyclerView is found and tags are set.
     */
    private void setupItemTouchHelper() {

        adapter = new TagAdapter(getContext());
        recyclerView.setAdapter(adapter);

        ItemTouchHelper.SimpleCallback simpleItemTouchCallback =
                new ItemTouchHelper.SimpleCallback(3, 0) {

                    // Shared by every row: set when a move is accepted, and cleared again in
                    // onMoved and by the delayed runnable.
                    boolean dragging = false;

                    @Override
                    public boolean onMove(final RecyclerView recyclerView,
                                     final RecyclerView.ViewHolder viewHolder, final RecyclerView.ViewHolder target) {

                        // Highlights the dragged row. The runnable posted below clears the
                        // highlight after 100 ms if dragging has been reset by then, and then
                        // resets the flag itself.
                        final TagAdapter.TagViewHolder holder = (TagAdapter.TagViewHolder) viewHolder;
                        holder.cellView.setActivated(true);
                        dragging = true;

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!dragging)
                                    holder.cellView.setActivated(false);
                                dragging = false;
                            }
                        }, 100);

                        // Returning true accepts every move, which leads ItemTouchHelper to call
                        // onMoved.
                        return true;
                    }

                    @Override
                    public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos,
                                  RecyclerView.ViewHolder target, int toPos, int x, int y) {
                        dragging = false;
                        super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
                        // Tells the adapter first, then mirrors the move in the list: with tags
                        // [A, B, C] and a move from 0 to 2, A is removed, giving [B, C], and
                        // reinserted at 2, giving [B, C, A].
                        adapter.notifyItemMoved(fromPos, toPos);
                        String moved = tags.remove(fromPos);
                        tags.add(toPos, moved);
                    }

                    // Swiping is disabled below, so this is left empty.
                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                    }

                    // Returns only vertical drag directions and no swipe flags, so rows can only
                    // move up and down.
                    @Override
                    public int getMovementFlags(RecyclerView recyclerView,
                                                RecyclerView.ViewHolder viewHolder) {
                        // dragging, up and down
                        return ItemTouchHelper.Callback.makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP | ItemTouchHelper.DOWN);
                    }

                    @Override
                    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                    }

                    @Override
                    public boolean isItemViewSwipeEnabled() {
                        return false;
                    }

                    // Dragging starts on a long press anywhere in the row.
                    @Override
                    public boolean isLongPressDragEnabled() {
                        return true;
                    }
                };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Context context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View view = View.inflate(context, R.layout.dialog_reorder, null);
        // Hides the date part of the shared reorder layout, since only tags are reordered here.
        view.findViewById(R.id.reorder_date).setVisibility(View.GONE);
        recyclerView = view.findViewById(R.id.dialog_reorder_recycler);
        // Restored tags replace whatever was set before. This happens before setupItemTouchHelper
        // so the adapter binds the restored order.
        if (savedInstanceState != null && savedInstanceState.containsKey("tags")) {
            tags = savedInstanceState.getStringArrayList("tags");
            tagIndex = savedInstanceState.getInt("tagIndex");
        }
        setupItemTouchHelper();

        TextView negativeButton = (TextView) view.findViewById(R.id.dialog_button_negative);
        negativeButton.setText(R.string.cancel);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView positiveButton = (TextView) view.findViewById(R.id.dialog_button_positive);
        positiveButton.setText(R.string.filter);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before the dismiss, so it can still read getTags from this
                // dialog.
                listener.onFilterConfirmed(ReorderTagsDialog.this);
                dialog.dismiss();
            }
        });

        builder.setView(view);

        ConstraintLayout titleLayout = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        TextView title = titleLayout.findViewById(R.id.dialog_title);
        title.setText(R.string.rearrange_tags_title);
        builder.setCustomTitle(titleLayout);

        return builder.create();
    }

    /**
     * Returns the dialog's own copy, in the order left by any drags.
     */
    List<String> getTags() {
        return tags;
    }

    void setTagsAndIndex(List<String> tags, int tagIndex) {
        // Copying keeps drags from changing the caller's list.
        this.tags = new ArrayList<>(tags);
        this.tagIndex = tagIndex;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (tags != null) {
            // Copied into an ArrayList because a Bundle only stores string lists of that type.
            // Nothing is saved while tags is unset.
            outState.putStringArrayList("tags", new ArrayList<>(tags));
            outState.putInt("tagIndex", tagIndex);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the listener so we can send events to the host
            listener = (ReorderDialogListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagViewHolder> {

        /**
         * The context given to the constructor must be a ThemedActivity, or the cast throws
         * ClassCastException.
         */
        ThemedActivity host;

        TagAdapter(Context context) {
            host = (ThemedActivity) context;
        }

        class TagViewHolder extends RecyclerView.ViewHolder {

            final View cellView;
            final View dragIcon;
            final FrameLayout tagContainer;

            TagViewHolder(View v) {
                super(v);
                cellView = v;
                dragIcon = v.findViewById(R.id.reorder_drag_icon);
                tagContainer = (FrameLayout) v.findViewById(R.id.tag_container);
            }
        }

        @Override
        public void onBindViewHolder(final TagViewHolder holder, int position) {

            final String tag = tags.get(position);
            // Fills the row's tag container from the tag text and tagIndex.
            CategoryLayoutBuilder.fillTagView(host, holder.tagContainer, tag, tagIndex);

            // The drag icon and the whole row share one listener, so a long press on either gives
            // the same brief highlight.
            TagLongClickListener longClickListener = new TagLongClickListener(this, holder);
            holder.dragIcon.setOnLongClickListener(longClickListener);
            holder.cellView.setOnLongClickListener(longClickListener);
        }

        @Override
        public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TagViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_reorder_tag, parent, false)
            );
        }

        @Override
        public int getItemCount() {
            // Sized from the live tags list that onMoved reorders.
            return tags.size();
        }
    }
}
