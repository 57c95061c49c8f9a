/*
 * Shows a swipeable gallery of local image files whose paths come in the launching intent's
 * "bundle" extra under "data". initUI binds the title bar, pager and page counter, and initData
 * inflates one page per path, loads each image through the shared ImageLoader and attaches zoom
 * handling. It then hands the pages to a CommonViewPagerAdapter. The last path in the list never
 * becomes a page, so the counter's total is one less than the list size. onPageSelected keeps that
 * counter in step with the pager, and the back button finishes the screen.
 */
package com.calvidor.mhub.nethospital2.more;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.calvidor.mhub.nethospital2.NetHospitalMainApplication;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.adapter.CommonViewPagerAdapter;
import com.calvidor.mhub.nethospital2.view.MyViewPager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

public class SeeThePictureDetailsActivity extends Activity implements
		View.OnClickListener, ViewPager.OnPageChangeListener {
	private final String TAG = SeeThePictureDetailsActivity.class.getSimpleName();
	private TextView typeTitle;
	private Button btn;
	// 计算具体位置
	private TextView numText;
	// 上拉放大的图片放在ImageView控件
	private PhotoViewAttacher mAttacher;

	private MyViewPager vp;
	private ArrayList<String> data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_photo_up_look);
		initUI();
		initData();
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

	// 从前一页面传递截图集合，并加载到ViewPager里面
	private void initData() {
		// Precondition: the intent must carry this bundle, because a missing one makes the next
		// line throw before any page is built.
		Bundle bundle=this.getIntent().getBundleExtra("bundle");
		data = bundle.getStringArrayList("data");
		List<View> views = new ArrayList<View>();
		for (int i = 0; i < data.size(); i++) {
			View v = LayoutInflater.from(getApplicationContext()).inflate(
					R.layout.item_share_page, null);
			ImageView im = (ImageView) v.findViewById(R.id.id_item_imageview);
			// Only indexes below the last one add a page: with four paths, pages are built for
			// indexes 0 to 2 and the fourth path is skipped.
			if(i!=data.size()-1){
				String path = data.get(i);
				String uri = "file://" + path;
				ImageLoader.getInstance().displayImage(uri, im, NetHospitalMainApplication.options);
				mAttacher = new PhotoViewAttacher(im);
				//viewpage里面添加
				views.add(v);
			}
			
		}
		// 设置viewpage的适配器
		CommonViewPagerAdapter adapter = new CommonViewPagerAdapter(views);
		vp.setOffscreenPageLimit(2);
		vp.setAdapter(adapter);
		// 设置viewpager的边框为100
		vp.setPageMargin(100);
		// The pager opens on its first page, so four paths show "1/3".
		numText.setText("1/" + (data.size()-1));
		vp.setOnPageChangeListener(this);
	}

	private void initUI() {
		typeTitle = (TextView) findViewById(R.id.tv_titlebar_center);
		typeTitle.setText(getResources().getString(R.string.photo_details));

		btn = (Button) findViewById(R.id.btn_titlebar_left);

		vp = (MyViewPager) findViewById(R.id.id_up_photo_details_viewPager);
		numText = (TextView) findViewById(R.id.id_details_tv);
		btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
		// arg0 is zero-based, so with four paths selecting index 2 shows "3/3".
		String pageText=arg0+1+ "/" + (data.size()-1);
		numText.setText(pageText);
	}
}
