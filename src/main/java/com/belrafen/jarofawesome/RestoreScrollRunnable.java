/*
 * Posted after a SwitchClickListener click, this scrolls the activity's list to the vertical
 * scroll offset of that listener's cell view.
 */
package com.belrafen.jarofawesome;

class RestoreScrollRunnable implements Runnable
{
  final SwitchClickListener listener;

  RestoreScrollRunnable( SwitchClickListener listener )
  {
    this.listener = listener;
  }

  @Override public void run()
  {
    ActivityAweList activity = listener.adapter.outerActivity();
    activity.aweList.scrollTo( 0, listener.cell.cellAwe.getScrollY() );
  }
}
