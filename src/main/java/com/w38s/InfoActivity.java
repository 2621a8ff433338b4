/*
 * Shows a two-page pager of notifications: page 0 is a NotificationsFragment built with the
 * argument 2, and page 1 is an InfoWebViewFragment. Two overflow actions, mark all as read and
 * delete, send a request through ApiClient with the session's request parameters. Each shows a
 * blocking loading dialog until its callback runs, refreshes the notification page when the server
 * reports success, and otherwise shows the server or parse message in an alert. Both actions are
 * hidden while page 1 is selected. The slide direction from the "animation" extra is played on
 * entry and mirrored on back.
 */
package com.w38s;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import dialogs.AlertHelper;
import app.ui.InfoWebViewFragment;
import app.ui.NotificationsFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.rpulsaonline.app.R;

import dialogs.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClient;
import utils.MenuNavigator;

import app.home.dialogs.AppAlertDialogBuilder;

public class InfoActivity extends BaseActivity {
	
	/**
	 * Set from the "animation" intent extra, and onCreate turns a missing value into "none", so
	 * the equals calls in onBackPressed never see null. Any value other than "right" or "left"
	 * gets no custom transition.
	 */
	String animationType;
	/**
	 * Assigned in onCreateOptionsMenu, and shown or hidden by the tab listener registered in
	 * onCreate.
	 */
	MenuItem markAsReadItem, deleteAllItem;
	/**
	 * Kept in a field so both server callbacks can refresh the same instance the pager shows.
	 */
	NotificationsFragment generalInfoFragment;

	/**
	 * Builds the delete form, and sends a request only when the user confirms; cancel just closes
	 * the dialog.
	 */
	private void showDeleteDialog() {
		@SuppressLint("InflateParams")
		View formDialog = View.inflate(appContext, R.layout.info_fragment_notifications_delete_dialog, null);
		RadioGroup typeGroup = formDialog.findViewById(R.id.type);
		new AppAlertDialogBuilder(appContext)
			.setView(formDialog)
			.setCancelable(false)
			.setNegativeButton(R.string.cancel, (dialog, which) -> {})
			.setPositiveButton(R.string.confirm, (dialog, which) -> {
				// Only the "all" button maps to "all"; any other checked button, or no selection
				// at all (id -1), maps to "already_read".
				final String type = (typeGroup.getCheckedRadioButtonId() == R.id.all) ? "all" : "already_read";
				deleteNotifications(type);
			})
			.show();
	}

	/**
	 * Sends type as the "type" parameter, either "all" or "already_read" as chosen in
	 * showDeleteDialog.
	 */
	private void deleteNotifications(String type) {
		final LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(appContext)
			.setMessage(getString(R.string.processing))
			.setCancelable(false)
			.build();
		// The dialog cannot be cancelled, so it blocks input until a callback dismisses it; both
		// callbacks dismiss it before doing anything else.
		loadingDialog.show();
		final Map<String, String> params = session.buildRequestParams();
		params.put("type", type);

		new ApiClient(this).request(session.getApiUrl("delete-notifications"), params, new ApiClient.ApiCallback() {
			@Override
			public void onError(String error) {
				loadingDialog.dismiss();
				AlertHelper.show(appContext, error, false);
			}

			@Override
			public void onSuccess(String response) {
				loadingDialog.dismiss();
				try {
					JSONObject json = new JSONObject(response);
					// getBoolean throws JSONException when "success" is missing or not a boolean,
					// so that case goes to the catch below.
					if (json.getBoolean("success")) {
						utils.ToastHelper.make(appContext, getString(R.string.all_notifications_deleted), 0, utils.ToastHelper.STYLE_SUCCESS).show();
						// Reloads the notification page only after the server confirms the delete.
						generalInfoFragment.refresh();
					} else {
						// A missing "message" key also throws, and the catch then shows the parse
						// error instead.
						AlertHelper.show(appContext, json.getString("message"), false);
					}
				} catch (JSONException e) {
					AlertHelper.show(appContext, e.getMessage(), false);
				}
			}
		});
	}

	/**
	 * Uses the same request, dialog and refresh pattern as deleteNotifications, but with no extra
	 * parameter and the "notifications-mark-as-read" endpoint.
	 */
	private void markAllAsRead() {
		final LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(appContext)
			.setMessage(getString(R.string.processing))
			.setCancelable(false)
			.build();
		loadingDialog.show();
		final Map<String, String> params = session.buildRequestParams();

		new ApiClient(this).request(session.getApiUrl("notifications-mark-as-read"), params, new ApiClient.ApiCallback() {
			@Override
			public void onError(String error) {
				loadingDialog.dismiss();
				AlertHelper.show(appContext, error, false);
			}

			@Override
			public void onSuccess(String response) {
				loadingDialog.dismiss();
				try {
					JSONObject json = new JSONObject(response);
					if (json.getBoolean("success")) {
						utils.ToastHelper.make(appContext, getString(R.string.all_notifications_mark_as_read), 0, utils.ToastHelper.STYLE_SUCCESS).show();
						generalInfoFragment.refresh();
					} else {
						AlertHelper.show(appContext, json.getString("message"), false);
					}
				} catch (JSONException e) {
					AlertHelper.show(appContext, e.getMessage(), false);
				}
			}
		});
	}

