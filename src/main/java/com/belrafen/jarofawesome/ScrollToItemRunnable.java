/*
 * Smooth-scrolls the activity's list to the collapsed cell's adapter position, read when the
 * runnable runs rather than when it is posted.
 */
package com.belrafen.jarofawesome;

class ScrollToItemRunnable implements Runnable
{
  final CollapseClickListener listener;

  ScrollToItemRunnable( CollapseClickListener listener )
  {
    this.listener = listener;
  }

  @Override
  public void run()
  {
    ActivityAweList activity = listener.adapter.outerActivity();
    activity.aweList.smoothScrollToPosition( listener.cell.getAdapterPosition() );
  }
}
