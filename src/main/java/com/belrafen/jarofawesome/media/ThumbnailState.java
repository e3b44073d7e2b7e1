/*
 * Tracks a thumbnail's bitmap, a three-value state code and a set of independent flags that
 * outside code sets and reads. The state code and the flags are not linked: most mark methods
 * change only one flag, while clearAll and markFinished also rewrite the state. The constructors
 * map inputs such as an expired/loaded pair or a result code onto these fields.
 */
package com.belrafen.jarofawesome.media;

import android.graphics.Bitmap;

/** Represents the state of a thumbnail and its associated image bitmap */
public class ThumbnailState {
    /**
     * Only STATE_DONE is public; outside code reaches the other states through the named setters
     * or by passing a raw int to setState.
     */
    public static final int STATE_DONE = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_NONE = 2;
    private Bitmap bitmap;
    private int state;
    private boolean cached = false;
    private boolean loaded = false;
    private boolean failed = false;
    private boolean cancelled = false;
    private boolean placeholder = false;
    private boolean hidden = false;
    private boolean cleared = false;
    private boolean expired = false;
    private boolean finished = false;
    public boolean isCached(){return cached;}
    public boolean isLoaded(){return loaded;}
    public boolean isFailed(){return failed;}
    public boolean isExpired(){return expired;}
    public boolean isFinished(){return finished;}
    public boolean isCancelled(){return cancelled;}
    public boolean isPlaceholder(){return placeholder;}
    public boolean isBitmapNull() { return this.bitmap==null; }
    public boolean isStateNone() { return this.state==STATE_NONE; }
    public boolean isStateDone() { return this.state==STATE_DONE; }
    public boolean isCleared() { return this.cleared; }
    public boolean isHidden() { return this.hidden; }
    public boolean isStateLoading() { return this.state==STATE_LOADING; }
    public Bitmap getBitmap() { return this.bitmap; }
    public void setStateDone(){ this.state=STATE_DONE;}
    public void setStateNone(){ this.state=STATE_NONE;}
    public ThumbnailState(){
        this.bitmap=null;
        this.state=STATE_NONE;
    }
    public ThumbnailState(Bitmap bitmap, int state){
        this.bitmap=bitmap;
        this.state=state;
    }
    /**
     * loaded and failed are always opposite here. isExpired selects the done state; otherwise the
     * state is none.
     */
    public ThumbnailState(boolean isExpired,boolean isLoaded){
        this.bitmap=null;
        this.loaded=isLoaded;
        this.failed=!isLoaded;
        if (isExpired) this.state=STATE_DONE;
        else this.state=STATE_NONE;
    }
    /**
     * Always sets done and expired. Then 11 sets cached, 12 sets loaded, 10 sets no extra flag,
     * and any other code sets failed.
     */
    public ThumbnailState(int resultCode){
        this.state = ThumbnailState.STATE_DONE;
        this.expired=true;
        if (resultCode != 10) {
            if (resultCode == 11) {
                this.cached=true;
            } else if (resultCode == 12) {
                this.loaded=true;
            } else {
                this.failed=true;
            }
        }
    }

    public void setState(int state) { this.state = state; }
    public void setBitmap(Bitmap bitmap) { this.bitmap = bitmap; }
    /**
     * Leaves the state at done, not none, after dropping the bitmap.
     */
    public void clearAll() {
        this.bitmap = null;
        this.state = STATE_DONE;
        this.cleared=true;
    }
    public void cancel(){ this.cancelled=true;}
    public void release() {
    }

    /**
     * Unlike clearAll, this returns the state to none and keeps the bitmap.
     */
    public void markFinished() {
        this.state=STATE_NONE;
        this.finished=true;
    }

    public void markHidden() {
        this.hidden=true;
    }

    public void markLoaded(){ this.loaded=true;}
    public void markPlaceholder(){ this.placeholder=true;}
    public void markCached(){ this.cached=true;}
    public void markFailed(){ this.failed=true;}
    public void markExpired(){ this.expired=true;}

    public void setStateReady() {
        this.state=STATE_DONE;
    }
}
