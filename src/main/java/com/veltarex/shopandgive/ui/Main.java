/*
 * Hosts the app's main screen: a content area that swaps between home, account and achievements
 * fragments through the bottom navigation, a side drawer whose rows are built from string resource
 * ids, and a splash overlay that is hidden after startup. Whether a profile is cached sets the
 * anon flag, which puts the account, achievements, causes and donations destinations behind a
 * login prompt and greys their tabs; login results and logout rebuild the drawer and recolour the
 * tabs. Intent data is saved as a pending deep link in onCreate or onNewIntent and routed on the
 * next onResume, after anon has been refreshed. The donations deep link starts a service request
 * whose result comes back through the ServiceListener callbacks.
 */
package com.veltarex.shopandgive.ui;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltarex.shopandgive.R;
import com.veltarex.shopandgive.model.DonationHistory;
import com.veltarex.shopandgive.model.Merchant;
import com.veltarex.shopandgive.model.MerchantList;
import com.veltarex.shopandgive.service.ServiceListener;
import com.veltarex.shopandgive.service.ServiceMethod;
import com.veltarex.shopandgive.service.ServiceProvider;
import com.veltarex.shopandgive.service.ServiceResponse;
import com.veltarex.shopandgive.ui.about.AboutActivity;
import com.veltarex.shopandgive.ui.account.AccountFragment;
import com.veltarex.shopandgive.ui.account.CausesActivity;
import com.veltarex.shopandgive.ui.account.DonationHistoryActivity;
import com.veltarex.shopandgive.ui.achievement.AchievementFragment;
import com.veltarex.shopandgive.ui.custom.WebviewPopupActivity;
import com.veltarex.shopandgive.ui.home.HomeFragment;
import com.veltarex.shopandgive.ui.login.LoginActivity;
import com.veltarex.shopandgive.ui.welcome.WelcomeActivity;
import com.veltarex.shopandgive.util.BuildSettings;
import com.veltarex.shopandgive.util.CacheStore;
import com.veltarex.shopandgive.util.Logger;
import com.veltarex.shopandgive.util.Util;
import com.veltarex.shopandgive.util.error.ErrorManager;
import com.veltarex.shopandgive.util.error.TGMError;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts both as the drawer's navigation listener, whose callback only returns true because the
 * drawer rows are driven by lstMenu, and as the service listener for the donations request.
 */
