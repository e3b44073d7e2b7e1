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
    ActivityAweList list = listener.expandText.truncate.adapter.activity;
    // Uses the same cell as the expanded text, through the truncate runnable, to pick the scroll
    // target.
    list.aweList.j( listener.expandText.truncate.cell.f() );
  }
}
