/*
 * Starts MainActivity against server version settings and checks when the update dialog appears,
 * what its button launches, and that an answer arriving after the activity is destroyed shows no
 * dialog. shownFor resets the dialog record and starts a fresh activity for each setting. It waits
 * until OkHttp has no call left, then runs the main looper so that every posted callback has run
 * before any dialog is counted.
 */
package ir.elmezo.q2a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import api.ApiClient;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/** The update check at start, and its rule. */
public class UpdateCheckTest extends AppTestBase {
    @Test
    public void aNewerVersionShowsTheUpdateDialogWhoseButtonDownloads() {
        // A version of 2.0 is newer, so the update dialog is expected.
        server.setVersion(2.0f, "elmezo.apk");
        MainActivity main = start(MainActivity.class, new Intent());
        waitFor(() -> latestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) latestDialog();
        assertEquals("نسخه تازه برنامه منتشر شده است.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main thread before reading the started activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The button opens the direct download URL in a VIEW intent.
        assertEquals(main.getString(R.string.direct_download_url), download.getDataString());
    }

    @Test
    public void showsForANewerVersionOrAMissingOtherApp() {
        // For "elmezo.apk", 2.0 shows the dialog while 1.0 and 0.5 do not; for "com.other.app",
        // 1.0 shows it only while that package is not installed.
        assertTrue(shownFor(2.0f, "elmezo.apk"));
        assertFalse(shownFor(1.0f, "elmezo.apk"));
        assertFalse(shownFor(0.5f, "elmezo.apk"));
        assertTrue(shownFor(1.0f, "com.other.app"));
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.app";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
        assertFalse(shownFor(1.0f, "com.other.app"));
    }

    @Test
    public void anAnswerAfterTheStartScreenIsGoneShowsNoDialog() {
        server.setVersion(2.0f, "elmezo.apk");
        synchronized (server) { // the server answers only once the screen is gone
            Robolectric.buildActivity(MainActivity.class, new Intent()).create().destroy();
        }
        // Lets the delayed answer arrive and its callbacks run after the activity is gone.
        settle();
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog));
    }

    private boolean shownFor(float version, String fileName) {
        server.setVersion(version, fileName);
        // Clears dialogs recorded by earlier calls, so only this start counts.
        ShadowDialog.reset();
        start(MainActivity.class, new Intent());
        Dispatcher calls = ((OkHttpClient) ApiClient.getClient().callFactory()).dispatcher();
        // Both running and queued calls must reach zero, or the version answer may still be in
        // flight.
        waitFor(() -> calls.runningCallsCount() + calls.queuedCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog);
    }
}
