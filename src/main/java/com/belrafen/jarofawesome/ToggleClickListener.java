/*
 * Toggles a cell's actions row and close button on click, using the clicked view's activated state
 * as the open flag. The search keyboard and the share and save controls are hidden first in both
 * cases.
 */
package com.belrafen.jarofawesome;

import android.os.Handler;
import android.view.View;
import com.belrafen.jarofawesome.media.AweCellViewHolder;

class ToggleClickListener implements View.OnClickListener
{
  final ActivityAweList.AweListAdapter adapter;
  final AweCellViewHolder cell;

  ToggleClickListener( ActivityAweList.AweListAdapter adapter, AweCellViewHolder cell )
  {
    this.adapter = adapter;
    this.cell = cell;
  }

  @Override public void onClick( View v )
  {
    adapter.outerActivity().hideSearchKeyboard();
    adapter.outerActivity().hideShareSave();
    // Only opening schedules the delayed ToggleScrollRunnable; closing hides the views and returns
    // without scrolling.
    if( v.isActivated() )
    {
      cell.actionsContainer.setVisibility( View.GONE );
      cell.closeButton.setVisibility( View.GONE );
      v.setActivated( false );
    }
    else
    {
      cell.actionsContainer.setVisibility( View.VISIBLE );
      cell.closeButton.setVisibility( View.VISIBLE );
      v.setActivated( true );

      // restore the scroll position after a short delay, once the layout has been updated
      Handler postActionsHandler = new Handler();
      Runnable postActionsRunnable = new ToggleScrollRunnable( this );
      postActionsHandler.postDelayed( postActionsRunnable, 50L );
    }
  }
}
