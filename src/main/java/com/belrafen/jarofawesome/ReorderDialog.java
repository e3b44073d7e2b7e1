/*
 * Shows a drag-to-reorder list and hands the result back to the host activity. Memory mode, filled
 * by setItems, reorders a copy of a list of ItemRecords and on confirm writes a two-digit order
 * code into each record. setReorderData switches to media mode, which reorders three parallel
 * lists of titles, types and audio texts. Each mode has its own adapter and ItemTouchHelper
 * callback that mirror every drag into the backing lists. The host reads the results through the
 * getters after onReorderConfirmed.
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.jarofawesome.media.ItemRecord;
import com.belrafen.jarofawesome.utils.AppSettings;
import com.belrafen.jarofawesome.utils.DateTextHelper;
import com.belrafen.jarofawesome.utils.ImageLoadTask;
import com.belrafen.jarofawesome.utils.MediaUtils;

import java.util.ArrayList;
import java.util.List;

public class ReorderDialog extends BaseDialogFragment {

    interface ReorderListener {
        void onReorderConfirmed(DialogFragment dialog);
    }
    /**
     * Starts true, so a dialog given only setItems runs in memory mode; setReorderData sets it
     * false.
     */
    private boolean memoryMode = true;
    private boolean thumbnailsEnabled = true;
    /**
     * The caller's own list from setItems; only the memory adapter's item count reads it.
     */
    private List<ItemRecord> memories;
    /**
     * Reordered copy that memory mode binds, drags and stamps with order codes on confirm.
     */
    private List<ItemRecord> mediaItems;
    /**
     * Index-aligned with mediaTitles and mediaTypes; onMoved moves entries in all three together.
     */
    private List<String> audioTexts;
    private List<String> mediaTitles;
    private List<Integer> mediaTypes;
    /**
     * Shown as a formatted date above the list only when greater than zero; only setItems sets it.
     */
    private int dateMillis;
    int sortMode;
    private ReorderListener listener;
    private Context context;
    private RecyclerView recyclerView;
    private MemoryReorderAdapter memoryAdapter;
    private MediaReorderAdapter mediaAdapter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        context = requireContext();
        AlertDialog.Builder gp = new AlertDialog.Builder(context);

        View v = View.inflate(context, R.layout.dialog_reorder, null);

        TextView info = (TextView) v.findViewById(R.id.reorder_instructions);
        TextView date = (TextView) v.findViewById(R.id.reorder_date);

        if (dateMillis > 0) {
            date.setText(getString(R.string.reorder_date,DateTextHelper.formatShortDateKey(dateMillis)));
            info.setText(R.string.reorder_instructions_date);
        }
        else {
            date.setVisibility(View.GONE);
            info.setText(R.string.reorder_instructions);
        }

        recyclerView = (RecyclerView) v.findViewById(R.id.dialog_reorder_recycler);

        // The mode must be settled before this point, because each dialog builds only one adapter
        // and one touch helper, and each adapter reads its lists directly.
        if (memoryMode) {
            setupMemoryAdapter();
        }
        else {
            setupMediaAdapter();
        }

        TextView nbutt = (TextView) v.findViewById(R.id.dialog_button_negative);
        nbutt.setText(R.string.cancel);
        nbutt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView pbutt = (TextView) v.findViewById(R.id.dialog_button_positive);
        pbutt.setText(R.string.filter);
        pbutt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (memoryMode) {
                    // Codes count up from the top when sortingDir is 111 and down otherwise. For
                    // three items the non-inverted order gives 02, 01, 00 from top to bottom, and
                    // the inverted one gives 00, 01, 02. With 100 or more items, %02d yields three
                    // digits.
                    boolean inv = AppSettings.sortingDir == 111;
                    for (int j = 0; j < mediaItems.size(); j++) {
                        int index;
                        if (inv) index = j;
                        else index = mediaItems.size() - 1 - j;
                        // Because mediaItems is a shallow copy, the codes land on the same
                        // ItemRecord objects the caller passed to setItems.
                        mediaItems.get(j).setCode(String.format("%02d", index)); //set data code
                    }
                }
                // In media mode nothing is written here; the reordered lists are already the
                // fields the getters return.
                listener.onReorderConfirmed(ReorderDialog.this);
                dialog.dismiss();
            }
        });

        gp.setView(v);

        ConstraintLayout title = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        TextView textView = (TextView) title.findViewById(R.id.dialog_title);
        if (memoryMode) {
            textView.setText(R.string.dialog_reorder_title);
        }
        else {
            textView.setText(R.string.reorder_media_title);
        }
        gp.setCustomTitle(title);

        return gp.create();
    }

    private void setupMediaAdapter() {

        mediaAdapter = new MediaReorderAdapter(getContext());
        recyclerView.setAdapter(mediaAdapter);

        // Only vertical drags are allowed and swiping is off, and getMovementFlags below returns
        // the same vertical drag flags.
        ItemTouchHelper.Callback callback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP| ItemTouchHelper.DOWN, 0) {
            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                return ItemTouchHelper.Callback.makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP | ItemTouchHelper.DOWN);
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return true;
            }

            // True only between onMove and the onMoved call that ItemTouchHelper makes once onMove
            // returns true. The delayed runnable clears the highlight only if it finds the flag
            // false, then resets the flag.
            boolean startedReorder =false;
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                final MediaReorderAdapter.MediaViewHolder holder = (MediaReorderAdapter.MediaViewHolder) viewHolder;
                holder.root.setActivated(true);
                startedReorder = true;
                Handler dummyHandler = new Handler();
                dummyHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(!startedReorder)
                            holder.root.setActivated(false);
                        startedReorder = false;
                    }
                }, 100);
                // Accepting every move makes ItemTouchHelper go on to call onMoved with both
                // positions.
                return true;
            }

            @Override
            public void onMoved(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, 
            		int fromPosition, @NonNull RecyclerView.ViewHolder target, int toPosition, int x, int y) {
        
                startedReorder = false;
                super.onMoved(recyclerView, source, fromPosition, target, toPosition, x, y);

                // The adapter is told first, but the lists below must still be moved, or a later
                // rebind would show the old order.
                mediaAdapter.notifyItemMoved(fromPosition, toPosition);

                // remove then add at the target moves one entry: titles A, B, C moved from 0 to 2
                // become B, C, A.
                String tmp = mediaTitles.remove(fromPosition); //dragged item
                mediaTitles.add(toPosition, tmp);

                //reorder also type list, to keep types in sync with titles
                // If mediaTypes is shorter than mediaTitles, it is first filled with 0, the same
                // default the binder uses for a missing type.
                while (mediaTypes.size() <= Math.max(fromPosition, toPosition))
                    mediaTypes.add(0);
                // fromPosition is an int, so this calls List.remove(int) and removes by index, not
                // by Integer value.
                Integer itemType = mediaTypes.remove(fromPosition); //dragged item
                mediaTypes.add(toPosition, itemType);

                //apply any audio descriptions to correct position
                tmp = audioTexts.remove(fromPosition); //dragged item
                // setReorderData pads audioTexts to at least the title count, so both indices
                // exist here.
                audioTexts.add(toPosition, tmp);
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i) {

            }

            @Override
            public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

            }
        };
        ItemTouchHelper mItemTouchHelper= new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Uses the same drag handling as the media version, but onMoved moves only mediaItems, leaving
     * memories in the caller's order.
     */
    private void setupMemoryAdapter() {

        memoryAdapter = new MemoryReorderAdapter(context);
        recyclerView.setAdapter(memoryAdapter);

        ItemTouchHelper.Callback callback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP| ItemTouchHelper.DOWN, 0) {
            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                return ItemTouchHelper.Callback.makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP | ItemTouchHelper.DOWN);
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return true;
            }

            boolean startedReorder =false;
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                final MemoryReorderAdapter.MemoryViewHolder holder = (MemoryReorderAdapter.MemoryViewHolder) viewHolder;
                holder.root.setActivated(true);
                startedReorder = true;
                Handler dummyHandler = new Handler();
                dummyHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(!startedReorder)
                            holder.root.setActivated(false);
                        startedReorder = false;
                    }
                }, 100);
                return true;
            }

            @Override
            public void onMoved(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, 
            		int fromPosition, @NonNull RecyclerView.ViewHolder target, int toPosition, int x, int y) {
        
                startedReorder = false;
                super.onMoved(recyclerView, source, fromPosition, target, toPosition, x, y);

                memoryAdapter.notifyItemMoved(fromPosition, toPosition);

                ItemRecord tmp = mediaItems.remove(fromPosition); //dragged item
                mediaItems.add(toPosition, tmp);
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i) {

            }

            @Override
            public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

            }
        };
        ItemTouchHelper mItemTouchHelper= new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);
    }

    class MemoryReorderAdapter extends RecyclerView.Adapter<MemoryReorderAdapter.MemoryViewHolder> {

        Context context;
        int thumbSize;

        MemoryReorderAdapter(Context c) {
            // Thumb size is read from AppSettings once, when the adapter is built in
            // onCreateDialog.
            this.thumbSize = AppSettings.minThumbSize;
            this.context = c;
        }

        @Override
        public void onBindViewHolder(final MemoryViewHolder holder, int position) {
            // Rows are bound from the reordered copy, so each position shows the current drag
            // order.
            ItemRecord memory = mediaItems.get(position);
            if(memory.hasIdentifier()) {
                holder.mainText.setText(memory.getKey());
                holder.mainText.setVisibility(View.VISIBLE);
            }
            else {
                holder.mainText.setVisibility(View.GONE);
            }

            if(memory.hasDescription()) {
                holder.subText.setText(memory.getDescription());
                holder.subText.setVisibility(View.VISIBLE);
            }
            else {
                holder.subText.setVisibility(View.GONE);
            }

            if(memory.hasSources()) {

                // INVISIBLE rather than GONE keeps the image's space in the row.
                holder.image.setVisibility(View.INVISIBLE);
                ImageLoadTask task = new ImageLoadTask();
                // The context must be a ThemedActivity; otherwise this cast throws when the first
                // row with sources is bound.
                ThemedActivity act = ((ThemedActivity)context);

                // The primary index picks the loader: 0, 10, 1, 11 and 3 each have their own
                // method. Any other value goes to loadKind at two thirds of the thumb size, so 90
                // becomes 60 in integer math.
                if(memory.getPrimaryIndex() == 0)
                    task.loadImage(act, memory.getFirstPath(), thumbSize, false, true);
                else if(memory.getPrimaryIndex() == 10)
                    task.loadUri(act, memory.getFirstPath(), thumbSize, true);
                else if(memory.getPrimaryIndex() == 1)
                    task.loadPreview(act, memory.getFirstPath(), thumbSize);
                else if(memory.getPrimaryIndex() == 11)
                    task.loadRemote(act, memory.getFirstPath(), thumbSize, true);
                else if(memory.getPrimaryIndex() == 3)
                    task.loadCache(act, memory.getFirstPath(), thumbSize, true);
                else
                    task.loadKind(act, memory.getFirstPath(), thumbSize * 2 / 3, memory.getPrimaryIndex());

                task.disableClick();
                task.execute(holder.image);
            }
            else {
                holder.image.setVisibility(View.GONE);
            }

            // long click briefly highlights the row
            MemoryLongClickListener clickListener = new MemoryLongClickListener(MemoryReorderAdapter.this, holder);
            // Set on both the drag handle and the row, so a long press on either briefly
            // highlights the row.
            holder.dragHandle.setOnLongClickListener(clickListener);
            holder.root.setOnLongClickListener(clickListener);
        }

        @Override
        public MemoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_reorder_memories, parent, false);
            return new MemoryViewHolder(v);
        }

        @Override
        public int getItemCount() {
            // Counts memories rather than mediaItems; the two stay equal in size because drags
            // only move entries.
            return memories.size();
        }

        class MemoryViewHolder extends RecyclerView.ViewHolder {

            final View root;
            final TextView  mainText, subText;
            final ImageView image;
            final View dragHandle;

            MemoryViewHolder(View v) {
                super(v);
                root = v;
                dragHandle = v.findViewById(R.id.reorder_drag_icon);
                mainText = (TextView) v.findViewById(R.id.option_maintext);
                subText = (TextView) v.findViewById(R.id.option_subtext);
                image = (ImageView) v.findViewById(R.id.reorder_img);
            }
        }
    }

    class MediaReorderAdapter extends RecyclerView.Adapter<MediaReorderAdapter.MediaViewHolder> {

        ThemedActivity listener;
        int thumbSize;

        MediaReorderAdapter(Context c) {
            this.thumbSize = AppSettings.minThumbSize;
            // The dialog's context must be a ThemedActivity, or this cast throws while the media
            // adapter is built.
            this.listener = (ThemedActivity) c;
        }

        @Override
        public void onBindViewHolder(final MediaViewHolder holder, int position) {

            String title = mediaTitles.get(position);
            // A type defaults to 0 when mediaTypes is shorter than mediaTitles, the same value
            // onMoved pads with.
            int type = 0;
            if(mediaTypes.size() > position)
                type = mediaTypes.get(position);

            ImageLoadTask task = new ImageLoadTask();
            task.setColored(thumbnailsEnabled);
            //reset because view recycling
            holder.audioText.setVisibility(View.GONE);
            // Types 1 and 11 show the video overlay and every other branch hides it, so a recycled
            // row never keeps a stale icon.
            if(type == 1) {
                task.loadPreview(listener, title, thumbSize);
                holder.videoIcon.setVisibility(View.VISIBLE);
            }
            else if(type == 11) {
                task.loadRemote(listener, title, thumbSize, true);
                holder.videoIcon.setVisibility(View.VISIBLE);
            }
            else {
                holder.videoIcon.setVisibility(View.GONE);

                if(type == 0)
                    task.loadImage(listener, title, thumbSize, false, true);
                else if(type == 3)
                    task.loadCache(listener, title, thumbSize, true);
                else if(type == 10)
                    task.loadUri(listener, title, thumbSize, true);
                else {
                    // Any type not handled above also gets a text label.
                    task.loadKind(listener, title, thumbSize, type);
                    //show text label with display name or audio description
                    holder.audioText.setVisibility(View.VISIBLE);

                    //fall back to the display name when no text is set
                    String text = audioTexts.get(position);
                    // An empty text is replaced by the display name and written back into
                    // audioTexts. The name is then resolved only once, and getAudioTexts returns
                    // it after the dialog closes.
                    if(text.isEmpty()) {
                        text = MediaUtils.getDisplayName(listener,title);
                        audioTexts.remove(position);
                        audioTexts.add(position, text); //set it
                    }

                    holder.audioText.setText(text);
                }
            }

            task.execute(holder.image);

            MediaLongClickListener clickListener = new MediaLongClickListener(MediaReorderAdapter.this, holder);
            holder.dragHandle.setOnLongClickListener(clickListener);
            holder.root.setOnLongClickListener(clickListener);
        }

        @Override
        public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_reorder_media, parent, false);
            return new MediaViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return mediaTitles.size();
        }

        class MediaViewHolder extends RecyclerView.ViewHolder {

            final View root;
            final View dragHandle;
            final ImageView image, videoIcon;
            final TextView audioText;

            MediaViewHolder(View v) {
                super(v);
                root = v;
                dragHandle = v.findViewById(R.id.reorder_drag_icon);
                image = (ImageView) v.findViewById(R.id.reorder_img);
                videoIcon = (ImageView) v.findViewById(R.id.reorder_videoplay);
                audioText = (TextView) v.findViewById(R.id.reorder_audiotext);
            }
        }
    }

    /**
     * Both overridden lifecycle calls also run dismiss() after the superclass call.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing here closes the dialog whenever its view is destroyed or the fragment stops,
        // without calling onReorderConfirmed.
        dismiss();
    }

    @Override
    public void onStop() {
        super.onStop();
        dismiss();
    }

    /**
     * Switches to media mode. The host gets the new order only through the getters, since the
     * dialog works on copies.
     */
    void setReorderData(int sortMode, List<String> titles, List<Integer> types, List<String> audioText, boolean mThumbnails) {
        memoryMode = false;
        this.sortMode = sortMode;
        this.mediaTitles = new ArrayList<>(titles);
        this.mediaTypes = new ArrayList<>(types);
        this.audioTexts = new ArrayList<>(audioText); // copy, so the caller's list is not modified
        //pad so there is a text for every title
        int pad = titles.size() - audioTexts.size();
        if(pad > 0) {
            for(int k=0; k < pad; k++)
                audioTexts.add("");//pad list
        }
        this.thumbnailsEnabled = mThumbnails;
    }

    /**
     * Keeps the caller's list itself for counting and a copy for reordering; no date is shown
     * unless date is greater than zero.
     */
    void setItems(List<ItemRecord> elements, int date) {
        memories = elements;
        dateMillis = date;

        // The copy holds the same ItemRecord objects, so only the order is independent of the
        // caller's list.
        mediaItems = new ArrayList<>(memories); //create a copy
    }

    /**
     * These getters return the live lists, not copies, so they reflect every drag made so far.
     */
    List<String> getMediaTitles() {
        return this.mediaTitles;
    }

    List<ItemRecord> getMediaItems() {
        return mediaItems;
    }

    List<String> getAudioTexts() {
        return audioTexts;
    }


    List<Integer> getMediaTypes() {
        return mediaTypes;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails at attach with a ClassCastException when the host does not implement
            // ReorderListener.
            listener = (ReorderListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement NoticeDialogListener");
        }
    }
}
