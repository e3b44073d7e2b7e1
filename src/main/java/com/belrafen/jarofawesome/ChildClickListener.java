/*
 * Handles a click on the expanded sections container by posting a ScrollToChildRunnable after 50
 * ms, which reaches the cell through the stored ExpandTextClickListener.
 */
package com.belrafen.jarofawesome;

import android.os.Handler;
import android.view.View;

class ChildClickListener implements View.OnClickListener
{
  final ExpandTextClickListener expandText;

  ChildClickListener( ExpandTextClickListener expandText )
  {
    this.expandText = expandText;
  }

  @Override public void onClick( View v )
  {
    // scroll to the cell after a short delay
    Handler postActionsHandler = new Handler();
    postActionsHandler.postDelayed(
        new ScrollToChildRunnable( this ),
        50L );
  }
}
