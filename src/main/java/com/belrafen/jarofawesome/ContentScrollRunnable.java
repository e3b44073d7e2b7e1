/*
 * Scrolls the activity's list to the vertical scroll offset of the cell, reached through the
 * expand-text listener's truncate runnable.
 */
package com.belrafen.jarofawesome;

class ContentScrollRunnable implements Runnable
{
  final ExpandTextClickListener expandText;

  ContentScrollRunnable( ExpandTextClickListener expandText )
  {
    this.expandText = expandText;
  }

  @Override public void run()
  {
    expandText.truncate.adapter.outerActivity().aweList.scrollTo( 0, expandText.truncate.cell.cellAwe.getScrollY() );
  }
}
