package ir.elmezo.q2a;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.m_2;
import androidx.fragment.app.t_2;
import androidx.viewpager.widget.ViewPager;

import app.fragments.UserPostsFragment;
import app.fragments.UserRepliesFragment;

import com.google.android.material.tabs.TabLayout;

/**
 * Reads "username" and "userid" from the launching intent's extras; if the intent carries no
 * extras bundle, onCreate and the adapter throw NullPointerException.
 */
public class UserPage extends androidx.appcompat.app.d_2 {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(a4.g_2.b(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_page);
        ImageView gobackprofile=(ImageView)findViewById(R.id.gobackprofile);
        gobackprofile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        final TabLayout tabLayout = findViewById(R.id.tab_layoutprofile);
        tabLayout.i(tabLayout.E().r("اطلاعات کاربر"));
        tabLayout.i(tabLayout.E().r("سوالات کاربر"));
        tabLayout.i(tabLayout.E().r("پاسخ های کاربر"));
        // The font is applied by walking the tab views after the three tabs above exist, so any
        // tab added later keeps the default typeface.
        Typeface typeface = Typeface.createFromAsset(getAssets(),"font/iransans.ttf");

        // The first child of the TabLayout holds one ViewGroup per tab, and only the direct
        // TextView children of each tab are restyled.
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
        final ViewPager pager = (ViewPager) findViewById(R.id.pager);
        Bundle extras = getIntent().getExtras();
        // A missing "username" leaves the header text null, and the screen still loads.
        String username = extras.getString("username");
        TextView usernameview=(TextView)findViewById(R.id.username);
        usernameview.setText(username);
        // The page count comes from getTabCount(), so the number of tabs declared above must match
        // the three positions handled in ProfilePagerAdapter.
        final ProfilePagerAdapter adapter = new ProfilePagerAdapter(F(), tabLayout.getTabCount());
        pager.setAdapter(adapter);
        pager.setCurrentItem(0);
        pager.c(new TabLayout.h_2(tabLayout));
        tabLayout.h(new TabLayout.d_2() {
            @Override
            public void a(TabLayout.g_2 tab) {

            }
            @Override
            public void b(TabLayout.g_2 tab) {

            }
            @Override
            public void c(TabLayout.g_2 tab) {
                pager.setCurrentItem(tab.g());
            }
        });
    }

    /**
     * Pages 0, 1 and 2 are user info, posts and replies, in the same order as the tabs; any other
     * position returns no fragment.
     */
    public class ProfilePagerAdapter extends t_2 {
        /**
         * Read once when the adapter is built; a missing "userid" gives 0, which is
         * Bundle.getInt's default.
         */
        final int userId = getIntent().getExtras().getInt("userid");
        /**
         * One Bundle instance is shared by every page, so all three fragments receive the same
         * "userid".
         */
        Bundle args = new Bundle();
        int pageCount;
        ProfilePagerAdapter(m_2 fm, int pageCount) {
            super(fm);
            this.pageCount = pageCount;
        }
        @Override
        public int c() {
            return pageCount;
        }
        @Override
        public Fragment p(int position) {
            Fragment f;
            switch (position) {
                case 0:
                    f = new UserInfoFragment();
                    break;
                case 1:
                    f = new UserPostsFragment();
                    break;
                case 2:
                    f = new UserRepliesFragment();
                    break;
                default:
                    return null;
            }
            args.putInt("userid", userId);
            f.z1(args);
            return f;
        }
    }
}
