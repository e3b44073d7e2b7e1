/*
 * Collapses an expanded cell on click. It brings back the short notes and the compact media row,
 * hides the sections, actions and close button, and clears the clicked view's activated state. A
 * cell counts as expandable when the item's max index exceeds 1 or the item carries a
 * multi-category tag. Once the view changes are made, a ScrollToItemRunnable posted for 50 ms
 * later smooth-scrolls the list to the cell's adapter position.
 */
package com.belrafen.jarofawesome;

import android.os.Handler;
import android.view.View;
import com.belrafen.jarofawesome.media.AweCellViewHolder;
import com.belrafen.jarofawesome.media.ItemRecord;

class CollapseClickListener implements View.OnClickListener
{
  final ActivityAweList.AweListAdapter adapter;
  final AweCellViewHolder cell;
  final ItemRecord item;

  CollapseClickListener( ActivityAweList.AweListAdapter adapter,
                         AweCellViewHolder cell,
                         ItemRecord item )
  {
    this.adapter = adapter;
    this.cell = cell;
    this.item = item;
  }

  @Override public void onClick( View v )
  {
    cell.expanded = false;
    int maxIndex = item.getMaxIndex();
    // Example: a max index of 1 with no multi-category tag is not expandable, so the else branch
    // below only hides the full notes.
    boolean expandable = maxIndex > 1 || item.hasMultiCategoryTag();

    if( item.hasDescription() ) // show the short notes again
    {
      cell.notesShort.setVisibility( View.VISIBLE );
      // show the "more" link if the full notes are visible or the item is expandable
      if( cell.notesFull.getVisibility() == View.VISIBLE || expandable )
      {
        cell.notesMore.setVisibility( View.VISIBLE );
      }
    }

    if( expandable )
    {
      cell.sectionsContainer.setVisibility( View.GONE );
      if( item.hasSources() )
      {
        cell.shortMediaContainer.setVisibility( View.VISIBLE );
      }

      if( item.hasMultiCategoryTag() )
      {
        cell.notesFull.setVisibility( View.GONE );
        cell.notesMore.setVisibility( View.VISIBLE );
      }
    }
    else
    {
      cell.notesFull.setVisibility( View.GONE );
    }

    cell.actionsContainer.setVisibility( View.GONE );
    cell.closeButton.setVisibility( View.GONE );
    v.setActivated( false );

    Handler postActionsHandler = new Handler();
    Runnable postActionsRunnable = new ScrollToItemRunnable( this );
    postActionsHandler.postDelayed( postActionsRunnable, 50L );
  }
}
