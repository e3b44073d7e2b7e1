/*
 * Implements CellModel for entries that carry a source id and a color index, built from a database
 * row or from text. It derives theme-aware colors through ColorPalette, and isSelectable always
 * returns false.
 */
package com.belrafen.jarofawesome.media;

import android.database.Cursor;

import com.belrafen.jarofawesome.utils.AppSettings;

public class PaletteItem implements CellModel {
    private int id=-1;
    private int sourceId=-1;
    private int flags=0;
    private int count=0;
    private String text;
    private int colorIndex = 0;

    @Override
    public int getId() { return this.id; }
    @Override
    public int getFlags(){return flags;}
    @Override
    public int getCount(){return this.count;}
    @Override
    public String getText(){return this.text;}
    @Override
    public boolean isSelectable(){return false;}
    public int getPrimaryColor(){ return ColorPalette.getColor50ForTheme(this.colorIndex);}
    @Override
    public int getBgColor(){ return ColorPalette.getColor275ForTheme(this.colorIndex);}
    public int getDarkColor(){ return ColorPalette.getColor100(this.colorIndex,AppSettings.darkThemeActive);}
    public int getSourceId() { return this.sourceId; }

    public void setColorIndex(int icolor){this.colorIndex = icolor;}
    /**
     * Reads columns by position: 0 id, 1 source id, 2 text, 3 count, 4 flags, 5 color index.
     */
    public PaletteItem(Cursor cursor){
        this.id=cursor.getInt(0);
        this.sourceId=cursor.getInt(1);
        this.text=cursor.getString(2);
        this.count=cursor.getInt(3);
        this.flags = cursor.getInt(4);
        this.colorIndex = cursor.getInt(5);
    }

    /**
     * The text-based constructors leave colorIndex and flags at 0 until setColorIndex is called.
     */
    public PaletteItem(String text,int sourceId,int count){
        this.id=-1;
        this.text=text;
        this.sourceId=sourceId;
        this.count=count;
    }

    public PaletteItem(String text,int sourceId){
        this.id=-1;
        this.text=text;
        this.sourceId = sourceId;
        this.count=0;
    }
    /**
     * Uses the same column order as the row constructor, but takes the color index from the caller
     * and never reads column 5.
     */
    public PaletteItem(Cursor cursor,int icolor){
        this.id=cursor.getInt(0);
        this.sourceId=cursor.getInt(1);
        this.text=cursor.getString(2);
        this.count=cursor.getInt(3);
        this.flags = cursor.getInt(4);
        this.colorIndex = icolor;
    }
}
