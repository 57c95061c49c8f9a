/*
 * Lets the user get images by taking a photo or by picking from device albums. On create it
 * queries MediaStore for all image paths, newest first, and groups them by parent folder name into
 * an ordered map, with one grid cell per folder. Tapping a cell hands that folder's paths to
 * ShowImageActivity. Both paths end by returning a result to the caller and finishing: the photo
 * path under File_iamge_Path with RESULT_OK, or ShowImageActivity's data unchanged with code 3000.
 * The photo path survives recreation through the saved instance state.
 */
package com.calvidor.mhub.nethospital2.health;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.ui.NetHospitalBaseApplication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 选择图片：拍照（返回"File_iamge_Path"），或按相册目录进入ShowImageActivity多选
 * （返回结果码3000，"image_bundle"中的"imageList"）
 */
public class CaseGroupActivity extends Activity {
	private static final String TAG = "CaseGroupActivity";
	/**
	 * Camera photos are written under this folder in external storage.
	 */
	private static final String IMAGE_PATH = Environment.getExternalStorageDirectory() + File.separator + "hosption_image/";
	/** 拍照 */
	private static final int REQUEST_CAMERA = 1;
	/** 进入相册目录选图 */
	private static final int REQUEST_SHOW_IMAGE = 2;
	/** ShowImageActivity选图完成的结果码 */
	private static final int RESULT_IMAGE_LIST = 3000;

	private GridView mGridView;
	/** 相册目录名 → 目录中的图片路径 */
	private LinkedHashMap<String, ArrayList<String>> mGroupMap = new LinkedHashMap<String, ArrayList<String>>();
	/**
	 * Folder names in first-seen order, so a grid position maps to a key of mGroupMap; with
	 * newest-first rows, the folder holding the newest image comes first.
	 */
	private List<String> mGroupNames = new ArrayList<String>();
	/**
	 * Absolute path of the file the camera was asked to write; set before the camera starts and
	 * read when it returns.
	 */
	private String mCameraPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((NetHospitalBaseApplication) getApplication()).addActivity(this);
		setContentView(R.layout.page_casegroup);
		// Restores the pending photo path if the activity was recreated while the camera was open.
		if (savedInstanceState != null) {
			mCameraPath = savedInstanceState.getString("cameraPath");
		}
		Button btnCamera = (Button) findViewById(R.id.btn_CameraPic);
		btnCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCamera();
			}
		});
		mGridView = (GridView) findViewById(R.id.main_grid);
		// Groups are loaded before the adapter is set, so the first layout already has every
		// folder.
		loadImageGroups();
		mGridView.setAdapter(new GroupAdapter());
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(CaseGroupActivity.this, ShowImageActivity.class);
				// Passes that folder's paths, newest first.
				intent.putStringArrayListExtra("data", mGroupMap.get(mGroupNames.get(position)));
				startActivityForResult(intent, REQUEST_SHOW_IMAGE);
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("cameraPath", mCameraPath);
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

	/** 按所在目录把手机中的图片分组，最新的在前 */
	private void loadImageGroups() {
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_MODIFIED + " desc");
		if (cursor == null) {
			return;
		}
		while (cursor.moveToNext()) {
			String path = cursor.getString(0);
			// Rows without a file path are skipped.
			if (path == null) {
				continue;
			}
			// Groups by folder name only, so two folders with the same name in different places
			// share one group.
			String groupName = new File(path).getParentFile().getName();
			ArrayList<String> paths = mGroupMap.get(groupName);
			if (paths == null) {
				paths = new ArrayList<String>();
				// The name is added to mGroupNames only on first sight, which keeps it in step
				// with the map's keys.
				mGroupMap.put(groupName, paths);
				mGroupNames.add(groupName);
			}
			paths.add(path);
		}
		cursor.close();
	}

	/** 调用系统相机拍照，照片存到hosption_image目录 */
	private void openCamera() {
		// Without mounted external storage there is nowhere to write the photo, so the camera is
		// not started.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, R.string.no_memory_card, Toast.LENGTH_SHORT).show();
			return;
		}
		File dir = new File(IMAGE_PATH);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The file is named after the current time to the second, with a .jpg suffix.
		String filename = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
		File photo = new File(IMAGE_PATH, filename + ".jpg");
		mCameraPath = photo.getAbsolutePath();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT makes the camera write the image to this file, so the path comes from
		// mCameraPath, not from the result intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
		try {
			startActivityForResult(intent, REQUEST_CAMERA);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.storage_directory_not_found, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled capture or any other result code leaves this activity open.
		if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
			Intent intent = new Intent();
			intent.putExtra("File_iamge_Path", mCameraPath);
			setResult(RESULT_OK, intent);
			finish();
		} else if (requestCode == REQUEST_SHOW_IMAGE && resultCode == RESULT_IMAGE_LIST) {
			// Forwards ShowImageActivity's intent unchanged as this activity's result.
			setResult(RESULT_IMAGE_LIST, data);
			finish();
		}
	}

	private class GroupAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mGroupNames.size();
		}

		@Override
		public Object getItem(int position) {
			return mGroupNames.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(CaseGroupActivity.this).inflate(R.layout.grid_group_item, null);
			}
			ImageView image = (ImageView) convertView.findViewById(R.id.group_image);
			TextView count = (TextView) convertView.findViewById(R.id.group_count);
			TextView title = (TextView) convertView.findViewById(R.id.group_title);
			String name = mGroupNames.get(position);
			List<String> paths = mGroupMap.get(name);
			title.setText(name);
			count.setText(String.valueOf(paths.size()));
			// A group is created only when a path is added to it, so index 0 always exists; it is
			// the folder's newest image, used as the cover.
			ImageLoader.getInstance().displayImage("file://" + paths.get(0), image);
			return convertView;
		}
	}
}
