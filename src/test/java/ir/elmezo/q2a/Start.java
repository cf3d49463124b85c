/*
 * Starts MainActivity, waits until the home list shows titles, then draws the whole window into a
 * bitmap and writes it as PNG to target/home.png, relative to the working directory. Finally it
 * prints the path and each shown title. NATIVE graphics mode makes drawing produce real pixels,
 * and the qualifiers fix the screen size.
 */
package ir.elmezo.q2a;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * README's start command: MainActivity in Robolectric against the forum replacement server. It writes
 * target/home.png and prints the titles that the home list shows. Not a test (no *Test name).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class Start extends AppTestBase {
    @Test
    public void start() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The home fragment fills its list after the server answers, so titles are read only once
        // there are some.
        waitFor(() -> !rows(home.getView().findViewById(R.id.myrecycler), R.id.title).isEmpty());
        List<String> titles = rows(home.getView().findViewById(R.id.myrecycler), R.id.title);
        View screen = main.getWindow().getDecorView();
        // 822 by 1462 pixels is 411dp by 731dp at the xhdpi scale of 2, so the layout matches the
        // configured screen.
        screen.measure(View.MeasureSpec.makeMeasureSpec(822, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1462, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 822, 1462);
        Bitmap picture = Bitmap.createBitmap(822, 1462, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File out = new File("target/home.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // A quality of 100 is ignored for the lossless PNG format.
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Home screen written to " + out.getAbsolutePath());
        for (String title : titles) {
            System.out.println(title);
        }
    }
}
