/*
 * Describes an attached file by id, path, numeric type and display name. It picks a drawable for
 * the file lazily, based on its type and the AppSettings entitlement flags. The type predicates
 * delegate to MediaUtils.
 */
package com.belrafen.jarofawesome.media;

import com.belrafen.jarofawesome.R;
import com.belrafen.jarofawesome.utils.AppSettings;
import com.belrafen.jarofawesome.utils.MediaUtils;

public class FileItem {
    private int id=-1;
    private String path=null;
    private int iconRes=0;
    private int fileType = 0;
    private String name = "";
    private boolean iconResolved = false;
    private boolean generic = false;
    public FileItem(int id, String path,int fileType,String fileName){
        this.id=id;
        this.path=path;
        this.fileType=fileType;
        // An empty fileName falls back to the last path segment: '/a/b/c.pdf' becomes 'c.pdf', and
        // a path without '/' is used whole because lastIndexOf returns -1. A null fileName, or a
        // null path in the fallback, throws NullPointerException.
        if (fileName.isEmpty()) {
            this.name=path.substring(path.lastIndexOf("/")+1);
        }else{
            this.name=fileName;
        }
    }
    public int getIcon(){
        // The icon and the generic flag are computed on the first call and cached. Later changes
        // to the entitlement flags do not change them, and isGenericIcon stays false until getIcon
        // has run once.
        if (!iconResolved) {
            if (this.isAudioType()) {
                this.iconRes = R.drawable.ic_audio;
                if (!AppSettings.mmediaEntitled) this.generic=true;
            } else {
                if (this.isCloud()){
                    this.iconRes = AppSettings.mediaFilesEntitled?R.drawable.ic_media_online_file:R.drawable.ic_noimg_cloud_sqr;
                }else{
                    this.iconRes = AppSettings.mediaFilesEntitled?R.drawable.ic_media_file:R.drawable.ic_file;
                    if (!AppSettings.mediaFilesEntitled) this.generic=true;
                }
            }
            iconResolved=true;
        }
        return iconRes;
    }
    public String getName(){ return this.name;}
    public int getFileType(){ return this.fileType;}
    public String getPath(){ return this.path;}
    public int getId(){ return this.id;}
    public boolean isImageType(){ return MediaUtils.isVisualType(this.fileType); }
    public boolean isAudioType(){ return MediaUtils.isAudioType(this.fileType); }
    public boolean isDocType(){ return MediaUtils.isImageType(this.fileType); }
    public boolean isCloud(){ return MediaUtils.isOnlineType(this.fileType); }
    public boolean isTextType(){ return MediaUtils.isFileType(this.fileType); }
    public boolean isArchiveType(){ return MediaUtils.isMediaType(this.fileType); }
    public boolean isVideoType(){ return MediaUtils.isVideoType(this.fileType); }
    public boolean isGenericIcon(){return this.generic;}
}
