/*
 * Returns a cell's notes to their short form on click. It hides the full notes and close button
 * and shows the short notes and the more link.
 */
package com.belrafen.jarofawesome;

import android.os.Handler;
import android.view.View;
import com.belrafen.jarofawesome.media.AweCellViewHolder;

class ExpandClickListener implements View.OnClickListener
{
  final ActivityAweList.AweListAdapter adapter;
  final AweCellViewHolder holder;

  ExpandClickListener( ActivityAweList.AweListAdapter adapter, AweCellViewHolder holder )
  {
    this.adapter = adapter;
    this.holder = holder;
  }

  @Override public void onClick( View v )
  {
    holder.notesFull.setVisibility( View.GONE );
    holder.closeButton.setVisibility( View.GONE );
    holder.notesShort.setVisibility( View.VISIBLE );
    holder.notesMore.setVisibility( View.VISIBLE );

    // scroll to the cell after a short delay, once the layout has been updated
    Handler postActionsHandler = new Handler();
    // ScrollToHolderRunnable receives this listener and reads the adapter and holder from its
    // fields when it runs.
    Runnable postActionsRunnable = new ScrollToHolderRunnable( this );
    postActionsHandler.postDelayed( postActionsRunnable, 50L );
  }
}
