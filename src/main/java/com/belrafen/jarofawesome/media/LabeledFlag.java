/*
 * Immutable pair of a text label and a selection flag, both fixed at construction and read through
 * getters.
 */
package com.belrafen.jarofawesome.media;

public class LabeledFlag {
    private String label="";
    private boolean selected=false;

    public LabeledFlag(String label,boolean selected){
        this.label=label;
        this.selected=selected;
    }
    public String getLabel(){return this.label;}
    public boolean isSelected(){return this.selected;}
}
