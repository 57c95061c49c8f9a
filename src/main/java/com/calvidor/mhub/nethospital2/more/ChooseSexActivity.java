/*
 * Lets the user pick one of three sex options and returns the chosen label's text to the caller as
 * extra "sex_value" with RESULT_OK. The selection is stored only as which of three check images is
 * visible: a row click makes its image the only visible one, and getResult reads that state back.
 * The initial selection comes from the "unknow" intent extra, matched against the trimmed label
 * texts. The save button and the title bar's right button return the same result, while the left
 * title button cancels.
 */
package com.calvidor.mhub.nethospital2.more;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.log.Logger;
import com.calvidor.mhub.nethospital2.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital2.message.MessageActivity;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.calvidor.mhub.nethospital2.view.TitleBar;
import com.umeng.analytics.MobclickAgent;

/** 性别选择界面  */
public class ChooseSexActivity extends Activity implements View.OnClickListener{
	private static final String TAG = "ChooseSexActivity";
	private TitleBar mTitleBar = null;

	/**
	 * Holds the last value getResult produced; if no image is visible it keeps its previous value,
	 * which is null until a selection exists.
	 */
	private String Result_sex = null; // 得到的结果
	private RelativeLayout rl_per_man;
	private RelativeLayout rl_per_woman;
	private RelativeLayout rl_per_unknow;
	private ImageView iv_man;
	private ImageView iv_woman;
	private ImageView iv_unknow;
	private TextView tv_per_man;
	private TextView tv_per_woman;
	private TextView tv_perunknow;
	/**
	 * Visit start time, set in onResume and used by onPause for page-time recording.
	 */
	private long visittime = 0;
	private Button btn_sex_save = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((NetHospitalBaseApplication) getApplication()).addActivity(this);
		setContentView(R.layout.page_choosesex);
		initTitleBar();
		btn_sex_save = (Button)findViewById(R.id.btn_sex_save);
		btn_sex_save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Log.i("tag", "Result_sex==" + getResult());
				Intent it = new Intent();
				it.putExtra("sex_value", getResult());
				setResult(RESULT_OK, it);
				finish();
			}
		});
		rl_per_man = (RelativeLayout) findViewById(R.id.rl_per_man);
		rl_per_woman = (RelativeLayout) findViewById(R.id.rl_per_woman);
		rl_per_unknow = (RelativeLayout) findViewById(R.id.rl_per_unknow);
		rl_per_man.setOnClickListener(this);
		rl_per_woman.setOnClickListener(this);
		rl_per_unknow.setOnClickListener(this);
		iv_man = (ImageView) findViewById(R.id.iv_man);
		iv_woman = (ImageView) findViewById(R.id.iv_woman);
		iv_unknow = (ImageView) findViewById(R.id.iv_unknow);
		tv_per_man = (TextView) findViewById(R.id.tv_per_man);
		tv_per_woman = (TextView) findViewById(R.id.tv_per_woman);
		tv_perunknow = (TextView) findViewById(R.id.tv_perunknow);
		// Must run after the label TextViews are looked up, because the preselection compares the
		// extra with their text.
		getparamValue();
	}
	
	
	protected void onResume()
	{
		// Starts the visit timer and clears the call notification every time the page comes to the
		// front.
		visittime = System.currentTimeMillis();
		Logger.i(TAG,"  onResume()开始时间" + visittime );
		MessageActivity.removeCallNotification();
		super.onResume();
        MobclickAgent.onPageStart(TAG); //统计页面
        MobclickAgent.onResume(this);
	}
	protected void onPause(){
		// Records the visit from visittime to now under this page's name and path; both screen
		// states make the same call.
		Logger.i(TAG,"  onPause()" );
		long currentTime = System.currentTimeMillis();
		if (Tools.isScreenOn(this)) {
			Tools.pageRecondMethod(this, visittime, currentTime, getResources().getString(R.string.sex_selection), "//app/more/ChooseHealthCenter/LoadHealthCenter/MemberRegister/ChooseSex");

		}else {
			Logger.i(TAG,"屏幕是黑屏的时候；直接添加到数据库,去掉黑屏的统计时间" );
			Tools.pageRecondMethod(this, visittime, currentTime, getResources().getString(R.string.sex_selection), "//app/more/ChooseHealthCenter/LoadHealthCenter/MemberRegister/ChooseSex");
		}
		super.onPause();
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);
	};
	private void getparamValue()
	{
		// Requires the launching intent to carry extras, since getExtras() returns null when there
		// are none.
		if (getIntent().getExtras().containsKey("unknow")) {
            String unknow = getIntent().getExtras().getString("unknow");
            setImageVisible(unknow);
        }
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_per_man:
			setImageVisible(iv_man);
			break;
		case R.id.rl_per_woman:
			setImageVisible(iv_woman);
			break;
		case R.id.rl_per_unknow:
			setImageVisible(iv_unknow);

			break;
		}
	}

	/**
	 * Matches on the image view's ID and leaves exactly one of the three images visible; an ID
	 * that matches none of them changes nothing.
	 */
	private void setImageVisible(View v) {
		if (v.getId() == R.id.iv_man) {
			iv_man.setVisibility(View.VISIBLE);
			iv_woman.setVisibility(View.GONE);
			iv_unknow.setVisibility(View.GONE);

		} else if (v.getId() == R.id.iv_woman) {
			iv_man.setVisibility(View.GONE);
			iv_woman.setVisibility(View.VISIBLE);
			iv_unknow.setVisibility(View.GONE);
		} else if (v.getId() == R.id.iv_unknow) {
			iv_man.setVisibility(View.GONE);
			iv_woman.setVisibility(View.GONE);
			iv_unknow.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Example: if title equals the trimmed text of tv_per_woman, only iv_woman becomes visible. A
	 * title matching no label leaves the layout's initial visibility unchanged.
	 */
	private void setImageVisible(String title)
	{
		if (tv_per_man.getText().toString().trim().equals(title)) {
			iv_man.setVisibility(View.VISIBLE);
			iv_woman.setVisibility(View.GONE);
			iv_unknow.setVisibility(View.GONE);

		} else if (tv_per_woman.getText().toString().trim().equals(title)) {
			iv_man.setVisibility(View.GONE);
			iv_woman.setVisibility(View.VISIBLE);
			iv_unknow.setVisibility(View.GONE);
		} else if (tv_perunknow.getText().toString().trim().equals(title)) {
			iv_man.setVisibility(View.GONE);
			iv_woman.setVisibility(View.GONE);
			iv_unknow.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * @return the result_sex
	 */
	private String getResult() {
		// Checked in the order man, woman, unknown; the first visible image decides the returned
		// label text.
		if (iv_man.getVisibility() == View.VISIBLE) {
			Result_sex = tv_per_man.getText().toString().trim();
		} else if (iv_woman.getVisibility() == View.VISIBLE) {
			Result_sex = tv_per_woman.getText().toString().trim();
		} else if (iv_unknow.getVisibility() == View.VISIBLE) {
			Result_sex = tv_perunknow.getText().toString().trim();
		}
		return Result_sex;
	}
	protected void initTitleBar()
	{
		mTitleBar = (TitleBar)findViewById(R.id.sex_titlebar);
		mTitleBar.setButtonLeft(0,"",R.drawable.ic_back);
		mTitleBar.setButtonRight(8,"确定",R.drawable.title_btn_style);
		mTitleBar.mButtonLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel returns no data, so the caller keeps its previous value.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		// Same result path as the save button: the current selection's text goes back under
		// "sex_value" with RESULT_OK.
		mTitleBar.mButtonRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("tag", "Result_sex==" + getResult());
				Intent it = new Intent();
				it.putExtra("sex_value", getResult());
				setResult(RESULT_OK, it);
				finish();
			}
		});

		mTitleBar.setTextViewCenter(getResources().getString(R.string.sex_selection));
	}
}
