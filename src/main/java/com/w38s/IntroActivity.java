/*
 * Shows onboarding slides built from the layouts intro_x_01 to intro_x_06 that exist in the
 * package, then opens LoginActivity with "landing" set to true when the user taps done or skip. If
 * none of those layouts exists, it goes straight to login and finishes. Any exception during setup
 * appears in an alert whose button opens login. It also sets up the default Calligraphy font
 * through ViewPump.
 */
package com.w38s;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.config.AppStore;
import app.home.dialogs.AppAlertDialogBuilder;

import com.github.appintro.AppIntro;
import com.github.appintro.AppIntroCustomLayoutFragment;
import com.rpulsaonline.app.R;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class IntroActivity extends AppIntro {
	protected Context context;
	protected AppStore session;
	
	private void openLoginActivity(DialogInterface dialog, int which)
	{
		startActivity(new Intent(this, LoginActivity.class).putExtra("landing", true));
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context so that views inflated by this activity go through the ViewPump
		// interceptors.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		
		this.context = this;
		this.session = AppStore.getInstance(this);
		
		// Uses the font path from the font string resource as the default and registers the
		// Calligraphy interceptor globally.
		CalligraphyConfig config = new CalligraphyConfig.Builder()
			.setDefaultFontPath(getString(R.string.font))
			.setFontAttrId(R.attr.fontPath)
			.build();
		
		ViewPump.init(
			ViewPump.builder()
				.addInterceptor(new CalligraphyInterceptor(config))
				.build()
		);
		
		try {
			showStatusBar(true);
			
			int slideCount = 0;
			// i runs from 1 to 6, giving names intro_x_01 to intro_x_06. getIdentifier returns 0
			// for a missing layout, which is skipped, so gaps such as a missing 03 are allowed.
			for (int i = 1; i < 7; i++)
			{
				int layoutId = getResources().getIdentifier("intro_x_0" + i, "layout", getPackageName());
				if (layoutId != 0)
				{
					++slideCount;
					addSlide(AppIntroCustomLayoutFragment.newInstance(layoutId));
				}
			}
			
			if (slideCount == 0)
			{
				startActivity(new Intent(this, LoginActivity.class).putExtra("landing", true));
				finish();
			}
		}
		catch (Exception e)
		{
			// The button opens login but does not finish this activity.
			new AppAlertDialogBuilder(context)
				.withTitleRes(R.string.error)
				.setMessage(e.getMessage())
				.setPositiveButton(R.string.next, (dialog, which) -> this.openLoginActivity(dialog, which))
				.show();
		}
	}
	
	@Override
	protected void onDonePressed(Fragment currentFragment)
	{
		startActivity(new Intent(this, LoginActivity.class).putExtra("landing", true));
		finish();
	}
	
	@Override
	protected void onSkipPressed(Fragment currentFragment)
	{
		// Runs the library's skip handling first, then opens login and finishes this activity, the
		// same as done.
		super.onSkipPressed(currentFragment);
		startActivity(new Intent(this, LoginActivity.class).putExtra("landing", true));
		finish();
	}
}
