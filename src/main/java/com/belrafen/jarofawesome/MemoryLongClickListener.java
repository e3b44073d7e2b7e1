/*
 * Long-press handler for a memory reorder row: it activates the row, posts a MemoryUnhighlighter
 * to clear it after 100 ms, and returns false so the press is not consumed.
 */
package com.belrafen.jarofawesome;

import android.os.Handler;
import android.view.View;

class MemoryLongClickListener implements View.OnLongClickListener {

    final ReorderDialog.MemoryReorderAdapter.MemoryViewHolder holder;

    MemoryLongClickListener(ReorderDialog.MemoryReorderAdapter adapter, ReorderDialog.MemoryReorderAdapter.MemoryViewHolder holder){
        this.holder = holder;
    }

    @Override
    public boolean onLongClick(View v) {
        holder.root.setActivated(true);
        new Handler().postDelayed(new MemoryUnhighlighter(this), 100);
        return false;
    }
}
