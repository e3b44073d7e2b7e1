/*
 * Clears the activated state of the memory row held by the given listener when the delayed post
 * fires.
 */
package com.belrafen.jarofawesome;

class MemoryUnhighlighter implements Runnable {

    private final MemoryLongClickListener listener;

    MemoryUnhighlighter(MemoryLongClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.holder.root.setActivated(false);
    }
}
