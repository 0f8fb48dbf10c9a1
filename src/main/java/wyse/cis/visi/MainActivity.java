/*
 * Builds the main tabbed screen for a logged-in user and produces the security code shown in a
 * bottom sheet. onCreate sends the user to signup unless the "login" preference is "true".
 * Otherwise it sets up the action bar with the profile face, a floating button, and tabs read from
 * the "custom_app" JSON or a default list of five. Tab selection sends refresh broadcasts and
 * rewires the button. fetchSecureCode stores a new code and its QR bitmap in the public fields,
 * then posts the code to the server. SecureCodeCallback and ShowCodeRunnable read those same
 * fields when the reply arrives.
 */
package wyse.cis.visi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import app.common.LoadingDialog;
import app.core.HttpJsonClient;
import app.core.LogWriter;
import app.core.ProfileImageLoader;
import app.core.QuickProfileClickListener;
import app.adapter.MainPagerAdapter;
import app.core.ui.AppUtils;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity{
	/**
	 * Read by SecureCodeCallback and ShowCodeRunnable after the server replies, so it must still
	 * hold the code that was sent.
	 */
	public String securityCode = "xxx xxx";
	/**
	 * Left unchanged if QR encoding fails before the bitmap is created; ShowCodeRunnable only
	 * shows it when non-null.
	 */
	public Bitmap qrBitmap;

	/**
	 * Hides the QR image and code text first; they stay hidden until ShowCodeRunnable makes them
	 * visible again, and ShowErrorRunnable does not restore them. The QR encoding runs on the
	 * calling thread.
	 */
	public final void fetchSecureCode(final SharedPreferences prefs, final ImageView iv, final TextView code, final BottomSheetDialog dialog) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				iv.setVisibility(View.INVISIBLE);
				code.setVisibility(View.INVISIBLE);
			}
		});
		com.google.zxing.qrcode.QRCodeWriter qrWriter = new com.google.zxing.qrcode.QRCodeWriter();
		try {
			// If generating the code throws, the error is logged and the method returns before any
			// request is sent.
			securityCode = "" + AppUtils.getInstance().randomId();
		} catch (Exception e) {
			new LogWriter(LoadingDialog.buildLogMessage(MainActivity.class, new StringBuilder(), ",", e), MainActivity.this);
			return;
		}
		try {
			// Keeps at most six characters: "12345678" becomes "123456", while a code of six or
			// fewer characters is kept whole.
			if (securityCode.length() >= 7) securityCode =  securityCode.substring(0, 6);
			String mobileNo = AppUtils.getInstance().hostMobile;
			// The QR payload is the Base64 of the code, a comma and hostMobile.
			String encoded = app.core.AppUtils.toBase64(securityCode + "," + mobileNo);
			// The size is read back from the matrix below instead of assuming 512 by 512.
			com.google.zxing.common.BitMatrix qr = qrWriter.encode(encoded, com.google.zxing.BarcodeFormat.QR_CODE, 512, 512);
			int width = qr.getWidth(), height = qr.getHeight();
			// RGB_565 has no alpha channel, which is enough for a black and white image.
			qrBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			// Draw the QR matrix as black on white pixels
			for (int i = 0; i < width; i++){
				for (int j = 0; j < height; j++)
					qrBitmap.setPixel(i, j, qr.get(i, j) ? Color.BLACK : Color.WHITE);
			}
			// The file name depends only on hostMobile, so every call uses the same name for a given
			// user.
			app.core.AppUtils.savePng(MainActivity.this, qrBitmap, AppUtils.getInstance().md5(AppUtils.getInstance().hostMobile + "_qr"));
		} catch (Exception e) {
		}
		// Any failure in the QR step above is ignored, so the request is still sent even without a
		// fresh bitmap.
		try {
			final JSONObject data = new JSONObject();
			// The mobile number goes out Base64-encoded, while the code goes out as plain text
			// under "ps".
			data.put("mobile", app.core.AppUtils.toBase64(AppUtils.getInstance().hostMobile));
			data.put("ps", securityCode);
			data.put("src", "android");
			data.put("ver", "22154");
			data.put("uuid", AppUtils.getInstance().getAndroidId(getApplicationContext()));
			Uri.Builder builder = app.core.AppUtils.baseUriBuilder();
			builder.appendPath("getcode.php");
			builder.appendQueryParameter("type", "code");
			String url = builder.build().toString();
			// The callback receives the views, the dialog and the prefs so it can update them once
			// the reply arrives.
			HttpJsonClient hjc = new HttpJsonClient(url, data.toString(), "POST", 5000, getApplicationContext());
			hjc.send(new SecureCodeCallback(this, code, iv, dialog, prefs));
		} catch (Exception e) {
			// If building the log message fails, it falls back to LoadingDialog's message format.
			try {
				new LogWriter(getClass().getName() + "," + e.getMessage(), MainActivity.this);
			} catch (Exception logError) {
				new LogWriter(LoadingDialog.buildLogMessage(MainActivity.class, new StringBuilder(), ",", logError), MainActivity.this);
			}
		}
	}
	/**
	 * tabLayout also anchors the snackbar in showMessageOnUiThread; the tab listener reconfigures
	 * fab each time a tab is selected.
	 */
	public TabLayout tabLayout; public Button fab;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on M and above are the status bar color and FLAG_SECURE applied; the flag keeps the
		// window out of screenshots and non-secure displays.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Window window = getWindow();
			window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
			window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		// A missing preference defaults to "false". On the signup path the method returns before
		// setContentView, so none of the views or fields below are set.
		AppUtils.getInstance().hasNetwork = AppUtils.getInstance().prefs.getString("login", "false").equals("true");
		if (!AppUtils.getInstance().hasNetwork) {
			new app.core.AppUtils().openSignup(this);
			return;
		}
		setContentView(R.layout.tab_activity);
		CoordinatorLayout coordinatorLayout = (CoordinatorLayout)findViewById(R.id.main_content);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// show the custom view
			actionBar.setDisplayOptions(androidx.appcompat.app.ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(R.layout.action_bar_layout);
			View customView = actionBar.getCustomView();
			TextView sitename = (TextView)customView.findViewById(R.id.title_text);
			sitename.setTypeface(AppUtils.getInstance().getTypeface());
			// Falls back to a fixed title when hostName is null.
			sitename.setText(AppUtils.getInstance().hostName != null? AppUtils.getInstance().hostName : "VisiApp");
			ImageView userFace = (ImageView)customView.findViewById(R.id.user_face);
			try {
				userFace.setOnClickListener(new QuickProfileClickListener(this, userFace));
				// The face cache key is the md5 of hostMobile alone; the QR file adds "_qr", so
				// the two files never share a name.
				String encodedName = AppUtils.getInstance().md5(AppUtils.getInstance().hostMobile);
				// A cached face is decoded and rounded. With no cached face, it is fetched in the
				// background only when hostFace is set; otherwise the gray placeholder is
				// shown.
				if (app.core.AppUtils.getCachedFile(getApplicationContext(), encodedName) == null) {
					if (AppUtils.getInstance().hostFace != null) new Thread(new ProfileImageLoader(MainActivity.this, encodedName, userFace)).start();
					else userFace.setImageResource(R.drawable.ic_gray_face);
				} else {
					try {
						Bitmap bitmap = app.core.AppUtils.loadCachedBitmap(getApplicationContext(), encodedName);
						if (bitmap != null) userFace.setImageBitmap(app.core.AppUtils.roundBitmap(bitmap, 100));
						else userFace.setImageResource(R.drawable.ic_gray_face);
					} catch (Exception e) {
						userFace.setImageResource(R.drawable.ic_gray_face);
					}
				}
			} catch (Exception e) {
				userFace.setImageResource(R.drawable.ic_gray_face);
			}
		}
		// Must run before showMessageOnUiThread, which calls hide() on this progress dialog.
		AppUtils.getInstance().createProgress(this);
		final float scale = getResources().getDisplayMetrics().density;
		// Converts dp to pixels with rounding: at density 2.0, 60 * 2 + 0.5 = 120.5, which
		// truncates to 120 px.
		int p = (int) (60 * scale + 0.5f);
		fab = new Button(this);
		CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(p, p);
		params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		// Margins
		p = (int) (20 * scale + 0.5f);
		params.rightMargin = params.bottomMargin = p;
		fab.setLayoutParams(params);
		fab.setText("");
		coordinatorLayout.addView(fab);
		// The button stays hidden until a tab that uses it is selected.
		fab.setVisibility(View.INVISIBLE);

		MainPagerAdapter mSectionsPagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
		tabLayout = (TabLayout) findViewById(R.id.tabs);

		// With no stored layout, the default tab list is used. Its ids must match the tags the
		// selection listener compares and the keys getTab accepts.
		String custom_app = AppUtils.getInstance().prefs.getString("custom_app", "");
		if (custom_app.equals("")) {
			try {
				JSONObject tabs = new JSONObject();
				JSONArray tab_list = new JSONArray();
				tab_list.put(new JSONObject().put("name", "WALL").put("id", "Home"));
				tab_list.put(new JSONObject().put("name", "VISITORS").put("id", "VisitorsTab"));
				tab_list.put(new JSONObject().put("name", "INVITED").put("id", "UpcommingVisitorsTab"));
				tab_list.put(new JSONObject().put("name", "INBOX").put("id", "NotificationTab"));
				tab_list.put(new JSONObject().put("name", "COMMUNITY").put("id", "CommunityTab"));
				tabs.put("tabs", tab_list);
				custom_app = tabs.toString();
			} catch (Exception e) {
			}
		}
		// If building the default list failed, custom_app is still empty and no tabs are added.
		if (!custom_app.equals("")){
			try {
				JSONObject appJson = new JSONObject(custom_app);
				JSONArray tabArray = appJson.getJSONArray("tabs");
				// tabCount receives the number of tabs, not an index.
				AppUtils.getInstance().tabCount = tabArray.length();
				// Fragments are indexed in tab order. They reach AppUtils.tabs only after the
				// loop, so a bad entry midway leaves tabCount set and some tabs added, while the
				// stored fragments stay unchanged.
				Fragment[] tabs = new Fragment[tabArray.length()];
				for (int i = 0; i < tabArray.length(); i++) {
					JSONObject tabObject = tabArray.getJSONObject(i);
					TabLayout.Tab tab = tabLayout.newTab();
					tab.setText(tabObject.getString("name"));
					tab.setTag(tabObject.getString("id"));
					tabLayout.addTab(tab);
					tabs[i] = AppUtils.getInstance().getTab(tabObject.getString("id"));
				}
				// Three or fewer tabs are shown in fixed mode; with more, the mode from the layout
				// is kept.
				if (tabArray.length() <= 3) tabLayout.setTabMode(TabLayout.MODE_FIXED);
				AppUtils.getInstance().tabs = tabs;
			} catch (Exception e) {
			}
		}
		// Set up the ViewPager with the sections adapter.
		ViewPager mViewPager = (ViewPager) findViewById(R.id.container);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		// These two listeners keep the pager and the tabs in sync in both directions.
		mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
		tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Tags come from the tab "id" values and are compared ignoring case.
				if (tab.getTag().toString().equalsIgnoreCase("VisitorsTab")) {
					sendBroadcast(new Intent("REFRESH"));
					fab.setVisibility(View.INVISIBLE);
				} else if (tab.getTag().toString().equalsIgnoreCase("NotificationTab")) {
					sendBroadcast(new Intent("REFRESH_NOTIFICATION"));
					fab.setBackgroundResource(R.drawable.bell);
					fab.setVisibility(View.VISIBLE);
					fab.setText("");
					// Setting the listener again replaces the previous one, so the button only
					// performs the action of the tab that was selected last.
					fab.setOnClickListener(
							new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									AppUtils.getInstance().fadeInOut(view);
									Intent i = new Intent(MainActivity.this, Subscribe.class);
									i.putExtra("userkey", app.core.AppUtils.toBase64(AppUtils.getInstance().hostMobile));
									// NO_HISTORY means the Subscribe screen is dropped once the
									// user leaves it.
									i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
									startActivity(i);
								}
							}
					);
				} else if (tab.getTag().toString().equalsIgnoreCase("UpcommingVisitorsTab")) {
					sendBroadcast(new Intent("SCHEDULED_VISIT_REFRESH"));
					fab.setBackgroundResource(R.drawable.add);
					fab.setVisibility(View.VISIBLE);
					fab.setText("");
					fab.setOnClickListener(
							new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									AppUtils.getInstance().fadeInOut(view);
									Intent goToDetails = new Intent(MainActivity.this, ScheduleVisit.class);
									// The URL is rebuilt on every click, so it carries the current
									// hostMobile and Android id.
									Uri.Builder builder = app.core.AppUtils.baseUriBuilder();
									builder.appendPath("invite_form.php");
									builder.appendQueryParameter("uuid", AppUtils.getInstance().getAndroidId(getApplicationContext()));
									builder.appendQueryParameter("uid", AppUtils.getInstance().hostMobile);
									builder.appendQueryParameter("ostype", "android");
									goToDetails.putExtra("url", builder.build().toString());
									goToDetails.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
									startActivity(goToDetails);
								}
							}
					);
				} else {
					// the WALL shows the cards the other tabs stored while it was out of sight
					if (tab.getTag().toString().equalsIgnoreCase("Home") && app.schedule.ui.HomeFragment.instance.getView() != null) app.schedule.ui.HomeFragment.instance.loadCards();
					// Any tag not matched above, including "Home", hides the button.
					fab.setVisibility(View.INVISIBLE);
				}
			}
		});
		// Applies the app typeface to each tab's text. It assumes the first child of TabLayout
		// holds one view per tab, and it runs after all tabs have been added.
		ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
		int tabsCount = vg.getChildCount();
		for (int j = 0; j < tabsCount; j++) {
			ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
			int tabChildsCount = vgTab.getChildCount();
			for (int i = 0; i < tabChildsCount; i++) {
				View tabViewChild = vgTab.getChildAt(i);
				if (tabViewChild instanceof TextView) ((TextView) tabViewChild).setTypeface(AppUtils.getInstance().getTypeface(), Typeface.NORMAL);
			}
		}
		// Finds the toolbar's title view by matching its text to the toolbar title, and styles
		// only the first match.
		for (int i = 0; i < toolbar.getChildCount(); i++){
			View v = toolbar.getChildAt(i);
			if (v instanceof TextView && ((TextView)v).getText().equals(toolbar.getTitle())){
				LoadingDialog.styleTitle((TextView)v);
				break;
			}
		}
		// The "type" extra defaults to 0. Any failure here is ignored and leaves the current
		// selection.
		try {
			if (getIntent() != null) {
				// The "type" extra is a tab index. An index out of range gives a null tab, so
				// nothing is selected. Selecting a tab runs the selection listener above.
				int selectTab = getIntent().getIntExtra("type", 0);
				if (tabLayout.getTabAt(selectTab) != null) tabLayout.getTabAt(selectTab).select();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Static entry point that delegates to fetchSecureCode on the given activity.
	 */
	public static void requestSecureCode(MainActivity activity, SharedPreferences prefs, ImageView imageView, TextView text, BottomSheetDialog dialog) {
		activity.fetchSecureCode(prefs, imageView, text, dialog);
	}

	public static void showMessage(final MainActivity activity, String message) {
		activity.showMessageOnUiThread(message);
	}

	/**
	 * Posts to the UI thread, so it can be called from the network callback. It hides the progress
	 * dialog and then shows a snackbar anchored on tabLayout.
	 */
	public final void showMessageOnUiThread(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AppUtils.getInstance().getProgressDialog().hide();
				AppUtils.getInstance().showSnackbarWithColor(message, tabLayout, getApplicationContext(), R.color.colorPrimary);
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Closes the shared database and dismisses the progress dialog. Errors are ignored
			// while the activity is being destroyed.
			if (AppUtils.getInstance().getDatabase(getApplicationContext()) != null) AppUtils.getInstance().getDatabase(getApplicationContext()).close();
			if (AppUtils.getInstance().getProgressDialog() != null) AppUtils.getInstance().getProgressDialog().dismiss();
		} catch (Exception e) {
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Sets the static enabled flag back to true on every resume.
		app.core.AppUtils.enabled = true;
	}
}
