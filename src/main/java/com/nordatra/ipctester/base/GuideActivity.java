/*
 * Shows a swipeable guide of nine full-screen images and records that it has been seen. The
 * ViewPager adapter creates one ImageView per position when the pager asks for it, and removes
 * that view when the pager discards it. Only the view for the final page gets a click listener.
 * Tapping it calls setGuided, which writes "false" under guide_activity in the my_shared
 * preferences, starts MainActivity and finishes this screen.
 */
package com.nordatra.ipctester.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

/**
 * 
 *本界面功能
 *第一次启动时显示引导页，点击最后一页后记录已看过引导并回到MainActivity
 */
public class GuideActivity extends Activity {

	private static final String SHAREDPREFERENCES_NAME = "my_shared";
	private static final String KEY_GUIDE_ACTIVITY = "guide_activity";

	private static final int[] PAGES = { R.drawable.guider_01, R.drawable.guider_02, R.drawable.guider_03,
			R.drawable.guider_04, R.drawable.guider_05, R.drawable.guider_06, R.drawable.guider_07,
			R.drawable.guider_08, R.drawable.guider_09 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title bar is removed before any content is set, because window features cannot be
		// requested once the content view exists.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);

		ViewPager guidePages = (ViewPager) findViewById(R.id.guidePages);
		guidePages.setAdapter(new PagerAdapter() {

			@Override
			public int getCount() {
				return PAGES.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the ImageView itself as the page key, so an identity
				// comparison is enough to match a view to its page.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView page = new ImageView(GuideActivity.this);
				page.setBackgroundResource(PAGES[position]);
				// Only position 8 of the nine entries in PAGES gets a listener, so tapping any
				// earlier page does nothing.
				if (position == PAGES.length - 1) {
					page.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							setGuided();
						}
					});
				}
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// The object passed in is the ImageView that instantiateItem added and returned,
				// so it can be removed directly.
				container.removeView((View) object);
			}
		});
	}

	/**
	 * 记录已看过引导（MainActivity.isFirstEnter读取），再回到MainActivity
	 */
	@SuppressWarnings("deprecation")
	private void setGuided() {
		// commit writes the value before MainActivity is started, so the flag is already saved
		// when the next screen reads it.
		getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_WORLD_READABLE).edit()
				.putString(KEY_GUIDE_ACTIVITY, "false").commit();
		startActivity(new Intent(this, MainActivity.class));
		// Finishing keeps the guide out of the back stack once MainActivity is on screen.
		finish();
	}
}
