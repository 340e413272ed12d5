/*
 * Runs the home screen's merchant browser: a search field, a dropdown for filter, sort and grid or
 * list mode, and a RecyclerView of merchants drawn from the MerchantList held in CacheStore.
 * Filter, search and sort actions change that cached list's filter, query term or order, then
 * rebind the adapter and recompute the empty-results panel. refresh(), run from onResume once the
 * host's splash is hidden, fetches merchant, featured, popular, profile, favourite and achievement
 * data through ServiceProvider. Every result comes back to serviceResponseSuccess or
 * serviceResponseError, which store it in CacheStore and rebind. Counters kept in CacheStore for
 * clickouts and achievement alerts feed the rate-app check.
 */
package com.veltarex.shopandgive.ui.home;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltarex.shopandgive.R;
import com.veltarex.shopandgive.TGMApplication;
import com.veltarex.shopandgive.model.Achievement;
import com.veltarex.shopandgive.model.Merchant;
import com.veltarex.shopandgive.model.MerchantList;
import com.veltarex.shopandgive.model.Profile;
import com.veltarex.shopandgive.service.ServiceListener;
import com.veltarex.shopandgive.service.ServiceMethod;
import com.veltarex.shopandgive.service.ServiceProvider;
import com.veltarex.shopandgive.service.ServiceResponse;
import com.veltarex.shopandgive.ui.Main;
import com.veltarex.shopandgive.ui.custom.TGMGridLayout;
import com.veltarex.shopandgive.ui.custom.TGMLinearLayout;
import com.veltarex.shopandgive.ui.custom.alert.TGMAlert;
import com.veltarex.shopandgive.ui.custom.alert.TGMAlertListener;
import com.veltarex.shopandgive.ui.custom.dropdown.DropDownMenuListener;
import com.veltarex.shopandgive.ui.custom.dropdown.DropdownMenu;
import com.veltarex.shopandgive.ui.merchant.MerchantInfoActivity;
import com.veltarex.shopandgive.util.BuildSettings;
import com.veltarex.shopandgive.util.CacheStore;
import com.veltarex.shopandgive.util.Constants;
import com.veltarex.shopandgive.util.Logger;
import com.veltarex.shopandgive.util.Util;
import com.veltarex.shopandgive.util.error.ErrorManager;
import com.veltarex.shopandgive.util.error.TGMError;
import com.urbanairship.UAirship;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the listener for three things: service responses, dropdown menu events, and row actions
 * from the merchant adapter. Because of this, most work arrives as callbacks into the methods
 * below.
 */
public class HomeFragment extends Fragment implements ServiceListener, DropDownMenuListener, MerchantListClickListener {

    /**
     * Bundle keys for the state saved in onSaveInstanceState. They are read back in
     * setupFiltersAndSort for the menu indices and in resumeState for the search text.
     */
    private static final String SEARCH_TERM = "SEARCH_TERM";
    private static final String LEFT_SELECTED_INDEX = "LEFT_SELECTED_INDEX";
    private static final String RIGHT_SELECTED_INDEX = "RIGHT_SELECTED_INDEX";
    /**
     * Fixed merchant ids that ebaySelected and amazonSelected pass to createClickout, together
     * with the current search text as the search term.
     */
    private static final int EBAY_ID = 714;
    private static final int AMAZON_ID = 4;


    private String logTag = HomeFragment.class.getSimpleName();
    /**
     * Set by refreshMerchants just before it issues its calls. serviceResponseSuccess reads it to
     * log how long the merchants list call took. Each refresh overwrites it.
     */
    private long callStart;

    private View rootView;
    private SearchView searchView;
    private LinearLayout laySearchContainer;
    private FrameLayout layGrid;
    private FrameLayout layList;
    private DropdownMenu dropdownMenu;
    private LinearLayout layNoResults;
    private TextView lblNoResults;
    private Button btnNoResults;
    private Button btnSignIn;
    private Button btnSignUp;
    private RecyclerView recyclerView;
    private MerchantsAdapter merchantsAdapter;
    private TGMLinearLayout linearLayoutManager;
    private TGMGridLayout gridLayoutManager;
    private RecyclerView.LayoutManager currentLayoutManager;
    private GridSpacingDecorator gridSpacing;
    private ListSpacingDecorator listSpacing;
    /**
     * Queue of newly attained achievements waiting to be shown one at a time.
     * displayNextAchievement consumes it from the front, and it is null when nothing is pending.
     */
    private List<Achievement> achievementsToDisplay;

