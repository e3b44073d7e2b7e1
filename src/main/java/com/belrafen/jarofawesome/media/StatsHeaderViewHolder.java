/*
 * Caches the date, star count, note count, separator, star icon and empty views of a statistics
 * header so an adapter can bind them directly.
 */
package com.belrafen.jarofawesome.media;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.jarofawesome.R;

public class StatsHeaderViewHolder extends RecyclerView.ViewHolder {
    public final View rootView;
    public final TextView dateText;
    public final TextView starsText;
    public final TextView notesText;
    public final TextView separatorText;
    public final View starIcon;
    public final View emptyView;

    /**
     * Lookups run once here; an id missing from the inflated layout leaves its field null.
     */
    public StatsHeaderViewHolder(View itemView) {
        super(itemView);
        this.rootView = itemView;
        this.dateText = itemView.findViewById(R.id.date);
        this.starsText = itemView.findViewById(R.id.num_stars);
        this.notesText = itemView.findViewById(R.id.num_notes);
        this.separatorText = itemView.findViewById(R.id.separator);
        this.starIcon = itemView.findViewById(R.id.star);
        this.emptyView = itemView.findViewById(R.id.empty);
    }
}
