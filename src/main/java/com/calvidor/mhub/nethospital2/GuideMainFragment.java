/*
 * Shows one page of a four-page guide pager. The position given at construction picks the image
 * loaded into the main ImageView and which of the four indicator dots is marked selected. Only the
 * last page (position 3) keeps the activate button, the "no show" checkbox and its label visible;
 * the other pages hide all three. The image goes through the shared ImageLoader with the
 * application's display options, and analytics page tracking runs from onResume to onPause.
 */
package com.calvidor.mhub.nethospital2;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

/**
 * Description:导航页面fragrmnet
 */
public class GuideMainFragment extends Fragment{
	private  TextView tv_no_show=null;
	private Button  btn_activate=null;
	private CheckBox cb_no_show =null;
	private ImageView imageView;
	private ImageView img1;
	private ImageView img2;
	private ImageView img3;
	private ImageView img4;
	/**
	 * Index of this page in the guide, set only by the one-argument constructor; the no-argument
	 * constructor leaves it at 0, which renders the first page.
	 */
	private int position;
	SharedPreferences sharedPreferences;
	SharedPreferences.Editor editor;
	/**
	 * Used as the checkbox's initial checked state; this class never assigns it, so it holds
	 * false.
	 */
	boolean isshow;
	public GuideMainFragment(){
		 
	} 
	public GuideMainFragment(int position){
		this.position=position;
	}
	 
	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
	        // Inflated with no parent, so the root view's layout parameters from the XML are not
	        // applied here.
	        return inflater.inflate(R.layout.item_guide_viewpager, null);
	    }
	 @Override
     public void onViewCreated(View view, Bundle savedInstanceState) {
         super.onViewCreated(view, savedInstanceState);
         imageView=(ImageView) view.findViewById(R.id.id_item_guide_imageview);
         btn_activate=(Button) view.findViewById(R.id.btn_activate);
         cb_no_show=(CheckBox) view.findViewById(R.id.cb_no_show);
         tv_no_show=(TextView) view.findViewById(R.id.tv_no_show);
         img1=(ImageView) view.findViewById(R.id.id_item_guide_pointGroup1);
         img2=(ImageView) view.findViewById(R.id.id_item_guide_pointGroup2);
         img3=(ImageView) view.findViewById(R.id.id_item_guide_pointGroup3);
         img4=(ImageView) view.findViewById(R.id.id_item_guide_pointGroup4);
         cb_no_show.setChecked(isshow);
         String urlString=null;
         // Example: position 1 hides the three controls, loads the second guide image and marks
         // img2 selected. A position outside 0 to 3 also hides the controls, but it leaves
         // urlString null and marks no dot.
         if (position!=3) {
        	 
        	 btn_activate.setVisibility(View.GONE);
        	 cb_no_show.setVisibility(View.GONE);
        	 tv_no_show.setVisibility(View.GONE);
			if (position==0) {
				urlString="drawable://2130837745";
				img1.setImageResource(R.drawable.point_selected);
			}else if (position==1) {
				urlString="drawable://2130837746";
				img2.setImageResource(R.drawable.point_selected);
			}
			else if (position==2) {
				urlString="drawable://2130837747";
				img3.setImageResource(R.drawable.point_selected);
			}
		}else {
			urlString="drawable://2130837753";
			img4.setImageResource(R.drawable.point_selected);
		}
         ImageLoader.getInstance().displayImage(urlString, imageView, NetHospitalMainApplication.options);
     }
	/**
	 * Recycles the bitmap behind the view's drawable and asks for a garbage collection; once
	 * recycled, that bitmap can no longer be drawn, so the view must not show it again.
	 */
	private void clear(ImageView v) {
		if ((v instanceof ImageView) && (v != null)) {
			Drawable d = v.getDrawable();
			if ((d != null) && (d instanceof BitmapDrawable)) {
				Bitmap b = ((BitmapDrawable) d).getBitmap();
				b.recycle();
				System.gc();
			}
		}
	}
  @Override
	public void onDetach() {
		 super.onDetach();
		 // Drops the view references on detach so the fragment no longer keeps those views
		 // reachable.
		 imageView=null;
		 img1=null;
		 img2=null;
		 img3=null;
		 img4=null;
	}
	@Override
	public void onResume() {
	    super.onResume();
	    // The page name must be the same string as in onPause so the analytics start and end calls
	    // pair up.
	    MobclickAgent.onPageStart("GuideMainFragment");
	}

	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPageEnd("GuideMainFragment");
	}
}
