package com.belrafen.jarofawesome;

import android.os.Handler;
import android.view.View;
import com.belrafen.jarofawesome.media.AweCellViewHolder;
import com.belrafen.jarofawesome.media.ItemRecord;

class ActivateClickListener implements View.OnClickListener
{
  final ActivityAweList.AweListAdapter adapter;
  final ItemRecord item;
  final AweCellViewHolder cell;

  ActivateClickListener( ActivityAweList.AweListAdapter adapter, ItemRecord item, AweCellViewHolder cell )
  {
    this.adapter = adapter;
    this.item = item;
    this.cell = cell;
  }

  @Override public void onClick( View v )
  {
    // expandCell runs before the delayed scroll so the restored offset matches the updated cell.
    adapter.expandCell( item, cell );
    // restore the scroll position after a short delay
    Handler handler = new Handler();
    Runnable runnable = new ScrollRestoreRunnable( this );
    handler.postDelayed( runnable, 50L );
  }
}
