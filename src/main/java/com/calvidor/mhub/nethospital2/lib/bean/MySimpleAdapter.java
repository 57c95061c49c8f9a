/*
 * SimpleAdapter that resolves image values given as file names, preferring a bundled drawable over
 * a file in the Icons folder and falling back to default_icon.
 */
package com.calvidor.mhub.nethospital2.lib.bean;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 功能列表适配器：图标为文件名，先找同名的内置图片，再找身份包中的Icons目录
 */
public class MySimpleAdapter extends SimpleAdapter {

	private Context mContext;

	public MySimpleAdapter(Context context, ArrayList<HashMap<String, Object>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
		mContext = context;
	}

	@Override
	public void setViewImage(ImageView v, String value) {
		// indexOf <= 0 rejects names with no dot and names starting with one, such as ".png",
		// which would leave an empty drawable name.
		if (value == null || value.indexOf(".") <= 0) {
			v.setImageResource(R.drawable.default_icon);
			return;
		}
		// Strips the extension, so "news.png" looks up drawable "news"; getIdentifier returns 0
		// when there is none.
		int picID = mContext.getResources().getIdentifier(value.substring(0, value.indexOf(".")), "drawable",
				mContext.getPackageName());
		File file = new File(NethospitalUtil.getFilesPath(mContext) + File.separator + "Icons" + File.separator + value);
		if (picID != 0) {
			v.setImageResource(picID);
		} else if (file.exists()) {
			v.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
		} else {
			v.setImageResource(R.drawable.default_icon);
		}
	}
}
