/*
 * Hosts the main screen: a toolbar, a navigation drawer whose header and menu follow the stored
 * login session, a floating button for new posts, and a content frame where list, search and info
 * fragments are swapped. onCreate builds the views, starts an asynchronous version check and, on a
 * fresh start, opens the updated list. Drawer and options-menu picks then go through navigateTo or
 * direct fragment transactions, each pushed on the back stack. onBackPressed closes the drawer
 * first, then either asks to exit from the updated list or pops back to it. A SessionStore
 * supplies the user id, handle, token and image used along these paths.
 */
package ir.elmezo.q2a;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.util.List;

import app.fragments.AboutFragment;
import app.fragments.AllPostsFragment;
import app.fragments.ContactUsFragment;
import app.fragments.HelpFragment;
import app.fragments.MostLikedFragment;
import app.fragments.MostRepliedFragment;
import app.fragments.MostViewedFragment;
import app.fragments.RulesFragment;
import app.fragments.SearchResultsFragment;
import app.fragments.SupportFragment;
import app.fragments.TrackerApplication;
import app.fragments.UpdatedFragment;

import utils.LocaleHelper;
import api.ApiClient;
import api.ApiService;
import models.VersionInfo;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Version name of the installed package parsed as a float by checkForUpdate; it stays 0 if the
     * package lookup fails, so any positive online version then counts as newer.
     */
    private float appVersion;


    /**
     * Maps a drawer menu id to an action. The five list sections replace the content frame with a
     * new fragment and push the transaction on the back stack. Share, categories, register, login,
     * profile and messages leave this screen through a chooser or another activity. The drawer is
     * closed afterwards for every id, including one with no case.
     */
    private void navigateTo(int menuId) {
        switch (menuId) {
            case R.id.nav_all_posts:
                getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_frame, new AllPostsFragment()).commit();
                break;
            case R.id.nav_most_viewed:
                getSupportFragmentManager()
                        .beginTransaction().addToBackStack(null).replace(R.id.content_frame, new MostViewedFragment()).commit();

                break;
            case R.id.nav_most_voted:
                getSupportFragmentManager()
                        .beginTransaction().addToBackStack(null).replace(R.id.content_frame, new MostLikedFragment()).commit();
                break;
            case R.id.nav_most_replies:
                getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_frame, new MostRepliedFragment()).commit();
                break;
            case R.id.nav_updated:
                // Only this section pushes a named entry. onBackPressed pops back to it by the
                // name "updated", so the two strings must match.
                getSupportFragmentManager().beginTransaction().addToBackStack("updated").replace(R.id.content_frame, new UpdatedFragment()).commit();

                break;
            case R.id.nav_share:
                shareApp();
                break;
            case R.id.nav_cats:
                startActivity(new Intent(MainActivity.this, Categories.class));
                break;

            case R.id.nav_register:
                startActivity(new Intent(MainActivity.this, Register.class));
                break;
            case R.id.nav_login:
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                break;
            case R.id.nav_myprofile: {
                SessionStore session = new SessionStore(MainActivity.this);
                Intent intent = new Intent(MainActivity.this, UserPage.class);
                // The session keeps the user id as text, and it is parsed here into the int extra
                // that UserPage receives along with the handle.
                intent.putExtra("userid", Integer.parseInt(session.getUserId()));
                intent.putExtra("username", session.getHandle());
                startActivity(intent);
                break;
            }

            case R.id.nav_mymsgs: {
                SessionStore session = new SessionStore(MainActivity.this);
                Intent intent = new Intent(MainActivity.this, Messages.class);
                intent.putExtra("userid", Integer.parseInt(session.getUserId()));
                // Messages reads both the userid and the token extras when it builds its tabs.
                intent.putExtra("token", session.getToken());
                startActivity(intent);
                break;
            }


        }

        // Runs after the switch for every id, so even items that start another activity leave the
        // drawer closed on return.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
    }

    /**
     * Check if an application is installed given a package name
     */
    private boolean isAppInstalled(String packagename) {
        // getPackageInfo throws NameNotFoundException for a package that is not present, so
        // reaching the next line proves installation. The exception is swallowed and leaves the
        // flag false.
        PackageManager pm = getPackageManager();
        boolean appInstalled = false;
        try {
            pm.getPackageInfo(packagename, 0);
            appInstalled = true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return appInstalled;
    }

    /**
     * Configure Successful delete alert
     */
    private static void configureDeletedDialog(SweetAlertDialog sweetAlertDialog) {
        // As a confirm listener it turns that same dialog into a success
        // dialog in place. Clearing the listener stops a second press from running this again.
        sweetAlertDialog.setTitleText("Deleted!")
                .setContentText("Your imaginary file has been deleted!")
                .setConfirmText("OK")
                .setConfirmClickListener(null)
                .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
    }

    /**
     * Show update dialog
     */
    private void showUpdateDialog(final String title, String message, String message2, final String appPackageNameCafeBazaar, final String appPackageNameMyket, String apkUrl) {
        // The dialog cannot be cancelled, so it closes only through a button. The positive button
        // opens the fixed direct-download address from resources. Each store button is added only
        // when the server sent a non-empty address for it, and it opens that address as given with
        // ACTION_VIEW.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
        dialogBuilder.setTitle(title);
        dialogBuilder.setIcon(R.drawable.ic_app_update_black_24dp);
        dialogBuilder.setMessage(message);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(R.string.direct_download, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.parse(getString(R.string.direct_download_url));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        // equals is called on the value, so it must be non-null; an empty string leaves this
        // button out.
        if (!appPackageNameMyket.equals("")) {
            dialogBuilder.setNegativeButton("مایکت", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Uri marketUri = Uri.parse(appPackageNameMyket);
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                    startActivity(marketIntent);
                }
            });
        }
        if (!appPackageNameCafeBazaar.equals("")) {
            dialogBuilder.setNeutralButton("کافه بازار", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Uri marketUri = Uri.parse(appPackageNameCafeBazaar);
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                    startActivity(marketIntent);
                }
            });
        }
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();

    }

    /**
     * Share this app with others
     */
    private void shareApp() {
        // A plain-text ACTION_SEND with a subject and a body. Any app that accepts text can
        // receive it.
        Intent shareIntent = new Intent(
                android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        // Add data to the intent, the receiving app will decide
        // what to do with it.
        shareIntent.putExtra(
                Intent.EXTRA_SUBJECT, "برنامه پرسش و پاسخ");
        shareIntent.putExtra(Intent.EXTRA_TEXT,
                "یک برنامه فوق العاده آموزشی،دانلود کنید و لذت ببرید :" + " \n" + " https://cafebazaar.ir/app/ir.elmezo.q2a/?l=fa");
        // createChooser shows the app picker on every share instead of letting a saved default app
        // take it.
        startActivity(Intent.createChooser(shareIntent, "اشتراک گذاری با"));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every base context this activity gets is first passed through LocaleHelper.wrap, so
        // resource lookups go through that wrapper.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    /**
     * Check for new version from online repository
     */
    public void checkForUpdate() {
        // The installed version is read first so the callback has a value to compare against. The
        // VersionInfo request is then queued through Retrofit, and its callback runs later on the
        // main thread.
        try {
            appVersion = Float.valueOf(this.getPackageManager()
                    .getPackageInfo(this.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        final ApiService myService = ApiClient.getClient().create(ApiService.class);
        Call<VersionInfo> call = myService.getVersion();

        call.enqueue(new Callback<VersionInfo>() {
            @Override
            public void onResponse(Call<VersionInfo> call, Response<VersionInfo> response) {
                // The response can arrive after the activity has been destroyed; showing a dialog
                // then would fail, so the result is dropped.
                if (isDestroyed()) return;

                // Responses outside the success range are ignored, as are failures in onFailure
                // below. No dialog appears and no retry is made.
                if (response.isSuccessful()) {
                    VersionInfo versionInfo = response.body();
                    // Example: version name "1.5" gives appVersion 1.5. An online versionCode of
                    // 1.6 is greater and shows the dialog, while 1.5 does not.
                    float onlineVersion = versionInfo.getVersionCode();
                    String title = versionInfo.getTitle();
                    String message = versionInfo.getMessage();
                    String message2 = versionInfo.getExtra();
                    String appPackageNameCafeBazaar = versionInfo.getBazaarUrl();
                    String appPackageNameMyket = versionInfo.getMarketUrl();
                    String appApk = versionInfo.getFileName();
                    // A file name of "elmezo.apk" marks an entry about this app, and the dialog
                    // shows only when the online version is higher. Any other value is treated as
                    // a package name, and the dialog shows while that package is not installed.
                    if (appApk.equals("elmezo.apk")) {
                        if (onlineVersion > appVersion) {
                            showUpdateDialog(title, message, message2, appPackageNameCafeBazaar, appPackageNameMyket, appApk);
                        }
                    } else {
                        if (!isAppInstalled(appApk)) {
                            showUpdateDialog(title, message, message2, appPackageNameCafeBazaar, appPackageNameMyket, appApk);
                        }
                    }

                }
            }

            // A network or parsing failure is dropped without notice; the screen keeps working
            // with no update prompt.
            @Override
            public void onFailure(Call<VersionInfo> call, Throwable t) {

            }
        });

    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Returning true marks the tapped item as selected, even for items that open another
        // activity.
        navigateTo(id);
        return true;
    }

    /**
     * Log out and destroy the session
     */
    public void logoutAndRestart() {
        // Saving four empty strings overwrites the stored session fields. Finishing and then
        // starting the same intent reruns onCreate, which rebuilds the drawer header and menu from
        // the now logged-out session.
        SessionStore session = new SessionStore(MainActivity.this);
        session.saveUser("", "", "", "");
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // An open drawer takes the back press, and nothing else happens on that press.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // With the drawer closed, each fragment the manager holds is checked. While the
            // updated list is among them, back asks for confirmation before finishing. For the
            // others, when more than one back-stack entry exists, the stack returns to the
            // "updated" entry. With one entry or none, the press does nothing.
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            for (Fragment f : fragments) {
                if (f instanceof UpdatedFragment) {
                    SweetAlertDialog pDialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.WARNING_TYPE);
                    pDialog.setContentText("می خواهید از برنامه خارج شوید؟");
                    pDialog.setConfirmText("بله");
                    pDialog.setCancelText("خیر");
                    pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            // Only the confirm button ends the activity; the dialog's other button
                            // does not call finish.
                            finish();
                        }
                    });
                    pDialog.show();
                } else if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    // Flag 0, not POP_BACK_STACK_INCLUSIVE, pops every entry above the one named
                    // "updated" and keeps that entry, so the user lands on the updated list.
                    getSupportFragmentManager().popBackStack("updated", 0);
                }
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //start security provider
        if (Build.VERSION.SDK_INT <= 19) {
            try {
                ProviderInstaller.installIfNeeded(this);
            } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            }
        }
        SessionStore session = new SessionStore(MainActivity.this);
        // The welcome dialog cannot be cancelled, so only its confirm button, which dismisses it
        // with animation, closes it.
        if (session.isFirstRun()) {
            SweetAlertDialog pDialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.SUCCESS_TYPE);
            pDialog.setTitleText("خوش آمدید");
            pDialog.setContentText("متن راهنمای اول");
            pDialog.setConfirmText("باشه");
            pDialog.setCancelable(false);
            pDialog.setConfirmClickListener(SweetAlertDialog::dismissWithAnimation)
                    .show();

        }
        //Track analytics data
        TrackerApplication application = (TrackerApplication) getApplication();
        // Each creation of this activity sends one screen view under the name MainActivity. The
        // cast requires the application object to be a TrackerApplication.
        Tracker trackerActivity = application.getTracker();
        trackerActivity.setScreenName("MainActivity");
        trackerActivity.send(new HitBuilders.ScreenViewBuilder().build());

        // The request is asynchronous and its callback runs on the main thread, so any update
        // dialog can only appear after onCreate returns and the layout is set.
        checkForUpdate();//check for update
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        // A logged-in user goes straight to NewPostActivity. Anyone else gets a warning whose
        // confirm button opens login and whose cancel button opens registration.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The session is read at tap time instead of reusing the one from onCreate.
                SessionStore session = new SessionStore(MainActivity.this);
                if (session.isLoggedIn()) {
                    startActivity(new Intent(MainActivity.this, NewPostActivity.class));
                } else {
                    SweetAlertDialog pDialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.WARNING_TYPE);
                    pDialog.setContentText(getString(R.string.login_or_register_notice_newpost));
                    pDialog.setConfirmText("ورود");
                    pDialog.setCancelText("عضویت");
                    pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    });
                    pDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                            Intent intent = new Intent(MainActivity.this, Register.class);
                            startActivity(intent);
                        }
                    });
                    pDialog.show();
                }
            }
        });


        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Links the toolbar's navigation icon to the drawer. syncState sets the icon to match the
        // drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        TextView nav_username;
        TextView nav_desc;
        TextView logout;
        ImageView nav_img;
        // Index 0 is the first header of the navigation view; the name, description, logout and
        // image views are looked up inside it.
        View navigationHeaderView = navigationView.getHeaderView(0);


        nav_username = navigationHeaderView.findViewById(R.id.nav_username);
        nav_desc = navigationHeaderView.findViewById(R.id.nav_desc);
        logout = navigationHeaderView.findViewById(R.id.logout);
        nav_img = navigationHeaderView.findViewById(R.id.nav_img);

        Menu nav_Menu = navigationView.getMenu();

        // The logged-in branch shows the handle and avatar and hides login and register. The guest
        // branch hides logout, profile and messages, so the profile and messages paths in
        // navigateTo are reachable only with a session.
        if (session.isLoggedIn()) {
            nav_username.setText(session.getHandle());
            nav_desc.setText(R.string.wellcome_dear);
            // Glide loads the session's image reference into the header image asynchronously, tied
            // to this activity's lifecycle.
            Glide.with(this).load(session.getImg()).into(nav_img);

            nav_Menu.findItem(R.id.nav_login).setVisible(false);
            nav_Menu.findItem(R.id.nav_register).setVisible(false);
        } else {
            nav_username.setText(R.string.wellcome_guest);
            nav_desc.setText(R.string.please_login_or_register);

            logout.setVisibility(View.GONE);

            nav_Menu.findItem(R.id.nav_myprofile).setVisible(false);
            nav_Menu.findItem(R.id.nav_mymsgs).setVisible(false);
        }
        // The listener is set in both branches, but a guest cannot reach it because the logout
        // view is GONE.
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutAndRestart();

            }
        });

        // Registered after the header and menu are set, so selections always see the final item
        // visibility.
        navigationView.setNavigationItemSelectedListener(this);
        // Opening the updated list first makes "updated" the bottom back-stack entry that
        // onBackPressed returns to.
        // A recreated activity (e.g. after a rotation) keeps the sections it restored.
        if (savedInstanceState == null) {
            navigateTo(R.id.nav_updated);
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        getMenuInflater().inflate(R.menu.main, menu);
        // The SearchView takes this activity's searchable configuration from the SearchManager,
        // and its hint comes from a string resource.
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryHint(getString(R.string.search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling, which sends
                // a search intent for the configured searchable activity.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every text change, including each keystroke and clearing the field, builds a new
                // SearchResultsFragment with the text under "stext". Each one replaces the content
                // frame and adds another back-stack entry.
                Fragment f = new SearchResultsFragment();
                Bundle args = new Bundle();
                args.putString("stext", newText);
                f.setArguments(args);
                getSupportFragmentManager()
                        .beginTransaction().addToBackStack(null).replace(R.id.content_frame, f).commit();
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Each recognised item replaces the content frame with its fragment and pushes a
        // back-stack entry. The checks are separate ifs, but an id can match only one.
        int id = item.getItemId();

        if (id == R.id.action_rules) {
            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_frame, new RulesFragment()).commit();
        }

        if (id == R.id.help) {

            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_frame, new HelpFragment()).commit();

        }
        if (id == R.id.contact_us) {
            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_frame, new ContactUsFragment()).commit();
        }
        if (id == R.id.about_us) {
            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_frame, new AboutFragment()).commit();
        }
        if (id == R.id.hemayat) {
            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_frame, new SupportFragment()).commit();
        }


        // Every id, handled or not, still reaches the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }
}
