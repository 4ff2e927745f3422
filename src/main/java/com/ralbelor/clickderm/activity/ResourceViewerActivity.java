/*
 * Shows one downloaded resource. Its file name comes from the "INTENT_ACTION_RESOURCE_URL" extra
 * and is looked up in clickderm/resources on external storage, which is created if missing. The
 * lowercased extension picks the handling: pdf hands the path to PDFViewerActivity and finishes;
 * image, video and audio extensions are shown in an ImageView, played in a VideoView, or played
 * with a MediaPlayer that has no view. The checks are independent ifs, so an extension on several
 * lists gets each matching handling.
 */
package com.ralbelor.clickderm.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.ralbelor.clickderm.R;
import com.ralbelor.clickderm.util.IOUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

public class ResourceViewerActivity extends Activity {

    /**
     * Kept as a field so onDestroy can release the player.
     */
    private MediaPlayer mp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.resource_view);

        LinearLayout layout = (LinearLayout)findViewById(R.id.resource_view_layout);

        String itemName = getIntent().getStringExtra("INTENT_ACTION_RESOURCE_URL");

        File resourceDir = new File(Environment.getExternalStorageDirectory(), "clickderm/resources");
        if(!resourceDir.exists()){
            resourceDir.mkdirs();
        }
        // The tag text is used as a path relative to the resources directory.
        File file = new File(resourceDir, itemName);
        // The extension is lowercased in a fixed locale before it is matched against the
        // extension lists.
        String ext = IOUtil.getFileExtension(itemName).toLowerCase(Locale.US);

        if(ext.equalsIgnoreCase("pdf")){
            Intent intent = new Intent(this, PDFViewerActivity.class);
            // The PDF viewer reads the absolute file path from this extra key.
            intent.putExtra("net.sf.andpdf.extra.PDFFILENAME", file.getAbsolutePath());
            startActivity(intent);
            finish();
        }

        // Membership is an exact, case-sensitive list match, so it relies on the extension having
        // been lowercased above.
        if(Arrays.asList(IOUtil.IMAGE_EXTENSIONS).contains(ext)) {
            // Decoded at full size with no sampling; if the file cannot be decoded, decodeFile
            // returns null and the ImageView stays empty.
            Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
            ImageView iv = new ImageView(this);
            iv.setImageBitmap(bmp);
            layout.addView(iv);
        }
        if(Arrays.asList(IOUtil.VIDEO_EXTENSIONS).contains(ext)) {
            VideoView vv = new VideoView(this);
            vv.setVideoPath(file.getAbsolutePath());
            vv.start();
            layout.addView(vv);
        }

        if(Arrays.asList(IOUtil.AUDIO_EXTENSIONS).contains(ext)) {
            try{
                String path = file.getAbsolutePath();
                Uri uri = Uri.parse(path);
                // create() returns an already prepared MediaPlayer
                mp = MediaPlayer.create(this, uri);
                // create returns null when the player cannot be built, and the resulting exception
                // is caught just below.
                mp.start ();
            }catch(Exception e){
                e.printStackTrace();
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the screen ends the playback.
        if (mp != null) {
            // Only an audio resource sets mp, so other resources have nothing to release.
            mp.release();
        }
    }
}
