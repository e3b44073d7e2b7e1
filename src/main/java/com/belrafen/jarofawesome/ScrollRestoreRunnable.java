/*
 * Posted by ActivateClickListener, this scrolls the activity's list to the vertical scroll offset
 * of the cell view at run time.
 */
package com.belrafen.jarofawesome;

class ScrollRestoreRunnable implements Runnable
{
  final ActivateClickListener listener;

  ScrollRestoreRunnable( ActivateClickListener listener )
  {
    this.listener = listener;
  }

  @Override public void run()
  {
    ActivityAweList activity = listener.adapter.outerActivity();
    activity.aweList.scrollTo( 0, listener.cell.cellAwe.getScrollY() );
  }
}
