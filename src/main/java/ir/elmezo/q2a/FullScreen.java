/*
 * Shows the image from the launching intent, loaded by Glide into a single ImageView that covers
 * the screen.
 */
package ir.elmezo.q2a;

import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import utils.LocaleHelper;

/**
 * Shows the image whose URL comes under "image_url" over the whole screen.
 */
public class FullScreen extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen);
        ImageView image = findViewById(R.id.image);
        // Glide loads in the background and ties the request to this activity's lifecycle, so it
        // stops when the activity is destroyed.
        Glide.with(this).load(getIntent().getStringExtra("image_url")).into(image);
    }
}
