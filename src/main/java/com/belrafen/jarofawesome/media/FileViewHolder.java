/*
 * Holds the icon and name views of one file row in a RecyclerView, looked up once when the holder
 * is created. Either field is null if the layout lacks its id.
 */
package com.belrafen.jarofawesome.media;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.jarofawesome.R;

public class FileViewHolder extends RecyclerView.ViewHolder {
    public final View rootView;
    public final ImageView fileIcon;
    public final TextView fileName;

    public FileViewHolder(View itemView) {
        super(itemView);
        this.rootView = itemView;
        this.fileIcon = itemView.findViewById(R.id.file_icon);
        this.fileName = itemView.findViewById(R.id.file_name);
    }
}
