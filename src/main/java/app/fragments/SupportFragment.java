/*
 * Support screen that sets the activity title and wires three buttons. The money button shows an
 * HTML string resource with clickable links. One button opens the app's store page in a viewer,
 * and the other shares a text with that link through the system chooser. It also hides the
 * activity's floating button, which the post list screen turns back on while scrolling.
 */
package app.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ir.elmezo.q2a.R;

public class SupportFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hemayat, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getActivity().setTitle(R.string.hemayat_us);

        Button bazaarButton = getView().findViewById(R.id.bazaar_rate);
        Button shareButton = getView().findViewById(R.id.i_share_it);
        Button moneyButton = getView().findViewById(R.id.money_btn);

        // Html.fromHtml turns the resource's markup into styled text, and LinkMovementMethod makes
        // its links respond to taps.
        moneyButton.setText(Html.fromHtml(getString(R.string.nav_hemayat_money_btn)));
        moneyButton.setMovementMethod(LinkMovementMethod.getInstance());

        bazaarButton.setOnClickListener(v -> {
            Uri uri = Uri.parse("https://cafebazaar.ir/app/ir.elmezo.q2a/?l=fa");
            Intent goToBazaar = new Intent(Intent.ACTION_VIEW, uri);
            // ACTION_VIEW with the store address lets the system pick an app that can open it.
            startActivity(goToBazaar);
        });

        shareButton.setOnClickListener(v -> {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, "پرسش و پاسخ");
            share.putExtra(Intent.EXTRA_TEXT, "یک برنامه فوق العاده آموزشی،دانلود کنید و لذت ببرید : \n" + " https://cafebazaar.ir/app/ir.elmezo.q2a/?l=fa");
            // The chooser makes the user pick a target app each time rather than reusing a
            // default.
            startActivity(Intent.createChooser(share, "اشتراک گذاری با"));
        });

        // The floating button belongs to the activity layout, so it stays hidden until another
        // screen shows it again.
        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        fab.setVisibility(View.GONE);
    }
}
