/*
 * Models a colored, counted text entry built either from parts or from a database row. It turns
 * its palette index into concrete colors through ColorPalette, choosing light or dark variants
 * from the global AppSettings.darkThemeActive flag at call time.
 */
package com.belrafen.jarofawesome.media;

import android.database.Cursor;

import com.belrafen.jarofawesome.utils.AppSettings;

public class ColorItem implements CellModel {
    private int id=-1;
    private int flags=0;
    private int count=0;
    private String text;
    private int colorIndex = 0;
    private float weight =0f;

    public ColorItem(String text, int count, int colorIndex){
        this.id=-1;
        this.text=text;
        this.count=count;
        this.colorIndex=colorIndex;
    }

    /**
     * Reads columns by position (0 id, 1 text, 2 count, 3 flags, 4 color index), so the query must
     * select them in that order.
     */
    public ColorItem(Cursor cursor){
        this.id=cursor.getInt(0);
        this.text=cursor.getString(1);
        this.count=cursor.getInt(2);
        // Negative counts from the row are clamped to 0. The setter and the text constructor do
        // not clamp.
        if (this.count<0) this.count=0;
        this.flags = cursor.getInt(3);
        this.colorIndex = cursor.getInt(4);
    }

    @Override
    public int getId() { return this.id; }
    @Override
    public int getFlags(){return flags;}
    @Override
    public int getCount(){return this.count;}
    @Override
    public String getText(){return this.text;}
    public float getWeight(){ return this.weight;}
    public int getColorIndex(){return this.colorIndex;}
    @Override
    public boolean isSelectable(){return true;}
    public int getStrokeColor(){ return ColorPalette.getColor200ForTheme(this.colorIndex);}
    public int getMidColor(){ return ColorPalette.getThemePrimaryColor(this.colorIndex); }
    /**
     * Uses the 50 shade in light theme and the 100 shade in dark theme. For example, with index 3
     * and dark theme active the result is getColor100(3, true).
     */
    public int getThemeColor(){
        int color = ColorPalette.getColor50ForTheme(this.colorIndex);
        if (AppSettings.darkThemeActive) color = ColorPalette.getColor100(this.colorIndex, AppSettings.darkThemeActive);
        return color;
    }
    public int getDarkColor(){ return ColorPalette.getColor100(this.colorIndex,AppSettings.darkThemeActive); }

    @Override
    public int getBgColor(){ return ColorPalette.getColor400ForTheme(this.colorIndex); }

    public int getStrokeColorFor(boolean isdark){ return ColorPalette.getColor200(this.colorIndex, isdark);}
    public int getStrokeColorLight(){ return ColorPalette.getColor200(this.colorIndex, false);}
    public void setWeight(float weight){ this.weight = weight;}
    public void setColorIndex(int icolor){this.colorIndex = icolor;}
    public void setCount(int count){ this.count=count;}
    public void setId(int id){ this.id=id;}
    public void setText(String text){ this.text=text; }
}
