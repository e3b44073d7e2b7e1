/*
 * Caches the views of one date statistics row so a RecyclerView adapter can fill the title,
 * counts, icon and background without looking them up again on each bind.
 */
package com.belrafen.jarofawesome.media;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.jarofawesome.R;

public class DateStatsViewHolder extends RecyclerView.ViewHolder {
    public final TextView dateTitle;
    public final TextView altText;
    public final TextView starsCount;
    public final TextView notesCount;
    public final View starIcon;
    public final View separator;
    public final ImageView bgImage;
    public final View rootView;

    /**
     * Each lookup returns null if the inflated layout lacks that id, leaving that field null.
     */
    public DateStatsViewHolder(View itemView) {
        super(itemView);
        // Same reference as the base class itemView, exposed as a final field.
        this.rootView = itemView;
        this.dateTitle = itemView.findViewById(R.id.date_title);
        this.bgImage = itemView.findViewById(R.id.img_bg);
        this.altText = itemView.findViewById(R.id.alt_text);
        this.starsCount = itemView.findViewById(R.id.num_stars);
        this.notesCount = itemView.findViewById(R.id.num_notes);
        this.starIcon = itemView.findViewById(R.id.star);
        this.separator = itemView.findViewById(R.id.separator);
        itemView.findViewById(R.id.stats_container);
    }
}