	/**
	 * Taps on the favorite item are ignored; every other bottom-navigation item goes to
	 * MenuNavigator.
	 */
	public void menuClickListener(MenuItem item) {
		if (item.getItemId() == R.id.navb_favorite) {
			return;
		}
		MenuNavigator.navigate(this, item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Plays the opposite of the entry slide: entering with "right" used the right-in pair, so
		// leaving uses the left pair, and the reverse for "left".
		if (animationType.equals("right")) {
			overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		} else if (animationType.equals("left")) {
			overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_activity);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			// Sends the toolbar up arrow through onBackPressed so the exit transition plays there
			// too.
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
		Intent intent = getIntent();

		animationType = intent.getStringExtra("animation");
		if (animationType == null) animationType = "none";

		if (animationType.equals("right")) {
			overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
		} else if (animationType.equals("left")) {
			overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		}

		final ViewPager viewPager = findViewById(R.id.pager);
		TabLayout tabLayout = findViewById(R.id.tabs);

		// Created before the adapter so the field and page 0 refer to the same fragment.
		generalInfoFragment = new NotificationsFragment(this, 2);
		InfoPagerAdapter adapter = new InfoPagerAdapter(getSupportFragmentManager());
		adapter.addFragment(generalInfoFragment, "Info Umum");
		adapter.addFragment(new InfoWebViewFragment(), "Info Terkini");

		viewPager.setAdapter(adapter);
		tabLayout.setupWithViewPager(viewPager);
		
		// setupWithViewPager already creates the tabs from the adapter titles; this loop sets each
		// title again and gives each tab a custom layout.
		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			TabLayout.Tab tab = tabLayout.getTabAt(i);
			if (tab != null) {
				tab.setText(adapter.getPageTitle(i));
				tab.setCustomView(R.layout.tab_trx_all_caps);
			}
		}

		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {}
			@Override
			public void onTabReselected(TabLayout.Tab tab) {}
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Position 1 is the web view page, where neither notification action applies, so
				// both are hidden there and shown on any other page.
				boolean showMenu = (tab.getPosition() != 1);
				markAsReadItem.setVisible(showMenu);
				deleteAllItem.setVisible(showMenu);
			}
		});

		BottomNavigationView navigation = findViewById(R.id.navigation_bottom);
		Menu m = navigation.getMenu();
		m.findItem(R.id.navb_favorite).setChecked(false);

		// Applies the title font to every top-level item and to each item of its submenu, if it
		// has one.
		for (int i = 0; i < m.size(); i++) {
			MenuItem n1 = m.getItem(i);
			final Menu s = n1.getSubMenu();
			if (s != null && s.size() > 0) {
				for (int j = 0; j < s.size(); j++) {
					MenuItem n2 = s.getItem(j);
					applyTitleFont(n2);
				}
			}
			applyTitleFont(n1);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Added in code rather than from a menu resource; SHOW_AS_ACTION_NEVER keeps both items in
		// the overflow.
		markAsReadItem = menu.add(getString(R.string.mark_as_read));
		markAsReadItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
		markAsReadItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				markAllAsRead();
				return true;
			};
		});

		deleteAllItem = menu.add(getString(R.string.delete_all_notifications));
		deleteAllItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
		deleteAllItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				showDeleteDialog();
				return true;
			};
		});

		return true;
	}

	/**
	 * Keeps fragments and titles in two lists at matching indexes, so addFragment must be the only
	 * way to add pages. BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT means only the visible page reaches
	 * the resumed state.
	 */
	private static class InfoPagerAdapter extends FragmentPagerAdapter {
		/**
		 * These are raw lists, which is why getItem and getPageTitle cast their results.
		 */
		private final List fragments = new ArrayList();
		private final List titles = new ArrayList();

		void addFragment(Fragment fragment, String title) {
			fragments.add(fragment);
			titles.add(title);
		}

		InfoPagerAdapter(FragmentManager manager) {
			super(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}

		public int getCount() {
			return fragments.size();
		}

		public Fragment getItem(int pos) {
			return (Fragment) fragments.get(pos);
		}

		public CharSequence getPageTitle(int pos) {
			return (CharSequence) titles.get(pos);
		}
	}
}
