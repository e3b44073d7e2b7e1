/*
 * Shows one image full screen from the "imgPath" extra, which may be a content URI or a file path.
 * The activity closes when the image is tapped or when no extras arrive. The bitmap is loaded
 * synchronously in onCreate through BitmapUtils.loadThumbnail.
 */
package com.belrafen.jarofawesome.utils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.belrafen.jarofawesome.R;

public class FullscreenImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullscreen_img);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // The target size is twice the longer screen side, so 1080×1920 gives 3840 and the decoded
        // bitmap is not too small for the display.
        int mMinimumWidth = Math.max(displaymetrics.widthPixels, displaymetrics.heightPixels)*2;

        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            String imgPath = intent.getExtras().getString("imgPath","");
            ImageView image = findViewById(R.id.fullscreen_img);

            Bitmap imageBitmap;
            // A content URI is parsed into a Uri for the Uri overload; anything else goes to the
            // path overload as a plain string.
            if(DateTextHelper.isContentUri(imgPath))
                imageBitmap = BitmapUtils.loadThumbnail(this, Uri.parse(imgPath), mMinimumWidth, true, false, false).getBitmap();
            else
                imageBitmap = BitmapUtils.loadThumbnail(this, imgPath, mMinimumWidth, true, false, false).getBitmap();

            image.setImageBitmap(imageBitmap);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } else {
            // With no extras there is nothing to show, so the activity closes at once.
            finish();
        }
    }
}
