package com.belrafen.jarofawesome;

import android.os.Handler;
import android.view.View;
import com.belrafen.jarofawesome.media.AweCellViewHolder;
import com.belrafen.jarofawesome.media.ItemRecord;

class SwitchClickListener implements View.OnClickListener
{
  final ActivityAweList.AweListAdapter adapter;
  final ItemRecord item;
  final AweCellViewHolder cell;

  SwitchClickListener( ActivityAweList.AweListAdapter adapter, ItemRecord item, AweCellViewHolder cell )
  {
    this.adapter = adapter;
    this.item = item;
    this.cell = cell;
  }

  @Override public void onClick( View v )
  {
    // expandCell runs first, so the delayed scroll sees the layout after the toggle.
    adapter.expandCell( item, cell );
    // restore the scroll position after a short delay
    Handler handler = new Handler();
    Runnable runnable = new RestoreScrollRunnable( this );
    // Posted 50 ms later so the new layout has settled before the scroll position is reapplied.
    handler.postDelayed( runnable, 50L );
  }
}
