/*
 * Represents a media reference by URI string, timestamp and type, created either directly or from
 * a database row. An icon is chosen from the type only in the row-based path.
 */
package com.belrafen.jarofawesome.media;

import android.database.Cursor;
import android.net.Uri;

import com.belrafen.jarofawesome.R;

public class MediaItem {
    private String uri;
    private long timestamp;
    private String displayName;
    private int type;
    private int iconRes;

    /**
     * This constructor leaves iconRes at 0 and displayName null.
     */
    public MediaItem(String uri, long timestamp, int type){
        this.uri=uri;
        this.timestamp=timestamp;
        this.type = type;
    }
    public String getFileName(){
        String filename = uri.substring(uri.lastIndexOf("/")+1).replace("%20"," ");
        return (filename.contains("%2F")?filename.substring(filename.lastIndexOf("%2F")+3):filename);
    }
    private void chooseIcon(int type) {
        if (type==10)
            this.iconRes= R.drawable.ic_camera;
        else if (type==11)
            this.iconRes= R.drawable.ic_video_play;
        else if (type==12)
            this.iconRes= R.drawable.ic_audio;
        else
            this.iconRes= R.drawable.ic_media_file;
    }
    public long getTimestamp(){return  this.timestamp;}
    public String getDisplayName(){ return this.displayName;}
    public int getType(){return this.type;}
    public int getIconRes(){return this.iconRes;}
    public String getUriString(){return this.uri;}
    public Uri toUri(){ return Uri.parse(this.uri);}
    public void setTimestamp(long timestamp){this.timestamp=timestamp;}

    public MediaItem(Cursor cursor){
        cursor.getInt(0);
        this.uri=cursor.getString(1);
        this.timestamp=cursor.getLong(2);
        this.type = cursor.getInt(3);
        this.chooseIcon(this.type);
        // Column 4 is optional; with four or fewer columns, displayName stays null.
        if (cursor.getColumnCount()>4)
            this.displayName= cursor.getString(4);
    }
}
