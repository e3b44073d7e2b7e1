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
    // The check skips a missing holder and any value of f() that is zero or negative, so j is
    // called only with a positive value.
    if( listener.holder != null && listener.holder.f() > 0 )
    {
      ActivityAweList list = listener.adapter.activity;
      list.aweList.j( listener.holder.f() );
    }
  }
}
