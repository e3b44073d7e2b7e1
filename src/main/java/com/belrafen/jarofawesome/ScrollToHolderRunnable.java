package com.belrafen.jarofawesome;

class ScrollToHolderRunnable implements Runnable
{
  final ExpandClickListener listener;

  ScrollToHolderRunnable( ExpandClickListener listener )
  {
    this.listener = listener;
  }

  @Override public void run()
  {
    // The check skips a missing holder and any adapter position that is zero or negative, so the scroll is
    // called only with a positive value.
    if( listener.holder != null && listener.holder.getAdapterPosition() > 0 )
    {
      ActivityAweList list = listener.adapter.outerActivity();
      list.aweList.smoothScrollToPosition( listener.holder.getAdapterPosition() );
    }
  }
}
