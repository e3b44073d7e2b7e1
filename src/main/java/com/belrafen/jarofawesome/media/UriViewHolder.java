/*
 * Holds the icon, note title, file name and preview views of one URI row, looked up once from the
 * item view. It keeps no separate field for the root view.
 */
package com.belrafen.jarofawesome.media;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.jarofawesome.R;

public class UriViewHolder extends RecyclerView.ViewHolder {
    public final ImageView uriIcon;
    public final TextView noteTitle;
    public final TextView fileName;
    public final View uriPreview;

    public UriViewHolder(View itemView) {
        super(itemView);
        this.uriIcon = itemView.findViewById(R.id.uri_icon);
        this.noteTitle = itemView.findViewById(R.id.note_title);
        this.fileName = itemView.findViewById(R.id.file_name);
        this.uriPreview = itemView.findViewById(R.id.uri_preview);
    }
}
