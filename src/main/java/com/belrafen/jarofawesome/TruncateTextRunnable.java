/*
 * Runs once the short notes have a layout. When they span more than three lines, it tints the tail
 * of the third line, then attaches an ExpandTextClickListener. The fields hold the adapter, cell,
 * item and expandable flag that ExpandTextClickListener later reads through this runnable.
 */
package com.belrafen.jarofawesome;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import com.belrafen.jarofawesome.media.AweCellViewHolder;
import com.belrafen.jarofawesome.media.ItemRecord;
import com.belrafen.jarofawesome.utils.DateTextHelper;

class TruncateTextRunnable implements Runnable
{
  final ActivityAweList.AweListAdapter adapter;
  final AweCellViewHolder cell;
  final String text;
  final SpannableString spannable;
  final String colorHex;
  final boolean expandable;
  final ItemRecord item;

  TruncateTextRunnable( ActivityAweList.AweListAdapter adapter,
                        AweCellViewHolder cell,
                        String text,
                        SpannableString spannable,
                        String colorHex,
                        boolean expandable,
                        ItemRecord item )
  {
    this.adapter = adapter;
    this.cell = cell;
    this.text = text;
    this.spannable = spannable;
    this.colorHex = colorHex;
    this.expandable = expandable;
    this.item = item;
  }

  @Override public void run()
  {
    if( cell.notesShort.getLineCount() > 3 )
    {
      // Line index 2 is the third line; start and end are character offsets into the text.
      int start = cell.notesShort.getLayout().getLineStart( 2 );
      int end = cell.notesShort.getLayout().getLineEnd( 2 );
      int partial = ( end - start ) / 4;
      // Example: if the third line spans offsets 100 to 140, partial is 10 and the search for a
      // space begins at 110; a result of -1 means no space follows.
      start = text.indexOf( " ", start + partial );

      if( start == end ) // space found at the line end: tint the whole third line
      {
        start = cell.notesShort.getLayout().getLineStart( 2 );
      }

      // The bounds check skips a missing space or an end past the text, and the tint is set on a
      // new SpannableString, so the stored spannable is left unchanged.
      if( start > -1 && end <= spannable.length() && start < end )
      {
        SpannableString padded = new SpannableString( spannable );
        padded.setSpan(
            CharacterStyle.wrap(
                new ForegroundColorSpan( DateTextHelper.getTintedColor( colorHex ) ) ),
            start,
            end,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE );
        cell.notesShort.setText( padded );
      }
    }

    if( cell.notesShort.getLineCount() > 3 || expandable )
    { // make the truncated notes expandable on click
      cell.notesShort.setOnClickListener( new ExpandTextClickListener( this ) );
      cell.notesMore.setVisibility( View.VISIBLE );
    }
  }
}
