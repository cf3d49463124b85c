/*
 * Static page that inflates the rules layout, sets the activity title and hides the activity's
 * floating action button.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ir.elmezo.q2a.R;

public class RulesFragment extends Fragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(R.string.rules);
        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        // The button belongs to the host activity, so it stays hidden until some other code makes
        // it visible again.
        fab.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rules,
                container, false);
    }
}
