package com.belrafen.jarofawesome;

import android.os.Handler;
import android.view.View;

class ExpandTextClickListener implements View.OnClickListener
{
  final TruncateTextRunnable truncate;

  ExpandTextClickListener( TruncateTextRunnable runnable )
  {
    truncate = runnable;
  }

  @Override public void onClick( View v )
  {
    truncate.adapter.outerActivity().hideSearchKeyboard();
    truncate.cell.notesShort.setVisibility( View.GONE );
    truncate.cell.notesMore.setVisibility( View.GONE );
    truncate.cell.closeButton.setVisibility( View.VISIBLE );

    // Multi-level or expandable items show their sections; only a single level that is not
    // expandable shows the full notes.
    if( truncate.item.getMaxIndex() != 1 || truncate.expandable )
    {
      truncate.cell.shortMediaContainer.setVisibility( View.GONE );
      truncate.cell.sectionsContainer.setVisibility( View.VISIBLE );
      // Sections are filled only while the container is empty, so repeated expands add no
      // duplicate children.
      if( truncate.cell.sectionsContainer.getChildCount() == 0 )
      { // fill the sections only once
        truncate.adapter.bindSections( truncate.item, truncate.cell );
      }
      // A click on the sections scrolls the list to this cell.
      truncate.cell.sectionsContainer.setOnClickListener( new ChildClickListener( this ) );
    }
    else
    { // single level and not expandable: show the full notes
      truncate.cell.notesFull.setVisibility( View.VISIBLE );
    }

    // restore the scroll position after a short delay, once the layout has been updated
    Handler postActionsHandler = new Handler();
    postActionsHandler.postDelayed(
        new ContentScrollRunnable( this ),
        50L );
  }
}
