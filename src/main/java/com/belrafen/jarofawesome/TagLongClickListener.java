/*
 * Briefly highlights a reorder row on a long press: it sets the row activated and posts
 * DeactivateTagRunnable, which clears the highlight after 100 ms.
 */
package com.belrafen.jarofawesome;

import android.os.Handler;
import android.view.View;

class TagLongClickListener implements View.OnLongClickListener {
    final ReorderTagsDialog.TagAdapter.TagViewHolder holder;

    TagLongClickListener(ReorderTagsDialog.TagAdapter adapter, ReorderTagsDialog.TagAdapter.TagViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public boolean onLongClick(View v) {
        holder.cellView.setActivated(true);
        new Handler().postDelayed(new DeactivateTagRunnable(this), 100);
        // Returning false leaves the long click unconsumed.
        return false;
    }
}
