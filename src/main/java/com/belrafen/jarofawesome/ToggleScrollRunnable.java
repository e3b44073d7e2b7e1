/*
 * After a ToggleClickListener opens a cell, this scrolls the activity's list to the vertical
 * scroll offset of that cell's view.
 */
package com.belrafen.jarofawesome;

class ToggleScrollRunnable implements Runnable
{
  final ToggleClickListener listener;

  ToggleScrollRunnable( ToggleClickListener listener )
  {
    this.listener = listener;
  }

  @Override public void run()
  {
    ActivityAweList activity = listener.adapter.outerActivity();
    activity.aweList.scrollTo( 0, listener.cell.cellAwe.getScrollY() );
  }
}
