/*
 * Clears the activated state of the owning listener's row, when posted after a long press.
 */
package com.belrafen.jarofawesome;

class DeactivateTagRunnable implements Runnable {
    final TagLongClickListener owner;

    DeactivateTagRunnable(TagLongClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.holder.cellView.setActivated(false);
    }
}
