/*
 * Shows the signed-in user's messages in two swipeable tabs, received and sent, each backed by a
 * fragment. onCreate builds the TabLayout, applies a font from assets to the tab labels and
 * attaches a pager adapter. Two listeners keep tab taps and page swipes in step. The adapter reads
 * the userid and token extras from the launching intent and passes both to each fragment it
 * creates, so the activity needs those extras, as MainActivity supplies them.
 */
package ir.elmezo.q2a;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.fragments.MessageInboxFragment;
import app.fragments.SentMessagesFragment;

import utils.LocaleHelper;

import com.google.android.material.tabs.TabLayout;

public class Messages extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context through LocaleHelper, the same way MainActivity does.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    /**
     * A non-static inner class, so its field initialisers can call getIntent. They run when the
     * adapter is constructed in onCreate, and a missing extras bundle would throw there.
     */
    public class MessagesPagerAdapter extends FragmentPagerAdapter {
        final int userId = getIntent().getExtras().getInt("userid");
        final String token = getIntent().getExtras().getString("token");
        /**
         * One Bundle is shared by every fragment this adapter creates, and each gets the same
         * userid and token.
         */
        Bundle args = new Bundle();
        int numOfTabs;

        MessagesPagerAdapter(FragmentManager fm, int numOfTabs) {
            super(fm);
            this.numOfTabs = numOfTabs;
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment;

            // Position 0 is the inbox and 1 is sent messages; any other position returns null
            // before arguments are set. getCount is 2 here, so only these two are requested.
            switch (position) {
                case 0:
                    fragment = new MessageInboxFragment();
                    break;
                case 1:
                    fragment = new SentMessagesFragment();
                    break;
                default:
                    return null;
            }
            args.putInt("userid", userId);
            args.putString("token", token);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public int getCount() {
            return numOfTabs;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        ImageView back = findViewById(R.id.gobackprofile);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls the superclass back handling directly, which closes this screen.
                Messages.super.onBackPressed();
            }
        });

        TabLayout tabLayout = findViewById(R.id.tab_layoutprofile);
        tabLayout.addTab(tabLayout.newTab().setText("دریافت شده"));
        tabLayout.addTab(tabLayout.newTab().setText("ارسال شده"));
        Typeface typeface = Typeface.createFromAsset(getAssets(), "font/iransans.ttf");

        // The tab strip is the TabLayout's first child. Each tab view in it is scanned for
        // TextView children to receive the font, which depends on the library's internal view
        // layout.
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int k = 0; k < tabChildsCount; k++) {
                View tabViewChild = vgTab.getChildAt(k);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(typeface);
                }
            }
        }

        final ViewPager viewPager = findViewById(R.id.pager);
        // The tab count, 2 after the two addTab calls, becomes the page count and matches the two
        // cases in getItem.
        final MessagesPagerAdapter adapter = new MessagesPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
        // Swipes update the selected tab here, and tab taps move the pager in the listener below,
        // keeping both in step.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }

}