public class Main extends AppCompatActivity
		implements NavigationView.OnNavigationItemSelectedListener, ServiceListener {
	private static final String logTag = Main.class.getSimpleName();

	private FrameLayout viewSplash;

	private DrawerLayout drawer;
	protected Toolbar toolbar;
	private ImageView navLogo;
	private TextView navTitle;

	private ListView lstMenu;
	protected ActionBarDrawerToggle toggle;
	/**
	 * Ordered string resource ids: row i of lstMenu shows menuOptions.get(i), and the same id is
	 * the switch key in MenuClickListener.
	 */
	private List<Integer> menuOptions;
	private MenuListAdapter menuAdapter;
	private FrameLayout layNavLoggedIn;
	private TextView lblNavHiEmail;

	/**
	 * The fragment now placed in mainContent; switchRootFragment compares against it by identity
	 * to skip a replace that changes nothing.
	 */
	protected Fragment currentRootFragment;
	private HomeFragment homeFragment;
	private AccountFragment accountFragment;
	private AchievementFragment achievementFragment;
	private BottomNavigationView bottomNav;

	/**
	 * True when CacheStore has no profile. It is recomputed in configureUI, onResume and after a
	 * login result, and set directly on logout; it gates four destinations and greys tabs 1 and 2.
	 */
	private boolean anon;

	/**
	 * Data URI string of the latest launching or new intent, held until onResume routes it and
	 * then cleared; null means nothing is pending.
	 */
	private String nextDeepLink;

	/**
	 * Guards hideSplashScreen so that the welcome check and the delayed hide are scheduled once
	 * per activity instance, even though onResume runs many times.
	 */
	private boolean hideSplashCalled = false;
	public boolean splashHidden = false;

	/**
	 * Overwritten in onCreate: only an intent with the launcher category keeps the splash visible.
	 */
	private boolean showSplash = true;

	public static final int LOGIN_REQUEST_CODE = 10001;
	public static final int CLICKOUT_WARNING_REQUEST_CODE = 10002;
	public static final int ABOUT_REQUEST_CODE = 10003;

	public static final String SHOW_SPLASH = "SHOW_SPLASH";

	/**
	 * Returning false leaves the tapped item unselected, so anonymous users get the login prompt
	 * instead of a tab switch. The indexes passed to colorTabs (0 home, 1 account, 2 achievements)
	 * must match the menu order, because colorTabs works by position.
	 */
	private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
			= new BottomNavigationView.OnNavigationItemSelectedListener() {

		@Override
		public boolean onNavigationItemSelected(@NonNull MenuItem item) {
			switch (item.getItemId()) {
				case R.id.navigation_home:
					colorTabs(0);
					switchRootFragment(homeFragment);
					return true;
				case R.id.navigation_account:
					if (anon) {
						showLoginPopup("Account");
						bottomNav.setSelectedItemId(0);
						return false;
					}
					colorTabs(1);
					switchRootFragment(accountFragment);
					return true;
				case R.id.navigation_achievements:
					if (anon) {
						showLoginPopup("Achievements");
						bottomNav.setSelectedItemId(0);
						return false;
					}
					colorTabs(2);
					switchRootFragment(achievementFragment);
					return true;
			}
			return false;
		}

	};

	/**
	 * setContentView must run before configureUI looks up views. The deep link is only stored here
	 * and is acted on in onResume, once the fragments exist.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Log the action and data of the launching intent
		String intentAction = getIntent().getAction();
		Logger.d(logTag, "Main Action is " + intentAction);
		Uri dIntent = getIntent().getData();
		if (dIntent != null) {
			String strDeepIntent = dIntent.toString();
			Logger.d(logTag, "Deep Intent is " + strDeepIntent);
		}
		else {
			Logger.d(logTag, "Deep Intent is null");
		}

		// For example, an app-icon launch carries CATEGORY_LAUNCHER and shows the splash, while a
		// VIEW intent from a link does not, so configureUI hides the splash at once.
		this.showSplash = getIntent().hasCategory( Intent.CATEGORY_LAUNCHER );
		setContentView(R.layout.activity_main);
		configureUI(savedInstanceState);

		// Remember any deep link the activity was launched with
		storeDeepLink(getIntent());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Must run after setContentView: colorTabs and switchRootFragment need bottomNav, navLogo and
	 * navTitle bound before they are called at the end.
	 */
	private void configureUI(Bundle savedInstanceState) {
		// Toolbar
		toolbar =  findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(null);
		getSupportActionBar().setElevation(0);
		drawer = findViewById(R.id.drawer_layout);
		// Ties the drawer to the toolbar's menu icon; syncState matches the icon to the drawer's
		// current open state.
		toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.addDrawerListener(toggle);
		toggle.syncState();

		viewSplash = findViewById(R.id.viewSplash);
		// Nav
		lstMenu = findViewById(R.id.lstMenu);
		layNavLoggedIn = findViewById(R.id.layNavLoggedIn);
		lblNavHiEmail = findViewById(R.id.lblNavHiEmail);
		configureMenu();

		// Bottom Nav
		bottomNav = findViewById(R.id.navigation);
		bottomNav.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

		navLogo = findViewById(R.id.navLogo);
		navTitle = findViewById(R.id.navTitle);

		// Reuse fragments restored by the fragment manager
		if (savedInstanceState != null) {
			homeFragment = (HomeFragment)getSupportFragmentManager().findFragmentByTag(HomeFragment.class.getSimpleName());
			accountFragment = (AccountFragment)getSupportFragmentManager().findFragmentByTag(AccountFragment.class.getSimpleName());
			achievementFragment = (AchievementFragment)getSupportFragmentManager().findFragmentByTag(AchievementFragment.class.getSimpleName());
		}
		if (homeFragment == null) {
			homeFragment = new HomeFragment();
		}
		if (accountFragment == null) {
			accountFragment = new AccountFragment();
		}
		if (achievementFragment == null) {
			achievementFragment = new AchievementFragment();
		}

		// Handle Authentication
		anon = (CacheStore.getProfile(this) == null);
		// Only the anonymous case is coloured here, greying the account and achievements tabs.
		if (anon) {
			colorTabs(0);
		}
		switchRootFragment(homeFragment);

		// hideSplashCalled is set first so the later onResume call to hideSplashScreen returns
		// early and schedules neither the welcome check nor a delayed hide.
		if (!showSplash) {
			hideSplashCalled = true;
			hideSplashNow();
		}
	}

	/**
	 * Rebuilds the drawer list from scratch, so it can run again after login or logout to swap
	 * sign-in and sign-up for sign-out. Anonymous users get 12 rows, signed-in users 11.
	 */
	private void configureMenu() {
		boolean anon = (CacheStore.getProfile(this) == null);

		menuOptions = new ArrayList<>();
		menuOptions.add(R.string.menu_about);
		menuOptions.add(R.string.menu_help);
		menuOptions.add(R.string.menu_register_cause);
		menuOptions.add(R.string.menu_feedback);
		menuOptions.add(R.string.menu_report_missing);
		menuOptions.add(R.string.menu_terms);
		menuOptions.add(R.string.menu_privacy);
		menuOptions.add(R.string.menu_cookie);
		menuOptions.add(R.string.menu_website);
		menuOptions.add(R.string.menu_share);
		if (anon) {
			layNavLoggedIn.setVisibility(View.GONE);
			menuOptions.add(R.string.menu_sign_in);
			menuOptions.add(R.string.menu_sign_up);
		}
		else {
			layNavLoggedIn.setVisibility(View.VISIBLE);
			// The profile is fetched again here; this branch runs only when the lookup above
			// returned non-null.
			lblNavHiEmail.setText(getString(R.string.hi) + " " + CacheStore.getProfile(this).getEmail());
			menuOptions.add(R.string.menu_signout);
		}

		menuAdapter = new MenuListAdapter(this, R.layout.cell_menu, menuOptions);
		lstMenu.setAdapter(menuAdapter);
		lstMenu.setOnItemClickListener(new MenuClickListener());
	}

	/**
	 * anon is re-read before the deep link is routed, so a login completed in another activity
	 * already counts for the gating. hideSplashScreen(false) does its work only on the first
	 * resume.
	 */
	@Override
	protected void onResume() {
		Logger.d(logTag, "Cycle - On Resumed Called");
		super.onResume();

		anon = (CacheStore.getProfile(this) == null);

		handleNextDeepLink();
		hideSplashScreen(false);
	}

	/**
	 * Returns the position of the checked bottom-nav item, or -1 when none is checked.
	 */
	private int getSelectedTab() {
		for (int i = 0; i < bottomNav.getMenu().size(); i++) {
			if (bottomNav.getMenu().getItem(i).isChecked()) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Search intents are only logged. Any other intent replaces the pending deep link, which the
	 * following onResume routes; getIntent is left unchanged.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String strQuery = intent.getStringExtra(SearchManager.QUERY);
			// TODO: Not used at the moment
			Logger.d(logTag, "Searching for " + strQuery);
		}
		else {
			storeDeepLink(intent);
		}
	}

	private void storeDeepLink(Intent intent) {
		// Store the deep link to handle later, once the activity has resumed
		Uri dlInboundUri = intent.getData();
		// An intent without data sets the link to null, so a plain relaunch drops an unhandled
		// link.
		nextDeepLink = dlInboundUri != null ? dlInboundUri.toString() : null;
		Logger.d(logTag, "Deep link set to " + nextDeepLink);
	}

	/**
	 * If homeFragment is not yet created, the link stays pending. Otherwise routing is by
	 * substring match on the whole link, and the first match wins. clickout_search must be tested
	 * before clickout because any link containing the first also contains the second. The link is
	 * cleared at the end whichever branch ran, so each link is handled once.
	 */
	private void handleNextDeepLink() {

		if (homeFragment == null) {
			return;
		}

		Logger.d(logTag, "Checking for deep link");
		if (nextDeepLink == null) {
			Logger.d(logTag, "Deep link is null");
			return;
		}
		Logger.d(logTag, "Push Deep Link Path " + nextDeepLink);

		// Check the path to determine how to handle the notification
		if (nextDeepLink.contains("account")) {
			if (anon) {
				showLoginPopup("Account");
			}
			else {
				colorTabs(1);
				switchRootFragment(accountFragment);
			}
		}
		else if (nextDeepLink.contains("achievements")) {
			if (anon) {
				showLoginPopup("Achievements");
			}
			else {
				colorTabs(2);
				switchRootFragment(achievementFragment);
			}
		}
		else if (nextDeepLink.contains("causes")) {
			if (anon) {
				showLoginPopup("Causes");
			}
			else {
				startActivity(new Intent(this, CausesActivity.class));
			}
		}
		else if (nextDeepLink.contains("donations")) {
			if (anon) {
				showLoginPopup("Donations");
			}
			else {
				Util.showProgressHUD(this);
				// Requests page 1 of the donations asynchronously; the progress HUD stays up until
				// serviceResponseSuccess or serviceResponseError hides it.
				ServiceProvider.getDonations(this, this, CacheStore.getProfile(this).getId(), 1);
			}
		}
		else if (nextDeepLink.contains("clickout_search")) {
			// Example: a link with the query id=42&term=shoes looks up merchant 42 in the cached
			// list and opens a clickout with the search term shoes.
			MerchantList merchants = CacheStore.getMerchantList(this);
			if (merchants != null && homeFragment != null) {
				int merchantId = getMerchantIdFromPath(nextDeepLink);
				String term = getSearchTermFromPath(nextDeepLink);
				Merchant merchant = merchants.getMerchant(merchantId);
				homeFragment.createClickout(merchant.getId(), term);
			}
		}
		else if (nextDeepLink.contains("clickout")) {
			MerchantList merchants = CacheStore.getMerchantList(this);
			if (merchants != null && homeFragment != null) {
				Merchant merchant = merchants.getMerchant(getMerchantIdFromPath(nextDeepLink));
				homeFragment.createClickout(merchant.getId(), null);
			}
		}
		else if (nextDeepLink.contains("merchant")) {
			Logger.d(logTag, "Requested Merchant " + nextDeepLink);
			// Null when the id is absent or unparsable, or when no merchant list is cached.
			Merchant merchant = getMerchantFromPath(nextDeepLink);
			if (homeFragment != null) {
				// HomeFragment opens the shop, so it must be the attached root fragment
				colorTabs(0);
				switchRootFragment(homeFragment);
				// commit is asynchronous; running the pending transactions here attaches the
				// fragment before moreInfoSelected is called.
				getSupportFragmentManager().executePendingTransactions();
				homeFragment.moreInfoSelected(merchant);
			}
		}

		// Reset the next deep link
		nextDeepLink = null;
	}

	private Merchant getMerchantFromPath(String path) {
		int id = getMerchantIdFromPath(path);
		if (id == -1)
			return null;
		MerchantList merchants = CacheStore.getMerchantList(this);
		if (merchants == null)
			return null;
		return merchants.getMerchant(id);
	}

	/**
	 * Reads the id query parameter. For example, id=7 yields 7, while id=abc logs an error and
	 * yields -1, as does a link with no id.
	 */
	private int getMerchantIdFromPath(String path) {
		Uri uri = Uri.parse(path);
		String strId = uri.getQueryParameter("id");
		if (strId != null) {
			try {
				return Integer.parseInt(strId);
			}
			catch (NumberFormatException e) {
				Logger.e(logTag, "Path " + path + " does not contain a valid merchant id");
				return -1;
			}
		}
		return -1;
	}

	/**
	 * Returns the decoded term query parameter, or null when the link has none.
	 */
	private String getSearchTermFromPath(String path) {
		Uri uri = Uri.parse(path);
		return uri.getQueryParameter("term");
	}
	
	/**
	 * Back closes an open drawer first; only with the drawer closed does it fall through to the
	 * default back handling.
	 */
	@Override
	public void onBackPressed() {
		
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
		    super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		return true;
	}

	/**
	 * Replaces mainContent with the given fragment, tagged by its simple class name so configureUI
	 * can find it after recreation. Selecting the current fragment again does nothing. The first
	 * placement, with no current fragment, gets no fade. The toolbar then shows a title for
	 * achievements and account, and the logo for anything else.
	 */
	public void switchRootFragment(Fragment rootFragment) {
		if (rootFragment == this.currentRootFragment) {
			return;
		}
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction trans = fm.beginTransaction();

		// Animate the transition if the current fragment isn't null
		if (currentRootFragment != null) {
			trans.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
		}
		trans.replace(R.id.mainContent, rootFragment, rootFragment.getClass().getSimpleName());
		trans.commit();
		currentRootFragment = rootFragment;

		if (currentRootFragment == achievementFragment) {
			navLogo.setVisibility(View.GONE);
			navTitle.setText(getString(R.string.title_achievements));
		}
		else if (currentRootFragment == accountFragment) {
			navLogo.setVisibility(View.GONE);
			navTitle.setText(getString(R.string.title_account));
		}
		else {
			navLogo.setVisibility(View.VISIBLE);
			navTitle.setText("");
		}
	}

	/**
	 * Simulates a tap so the bottom-nav listener does the switch, including the login prompt for
	 * anonymous users. colorTabs(2) runs afterwards in either case, though for anonymous users tab
	 * 2 stays grey.
	 */
	public void switchToAchievements() {
		bottomNav.findViewById(R.id.navigation_achievements).performClick();
		colorTabs(2);
	}

	/**
	 * The destination is spliced into the message; for example, Account gives "You need to login
	 * to access your Account".
	 */
	public void showLoginPopup(String intendedDestination) {
		Util.showPopupMessage(this,
				"Login",
				"You need to login to access your " + intendedDestination,
				"Sign In",
				"Sign Up",
				"No Thanks",
				true, true,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_NEUTRAL) {
							return;
						}

						boolean signupPressed = (which != DialogInterface.BUTTON_POSITIVE);
						startLoginProcess(signupPressed);
					}
				}
		);
	}

	/**
	 * The outcome returns through onActivityResult under LOGIN_REQUEST_CODE.
	 */
	public void startLoginProcess(boolean signup) {
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("ARG_SIGNUP", signup);
		startActivityForResult(intent, LOGIN_REQUEST_CODE);
	}

	/**
	 * Reacts to the result code alone; the request code is not checked. On success, anon is
	 * recomputed and the drawer rebuilt to show sign-out, then the home tab is recoloured before
	 * home is told the user logged in.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result codes returned by the login screen
		if (resultCode == LoginActivity.RESULT_OK_SIGNED_IN || resultCode == LoginActivity.RESULT_OK_SIGNED_UP) {
			anon = (CacheStore.getProfile(this) == null);

			configureMenu();

			colorTabs(0);
			bottomNav.setSelectedItemId(0);
			if (homeFragment != null) {
				homeFragment.userLoggedIn();
			}
		}
	}

	/**
	 * Tints each tab's icon and title by position. For anonymous users, positions 1 and 2 are grey
	 * whatever is selected; otherwise the selected index gets the selected colour and the rest the
	 * normal colour. Example: anon with selectedIndex 1 leaves tab 1 grey and tab 0 in the normal
	 * colour.
	 */
	private void colorTabs(int selectedIndex) {
		int notSelectedColor = ContextCompat.getColor(this, R.color.bottomNav);
		int disabledColor = ContextCompat.getColor(this, R.color.textGrey);
		int selectedColor = ContextCompat.getColor(this, R.color.bottomNavSelected);

		for (int i = 0; i < bottomNav.getMenu().size(); i++) {
			int tabColor;
			if (anon && (i == 1 || i == 2)) {
				tabColor = disabledColor;
			}
			else if (i == selectedIndex) {
				tabColor = selectedColor;
			}
			else {
				tabColor = notSelectedColor;
			}

			final MenuItem navItem = bottomNav.getMenu().getItem(i);

			// Discolour the icons
			Drawable icon = navItem.getIcon();
			// mutate gives this icon its own drawable state, so the filter does not spread to
			// other drawables loaded from the same resource.
			icon.mutate().setColorFilter(tabColor, PorterDuff.Mode.SRC_IN);
			bottomNav.getMenu().getItem(i).setIcon(icon);

			// Change text colour
			String title = navItem.getTitle().toString();
			SpannableString stringSpan = new SpannableString(title);
			// The span covers the whole title, so the label colour matches the icon.
			stringSpan.setSpan(new ForegroundColorSpan(tabColor), 0, title.length(), 0);
			bottomNav.getMenu().getItem(i).setTitle(stringSpan);
		}
	}

	/**
	 * Maps the tapped row back to its string resource id and dispatches on it; the drawer is
	 * closed before any action runs.
	 */
	private class MenuClickListener implements ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			int menuItem = menuOptions.get(position);

			drawer.closeDrawers();

			switch (menuItem) {
				case R.string.menu_share:
					String shareUrl = BuildSettings.getBuildSettings(Main.this).getShareUrl();
					Intent shareIntent = Util.getShareIntent(Main.this,
							getString(R.string.title_share),
							getString(R.string.msg_share),
							shareUrl);
					startActivity(shareIntent);
					break;
				case R.string.menu_cookie:
					showInternalWebview("file:///android_asset/cookie.html", "Cookie Policy");
					break;
				case R.string.menu_help:
					String helpUrl = BuildSettings.getBuildSettings(Main.this).getHelpUrl();
					Util.browseUrl(Main.this, helpUrl);
					break;
				case R.string.menu_feedback:
					openAppStore();
					break;
				case R.string.menu_privacy:
					showInternalWebview("file:///android_asset/privacy.html", "Privacy Policy");
					break;
				case R.string.menu_terms:
					showInternalWebview("file:///android_asset/terms.html", "Terms and Conditions");
					break;
				case R.string.menu_about:
					Intent intent = new Intent(Main.this, AboutActivity.class);
					startActivityForResult(intent, ABOUT_REQUEST_CODE);
					break;
				case R.string.menu_signout:
					Util.showPopupMessage(Main.this,
							getString(R.string.msg_logout_title),
							getString(R.string.msg_logout_message),
							getString(R.string.btn_logout_no),
							getString(R.string.btn_logout_yes),
							null,
							true, true,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The negative button confirms the logout
									if (which == DialogInterface.BUTTON_NEGATIVE) {
										// Returns to home first, so an open account or
										// achievements screen is replaced before the user data is
										// wiped.
										if (Main.this.currentRootFragment != Main.this.homeFragment) {
											Main.this.switchRootFragment(Main.this.homeFragment);
											bottomNav.setSelectedItemId(0);
										}

										// After the wipe, anon is set directly rather than read
										// from the cache again; the tabs are then greyed and the
										// drawer is rebuilt with sign-in and sign-up.
										CacheStore.wipeUserData(Main.this);
										Main.this.homeFragment.userLoggedOut();
										Main.this.anon = true;
										Main.this.colorTabs(0);

										bottomNav.setSelectedItemId(0);
										bottomNav.findViewById(R.id.navigation_home).performClick();

										configureMenu();
									}
								}
							});
					break;
				// Same as startLoginProcess(false); the result is handled in onActivityResult.
				case R.string.menu_sign_in:
					Intent signInIntent = new Intent(Main.this, LoginActivity.class);
					signInIntent.putExtra("ARG_SIGNUP", false);
					startActivityForResult(signInIntent, LOGIN_REQUEST_CODE);
					break;
				case R.string.menu_sign_up:
					Intent signUpIntent = new Intent(Main.this, LoginActivity.class);
					signUpIntent.putExtra("ARG_SIGNUP", true);
					startActivityForResult(signUpIntent, LOGIN_REQUEST_CODE);
					break;
				case R.string.menu_register_cause:
					Util.browseUrl(Main.this, BuildSettings.getBuildSettings(Main.this).getRegisterCauseUrl());
					break;
				case R.string.menu_report_missing:
					Util.browseUrl(Main.this, BuildSettings.getBuildSettings(Main.this).getMissingDonationUrl());
					break;
				case R.string.menu_website:
					Util.browseUrl(Main.this, BuildSettings.getBuildSettings(Main.this).getWebsiteUrl());
					break;
			}
		}

	}

	/**
	 * Opens the URL, here a bundled asset page, in the popup web view activity, with the title
	 * passed under ARG_TAG_NAME.
	 */
	private void showInternalWebview(String url, String title) {

		Intent intent = new Intent(this, WebviewPopupActivity.class);
		intent.putExtra("ARG_URL", url);
		intent.putExtra("ARG_TAG_NAME", title);
		startActivity(intent);
	}

	/**
	 * Each row shows the string for its resource id, read from menuOptions, which is the same list
	 * the adapter was given. Recycled rows are reused and only their label is reset.
	 */
	private class MenuListAdapter extends ArrayAdapter<Integer> {

		public MenuListAdapter(Context context, int resource, List<Integer> items) {
			super(context, resource, items);
		}

		@NonNull
		@Override
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.cell_menu, parent, false);
			}

			final String value = getString(menuOptions.get(position));
			if (value != null) {
				TextView lblLabel = (TextView) v.findViewById(R.id.lblLabel);
				lblLabel.setText(value);
			}

			return v;
		}
	}

	/**
	 * Picks the store link. The Amazon scheme is used when the installer name contains amazon, or
	 * when there is no installer and the maker is Amazon. Otherwise the market scheme is tried,
	 * falling back to the Play web page when no activity handles it.
	 */
	public void openAppStore() {
		// you can also use BuildConfig.APPLICATION_ID
		String appId = getPackageName();
		String rateIntentUrl = "market://details?id=";
		String installerPackageName = getPackageManager().getInstallerPackageName(appId);
		// && binds tighter than ||, so this reads as (installer names amazon) or (no installer and
		// manufacturer is amazon).
		boolean isAmazonInstall = installerPackageName != null && installerPackageName.toLowerCase().contains("amazon")
				|| installerPackageName == null && Build.MANUFACTURER.equalsIgnoreCase("amazon");
		if (isAmazonInstall) {
			rateIntentUrl = "amzn://apps/android?p=";
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(rateIntentUrl + appId)));
			return;
		}
		Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(rateIntentUrl + appId));
		try {
			startActivity(rateIntent);
		} catch (ActivityNotFoundException e) {
			// Fall back to the web store if Google Play is not installed
			rateIntentUrl = "http://play.google.com/store/apps/details?id=";
			rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(rateIntentUrl + appId));
			startActivity(rateIntent);
		}
	}

	/**
	 * Handles only the donations response: an empty list shows a message, otherwise the parsed
	 * history goes to DonationHistoryActivity as an extra. Any exception while parsing is reported
	 * as an invalid donations response.
	 */
	@Override
	public void serviceResponseSuccess(ServiceResponse response) {
		if (response.getRequest().getMethod() == ServiceMethod.DONATIONS) {
			// Donations retrieved
			try {
				Util.hideProgressHUD();
				DonationHistory donations = new DonationHistory(response.getRawResult());
				if (donations.getDonations().size() == 0) {
					Util.showPopupMessage(this,
							getString(R.string.title_no_donations),
							getString(R.string.msg_no_donations),
							getString(R.string.ok));
				}
				else {
					Intent intent = new Intent(this, DonationHistoryActivity.class);
					intent.putExtra("DONATION_HISTORY", donations);
					startActivity(intent);
				}
			}
			catch (Exception e) {
				ErrorManager.displayAndLogError(this,
						TGMError.ERR_SERVICE_DONATIONS_RESPONSE_INVALID,
						"Failed to parse donations response",
						e);
			}
		}
	}

	@Override
	public void serviceResponseError(ServiceResponse response) {
		// Hides the HUD, then lets ErrorManager show a standard error if it recognises one;
		// otherwise the failure is logged and the generic donations error is shown.
		if (response.getRequest().getMethod() == ServiceMethod.DONATIONS) {
			Util.hideProgressHUD();
			if (!ErrorManager.displayIfStandardError(this, response.getError())) {
				//TODO: If specific error codes, log and display standard error.
				ErrorManager.logError(response.getError(), "Failed to retrieve donations", null);
				ErrorManager.displayError(this, TGMError.ERR_SERVICE_DONATIONS_FAILED_GENERIC);
			}
		}
	}

	private class DataLoader implements Runnable {
		@Override
		public void run() {
			long start = System.currentTimeMillis();
			MerchantList merchants = CacheStore.getMerchantList(Main.this);
			long timeTaken = System.currentTimeMillis() - start;
			Logger.d(logTag, "Merchant data loaded in " + timeTaken + "ms, total merchants = " + merchants.getMerchants().size());
			CacheStore.getProfile(Main.this);

			if (timeTaken < 600) {
				try {
					Thread.sleep(600-timeTaken);
				}
				catch (InterruptedException e) {
					// Ignore
				}
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideSplashNow();
				}
			});
		}
	}

	/**
	 * Runs once per instance. If the welcome screen has not been shown, it starts WelcomeActivity
	 * after 800 ms and finishes this activity, leaving the splash up. Otherwise the splash is
	 * hidden at once or after 800 ms; onResume passes false, so the delayed hide is the path it
	 * takes.
	 */
	private void hideSplashScreen(final boolean immediate) {
		if (hideSplashCalled) {
			return;
		}

		this.hideSplashCalled = true;

		if (!CacheStore.isWelcomeShown(this)) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent newintent = new Intent(Main.this, WelcomeActivity.class);
					startActivity(newintent);
					finish();
				}
			}, 800);
		}
		else if (immediate) {
			hideSplashNow();
		}
		else {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					hideSplashNow();
				}
			}, 800);
		}
	}
	
	/**
	 * Hides the overlay and, only when home is the current root fragment, refreshes it.
	 */
	private void hideSplashNow() {
		viewSplash.setVisibility(View.GONE);
		splashHidden = true;
		if (homeFragment != null && currentRootFragment == homeFragment) {
			homeFragment.refresh();
		}
	}
}
