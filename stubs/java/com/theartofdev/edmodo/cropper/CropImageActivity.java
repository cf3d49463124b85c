// A small working replacement for the image-cropping library, which is not served: the crop
// screen. It shows the picked image and, on the "برش" button, crops it to the requested ratio
// (centered; the whole image if none), writes a JPEG to the cache dir and returns its Uri.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    /** The id of the confirm button, which crops and finishes. */
    public static final int CROP_BUTTON_ID = android.R.id.button1;

    private Bitmap source;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
            source = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (source == null) {
            finish();
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ImageView preview = new ImageView(this);
        preview.setAdjustViewBounds(true);
        preview.setImageBitmap(source);
        Button crop = new Button(this);
        crop.setId(CROP_BUTTON_ID);
        crop.setText("برش");
        crop.setOnClickListener(v -> crop());
        root.addView(crop);
        root.addView(preview, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
    }

    /** Crops the picked image, returns RESULT_OK with the cropped file's Uri, and finishes. */
    public void crop() {
        int w = source.getWidth(), h = source.getHeight();
        int ax = getIntent().getIntExtra(CropImage.EXTRA_ASPECT_X, 0);
        int ay = getIntent().getIntExtra(CropImage.EXTRA_ASPECT_Y, 0);
        int cw = w, ch = h;
        if (ax > 0 && ay > 0) {
            if ((long) w * ay > (long) h * ax)
                cw = Math.max(1, (int) ((long) h * ax / ay));
            else
                ch = Math.max(1, (int) ((long) w * ay / ax));
        }
        Bitmap cropped = Bitmap.createBitmap(source, (w - cw) / 2, (h - ch) / 2, cw, ch);
        File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 95, out);
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }
}
