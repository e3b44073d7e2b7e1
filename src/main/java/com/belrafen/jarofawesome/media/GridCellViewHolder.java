/*
 * Caches the views of one grid cell, from title, text, image and date through to the action
 * buttons, so a RecyclerView adapter can bind them without repeated lookups.
 */
package com.belrafen.jarofawesome.media;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.jarofawesome.R;

public class GridCellViewHolder extends RecyclerView.ViewHolder {
    public final View rootView;
    public final TextView titleText;
    public final TextView bodyText;
    public final ImageView gridImage;
    public final TextView imgCountText;
    public final TextView dateText;
    public final ImageView privateIcon;
    public final ImageView starIcon;
    public final View actionsView;
    public final ImageView seeIcon;
    public final ImageView editButton;
    public final ImageView reorderButton;
    public final ImageView deleteButton;
    /**
     * Starts at -1 before any position is recorded. Being mutable, it keeps its last value when
     * the holder is recycled.
     */
    public int gridPosition = -1;

    public GridCellViewHolder(View itemView) {
        super(itemView);
        this.rootView = itemView;
        this.titleText = itemView.findViewById(R.id.grid_title);
        this.bodyText = itemView.findViewById(R.id.grid_text);
        this.gridImage = itemView.findViewById(R.id.grid_img);
        this.imgCountText = itemView.findViewById(R.id.grid_img_count);
        this.dateText = itemView.findViewById(R.id.grid_date);
        this.privateIcon = itemView.findViewById(R.id.grid_private);
        this.starIcon = itemView.findViewById(R.id.grid_star);
        this.actionsView = itemView.findViewById(R.id.grid_actions);
        this.seeIcon = itemView.findViewById(R.id.grid_see);
        // The edit, reorder and delete buttons share their ids with the note list cell, so the
        // grid layout must define them under those same ids or these fields are null.
        this.editButton = itemView.findViewById(R.id.cell_awe_edit);
        this.reorderButton = itemView.findViewById(R.id.cell_awe_reorder);
        this.deleteButton = itemView.findViewById(R.id.cell_awe_delete);
    }
}
