/*
 * Smooth-scrolls the activity's list to the cell's adapter position, following the chain from the
 * child listener through expand-text to truncate.
 */
package com.belrafen.jarofawesome;

class ScrollToChildRunnable implements Runnable
{
  final ChildClickListener listener;

  ScrollToChildRunnable( ChildClickListener listener )
  {
    this.listener = listener;
  }

  @Override public void run()
  {
    ActivityAweList list = listener.expandText.truncate.adapter.outerActivity();
    list.aweList.smoothScrollToPosition( listener.expandText.truncate.cell.getAdapterPosition() );
  }
}
