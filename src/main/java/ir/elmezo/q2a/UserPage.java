/*
 * Profile screen for the user given by the intent extras "username" and "userid": a header with
 * the name and a back button above three tabs backed by a ViewPager. ProfilePagerAdapter builds
 * the info, posts and replies fragments for positions 0 to 2 and hands each the "userid" argument.
 * The tab strip and the pager are linked both ways, so swiping moves the tab indicator and tapping
 * a tab moves the pager.
 */
package ir.elmezo.q2a;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.fragments.UserPostsFragment;
import app.fragments.UserRepliesFragment;

import com.google.android.material.tabs.TabLayout;

import utils.LocaleHelper;

public class UserPage extends androidx.appcompat.app.AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped by LocaleHelper before the activity uses it, so this
        // activity's resources are resolved through the wrapped context.
        super.attachBaseContext(LocaleHelper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_page);
        ImageView gobackprofile = findViewById(R.id.gobackprofile);
        gobackprofile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        final TabLayout tabLayout = findViewById(R.id.tab_layoutprofile);
        // Tabs are added in the same order as adapter positions 0, 1 and 2, so a tab's index
        // equals its page index.
        tabLayout.addTab(tabLayout.newTab().setText("اطلاعات کاربر"));
        tabLayout.addTab(tabLayout.newTab().setText("سوالات کاربر"));
        tabLayout.addTab(tabLayout.newTab().setText("پاسخ های کاربر"));
        Typeface typeface = Typeface.createFromAsset(getAssets(),"font/iransans.ttf");

        // The asset font is applied by walking the TabLayout's view tree: its first child holds
        // one view per tab, and every TextView inside each gets the typeface. This must run after
        // the tabs are added, or there would be no tab views to walk.
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(typeface);
                }
            }
        }
        final ViewPager pager = findViewById(R.id.pager);
        Bundle extras = getIntent().getExtras();
        String username = extras.getString("username");
        TextView usernameview = findViewById(R.id.username);
        usernameview.setText(username);
        // The page count is taken from the tab count, 3 here, so the adapter is only asked for
        // positions 0 to 2.
        final ProfilePagerAdapter adapter = new ProfilePagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        pager.setAdapter(adapter);
        pager.setCurrentItem(0);
        // This listener moves the tabs when the pager is swiped; the tab listener below moves the
        // pager when a tab is tapped.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                pager.setCurrentItem(tab.getPosition());
            }
        });
    }

    public class ProfilePagerAdapter extends FragmentPagerAdapter {
        /**
         * Read once when the adapter is constructed, from the enclosing activity's intent; a
         * missing "userid" extra reads as 0.
         */
        final int userId = getIntent().getExtras().getInt("userid");
        /**
         * One Bundle instance is shared by every fragment this adapter creates, and it holds only
         * the "userid" value.
         */
        Bundle args = new Bundle();
        int pageCount;
        ProfilePagerAdapter(FragmentManager fm, int pageCount) {
            super(fm);
            this.pageCount = pageCount;
        }
        @Override
        public int getCount() {
            return pageCount;
        }
        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = new UserInfoFragment();
                    break;
                case 1:
                    fragment = new UserPostsFragment();
                    break;
                case 2:
                    fragment = new UserRepliesFragment();
                    break;
                default:
                    // Positions outside 0 to 2 return null without touching args.
                    return null;
            }
            args.putInt("userid", userId);
            fragment.setArguments(args);
            return fragment;
        }
    }
}
