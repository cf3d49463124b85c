/*
 * Shows the about screen: it sets the activity title, writes the installed version name into a
 * text view and hides the activity's floating action button.
 */
package app.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ir.elmezo.q2a.R;

public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about_us, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(R.string.about_title);
        String versionName;
        try {
            // Reads versionName of this app's own package, with no extra flags.
            versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The text is still set after a failed lookup, and concatenating null shows the word
            // null after the label.
            versionName = null;
            e.printStackTrace();
        }
        // The text view is resolved from the activity rather than from the view passed in.
        TextView ver_text = getActivity().findViewById(R.id.app_ver);
        ver_text.setText("نسخه برنامه : " + versionName);
        // The fab is looked up through getActivity() rather than this view and is hidden for this screen.
        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        fab.setVisibility(View.GONE);
    }
}
