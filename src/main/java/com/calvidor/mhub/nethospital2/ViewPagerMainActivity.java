/*
 * Shows the usage guide as PAGE_COUNT swipeable fragment pages, but only while the Explain flag in
 * the guideData preferences is true. Otherwise the activity finishes before inflating any layout.
 * Tapping the button on the last page clears the flag and closes, so the guide stays hidden until
 * the flag is set again. Page visits are reported to MobclickAgent on resume and pause.
 */
package com.calvidor.mhub.nethospital2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.umeng.analytics.MobclickAgent;

/**
 * 使用说明（引导页）：四页GuideMainFragment，最后一页"立即体验"返回
 */
public class ViewPagerMainActivity extends FragmentActivity {
	private static final String TAG = "ViewPagerMainActivity";
	private static final int PAGE_COUNT = 4;
	private SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// "Explain"为true表示需要展示使用说明（更多页面打开引导页前写入）
		preferences = getSharedPreferences("guideData", Context.MODE_PRIVATE);
		if (!preferences.getBoolean("Explain", false)) {
			// The return skips setContentView, so no layout or pager is ever built.
			finish();
			return;
		}
		setContentView(R.layout.activity_main);
		ViewPager viewPager = (ViewPager) findViewById(R.id.guidePages);
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// FragmentPagerAdapter calls getItem only when it holds no fragment for that
				// position yet, so each page is created once per fragment manager.
				return new GuideMainFragment(position);
			}

			@Override
			public int getCount() {
				return PAGE_COUNT;
			}
		});
	}

	/** 最后一页的"立即体验"按钮（布局中的onClick） */
	public void onClickActivate(View v) {
		// commit writes synchronously, so the cleared flag is stored before the activity finishes.
		preferences.edit().putBoolean("Explain", false).commit();
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}
}
