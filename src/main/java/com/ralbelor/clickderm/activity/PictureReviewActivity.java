/*
 * Lets the user frame a photo and returns the cropped part. The image named by the "EXTRA_URI"
 * extra is read into memory, decoded at a reduced sample size aimed at a square the size of the
 * screen's shorter side, and shown in a zoomable TouchImageView. When the view reports that it has
 * been measured, a bounding-box view is sized to the image, clamped to the display area. OK crops
 * the view's drawing cache to that box, writes it as a JPEG to a fixed cache file, and returns the
 * file URI together with the incoming "EXTRA_ID". Cancel, or any failure, finishes without setting
 * a result.
 */
package com.ralbelor.clickderm.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.ralbelor.clickderm.R;
import com.ralbelor.clickderm.util.ActivityUtil;
import com.ralbelor.clickderm.view.TouchImageView;
import com.crittercism.app.Crittercism;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PictureReviewActivity extends Activity  {

    private Button btnOk, btnCancel;
    private Bitmap mBitmap;
    private TouchImageView mImageView; // Original image to crop
    private FrameLayout mDisplayLayout; // Display ImageView bounding box
    private View mResultView; // ImageView bounding box
    /**
     * Defaults to -1 when the caller sent no "EXTRA_ID"; it is returned unchanged so the caller
     * can match the result to its request.
     */
    private int mId; // id of media have taken


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.picture_review);

        // Get ID
        mId = getIntent().getIntExtra("EXTRA_ID", -1);

        // initView must run first: runResizeImage writes into mImageView, which is only assigned
        // there.
        initView();
        runResizeImage();

    }

    private void initView() {

        mDisplayLayout = (FrameLayout)findViewById(R.id.display_layout);
        mImageView = (TouchImageView)findViewById(R.id.image);
        mResultView = findViewById(R.id.view_bound);
        btnOk = (Button)findViewById(R.id.ok);
        btnCancel = (Button)findViewById(R.id.cancel);


        // The callback runs once the image view has measured itself; actW and actH are then read
        // from that view to size the crop box.
        mImageView.setMeasure(
                new Measure() {

                    @Override
                    public void doneMeasure() {
                        int w = mImageView.actW;
                        int h = mImageView.actH;
                        int s_w = mDisplayLayout.getMeasuredWidth();
                        int s_h = mDisplayLayout.getMeasuredHeight();
                        // Each side is clamped separately to the layout. Example: an image
                        // 1200x800 in a 1080x1500 layout gives a centred box of 1080x800.
                        if(w > s_w){
                            w = s_w;
                        }
                        if(h > s_h){
                            h = s_h;
                        }
                        mResultView.setLayoutParams(new FrameLayout.LayoutParams(w, h, Gravity.CENTER));
                    }

                }
        );

        btnOk.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            // The drawing cache holds the view as it is currently drawn, so the
                            // crop reflects the user's zoom and pan rather than the decoded
                            // bitmap.
                            mImageView.setDrawingCacheEnabled(true);
                            Bitmap cachedBitmap = mImageView.getDrawingCache();
                            // A negative left or top is raised to 0 because Bitmap.createBitmap
                            // rejects a negative origin; right and bottom keep the box's own
                            // values, so the width shrinks. Example: a box from -20 to 1060
                            // becomes 0 to 1060, 1060 wide.
                            int left = mResultView.getLeft()<0?0:mResultView.getLeft();
                            int top = mResultView.getTop()<0?0:mResultView.getTop();
                            Rect rec = new Rect(left, top, mResultView.getRight(), mResultView.getBottom());
                            int w = rec.width();
                            int h = rec.height();
                            // When the box runs past the cached bitmap, that dimension is cut at the
                            // bitmap's edge.
                            if(rec.left + rec.width() > cachedBitmap.getWidth()){
                                // Example: a 1080-wide cache with left 40 and width 1060 gives w =
                                // 1080 - 40 = 1040.
                                w = cachedBitmap.getWidth() - rec.left;
                            }
                            if(rec.top + rec.height() > cachedBitmap.getHeight()){
                                h = cachedBitmap.getHeight() - rec.top;
                            }
                            Bitmap dst = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                            RectF rectf = new RectF(rec.left, rec.top, w, w);
                            Canvas canvas = new Canvas(dst);
                            Path roundedRectPath = new Path();
                            roundedRectPath.addRect(rectf, Path.Direction.CW);
                            canvas.clipPath(roundedRectPath);
                            canvas.drawBitmap(cachedBitmap, new Rect(0, 0, cachedBitmap.getWidth(), cachedBitmap.getHeight()), new Rect(0, 0, w, h), new Paint());
                            Matrix m = new Matrix();
                            m.postScale(1, 1);
                            // This bitmap, cut straight from the cache at the box origin with an
                            // identity scale, is the one that is saved. A zero or negative w or h
                            // makes createBitmap throw, which lands in the catch below.
                            dst = Bitmap.createBitmap(cachedBitmap, rec.left, rec.top, w, h, m, true);

                            // Get a URI representation
                            Uri imageUri = getImageUri(PictureReviewActivity.this, dst);
                            // A null URI is turned into an exception so this case follows the same
                            // logging path as other failures.
                            if(imageUri == null) {
                                throw new IOException("The picture could not be written");
                            }

                            Intent result = new Intent();

                            // Send the URI to the caller
                            result.putExtra("EXTRA_BITMAP", imageUri);
                            result.putExtra("EXTRA_ID", mId);

                            // The result is only set after the file is written; if any earlier
                            // step throws, this line is skipped.
                            setResult(RESULT_OK, result);
                        }
                        catch(Exception e) {
                            // Failures are printed and reported to the crash-reporting library. No
                            // result is set, so the caller gets the default RESULT_CANCELED.
                            e.printStackTrace();
                            Crittercism.logHandledException(e);
                        }

                        // Runs on both the success and the failure path, so OK always closes the
                        // screen.
                        finish();
                    }

                }
        );

        btnCancel.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Finishing without setResult leaves the result as RESULT_CANCELED.
                        finish();

                    }

                }
        );

    }

    private void runResizeImage() {
        try {

            // Any failure while opening or decoding the image ends in the catch below and leaves
            // the view without a bitmap.
            Uri imageUri = getIntent().getParcelableExtra("EXTRA_URI");

            InputStream inStream = new BufferedInputStream(getContentResolver().openInputStream(imageUri));

            // Slurp up all of the data in the input stream into a byte buffer.
            byte[] byteBuffer = new byte[0];
            byte[] tempBuffer = new byte[1024];
            int total = 0;
            int read;
            // read returns -1 only at end of stream; a zero-length read is skipped below.
            while((read = inStream.read(tempBuffer)) > -1) {

                // If nothing was read, don't bother processing it.
                if(read != 0) {

                    // Allocate a buffer with space for the byte currently being read.
                    // If the buffer was previously allocated, copy the new buffer
                    // into the old buffer.
                    if((total + read) > byteBuffer.length) {
                        // The buffer grows to twice the needed size to limit reallocations.
                        // Example: reading 1024-byte chunks, the first makes it 2048, the second
                        // fits exactly, and the third grows it to 6144.
                        byte[] newBuf = new byte[(total + read) * 2];
                        System.arraycopy(byteBuffer, 0, newBuf, 0, total);
                        byteBuffer = newBuf;
                    }
                    System.arraycopy(tempBuffer, 0, byteBuffer, total, read);
                    // Keep track of how many bytes have been read.
                    total += read;

                }

            }
            // All data is now in byteBuffer; both decodes below read from memory instead of
            // reopening the stream.
            inStream.close();

            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills in the image's width and height without allocating
            // pixels, which the sample-size calculation needs.
            options.inJustDecodeBounds = true;
            // total is passed instead of byteBuffer.length because the doubled buffer has unused
            // space at its end.
            BitmapFactory.decodeByteArray(byteBuffer, 0, total, options);
            int inWidth = ActivityUtil.getScreenWidth(this);
            int inHeight = ActivityUtil.getScreenHeight(this);
            // The target becomes a square on the screen's shorter side. Example: a 1080x1920
            // screen gives a 1080x1080 target.
            if(inWidth < inHeight){
                inHeight = inWidth;
            }
            else {
                inWidth = inHeight;
            }
            options.inSampleSize = ActivityUtil.calculateInSampleSize(options, inWidth, inHeight);
            options.inPurgeable = true;
            options.inInputShareable = true;
            // Must be reset to false, or the second decode would again return only the bounds and
            // no bitmap.
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            mBitmap = BitmapFactory.decodeByteArray(byteBuffer, 0, total, options);
            mImageView.setImageBitmap(mBitmap);
            // The user can zoom in up to four times before cropping.
            mImageView.setMaxZoom(4f);

        } catch (Exception e) {
            e.printStackTrace();
            Crittercism.logHandledException(e);
        }
    }

    /**
     * Writes the bitmap at JPEG quality 100 to a fixed file name in the external cache, so each
     * save replaces the previous one, and returns its file URI, or null if any step throws.
     */
    private Uri getImageUri(Context inContext, Bitmap inImage) {

        File outFile = null;
        Uri imageUri = null;

        try {

            // Create file
            outFile = new File(inContext.getExternalCacheDir(), "camera2.jpg");
            // Creates the cache directory if it is missing, since FileOutputStream does not create
            // parent directories.
            outFile.getParentFile().mkdirs();

            // Export
            FileOutputStream fOut = new FileOutputStream(outFile);

            try {
                inImage.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.flush();
            } finally {
                // Closed in finally so the file handle is released even if compress or flush
                // throws.
                fOut.close();
            }

            // Get the URI from the file object
            imageUri = Uri.fromFile(outFile);
        }
        catch(Exception e) {
            e.printStackTrace();
            // Returns null on failure; the caller then ends without a result.
            imageUri = null;
        }

        return imageUri;

    }

    /**
     * The callback handed to the image view through setMeasure; doneMeasure is where the crop box
     * is sized after layout.
     */
    public interface Measure{
        public void doneMeasure();
    }
}
