package com.welvofen.privirel.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.welvofen.privirel.R;
import com.welvofen.privirel.cast.CastConnectionManager;
import com.welvofen.privirel.cast.CastingActionProvider;
import com.welvofen.privirel.cast.ChromecastListener;
import com.welvofen.privirel.cast.PrivirelMiniControllerFragment;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.IntentHelper;
import com.welvofen.privirel.ng.ui.BackPressDelegate;
import com.welvofen.privirel.ng.ui.GenericDialogFragmentActivity;
import com.welvofen.privirel.ng.ui.OnBackPressedListener;
import com.welvofen.privirel.ng.ui.epg.DetailsPane;
import com.welvofen.privirel.ng.ui.play.PlayActivity;
import com.welvofen.privirel.ng.ui.search.SearchActivity;
import com.welvofen.privirel.ng.ui.search.SearchSuggestionAdapter;
import com.welvofen.privirel.ng.ui.tutorial.TutorialManager;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.material.navigation.NavigationView;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import privirel.model.CredentialManager;

/**
 * Base of the app's screens: wraps the screen layout under a toolbar with a search field, shows
 * the cast button and mini controller, runs the navigation drawer when the layout has one, and
 * passes back presses to a registered listener first.
 */
public abstract class BaseActivity extends AppCompatActivity implements BackPressDelegate,
        ChromecastListener.SessionStatus, DetailsPane.RecordingListener {

    protected SearchView searchView;
    protected boolean iconifySearchButtonWhenLeavingView = true;
    protected boolean overridePortraitOnlyFlag = false;

    private final CompositeDisposable disposables = new CompositeDisposable();
    private OnBackPressedListener onBackPressedListener;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private NavigationView navigationView;
    private CastingActionProvider castActionProvider;
    private ListPopupWindow suggestionPopup;
    private SearchSuggestionAdapter suggestionAdapter;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every screen's resources use the app's chosen locale instead of the system one.
        super.attachBaseContext(AppUtility.wrapContextWithLocale(newBase, AppUtility.getCurrentLocale()));
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // The override is merged with the base context's configuration, so the locale applied in
        // attachBaseContext is not lost.
        super.applyOverrideConfiguration(AppUtility.applyOverrideConfigurationFromBaseContext(getBaseContext(), overrideConfiguration));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupBase();
    }

    protected void onCreate(Bundle savedInstanceState, int layoutResId) {
        super.onCreate(savedInstanceState);
        setupBase();
        // Must come after setupBase. This setContentView inflates into base_content, which exists
        // only once base_activity is in place.
        setContentView(layoutResId);
    }

    /**
     * Puts up the toolbar with the search field and the cast mini controller at once, so the
     * action bar can be used before the screen layout is set.
     */
    private void setupBase() {
        // Subclasses must set overridePortraitOnlyFlag before calling super.onCreate, or the
        // portrait lock is already applied.
        if (!overridePortraitOnlyFlag && getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // super is called directly because this class's own setContentView inflates into
        // base_content rather than replacing the whole window.
        super.setContentView(R.layout.base_activity);
        setSupportActionBar(findViewById(R.id.toolbar));
        searchView = findViewById(R.id.search_view);
        setupSearchView();
        // The up arrow is the default; a layout with a drawer switches to the menu button in
        // setContentView.
        displayHomeAsUp(true);

        // After recreation the fragment manager restores the mini controller itself. It is added
        // only when absent, so it is never doubled.
        if (CastConnectionManager.getInstance().isCastApiSupported()
                && getSupportFragmentManager().findFragmentById(R.id.cast_mini_controller) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.cast_mini_controller, new PrivirelMiniControllerFragment())
                    .commit();
        }
    }

    /**
     * The screen layout goes into the content area of base_activity, between the toolbar and the
     * cast mini controller.
     */
    @Override
    public void setContentView(int layoutResID) {
        ViewGroup content = findViewById(R.id.base_content);
        // A second call replaces the screen layout instead of stacking a new one on the old.
        content.removeAllViews();
        getLayoutInflater().inflate(layoutResID, content, true);

        drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            // The toolbar lets the toggle draw its menu button. The click listener handles the up
            // arrow while the drawer indicator is off.
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, findViewById(R.id.toolbar),
                    R.string.drawer_open, R.string.drawer_close);
            drawerToggle.setToolbarNavigationClickListener(v -> onHomePressed());
            drawerLayout.addDrawerListener(drawerToggle);
            drawerToggle.syncState();
            navigationView = findViewById(R.id.navigation_view);
            // A layout with drawer_layout must also contain navigation_view.
            navigationView.setNavigationItemSelectedListener(this::onNavigationItemSelected);
            // A screen with a drawer starts with the menu button instead of the up arrow.
            displayHomeAsUp(false);
        }
    }

    private void setupSearchView() {
        // suggestionPopup is read only when the callback runs, so it is assigned by then.
        suggestionAdapter = new SearchSuggestionAdapter(this, () -> suggestionPopup.dismiss());
        suggestionPopup = new ListPopupWindow(this);
        suggestionPopup.setAdapter(suggestionAdapter);
        suggestionPopup.setAnchorView(searchView);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                suggestionPopup.dismiss();
                // "user_query" tells SearchActivity that the text was typed, not picked from the
                // suggestions.
                Intent intent = new Intent(BaseActivity.this, SearchActivity.class);
                intent.setAction(Intent.ACTION_SEARCH);
                intent.putExtra("query", query);
                intent.putExtra("user_query", true);
                startActivity(intent);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Text set from code while the field has no focus does not open the history.
                if (searchView.hasFocus()) {
                    suggestionAdapter.setSearchQuery(newText);
                    // The popup is shown only when there is more than one entry; zero or one entry
                    // closes it.
                    if (suggestionAdapter.getCount() > 1) {
                        suggestionPopup.show();
                    } else {
                        suggestionPopup.dismiss();
                    }
                }
                return true;
            }
        });
    }

    public void hideSearchBar() {
        searchView.setVisibility(View.GONE);
    }

    /**
     * true shows the up arrow; false shows the drawer's menu button, or no button on a screen
     * without a drawer.
     */
    public void displayHomeAsUp(boolean display) {
        // With a drawer, the toggle decides between the menu button and the up arrow. Without one,
        // the action bar alone shows or hides the up arrow.
        if (drawerToggle != null) {
            drawerToggle.setDrawerIndicatorEnabled(!display);
        } else {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(display);
            }
        }
    }

    public void manageDisposables(Disposable... disposable) {
        // These are cleared in onStop, so they end when the screen stops, not when it is
        // destroyed.
        disposables.addAll(disposable);
    }

    @Override
    public void setOnBackPressedListener(OnBackPressedListener listener) {
        onBackPressedListener = listener;
    }

    /**
     * @return the main screen tab shown, or -1 outside the main screen
     */
    public int getSelectedTab() {
        return -1;
    }

    public boolean offlineFragmentActive() {
        return false;
    }

    /**
     * Opens a main screen tab, bringing the main screen back to the top of the task.
     */
    protected void openTab(int tab) {
        // With CLEAR_TOP and SINGLE_TOP, the activities above an existing MainActivity are
        // finished. That MainActivity gets goto_tab in a new intent instead of a second instance
        // being created.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("goto_tab", tab);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private boolean onNavigationItemSelected(MenuItem item) {
        drawerLayout.closeDrawer(GravityCompat.START);
        int id = item.getItemId();
        // These numbers must match MainActivity's tab indices; tabs 6 to 8 are not reachable from
        // the drawer.
        if (id == R.id.nav_home) {
            openTab(0);
        } else if (id == R.id.nav_epg) {
            openTab(1);
        } else if (id == R.id.nav_live) {
            openTab(2);
        } else if (id == R.id.nav_recordings) {
            openTab(3);
        } else if (id == R.id.nav_rental) {
            openTab(4);
        } else if (id == R.id.nav_ruutu) {
            openTab(5);
        } else if (id == R.id.nav_evv) {
            openTab(9);
        } else if (id == R.id.nav_downloads) {
            openTab(10);
        } else if (id == R.id.nav_subscriptions) {
            openTab(11);
        } else if (id == R.id.nav_play) {
            Intent intent = new Intent(this, PlayActivity.class);
            intent.putExtra("menu_open", true);
            startActivity(intent);
        } else if (id == R.id.nav_reminders) {
            startActivity(GenericDialogFragmentActivity.getReminders(this));
        } else if (id == R.id.nav_settings) {
            startActivity(GenericDialogFragmentActivity.getSettings(this));
        } else if (id == R.id.nav_login) {
            startActivity(IntentHelper.newLoginIntent(this, null));
        } else {
            return false;
        }
        return true;
    }

    private void updateNavigationMenu() {
        Menu menu = navigationView.getMenu();
        menu.findItem(R.id.nav_play).setVisible(PrivirelApplication.getInstance().getProgramLibraryAccessManager().hasPlayAccess());
        // The login entry shows only while no credentials are stored.
        menu.findItem(R.id.nav_login).setVisible(!CredentialManager.getInstance(this).hasCredentials());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is rebuilt on each invalidateOptionsMenu. The old provider stops listening for
        // routes before it is replaced.
        if (castActionProvider != null) {
            castActionProvider.stopRouteListening();
            castActionProvider = null;
        }
        if (!CastConnectionManager.getInstance().isCastApiSupported()) {
            // Returning true without inflating shows no cast button.
            return true;
        }

        getMenuInflater().inflate(R.menu.action_menu, menu);
        MenuItem item = menu.findItem(R.id.media_route_menu_item);
        // Any setup failure hides the cast button instead of crashing the screen. This includes a
        // provider that is not a CastingActionProvider.
        try {
            CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.media_route_menu_item);
            castActionProvider = (CastingActionProvider) MenuItemCompat.getActionProvider(item);
            castActionProvider.initialize(getSupportFragmentManager(), this);
        } catch (Exception e) {
            item.setEnabled(false);
            item.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onHomePressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The up arrow goes to the listener first; if it does not take it, it works as back.
     */
    private void onHomePressed() {
        // true tells the listener this came from the up arrow; the back key passes false.
        if (onBackPressedListener == null || !onBackPressedListener.onBackPressed(true)) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes first to an open drawer, then to the tutorial, then to the listener, and only
        // then to the default handling.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        if (TutorialManager.onBackPressed()) {
            return;
        }
        if (onBackPressedListener != null && onBackPressedListener.onBackPressed(false)) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        // Set before super so the application's resume callbacks already see this activity.
        PrivirelApplication.getInstance().setCurrentActivity(this);
        super.onResume();
        // The session listener is registered only while resumed and is removed again in onPause.
        CastConnectionManager.getInstance().addSessionListener(this);
        if (navigationView != null) {
            updateNavigationMenu();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        CastConnectionManager.getInstance().removeSessionListener(this);
        PrivirelApplication.getInstance().undefineCurrentActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // clear() disposes the subscriptions but keeps the container usable, so those added after
        // a restart still work.
        disposables.clear();
        if (suggestionPopup != null) {
            suggestionPopup.dismiss();
        }
        if (iconifySearchButtonWhenLeavingView && searchView != null) {
            // Leaving the screen empties and collapses the search field unless a subclass turned
            // the flag off.
            searchView.setQuery("", false);
            searchView.setIconified(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (castActionProvider != null) {
            castActionProvider.stopRouteListening();
        }
    }

    @Override
    public void readyToCast(boolean available) {
        // The menu is rebuilt so the cast button follows the current cast state.
        invalidateOptionsMenu();
    }

    @Override
    public void castDisconnected() {
        invalidateOptionsMenu();
    }

    /**
     * Passes the removal on to the shown fragments that list recordings.
     */
    @Override
    public void recordingRemoved(Long programId) {
        // Only fragments added directly to this activity are reached; child fragments are not.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DetailsPane.RecordingListener) {
                ((DetailsPane.RecordingListener) fragment).recordingRemoved(programId);
            }
        }
    }
}
