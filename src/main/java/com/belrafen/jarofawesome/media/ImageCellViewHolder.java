/*
 * Holds the image and tick views of one image cell. selectedPosition starts at -1 and, like
 * cellImage, is not final, so outside code may replace it.
 */
package com.belrafen.jarofawesome.media;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.jarofawesome.R;

public class ImageCellViewHolder extends RecyclerView.ViewHolder {
    public final View rootView;
    public ImageView cellImage;
    public final View tickView;
    public int selectedPosition = -1;

    public ImageCellViewHolder(View itemView) {
        super(itemView);
        this.rootView = itemView;
        this.cellImage = itemView.findViewById(R.id.cell_img);
        this.tickView = itemView.findViewById(R.id.tick);
    }
}
