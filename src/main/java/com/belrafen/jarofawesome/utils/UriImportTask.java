/*
 * Clears the temporary card directory and then imports the given Uri, both on a background thread.
 * The context is held weakly, so the task does nothing if the context has already been released.
 */
package com.belrafen.jarofawesome.utils;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public class UriImportTask extends AsyncTask<Void, Void, Void> {

    private WeakReference<Context> contextRef;
    private Uri uri;

    public UriImportTask(Context c, Uri u) {
        this.contextRef = new WeakReference<>(c);
        this.uri = u;
    }

    @Override
    protected Void doInBackground(Void... urls) {

        // Resolved once, so both steps use the same context.
        Context context = contextRef.get();
        if (context!=null) {

            // Clear temp card Directory
            StorageFiles.clearTempDir(context);

            // Import the uri
            BitmapUtils.importUri(context, uri);
        }
        return null;
    }
}
