/*
 * Common read-only accessors that ColorItem and PaletteItem both implement.
 */
package com.belrafen.jarofawesome.media;

public interface CellModel {
    int getBgColor();
    int getId();
    String getText();
    int getCount();
    int getFlags();
    boolean isSelectable();
}
