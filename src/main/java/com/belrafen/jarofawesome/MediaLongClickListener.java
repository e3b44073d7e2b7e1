/*
 * Long-press handler for a media reorder row: it sets the row activated, posts a
 * MediaUnhighlighter to clear it 100 ms later, and returns false.
 */
package com.belrafen.jarofawesome;

import android.os.Handler;
import android.view.View;

class MediaLongClickListener implements View.OnLongClickListener {
    final ReorderDialog.MediaReorderAdapter.MediaViewHolder holder;

    MediaLongClickListener(ReorderDialog.MediaReorderAdapter adapter, ReorderDialog.MediaReorderAdapter.MediaViewHolder holder){
        this.holder = holder;
    }

    @Override
    public boolean onLongClick(View v) {
        holder.root.setActivated(true);
        new Handler().postDelayed(new MediaUnhighlighter(this), 100);
        // Returning false leaves the long press unconsumed.
        return false;
    }
}