    /**
     * Request code for the merchant info screen. onActivityResult uses it to know when to rebind
     * the list.
     */
    private static final int MERCHANT_INFO_REQUEST = 10023;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.d(logTag, "On Create Called");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home, container, false);

        // configureUI must run before resumeState, because resumeState uses the searchView and
        // merchantsAdapter that configureUI creates.
        configureUI(savedInstanceState);

        resumeState(savedInstanceState);

        return rootView;
    }

    private void configureUI(Bundle savedInstanceState) {
        searchView = rootView.findViewById(R.id.searchView);
        // Keeps the search field expanded as a text box instead of collapsing it to an icon.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        // The field loses focus and the container at 155 takes it, so the screen does not open
        // with the search field focused.
        searchView.clearFocus();
        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Filtering is already applied on each text change, so submit only switches the search
            // UI. A non-empty query collapses the dropdown and shows the results text and the
            // adapter's search footer, while an empty one hides both. Either way the empty-results
            // panel is recomputed.
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (query.length() > 0) {
                    dropdownMenu.collapse();
                    dropdownMenu.showSearchResultsText(true);
                    merchantsAdapter.hideMerchantInfo();
                    merchantsAdapter.showSearchFooter(true);
                    Logger.d(logTag, "Searched for " + query);
                } else {
                    dropdownMenu.showSearchResultsText(false);
                    merchantsAdapter.showSearchFooter(false);
                }

                searchView.clearFocus();

                updateNoResultsView();

                return true;
            }

            // Each keystroke stores the text as the cached list's query term and rebinds the
            // adapter, so results narrow as the user types. Clearing the text to "" hides the
            // search results text and the footer again.
            @Override
            public boolean onQueryTextChange(String newText) {
                if (newText.length() > 0) {
                    dropdownMenu.collapse();
                }
                dropdownMenu.showSearchResultsText(newText.length() > 0);
                merchantsAdapter.hideMerchantInfo();
                merchantsAdapter.showSearchFooter(newText.length() > 0);

                MerchantList merchantList = CacheStore.getMerchantList(getContext());
                // Before any merchant data is cached there is nothing to filter, so only the panel
                // update below runs.
                if (merchantList != null) {
                    merchantList.setQueryTerm(newText);
                    merchantsAdapter.notifyDataSetChanged();
                }

                updateNoResultsView();

                return true;
            }
        });

        laySearchContainer = rootView.findViewById(R.id.laySearchContainer);
        laySearchContainer.requestFocus();

        layNoResults = rootView.findViewById(R.id.layNoResults);
        lblNoResults = rootView.findViewById(R.id.lblNoResults);
        btnNoResults = rootView.findViewById(R.id.btnNoResults);
        // The empty-results button retries the fetch that matches the current filter; see
        // getMerchantsForCurrentFilter.
        btnNoResults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMerchantsForCurrentFilter();
            }
        });
        btnSignIn = rootView.findViewById(R.id.btnSignIn);
        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Main) getActivity()).startLoginProcess(false);
            }
        });
        btnSignUp = rootView.findViewById(R.id.btnSignUp);
        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Main) getActivity()).startLoginProcess(true);
            }
        });

        // The dropdown is set up before the RecyclerView and adapter, so the adapter does not
        // exist yet while setupFiltersAndSort runs.
        setupFiltersAndSort(savedInstanceState);

        setupRecyclerView();
    }

    /**
     * Creates both layout managers and both spacing decorations once. gridViewSelected and
     * listViewSelected later swap between them instead of building new ones.
     */
    private void setupRecyclerView() {
        recyclerView = rootView.findViewById(R.id.recyclerView);
        linearLayoutManager = new TGMLinearLayout(getContext());
        gridLayoutManager = new TGMGridLayout(getContext(), Constants.GRID_COLUMNS);
        // Lets the info row and the search footer span the whole grid width; see
        // GridSpanSizeLookup.
        gridLayoutManager.setSpanSizeLookup(new GridSpanSizeLookup());
        gridSpacing = new GridSpacingDecorator(Constants.GRID_COLUMNS, (int) Util.dpToPx(getContext(), 8), false);
        listSpacing = new ListSpacingDecorator((int) Util.dpToPx(getContext(), 8));

        merchantsAdapter = new MerchantsAdapter(getContext(), this);

        // The starting mode comes from the persisted list-or-grid preference. Only the matching
        // decoration is attached, so spacing is never applied twice.
        if (CacheStore.isListViewSelected(getContext())) {
            currentLayoutManager = linearLayoutManager;
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.addItemDecoration(listSpacing);
            merchantsAdapter.setListView(true);
        } else {
            currentLayoutManager = gridLayoutManager;
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.addItemDecoration(gridSpacing);
            merchantsAdapter.setListView(false);
        }

        recyclerView.setAdapter(merchantsAdapter);
    }

    private void setupFiltersAndSort(Bundle savedInstanceState) {
        // A fresh start selects the first entry of each menu. A restore reuses the indices saved
        // in onSaveInstanceState.
        int leftSelectedIndex = savedInstanceState == null ? 0 : savedInstanceState.getInt(LEFT_SELECTED_INDEX);
        int rightSelectedIndex = savedInstanceState == null ? 0 : savedInstanceState.getInt(RIGHT_SELECTED_INDEX);

        dropdownMenu = rootView.findViewById(R.id.dropdownMenu);
        dropdownMenu.setDropDownMenuListener(this);
        // The order of these entries must match the index mapping in leftMenuItemSelected: 0
        // Featured, 1 Popular, 2 My Shops, and 3 no filter.
        dropdownMenu.setLeftMenu(new String[]{
                "Featured Shops",
                "Popular Shops",
                "My Shops",
                "All Shops"
        }, leftSelectedIndex);
        // Matches rightMenuItemSelected: index 0 sorts A to Z, 1 sorts Z to A, and any other index
        // sorts by donation amount.
        dropdownMenu.setRightMenu(new String[]{
                "A to Z",
                "Z to A",
                "Highest Donation Value First"
        }, rightSelectedIndex);
        dropdownMenu.setListViewSelected(CacheStore.isListViewSelected(getContext()));

        //Initial filter depends on being logged in and having any recent or favourite shops
        if (savedInstanceState == null) {
            Profile profile = CacheStore.getProfile(getContext());
            MerchantList merchantList = CacheStore.getMerchantList(getContext());

            // Recents are counted first, and favourites only when there are no recents. For
            // example, 0 recents and 2 favourites gives numShops 2, so My Shops is chosen if a
            // profile and a merchant list are also cached.
            int numShops = CacheStore.getRecents(getContext()).size();
            if (numShops == 0) {
                numShops = CacheStore.getFavourites(getContext()).size();
            }
            boolean myShopsActive = numShops > 0;

            // Any missing piece falls back to Featured. With no cached list at all, no filter is
            // set and the dropdown keeps the index chosen above.
            if (profile == null || merchantList == null || !myShopsActive) {
                //Show featured
                if (merchantList != null) {
                    merchantList.setFilter(MerchantList.FILTER_FEATURED);
                }
            } else {
                //Select my shops filter
                merchantList.setFilter(MerchantList.FILTER_MY_SHOPS);
                dropdownMenu.selectLeftMenu(2);
            }
        }
    }

    /**
     * Re-applies the same default-filter rule as a fresh start after sign-in. Unlike the start-up
     * path, it also moves the dropdown back to Featured when My Shops does not apply. It then
     * rebinds and recomputes the empty panel.
     */
    public void userLoggedIn() {
        Profile profile = CacheStore.getProfile(getContext());
        MerchantList merchantList = CacheStore.getMerchantList(getContext());

        int numShops = CacheStore.getRecents(getContext()).size();
        if (numShops == 0) {
            numShops = CacheStore.getFavourites(getContext()).size();
        }
        boolean myShopsActive = numShops > 0;

        if (profile != null && merchantList != null && myShopsActive) {
            //Select my shops filter
            merchantList.setFilter(MerchantList.FILTER_MY_SHOPS);
            dropdownMenu.selectLeftMenu(2);
        } else if (merchantList != null) {
            merchantList.setFilter(MerchantList.FILTER_FEATURED);
            dropdownMenu.selectLeftMenu(0);
        }

        merchantsAdapter.notifyDataSetChanged();
        updateNoResultsView();
    }

    /**
     * After sign-out, My Shops no longer applies, so the list and dropdown are reset to Featured.
     */
    public void userLoggedOut() {
        MerchantList merchantList = CacheStore.getMerchantList(getContext());
        if (merchantList != null) {
            merchantList.setFilter(MerchantList.FILTER_FEATURED);
        }

        dropdownMenu.selectLeftMenu(0);

        merchantsAdapter.notifyDataSetChanged();
        updateNoResultsView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The search text and both menu indices are saved so that setupFiltersAndSort and
        // resumeState can restore them after recreation.
        outState.putString(SEARCH_TERM, searchView.getQuery().toString());
        outState.putInt(LEFT_SELECTED_INDEX, dropdownMenu.getLeftMenuSelectedIndex());
        outState.putInt(RIGHT_SELECTED_INDEX, dropdownMenu.getRightMenuSelectedIndex());
    }

    /**
     * Only runs on recreation. The saved query is put back without submitting it, then the panel
     * and adapter are refreshed against the current cache.
     */
    private void resumeState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        String searchTerm = savedInstanceState.getString(SEARCH_TERM);
        if (searchTerm != null) {
            searchView.setQuery(searchTerm, false);
        }

        updateNoResultsView();
        merchantsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports the screen to analytics and lets the push library show any in-app message that
        // is waiting.
        TGMApplication.analytics.setCurrentScreen(getActivity(), "Home", getClass().getSimpleName());

        UAirship.shared().getInAppMessageManager().showPendingMessage(getActivity());

        // The data refresh waits until the host activity's splashHidden flag is set. refresh is
        // public and can also be called from outside this fragment.
        if (((Main) getActivity()).splashHidden) {
            refresh();
        }
    }

    /**
     * Starts the merchant and profile refreshes, then the rate-app and installation checks. Each
     * one decides for itself from cached timestamps whether a network call is needed.
     */
    public void refresh() {
        if (getContext() == null) return;

        refreshMerchants();
        refreshUserProfile();
        checkRateApp();
        checkInstallationRegistered();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The adapter is rebound after returning from the merchant info screen, whatever the
        // result code, so rows reflect any cached state changed there.
        if (requestCode == MERCHANT_INFO_REQUEST) {
            if (merchantsAdapter != null) {
                merchantsAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Check to see if the rate app flow should be displayed
     */
    private void checkRateApp() {
        // The prompt is considered only if the user has neither declined permanently nor already
        // rated the app.
        boolean rateAppDeclined = CacheStore.isRateAppDeclined(getContext());
        boolean ratedApp = CacheStore.hasRatedApp(getContext());
        if (!rateAppDeclined && !ratedApp) {
            long rateAppLaterTime = CacheStore.getRateAppLaterTime(getContext());
            // A later time of -1 means the user never postponed, so the elapsed check is skipped.
            // For example, if the interval were 1000 ms and the postponement was 1500 ms ago,
            // timeInLater is 1500 and the prompt may show again.
            long timeInLater = System.currentTimeMillis() - rateAppLaterTime;

            if (rateAppLaterTime == -1 || timeInLater >= Constants.RATE_APP_LATER_INTERVAL) {
                int launchCount = Constants.RATE_APP_LAUNCH_COUNT;
                int clickoutCount = Constants.RATE_APP_CLICKOUT_COUNT;
                int achievementCount = Constants.RATE_APP_ACHIEVEMENT_COUNT;

                int sessionId = CacheStore.getSessionId(getContext());
                int clickouts = CacheStore.getClickoutCount(getContext());
                int achievementFanfares = CacheStore.getAchievementFanfareCount(getContext());

                // Meeting any one of the three thresholds is enough: session count, clickout
                // count, or achievement alert count. The counters are raised in
                // createClickoutSuccess and displayNextAchievement.
                if (sessionId >= launchCount || clickouts >= clickoutCount || achievementFanfares >= achievementCount) {
                    String title = getString(R.string.title_rate_app);
                    String message = getString(R.string.msg_rate_app);
                    String ok = getString(R.string.lbl_rate_app_ok);
                    String cancel = getString(R.string.lbl_rate_app_not_now);
                    String neutral = getString(R.string.lbl_rate_app_never);

                    Util.showPopupMessage(getContext(), title, message, ok, cancel, neutral, false, false, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The neutral button stops future prompts for good. The negative
                            // button starts a new postponement from now. Any other button marks
                            // the app as rated and opens the store.
                            if (which == DialogInterface.BUTTON_NEUTRAL) {
                                CacheStore.setRateAppDeclined(getContext(), true);
                            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                                CacheStore.setRateAppLaterTime(getContext(), System.currentTimeMillis());
                            } else {
                                CacheStore.setHasRatedApp(getContext(), true);
                                ((Main) getActivity()).openAppStore();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Check to see if the installation is registered
     */
    private void checkInstallationRegistered() {
        // Uses the fragment's context when there is one, otherwise the application context, so the
        // check also works while the fragment is detached.
        final Context context;
        if (getContext() != null) {
            context = getContext();
        } else {
            context = TGMApplication.getAppContext();
        }

        Profile profile = CacheStore.getProfile(context);
        if (profile != null) {
            if (!CacheStore.isInstallationCallComplete(context)) {
                // Registration is only attempted for a signed-in profile, and only until the cache
                // records the installation call as complete.
                ServiceProvider.installation(context, this, CacheStore.getProfile(context).getId());
            }
        }
    }

    /**
     * Does nothing for anonymous users. A full refresh happens once PROFILE_REFRESH_TIME has
     * passed since the profile result was last cached. Between full refreshes, only the parts
     * missing from the cache are fetched.
     */
    public void refreshUserProfile() {
        final Context context;
        if (getContext() != null) {
            context = getContext();
        } else {
            context = TGMApplication.getAppContext();
        }

        Profile profile = CacheStore.getProfile(context);
        if (profile != null) {
            long lastProfileRefresh = CacheStore.getCachedServiceResultTime(context, ServiceMethod.PROFILE.getCacheName());

            // For example, if the refresh time were 60000 ms and the last profile result was
            // cached 90000 ms ago, 90000 > 60000 triggers the full refresh.
            boolean performCompleteRefresh = System.currentTimeMillis() - lastProfileRefresh > Constants.PROFILE_REFRESH_TIME;

            if (performCompleteRefresh) {
                ServiceProvider.getProfile(context, this, profile.getId());
            }
            // Favourites and recents come from the same giver-merchants call, so it runs if either
            // one is missing.
            if (performCompleteRefresh || CacheStore.getFavourites(context) == null || CacheStore.getRecents(context) == null) {
                ServiceProvider.getGiversMerchants(context, this, profile.getId());
            }
            if (performCompleteRefresh || CacheStore.getAchievements(context) == null) {
                ServiceProvider.getAchievements(context, this, profile.getId(), false);
            }
        }
    }

    /**
     * Refreshes the full merchant list, the featured list and the popular list independently. Each
     * is fetched when it has nothing cached or when MERCHANT_LIST_REFRESH_TIME has passed since
     * the merchants list was last cached.
     */
    private void refreshMerchants() {
        long lastMerchantListRefresh = CacheStore.getCachedServiceResultTime(getContext(), ServiceMethod.MERCHANTS_LIST);

        callStart = System.currentTimeMillis();

        // A list counts as cached if either its stored timestamp is positive or a MerchantList
        // object is held in the cache.
        boolean hasCachedMerchantList = lastMerchantListRefresh > 0 ||
                CacheStore.getMerchantList(getContext()) != null;
        boolean hasCachedRecommended = CacheStore.getRecommended(getContext()).size() > 0;
        boolean hasCachedPopular = CacheStore.getPopular(getContext()).size() > 0;
        // A stored time of 0 makes the elapsed time the whole epoch in milliseconds, which forces
        // a complete refresh.
        boolean performCompleteRefresh = System.currentTimeMillis() - lastMerchantListRefresh > Constants.MERCHANT_LIST_REFRESH_TIME;

        //Refresh each portion when nothing is cached or the refresh time has passed
        if (!hasCachedMerchantList || performCompleteRefresh) {
            // The blocking progress HUD is shown, and true passed, only when there is nothing
            // cached to display. A refresh with cached data runs in the background with false.
            if (!hasCachedMerchantList) {
                Util.showProgressHUD(getContext());
                ServiceProvider.getMerchantsList(getContext(), this, true);
            } else {
                ServiceProvider.getMerchantsList(getContext(), this, false);
            }
        }
        if (!hasCachedRecommended || performCompleteRefresh) {
            if (!hasCachedRecommended) {
                Util.showProgressHUD(getContext());
                ServiceProvider.getFeatured(getContext(), this, true);
            } else {
                ServiceProvider.getFeatured(getContext(), this, false);
            }
        }
        // Popular data is always fetched in the background here, without a HUD.
        if (!hasCachedPopular || performCompleteRefresh) {
            ServiceProvider.getPopular(getContext(), this, false);
        }
    }

    /**
     * Selects My Shops in the dropdown and applies the matching filter to the cached list.
     */
    public void showMyShops() {
        dropdownMenu.selectLeftMenu(2);
        MerchantList merchantList = CacheStore.getMerchantList(getContext());
        if (merchantList != null) {
            merchantList.setFilter(MerchantList.FILTER_MY_SHOPS);
        }
    }

    /**
     * Maps the dropdown index to a filter on the cached list and clears any query term. It then
     * rebinds, scrolls back to the top and recomputes the empty panel. An index outside 0 to 3
     * leaves the filter unchanged.
     */
    @Override
    public void leftMenuItemSelected(int index, String item) {
        Logger.d(logTag, item + " Selected");

        merchantsAdapter.hideMerchantInfo();

        MerchantList merchantList = CacheStore.getMerchantList(getContext());
        if (merchantList != null) {
            if (index == 0) {
                merchantList.setFilter(MerchantList.FILTER_FEATURED);
            } else if (index == 1) {
                merchantList.setFilter(MerchantList.FILTER_POPULAR);
            } else if (index == 2) {
                merchantList.setFilter(MerchantList.FILTER_MY_SHOPS);
            } else if (index == 3) {
                merchantList.setFilter(MerchantList.FILTER_NONE);
            }
            // Changing the filter clears the query term so results are not narrowed by an earlier
            // search. The SearchView text itself is not cleared here.
            merchantList.setQueryTerm("");
        }
        merchantsAdapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(0);
        updateNoResultsView();
    }

    /**
     * Re-sorts the cached list in place and scrolls to the top. A missing list is skipped, but the
     * adapter is still rebound.
     */
    @Override
    public void rightMenuItemSelected(int index, String item) {
        Logger.d(logTag, item + " Selected");

        merchantsAdapter.hideMerchantInfo();

        MerchantList merchantList = CacheStore.getMerchantList(getContext());
        if (merchantList != null) {
            if (index == 0) {
                merchantList.sortAlphabetically(true);
            } else if (index == 1) {
                merchantList.sortAlphabetically(false);
            } else {
                merchantList.sortByDonationAmount();
            }
        }
        merchantsAdapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(0);
    }

    /**
     * Switches to the shared grid layout manager. The list spacing is removed before the grid
     * spacing is added, so no list offsets carry over. The choice is persisted so
     * setupRecyclerView restores it next time.
     */
    @Override
    public void gridViewSelected() {
        Logger.d(logTag, "Showing Grid View");

        merchantsAdapter.hideMerchantInfo();

        currentLayoutManager = gridLayoutManager;
        recyclerView.setLayoutManager(gridLayoutManager);
        merchantsAdapter.setListView(false);
        merchantsAdapter.notifyDataSetChanged();
        recyclerView.removeItemDecoration(listSpacing);
        recyclerView.addItemDecoration(gridSpacing);

        CacheStore.setListViewSelected(getContext(), false);
    }

    /**
     * Mirror of gridViewSelected for the linear layout, swapping in the list spacing and
     * persisting the list choice.
     */
    @Override
    public void listViewSelected() {
        Logger.d(logTag, "Showing List View");

        merchantsAdapter.hideMerchantInfo();

        currentLayoutManager = linearLayoutManager;
        recyclerView.setLayoutManager(linearLayoutManager);
        merchantsAdapter.setListView(true);
        merchantsAdapter.notifyDataSetChanged();
        recyclerView.removeItemDecoration(gridSpacing);
        recyclerView.addItemDecoration(listSpacing);

        CacheStore.setListViewSelected(getContext(), true);
    }

    /**
     * Decides whether to show the empty-results panel and what it says. It covers three cases: no
     * merchant data, an empty filtered list with no search text, and everything else, which hides
     * the panel.
     */
    private void updateNoResultsView() {
        // getString needs the fragment to be attached, so nothing is touched while it is detached.
        if (!isAdded()) {
            return;
        }

        MerchantList merchantList = CacheStore.getMerchantList(getContext());
        int displayCount = merchantList == null ? 0 : merchantList.getDisplayList().size();
        if (merchantList == null) {
            // With no merchant data cached, the panel offers a button that fetches the full
            // merchant list.
            lblNoResults.setText(getString(R.string.lbl_no_merchants));
            btnNoResults.setText(getString(R.string.btn_get_merchants));
            btnNoResults.setVisibility(View.VISIBLE);
            btnSignUp.setVisibility(View.GONE);
            btnSignIn.setVisibility(View.GONE);
            layNoResults.setVisibility(View.VISIBLE);
        } else if (displayCount == 0 && (merchantList.getQueryTerm() == null || merchantList.getQueryTerm().length() == 0)) {
            switch (merchantList.getFilter()) {
                case MerchantList.FILTER_POPULAR:
                    lblNoResults.setText(getString(R.string.lbl_no_popular));
                    btnNoResults.setText(getString(R.string.btn_no_popular));
                    btnNoResults.setVisibility(View.VISIBLE);
                    btnSignUp.setVisibility(View.GONE);
                    btnSignIn.setVisibility(View.GONE);
                    break;
                case MerchantList.FILTER_FEATURED:
                    lblNoResults.setText(getString(R.string.lbl_no_featured));
                    btnNoResults.setText(getString(R.string.btn_no_featured));
                    btnNoResults.setVisibility(View.VISIBLE);
                    btnSignUp.setVisibility(View.GONE);
                    btnSignIn.setVisibility(View.GONE);
                    break;
                // An empty My Shops list asks anonymous users to sign in or sign up. For a
                // signed-in user with no shops it shows only the message, with no buttons.
                case MerchantList.FILTER_MY_SHOPS:
                    Profile profile = CacheStore.getProfile(getContext() == null ? TGMApplication.getAppContext() : getContext());
                    boolean isAnon = profile == null;
                    if (isAnon) {
                        lblNoResults.setText(getString(R.string.lbl_no_my_shops_anon));
                        btnNoResults.setVisibility(View.GONE);
                        btnSignIn.setVisibility(View.VISIBLE);
                        btnSignUp.setVisibility(View.VISIBLE);
                    } else {
                        lblNoResults.setText(getString(R.string.lbl_no_my_shops));
                        btnNoResults.setVisibility(View.GONE);
                        btnSignIn.setVisibility(View.GONE);
                        btnSignUp.setVisibility(View.GONE);
                    }
                    break;
            }
            layNoResults.setVisibility(View.VISIBLE);
        } else {
            layNoResults.setVisibility(View.GONE);
        }
    }

    /**
     * Backs the empty-panel button. It fetches the full list when none is cached, or the featured
     * or popular list for those filters, each with the HUD and true. For My Shops the button is
     * hidden by updateNoResultsView, and no call is made.
     */
    private void getMerchantsForCurrentFilter() {
        MerchantList merchantList = CacheStore.getMerchantList(getContext());
        if (merchantList == null) {
            Util.showProgressHUD(getContext());
            ServiceProvider.getMerchantsList(getContext(), this, true);
        } else if (merchantList.getFilter() == MerchantList.FILTER_FEATURED) {
            Util.showProgressHUD(getContext());
            ServiceProvider.getFeatured(getContext(), this, true);
        } else if (merchantList.getFilter() == MerchantList.FILTER_POPULAR) {
            Util.showProgressHUD(getContext());
            ServiceProvider.getPopular(getContext(), this, true);
        }
    }

    /**
     * Anonymous users are sent to the login popup instead of being able to favourite. For
     * signed-in users, the favourite state flips in the cache straight away while the add or
     * remove call runs.
     */
    @Override
    public void toggleFavourite(Merchant merchant) {
        Logger.d(logTag, "Favourite " + merchant.getFullName());

        Profile profile = CacheStore.getProfile(getContext());
        //Check to see if anon and send to login if so
        if (profile == null) {
            ((Main) getActivity()).showLoginPopup("Favourites");
            return;
        }

        boolean isCurrentlyFavourituted = CacheStore.isFavourite(getContext(), merchant.getId());
        boolean addFavourite = !isCurrentlyFavourituted;
        if (addFavourite) {
            ServiceProvider.addFavourite(getContext(), this, profile.getId(), merchant.getId());
        } else {
            ServiceProvider.removeFavourite(getContext(), this, profile.getId(), merchant.getId());
        }
        // The cache is updated before the response arrives, so the row and the My Shops panel
        // reflect the change immediately.
        CacheStore.setFavourite(getContext(), merchant.getId(), addFavourite);
        merchantsAdapter.notifyDataSetChanged();
        updateNoResultsView();
    }

    @Override
    public void merchantSelected(Merchant merchant) {
        createClickout(merchant.getId(), null);
    }

    /**
     * Opens the merchant info screen for this merchant. The request code makes onActivityResult
     * rebind the list on return.
     */
    @Override
    public void moreInfoSelected(Merchant merchant) {
        Context context = getContext() == null ? TGMApplication.getAppContext() : getContext();
        Logger.d(logTag, "Showing more info for - " + merchant.getFullName());
        Intent merchantInfoActivityIntent = new Intent(context, MerchantInfoActivity.class);
        merchantInfoActivityIntent.putExtra("ARG_MERCHANT_ID", merchant.getId());
        startActivityForResult(merchantInfoActivityIntent, MERCHANT_INFO_REQUEST);
    }

    @Override
    public void amazonSelected() {
        createClickout(AMAZON_ID, searchView.getQuery().toString());
    }

    @Override
    public void ebaySelected() {
        createClickout(EBAY_ID, searchView.getQuery().toString());
    }

    /**
     * Anonymous users see the clickout warning screen instead of going straight out. This happens
     * at most once per ANON_WARNING_INTERVAL. Otherwise a clickout is requested under the HUD and
     * finished in createClickoutSuccess.
     */
    public void createClickout(int merchantId, String searchTerm) {
        Context context;
        if (getContext() == null) {
            context = TGMApplication.getAppContext();
        } else {
            context = getContext();
        }

        //Show anon warning popup at set frequency
        boolean anonWarning = CacheStore.getProfile(context) == null;
        // For example, if the interval were 3600000 ms and the last warning was 4000000 ms ago,
        // the interval has expired and the warning is shown again.
        boolean warningIntervalExpired = System.currentTimeMillis() - CacheStore.getAnonWarningRefresh(getContext()) > Constants.ANON_WARNING_INTERVAL;

        if (anonWarning && warningIntervalExpired) {
            Intent clickoutWarningIntent = new Intent(context, ClickoutWarningActivity.class);
            clickoutWarningIntent.putExtra("ARG_MERCHANT_ID", merchantId);
            clickoutWarningIntent.putExtra("ARG_SEARCH_TERM", searchTerm);
            startActivityForResult(clickoutWarningIntent, Main.CLICKOUT_WARNING_REQUEST_CODE);
            // The warning time is recorded as soon as the warning screen starts, so the next
            // anonymous clickout inside the interval skips it.
            CacheStore.setAnonWarningRefresh(context, System.currentTimeMillis());
        } else {
            Util.showProgressHUD(context);
            ServiceProvider.createClickout(context, this, merchantId, searchTerm);
        }
    }

    /**
     * Dispatches each successful response by its request method and writes the result into
     * CacheStore. The boolean request data on the merchants list, recommended, popular and
     * achievements requests decides whether the HUD is hidden.
     */
    @Override
    public void serviceResponseSuccess(ServiceResponse response) {
        // This is only meaningful for the merchants list call started by the latest
        // refreshMerchants, and only that case logs it.
        long callTime = System.currentTimeMillis() - callStart;

        Context context;
        if (getContext() == null) {
            context = TGMApplication.getAppContext();
        } else {
            context = getContext();
        }

        switch (response.getRequest().getMethod()) {
            case MERCHANTS_LIST:
                Logger.d(logTag, "Total Call Duration = " + callTime);
                merchantsListSuccess(response);
                updateNoResultsView();
                break;
            case CREATE_CLICKOUT:
                createClickoutSuccess(response);
                break;
            case ADD_FAVOURITE: {
                Logger.d(logTag, "Merchant " + response.getRequest().getRequestData() + " added to API");
                //Success requires no action as User clicked add and is already in sync with API
            }
            break;
            case REMOVE_FAVOURITE: {
                Logger.d(logTag, "Merchant " + response.getRequest().getRequestData() + " removed from API");
                //Success requires no action as User clicked remove and is already in sync with API
            }
            break;
            case GIVER_MERCHANTS: {
                Logger.d(logTag, "Givers Merchants Refreshed");
                // The giver result is a map whose "recents" and "favourites" keys hold merchant id
                // lists, and both are cached separately.
                HashMap<String, List<Integer>> givers = (HashMap<String, List<Integer>>) response.getResult();
                CacheStore.setRecents(context, givers.get("recents"), false);
                CacheStore.setFavourites(context, givers.get("favourites"), true);
                merchantsAdapter.notifyDataSetChanged();
            }
            break;
            case RECOMMENDED: {
                List<Integer> recommended = (List<Integer>) response.getResult();
                CacheStore.setRecommended(context, recommended);
                merchantsAdapter.notifyDataSetChanged();
                //Hide landscape hud as we have valid data to display
                boolean hideLandscapeProgressHUD = (boolean) response.getRequest().getRequestData();
                if (hideLandscapeProgressHUD) {
                    Util.hideProgressHUD();
                }
                updateNoResultsView();
                Logger.d(logTag, "Recommended Merchants Refreshed");
            }
            break;
            case POPULAR: {
                List<Integer> popular = (List<Integer>) response.getResult();
                CacheStore.setPopular(context, popular);
                merchantsAdapter.notifyDataSetChanged();
                //Hide landscape hud as we have valid data to display
                boolean hideLandscapeProgressHUD = (boolean) response.getRequest().getRequestData();
                if (hideLandscapeProgressHUD) {
                    Util.hideProgressHUD();
                }
                updateNoResultsView();
                Logger.d(logTag, "Popular Merchants Refreshed");
            }
            break;
            case ACHIEVEMENTS: {
                //Hide landscape hud as we have valid data to display
                boolean hideLandscapeProgressHUD = (boolean) response.getRequest().getRequestData();
                if (hideLandscapeProgressHUD) {
                    Util.hideProgressHUD();
                }
                getAchievementsSucces(response);
                Logger.d(logTag, "Achievements Refreshed");
            }
        }
    }

    /**
     * Dispatches failed responses. Recommended, popular and achievements failures show a
     * user-facing error only when the request carried true, which is the HUD case. Background
     * failures are passed to ErrorManager.error and leave cached data as it was.
     */
    @Override
    public void serviceResponseError(ServiceResponse response) {
        switch (response.getRequest().getMethod()) {
            case MERCHANTS_LIST: {
                merchantsListError(response);
            }
            break;
            case CREATE_CLICKOUT: {
                createClickoutError(response);
            }
            break;
            case PROFILE: {
                Logger.e(logTag, "Failed to refresh user profile");
                ErrorManager.error(getContext(), response.getError());
            }
            break;
            case ADD_FAVOURITE: {
                Logger.e(logTag, "Failed to add Merchant " + response.getRequest().getRequestData() + " to API");
                ErrorManager.error(getContext(), response.getError());
            }
            break;
            case REMOVE_FAVOURITE: {
                Logger.e(logTag, "Failed to remove Merchant " + response.getRequest().getRequestData() + "from API");
                ErrorManager.error(getContext(), response.getError());
            }
            break;
            case GIVER_MERCHANTS: {
                Logger.e(logTag, "Failed to refresh givers merchants");
                ErrorManager.error(getContext(), response.getError());
            }
            break;
            case RECOMMENDED: {
                // Only a request made while nothing was displayed needs the HUD closed and a
                // visible error.
                boolean hideLandscapeProgressHUD = (boolean) response.getRequest().getRequestData();
                if (hideLandscapeProgressHUD) {
                    Util.hideProgressHUD();
                    ErrorManager.displayError(getContext(), TGMError.ERR_SERVICE_RECOMMENDED_FAILED_GENERIC);
                }
                Logger.e(logTag, "Failed to refresh recommended merchants");
                ErrorManager.error(getContext(), response.getError());
                updateNoResultsView();
            }
            break;
            case POPULAR: {
                boolean hideLandscapeProgressHUD = (boolean) response.getRequest().getRequestData();
                if (hideLandscapeProgressHUD) {
                    Util.hideProgressHUD();
                    ErrorManager.displayError(getContext(), TGMError.ERR_SERVICE_POPULAR_FAILED_GENERIC);
                }
                Logger.e(logTag, "Failed to refresh popular merchants");
                ErrorManager.error(getContext(), response.getError());
                updateNoResultsView();
            }
            break;
            case ACHIEVEMENTS: {
                boolean hideLandscapeProgressHUD = (boolean) response.getRequest().getRequestData();
                if (hideLandscapeProgressHUD) {
                    Util.hideProgressHUD();
                    ErrorManager.displayError(getContext(), TGMError.ERR_SERVICE_ACHIEVEMENTS_FAILED_GENERIC);
                }
                Logger.e(logTag, "Failed to refresh achievements");
                ErrorManager.error(getContext(), response.getError());
            }
            break;
        }
    }

    /**
     * Works out which achievements became attained since the last cached copy and queues them for
     * display, then caches the new result. On the first fetch, with no cached list, nothing is
     * shown.
     */
    private void getAchievementsSucces(ServiceResponse response) {
        List<Achievement> achievements = (List<Achievement>) response.getResult();

        List<Achievement> currentAttained = CacheStore.getAchievements(getContext());
        if (currentAttained != null) {
            //Show new achievements
            List<Achievement> newAchievements = new ArrayList<>();

            for (Achievement newAchievement : achievements) {
                boolean alreadyKnown = false;

                for (Achievement achievementInCache : currentAttained) {
                    // An achievement is known only if both its id and its attained flag match a
                    // cached one. For example, id 5 cached as not attained but returned as
                    // attained finds no match, so it is shown.
                    if (achievementInCache.getId() == newAchievement.getId() && newAchievement.isAttained() == achievementInCache.isAttained()) {
                        alreadyKnown = true;
                        break;
                    }
                }

                if (!alreadyKnown && newAchievement.isAttained()) {
                    newAchievements.add(newAchievement);
                }
            }

            displayNewAchievements(newAchievements);
        }

        // The raw response and the parsed list are cached only after the comparison, which has to
        // run against the previous copy.
        CacheStore.cacheServiceResult(getContext(), ServiceMethod.ACHIEVEMENTS, response.getRawResult());
        CacheStore.setAchievements(achievements);
    }

    /**
     * An empty list clears the queue, so no alert chain starts.
     */
    private void displayNewAchievements(List<Achievement> achievements) {
        if (achievements.size() == 0) {
            this.achievementsToDisplay = null;
            return;
        }

        this.achievementsToDisplay = achievements;
        displayNextAchievement();
    }

    /**
     * Shows the head of the queue and removes it. Dismissing an alert calls this again, so the
     * achievements appear one after another until the queue is empty.
     */
    private void displayNextAchievement() {
        if (achievementsToDisplay == null || achievementsToDisplay.size() == 0) {
            return;
        }

        final Achievement achievement = achievementsToDisplay.get(0);
        // The head is removed before showing, so the cancelled callback always moves on to the
        // next entry.
        achievementsToDisplay.remove(0);

        TGMAlert tgmAlert = new TGMAlert(getContext());
        tgmAlert.setTitle(achievement.getTitle())
                .setMessage(achievement.getSuccessMessage())
                .loadImageUrl(getContext(), achievement.getIconUrl());
        tgmAlert.setAlertListener(new TGMAlertListener() {
            @Override
            public void shareClicked() {
                // Sharing the screenshot needs the external storage write permission. If it is not
                // granted yet, Util.isPermissionGranted is given the request code and rationale,
                // and nothing is shared this time.
                boolean hasPermission = Util.isPermissionGranted(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, Constants.PERMISSION_WRITE_EXTERNAL, getString(R.string.msg_write_external_permission_rational));
                if (hasPermission) {
                    BuildSettings bs = BuildSettings.getBuildSettings(getContext());
                    String url = bs.getShareUrl();
                    Intent sharingIntent = Util.getScreenshotShareIntent(getActivity(), achievement.getTitle(), achievement.getSuccessMessage(), url);
                    startActivity(sharingIntent);
                }
            }

            @Override
            public void cancelled() {
                displayNextAchievement();
            }

            @Override
            public void buttonClicked(int buttonIndex, String buttonText) {
                // The button also cancels the alert, and cancelled() shows the next one
            }
        });
        //Nudge image 10 dpi to the right to get correct alignment
        tgmAlert.getImageView().setPadding(((int) Util.dpToPx(getContext(), 10)), 0, 0, 0);
        tgmAlert.show(getContext());

        //Track show count locally to help with rate app flow
        CacheStore.incrementAchievementFanfareCount(getContext());
    }

    /**
     * Finishes a clickout. The HUD is hidden, signed-in users get the merchant added to recents
     * and My Shops rebuilt, the clickout counter is raised, and the returned URL is opened.
     */
    private void createClickoutSuccess(ServiceResponse response) {
        Context context;
        if (getContext() == null) {
            context = TGMApplication.getAppContext();
        } else {
            context = getContext();
        }

        Util.hideProgressHUD();

        if (CacheStore.getProfile(getContext()) != null) {
            // The request data of a clickout request is read as the merchant id. It is added to
            // recents only for signed-in users.
            int merchantId = (int) response.getRequest().getRequestData();
            CacheStore.addRecent(getContext(), merchantId);
            MerchantList merchantList = CacheStore.getMerchantList(context);
            if (merchantList != null) {
                merchantList.refreshMyShops(context);
            }
            merchantsAdapter.notifyDataSetChanged();
        }

        //Track clickout count locally to help with rate app flow
        CacheStore.incrementClickoutCount(context);

        // The result is the URL to open for the clickout, and it is opened whether or not the user
        // is signed in.
        String url = response.getResult().toString();
        Util.browseUrl(context, url);
    }

    /**
     * Standard errors are displayed by ErrorManager itself. Anything else is reported and shown as
     * a generic clickout failure.
     */
    private void createClickoutError(ServiceResponse response) {
        Util.hideProgressHUD();
        if (!ErrorManager.displayIfStandardError(getContext(), response.getError())) {
            ErrorManager.error(getContext(), response.getError());
            ErrorManager.displayError(getContext(), TGMError.ERR_CREATE_CLICKOUT_GENERIC);
        }
    }

    /**
     * Caches the raw response, marks merchant data as present and stores the parsed MerchantList.
     * It then rebinds the adapter.
     */
    private void merchantsListSuccess(ServiceResponse response) {
        Context context;
        if (getContext() == null) {
            context = TGMApplication.getAppContext();
        } else {
            context = getContext();
        }

        CacheStore.cacheServiceResult(context, ServiceMethod.MERCHANTS_LIST, response.getRawResult());
        CacheStore.setHasMerchantData(context, true);
        CacheStore.setMerchantList(context, (MerchantList) response.getResult());

        //Hide landscape hud as we have valid data to display
        boolean hideLandscapeProgressHUD = (boolean) response.getRequest().getRequestData();
        // On a load that ran under the HUD, the default filter is reset. Signed-in users get My
        // Shops and anonymous users get Featured. This does not check for recents or favourites,
        // unlike setupFiltersAndSort.
        if (hideLandscapeProgressHUD) {
            Util.hideProgressHUD();
            MerchantList merchantList = CacheStore.getMerchantList(context);
            if (merchantList != null) {
                if (CacheStore.getProfile(context) != null) {
                    merchantList.setFilter(MerchantList.FILTER_MY_SHOPS);
                    dropdownMenu.selectLeftMenu(2);
                } else {
                    merchantList.setFilter(MerchantList.FILTER_FEATURED);
                    dropdownMenu.selectLeftMenu(0);
                }
            }
        }

        merchantsAdapter.notifyDataSetChanged();
    }

    private void merchantsListError(ServiceResponse response) {
        // A HUD is shown for this call only when no list was cached at the time. A failed
        // background refresh with a list in cache therefore keeps the old list without showing an
        // error.
        if (CacheStore.getMerchantList(getContext()) == null) {
            Util.hideProgressHUD();
            ErrorManager.error(getContext(), response.getError());
            ErrorManager.displayError(getContext(), TGMError.ERR_SERVICE_WELCOME_GET_MERCHANT_LIST_FAILED);
        }
    }

    /**
     * Falls back to the application context when the fragment has none. Callbacks that arrive
     * after detach can then still reach CacheStore and ServiceProvider.
     */
    @Override
    public Context getContext() {
        return super.getContext() != null ? super.getContext() : TGMApplication.getAppContext();
    }

    private void search() {

    }

    /**
     * GridLayoutManager Span Size Lookup Implementation
     */
    private class GridSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        @Override
        public int getSpanSize(int position) {
            // The adapter's info row and search footer take all GRID_COLUMNS columns, and every
            // other item takes one. For example, with 2 columns the footer fills a full row while
            // merchants sit two to a row.
            if (merchantsAdapter.getGridInfoPosition() == position) {
                return Constants.GRID_COLUMNS;
            } else if (merchantsAdapter.getSearchFooterPosition() == position) {
                return Constants.GRID_COLUMNS;
            } else {
                return 1;
            }
        }
    }
}
