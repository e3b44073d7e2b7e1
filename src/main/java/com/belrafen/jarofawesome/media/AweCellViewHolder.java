/*
 * Holds the view references of one note cell in a RecyclerView so a binder can fill and toggle
 * them without repeated lookups. The constructor resolves every final view field once through
 * findViewById on the item view. The non-final fields below carry per-cell state that outside code
 * reads and writes between bindings. Because holders are recycled, that mutable state carries over
 * from one binding to the next unless it is reset.
 */
package com.belrafen.jarofawesome.media;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.jarofawesome.R;

public class AweCellViewHolder extends RecyclerView.ViewHolder {

    /**
     * Same object as the base class itemView, kept under its own name.
     */
    public final View rootView;
    public final LinearLayout bgSpace;
    public final View cellAwe;
    public final TextView titleText;
    public final ImageView privateIcon;
    public final ImageView superIcon;
    public final TextView dateText;
    public final FrameLayout mosaicContainer;
    public final ConstraintLayout mediaContainer;
    public final ImageView notePic;
    public final ImageView videoPlayIcon;
    public final TextView mediaTitle;
    public final TextView notesShort;
    public final TextView notesMore;
    public final TextView notesFull;
    public final View tagScroll;
    public final LinearLayout catTagsContainer;
    public final LinearLayout tagContainer;
    public final View sharedBy;
    public final LinearLayout actionsContainer;
    public final ImageView cellInList;
    public final ImageView editButton;
    public final ImageView reorderButton;
    public final ImageView deleteButton;
    public final ImageView shareButton;
    public final ImageView closeButton;
    public final View shortContainer;
    public final View shortMediaContainer;
    public final LinearLayout sectionsContainer;
    public final TextView shortImgCount;



    /**
     * Mutable state starts here. Unlike the view fields these are not final and keep whatever
     * value the last binding left, since RecyclerView reuses holders across positions.
     */
    public boolean checked;
    /**
     * Starts as an empty string rather than null, so callers can call String methods on it before
     * anything is assigned.
     */
    public String summaryText = "";
    public boolean bound;
    public boolean hasMosaic;
    /**
     * Null until assigned from outside, since nothing in the constructor sets it.
     */
    public ViewGroup parentGroup = null;
    public boolean expanded = false;
    /**
     * The constructor sets neither contentView nor frameContainer, so both stay null until
     * assigned.
     */
    public View contentView;
    public FrameLayout frameContainer;

    /**
     * Expects itemView to be inflated from a layout that holds these ids. findViewById returns
     * null for any id not present in that hierarchy, so the matching field is then null and must
     * be checked before use.
     */
    public AweCellViewHolder(View itemView) {
        super(itemView);
        this.rootView = itemView;
        this.bgSpace = itemView.findViewById(R.id.bg_space);
        this.cellAwe = itemView.findViewById(R.id.cell_awe);
        this.titleText = itemView.findViewById(R.id.cell_awe_title);
        this.privateIcon = itemView.findViewById(R.id.cell_awe_private);
        this.superIcon = itemView.findViewById(R.id.cell_awe_super);
        this.dateText = itemView.findViewById(R.id.cell_awe_fecha);
        this.mosaicContainer = itemView.findViewById(R.id.short_mosaic_container);
        this.mediaContainer = itemView.findViewById(R.id.cell_awe_media_container);
        this.notePic = itemView.findViewById(R.id.note_pic);
        this.videoPlayIcon = itemView.findViewById(R.id.note_pic_videoplay);
        this.mediaTitle = itemView.findViewById(R.id.media_title);
        this.notesShort = itemView.findViewById(R.id.cell_awe_notes_short);
        this.notesMore = itemView.findViewById(R.id.cell_awe_notes_more);
        this.notesFull = itemView.findViewById(R.id.cell_awe_notes_full);
        this.tagScroll = itemView.findViewById(R.id.awe_tag_scroll);
        this.catTagsContainer = itemView.findViewById(R.id.cell_awe_cattags_container);
        this.tagContainer = itemView.findViewById(R.id.cell_awe_tags);
        this.sharedBy = itemView.findViewById(R.id.cell_awe_shared_by);
        this.actionsContainer = itemView.findViewById(R.id.cell_awe_actions);
        this.cellInList = itemView.findViewById(R.id.cell_in_list);
        this.editButton = itemView.findViewById(R.id.cell_awe_edit);
        this.reorderButton = itemView.findViewById(R.id.cell_awe_reorder);
        this.deleteButton = itemView.findViewById(R.id.cell_awe_delete);
        this.shareButton = itemView.findViewById(R.id.cell_awe_button_share);
        this.closeButton = itemView.findViewById(R.id.cell_awe_button_close);
        this.shortContainer = itemView.findViewById(R.id.short_container);
        this.shortMediaContainer = itemView.findViewById(R.id.short_media_container);
        this.sectionsContainer = itemView.findViewById(R.id.sections_container);
        this.shortImgCount = itemView.findViewById(R.id.short_img_count);
    }
}
