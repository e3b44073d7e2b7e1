/*
 * Clears the activated state of the row held by the given MediaLongClickListener when the delayed
 * post fires.
 */
package com.belrafen.jarofawesome;

class MediaUnhighlighter implements Runnable {
    private final MediaLongClickListener listener;

    MediaUnhighlighter(MediaLongClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.holder.root.setActivated(false);
    }
}
