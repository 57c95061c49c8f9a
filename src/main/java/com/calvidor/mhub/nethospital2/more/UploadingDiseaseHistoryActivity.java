/*
 * Lets the user build a medical record (a report type chosen from a popup, hospital, department,
 * diagnosis and a date), attach up to five photos in a grid, and upload it through a WebMananger.
 * The grid is backed by pathsData, whose last entry is the add-photo tile; photos returned by
 * CaseGroupActivity are inserted ahead of it, and can be viewed or removed by long press. Saving
 * copies the form into fields and sends the text record with no photo. The callback's first reply
 * carries a record ID, which starts a chain in upLoadingData that sends one photo per step from
 * the head of pathsData. When only the tile is left, the activity closes the progress dialog,
 * finishes a second later and signals WebviewActivity.
 */
package com.calvidor.mhub.nethospital2.more;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.calvidor.mhub.nethospital2.NetHospitalMainApplication;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.adapter.CommonAdapter;
import com.calvidor.mhub.nethospital2.health.CaseGroupActivity;
import com.calvidor.mhub.nethospital2.lib.Manager.WebMananger;
import com.calvidor.mhub.nethospital2.lib.log.Logger;
import com.calvidor.mhub.nethospital2.lib.ui.CustomProgressDialog;
import com.calvidor.mhub.nethospital2.lib.ui.dialog.DialogBox;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.ScreenUtils;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital2.util.NetworkHospitalStringConstant;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.calvidor.mhub.nethospital2.util.TransferConstant;
import com.calvidor.mhub.nethospital2.util.ViewHolder;
import com.calvidor.mhub.nethospital2.view.CommonDialog;
import com.calvidor.mhub.nethospital2.view.CustomDateAndTimePicker;
import com.calvidor.mhub.nethospital2.view.DateAndTimePickerDialog;
import com.calvidor.mhub.nethospital2.view.WebviewActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance handles the title and form clicks, the popup option clicks and the grid's click and
 * long-click events, telling them apart by view ID in onClick or by grid position.
 */
@SuppressLint({ "InflateParams", "NewApi" })
public class UploadingDiseaseHistoryActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	private Button btn;
	private Context context;
	private RelativeLayout typeGroup;
	private RelativeLayout physicalExaminaReport;
	private RelativeLayout outpatientServiceHistory;
	private RelativeLayout beInHospital;
	private RelativeLayout otherLayout;
	private EditText typeName;
	private TextView showPhysicalExaminatioDate;
	private EditText diagnosisName;
	private EditText subjectsName;
	private EditText hospitalName;
	private TextView physicalExaminatioDate;
	private TextView saveBtn;
	private TextView typeTitle;
	private CustomDateAndTimePicker mPicker;
	private GridView grv;
	// 常量
	private final String TAG = UploadingDiseaseHistoryActivity.class
			.getSimpleName();
	// Record ID taken from the server's reply, sent as URPhotoID with each photo; while it is
	// still 0 the callback treats a reply as the answer to the text upload.
	private int returnCode;

	// Image and text views of the four popup options, filled in the same order so the highlight
	// helpers can match by ID; they are rebuilt each time the popup opens.
	private List<ImageView> imViews;
	private List<TextView> tvViews;
	private CommonAdapter<String> adapter;

	private AlertDialog dateDialog = null;
	private int num = 0; // 0其他 1体检 2住院 3门诊
	private String type;// 报告类型
	private String hpName;// 医院名称
	private String sbjName;// 科目名称
	private String dnsName;// 诊断名称
	private String phsDate;// 体检日期、住院和门诊的诊断日期
	private int photoNum = 0; // 图片上传成功张数
	// Holds at most 6 entries: up to five local photo paths followed by the add-photo tile URI,
	// which must stay last.
	private ArrayList<String> pathsData = null;// 存放图片路径的集合
	private WebMananger manager = null; // 网络框架管理类对象
	private CustomProgressDialog dialog; // 自定义对话框
	// Created anew on every save and given to the WebMananger, whose replies it turns into the
	// photo upload chain.
	private CaseUploatPlatFormCallBack callback; // 回调接口对象
	// Last request body built by getUpLoadingTextJSONData; it is cleared before each further photo
	// so the previous encoded image can be collected.
	private byte[] jsonData = null;

	// Created with the activity on the main thread, so every runnable posted here, including the
	// delayed uploads, runs on the UI thread.
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uploading_disease_history);
		context = this;
		// initUI must run first because initView attaches the adapter to grv and setListener
		// registers listeners on the views it looks up.
		initUI();
		initView();
		setListener();
	}

	private void initView() {
		pathsData = new ArrayList<String>();
		// 最后一项为添加图片的按钮
		pathsData.add("drawable://2130837719");
		if (pathsData != null) {
			adapter = new CommonAdapter<String>(getApplicationContext(),
					pathsData, R.layout.item_uploading_disease) {

				@Override
				public void setView(ViewHolder holder, String item,
						final int position) {

					String uri = null;
					if (position == (pathsData.size() - 1)) {
						uri = item;
					} else if (position < (pathsData.size() - 1)) {
						uri = "file://" + item;
					}

					holder.setImageViewWithDisplayImageOptionsByStringURL(
							R.id.id_item_up_loading_imageview, uri,
							NetHospitalMainApplication.options,
							new ImageLoadingListener() {

								@Override
								public void onLoadingStarted(String imageUri,
										View view) {
								}

								@Override
								public void onLoadingFailed(String imageUri,
										View view, FailReason failReason) {
									// A photo that fails to load is dropped from the list by
									// value, and the toast shows its 1-based position, e.g.
									// position 2 reports as 3.
									String failUrl = adapter.getItem(position);
									Toast.makeText(
											getApplicationContext(),
											getResources().getString(
													R.string.up_tips_1)
													+ (position + 1)
													+ getResources()
															.getString(
																	R.string.up_tips_2),
											Toast.LENGTH_SHORT).show();
									pathsData.remove(failUrl);
									adapter.notifyDataSetChanged();
								}

								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
								}

								@Override
								public void onLoadingCancelled(String imageUri,
										View view) {
								}
							});
				}
			};
			// The grid listeners go to this activity's onItemClick and onItemLongClick.
			grv.setAdapter(adapter);
			grv.setOnItemClickListener(this);
			grv.setOnItemLongClickListener(this);
		}
	}

	private void setListener() {
		btn.setOnClickListener(this);
		typeName.setOnClickListener(this);
		typeGroup.setOnClickListener(this);
		physicalExaminatioDate.setOnClickListener(this);
		showPhysicalExaminatioDate.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
	}

	private void initUI() {
		Log.i(TAG, "初始化控件");
		btn = (Button) findViewById(R.id.btn_titlebar_left);
		typeGroup = (RelativeLayout) findViewById(R.id.id_type_layout);
		typeTitle = (TextView) findViewById(R.id.tv_titlebar_center);
		typeTitle.setText(getResources().getString(R.string.uploadingDisease));
		typeName = (EditText) findViewById(R.id.id_up_type_text);
		typeName.setOnKeyListener(null);
		showPhysicalExaminatioDate = (TextView) findViewById(R.id.id_up_physical_examination_date);
		hospitalName = (EditText) findViewById(R.id.id_up_hospital_text);
		subjectsName = (EditText) findViewById(R.id.id_up_subjects_text);
		diagnosisName = (EditText) findViewById(R.id.id_up_diagnosis_text);
		saveBtn = (TextView) findViewById(R.id.id_up_save);
		physicalExaminatioDate = (TextView) findViewById(R.id.id_up_physical_examination_date_text);
		grv = (GridView) findViewById(R.id.id_uploading_photo_grv);
	}

	@Override
	public void onClick(View v) {
		// The four popup option cases can only arrive after showPopupWindow, which registers them
		// and fills imViews and tvViews.
		switch (v.getId()) {
		case R.id.btn_titlebar_left:
			finish();
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			break;
		case R.id.id_type_layout:
			showPopupWindow(v);
			break;
		case R.id.id_up_type_text:
			showPopupWindow(v);
			break;
		case R.id.id_up_physical_examination_date:
		case R.id.id_up_physical_examination_date_text:
			showDatePickerDialog();
			break;
		case R.id.id_up_save:

			// A size of 1 means only the add-photo tile is present, so there is nothing to upload.
			if (pathsData.size() <= 1) {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.add_photo),
						Toast.LENGTH_SHORT).show();
			} else {
				upLoadingDataBefore();
			}
			break;
		// Each option fills the type field and relabels the date row, then highlights the chosen
		// option by making its text green and showing only its marker image.
		case R.id.id_popu_layout_physical_examination:
			typeName.setText(getResources().getString(R.string.typeName_p));
			showPhysicalExaminatioDate
					.setText(getResources()
							.getString(R.string.showPhysicalExaminatioDate_p));
			setTextColor(tvViews, R.id.id_popu_tv1);
			setViewVisible(imViews, R.id.id_popu_img1);
			break;
		case R.id.id_popu_layout_outpatient_service:
			typeName.setText(getResources().getString(R.string.typeName_m));
			showPhysicalExaminatioDate
					.setText(getResources()
							.getString(R.string.showPhysicalExaminatioDate_m));
			setTextColor(tvViews, R.id.id_popu_tv2);
			setViewVisible(imViews, R.id.id_popu_img2);
			break;
		case R.id.id_popu_layout_physical_in_hospital:
			typeName.setText(getResources().getString(R.string.typeName_z));
			showPhysicalExaminatioDate
					.setText(getResources()
							.getString(R.string.showPhysicalExaminatioDate_d));
			setTextColor(tvViews, R.id.id_popu_tv3);
			setViewVisible(imViews, R.id.id_popu_img3);
			break;
		case R.id.id_popu_layout_other:
			typeName.setText(getResources().getString(R.string.other_name));
			showPhysicalExaminatioDate
					.setText(getResources()
							.getString(R.string.showPhysicalExaminatioDate_m));
			setTextColor(tvViews, R.id.id_popu_tv4);
			setViewVisible(imViews, R.id.id_popu_img4);
			break;
		default:
			break;
		}
	}

	/**
	 * 按照类型各种判断才上传数据
	 */
	private void upLoadingDataBefore() {
		if (pathsData == null) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.choice_photo),
					Toast.LENGTH_SHORT).show();
		} else {
			type = typeName.getText().toString();
			hpName = hospitalName.getText().toString();
			sbjName = subjectsName.getText().toString();
			dnsName = diagnosisName.getText().toString();
			phsDate = physicalExaminatioDate.getText().toString();

			// Type and date are required; hospital, department and diagnosis may be empty.
			if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(phsDate)) {
				// 实列化网络框架管理对象
				callback = new CaseUploatPlatFormCallBack();
				manager = new WebMananger(false, callback);
				manager.start();

				// Maps the displayed type text to the report code (1 physical exam, 3 outpatient,
				// 2 inpatient, 0 other); text matching none of them leaves num at its previous
				// value, initially 0.
				if (type.equals(getResources().getString(R.string.typeName_p))) {
					num = 1;
				} else if (type.equals(getResources().getString(
						R.string.typeName_m))) {
					num = 3;
				} else if (type.equals(getResources().getString(
						R.string.typeName_z))) {
					num = 2;
				} else if (type.equals(getResources().getString(
						R.string.other_name))) {
					num = 0;
				}
				// The text record goes first with a null path and record ID 0. Because
				// upLoadingData waits two seconds, the progress dialog shown next is up before any
				// reply can close it.
				upLoadingData(null, 0, num, hpName, sbjName, dnsName, phsDate);
				showProgressDialog(false,
						getResources().getString(R.string.wait)); // 显示对话框
			} else {
				if (TextUtils.isEmpty(type)) {
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.choice_type),
							Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(phsDate)) {
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.choice_date),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * 显示弹出窗口
	 * 
	 * @param anchor
	 *            anchor 窗口的位置，基于哪个控件弹出
	 */
	private void showPopupWindow(View anchor) {
		// The lists are filled in option order 1 to 4, matching the tv and img IDs used in
		// onClick.
		imViews = new ArrayList<ImageView>();
		tvViews = new ArrayList<TextView>();
		View contentView = LayoutInflater.from(this).inflate(
				R.layout.item_popupwindow, null);
		// 体检
		ImageView physicalExamination = (ImageView) contentView
				.findViewById(R.id.id_popu_img1);
		TextView physicalExaminaReportText = (TextView) contentView
				.findViewById(R.id.id_popu_tv1);
		imViews.add(physicalExamination);
		tvViews.add(physicalExaminaReportText);
		physicalExaminaReport = (RelativeLayout) contentView
				.findViewById(R.id.id_popu_layout_physical_examination);
		physicalExaminaReport.setOnClickListener(this);
		// 就诊
		ImageView outpatientService = (ImageView) contentView
				.findViewById(R.id.id_popu_img2);
		TextView outpatientServiceHistoryText = (TextView) contentView
				.findViewById(R.id.id_popu_tv2);
		imViews.add(outpatientService);
		tvViews.add(outpatientServiceHistoryText);
		outpatientServiceHistory = (RelativeLayout) contentView
				.findViewById(R.id.id_popu_layout_outpatient_service);
		outpatientServiceHistory.setOnClickListener(this);
		// 住院
		ImageView inHospital = (ImageView) contentView
				.findViewById(R.id.id_popu_img3);
		TextView inHospitalText = (TextView) contentView
				.findViewById(R.id.id_popu_tv3);
		imViews.add(inHospital);
		tvViews.add(inHospitalText);
		beInHospital = (RelativeLayout) contentView
				.findViewById(R.id.id_popu_layout_physical_in_hospital);
		beInHospital.setOnClickListener(this);
		// 其它
		ImageView other = (ImageView) contentView
				.findViewById(R.id.id_popu_img4);
		TextView otherText = (TextView) contentView
				.findViewById(R.id.id_popu_tv4);
		imViews.add(other);
		tvViews.add(otherText);
		otherLayout = (RelativeLayout) contentView
				.findViewById(R.id.id_popu_layout_other);
		otherLayout.setOnClickListener(this);
		contentView.setFocusable(true); // 设置popupwindow可点击
		// 设置popupwindow的大小
		int screenWidth = ScreenUtils.getScreenWidth(getApplicationContext()); // 获取屏幕的宽度
		// Dividing before multiplying: a 1080-pixel screen gives 1080 / 5 * 2 = 432 pixels.
		int viewWidth = screenWidth / 5 * 2; // 设置popupwindow窗口的宽度为屏幕的五分之二(注：不能直接写死否则不同手机会兼容不了)
		final PopupWindow popupWindow = new PopupWindow(contentView, viewWidth,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);

		popupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.color.popupWindow_backgroung)); // 设置popupwindow背景色
		// 设置点击popupwindow外屏幕其它地方消失
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);

		int[] location = new int[2];
		anchor.getLocationOnScreen(location);

		// Places the popup's top-left corner at the anchor's right edge, level with the anchor's
		// top.
		popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0]
				+ anchor.getWidth(), location[1]);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.i(TAG, String.valueOf(resultCode) + "::::::"
				+ String.valueOf(requestCode));
		// Result code 3000 brings a list of chosen image paths inside a bundle; RESULT_OK below
		// brings a single path.
		if (requestCode == 100 && resultCode == 3000) {
			Bundle bundle = data.getBundleExtra(TransferConstant.IMAGE_BUNDLE
					.getValue());
			ArrayList<String> arrs = bundle
					.getStringArrayList(TransferConstant.IMAGE_LIST.getValue());
			// Fills only the free slots: with 2 photos plus the tile (size 3) and 5 chosen, length
			// is 6 - 3 = 3, so the list ends at 6 entries.
			if (pathsData.size() < (6)) {
				ArrayList<String> takePhotoPathData = new ArrayList<String>();
				int length = 0;
				if (arrs.size() >= (6 - pathsData.size())) {
					length = (6 - pathsData.size());
				} else {
					length = arrs.size();
				}
				for (int i = 0; i < length; i++) {
					takePhotoPathData.add(arrs.get(i));
				}
				for (int i = 0; i < pathsData.size(); i++) {
					takePhotoPathData.add(pathsData.get(i));
				}
				// Clears the list in place, since the adapter holds this same list, then refills
				// it with new paths first and the old entries, tile last, after them.
				pathsData.removeAll(pathsData);
				for (int i = 0; i < takePhotoPathData.size(); i++) {
					pathsData.add(takePhotoPathData.get(i));
				}
			}
			adapter.notifyDataSetChanged();
			Log.i(TAG, pathsData.toString());

		} else if (requestCode == 100 && resultCode == RESULT_OK) {

			String takePhotoPath = data.getExtras().getString("File_iamge_Path");
			Logger.i(TAG, "标示网络问诊选择手机拍照图片:" + takePhotoPath);

			// The single photo is also put at the head, and only while fewer than 6 entries are
			// present; otherwise it is dropped.
			if (pathsData.size() < (6)) {
				ArrayList<String> takePhotoPathData = new ArrayList<String>();
				takePhotoPathData.add(takePhotoPath);

				for (int i = 0; i < pathsData.size(); i++) {
					takePhotoPathData.add(pathsData.get(i));

				}
				pathsData.removeAll(pathsData);
				for (int i = 0; i < takePhotoPathData.size(); i++) {
					pathsData.add(takePhotoPathData.get(i));
				}
			}

			adapter.notifyDataSetChanged();
			Log.i(TAG, pathsData.toString());
		}
	}

	/**
	 * 设置显示图标
	 * 
	 * @param views
	 *            控件集合
	 * @param viewId
	 *            id
	 */
	private void setViewVisible(List<ImageView> views, int viewId) {
		// Unselected markers are made INVISIBLE rather than GONE, so the option rows keep their
		// layout.
		for (int i = 0; i < views.size(); i++) {
			ImageView imageView = views.get(i);
			if (imageView.getId() == viewId) {
				imageView.setVisibility(View.VISIBLE);
			} else {
				imageView.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * 设置字体颜色
	 * 
	 * @param tvs
	 *            控件
	 * @param id
	 *            id
	 */
	private void setTextColor(List<TextView> tvs, int id) {
		// The selected option's text is green (#31a642) and the others dark grey (#4c4c4c).
		for (int i = 0; i < tvs.size(); i++) {
			TextView tv = tvs.get(i);
			if (tv.getId() == id) {
				tv.setTextColor(Color.parseColor("#31a642"));
			} else {
				tv.setTextColor(Color.parseColor("#4c4c4c"));
			}
		}
	}

	/**
	 * 自定义接口回调(网络问诊上传病历病程)
	 * 
	 */
	public class CaseUploatPlatFormCallBack implements IPlatFormCallBack {

		/**
		 * Send and message events are ignored; only OnReceive moves the upload forward.
		 */
		@Override
		public void OnSend(int bizCode, int sendIndex, int funcCode,
				long lErrorCode) {

		}

		@Override
		public void OnMessage() {

		}

		@Override
		public void OnReceive(int bizCode, int sendIndex, int funcCode,
				int subCmd, byte[] recvData) {
			// 102 is the function code used by upLoadingData in manager.send, so only replies to
			// those uploads are handled.
			if (funcCode == 102) { // 网络问诊上传病历病程
				byte[] bytes = NethospitalUtil.getJavaBytes(recvData);
				// A null payload ends the upload: the dialog is closed and a failure toast is
				// posted to the UI thread.
				if (bytes == null) { // 上传病历病程图片失败
					closeProgressDialog(); // 关闭对话框
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(
									getApplicationContext(),
									getResources()
											.getString(R.string.up_tips_6),
									500).show();
						}
					});
				} else {
					if (bytes != null) {
						String recvDataString = new String(bytes);
						Log.i("dasdasda", recvDataString);
						try {
							JSONObject jsonObject = new JSONObject(
									recvDataString);
							// Read before returnCode is overwritten, so it is true only while no
							// record ID has been stored yet. For example, if the first reply
							// carries 57, textReply is true and photos upload with ID 57; later
							// replies find 57 already set and start nothing.
							boolean textReply = returnCode == 0;
							returnCode = jsonObject
									.getInt(NetworkHospitalStringConstant.RETUTN_DATA
											.getValue());
							Log.i(TAG, String.valueOf(returnCode));
							Log.i(TAG, String.valueOf(returnCode)
									+ "dsadasdasidgaisgdi");
							
							Log.d(TAG, "开启图片上传线程");
							// Starts the photo chain with the head photo only when at least one
							// photo is in front of the tile.
							if (textReply && pathsData.size() > 1) {
								upLoadingData(pathsData.get(0), returnCode,
										num, hpName, sbjName, dnsName, phsDate);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// A parse failure is reported as an upload failure only if no record
							// ID has been received yet.
							if (returnCode == 0) {
								mHandler.post(new Runnable() {

									@Override
									public void run() {
										closeProgressDialog(); // 关闭对话框
										Toast.makeText(
												getApplicationContext(),
												getResources()
														.getString(R.string.up_tips_6),
												Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 用于监听GridView中条目的单击事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The last position is the add-photo tile; any other position is a photo.
		if (position == pathsData.size() - 1) {
			// Six entries means five photos plus the tile, so the picker is not opened.
			if (pathsData.size() >= 6) {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.max_limit),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.max_limit),
						500).show();
				// 点击增加图片，跳转到 补传本地图片页面界面
				Intent intentload = new Intent(this, CaseGroupActivity.class);
				// Request code 100 is the one onActivityResult checks for both result paths.
				startActivityForResult(intentload, 100);
			}
		} else {
			// 点击查看某一张照片
			Intent intent = new Intent(getApplicationContext(),
					SeeThePictureDetailsActivity.class);
			Bundle bundle = new Bundle();
			// The viewer receives the whole list, tile entry included, under "data" in a bundle
			// named "bundle".
			bundle.putStringArrayList("data", pathsData);
			intent.putExtra("bundle", bundle);
			startActivity(intent);
		}
	}

	/**
	 * 用于监听GridView中条目的长按事件
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returning true consumes the long press so onItemClick does not also fire.
		showDeleteDialog(position);
		return true;
	}

	/**
	 * 显示是否移除图片提示框
	 * 
	 * @param position
	 */
	@Deprecated
	private void showTheDialog(final int position) {
		// The positive button only shows a cancel toast, the neutral one deletes the item, and
		// button 1 is hidden.
		DialogBox dialogBox = new DialogBox(this, 0);
		dialogBox.setTitle(getResources().getString(R.string.tips_title_dialog));
		dialogBox.setMessage(getResources().getString(R.string.tips_word_dialog));
		dialogBox.getBtnPos()
				.setText(getResources().getString(R.string.cancel));
		dialogBox.getBtnNeu().setText(
				getResources().getString(R.string.tips_word1_dialog));

		dialogBox.getClickedState(new DialogBox.OnStateListener() {

			@Override
			public void OnClick(String clickedButton) {
				if (clickedButton.equals("PositiveButton")) {
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(R.string.cancel_success),
							500).show();
				} else if (clickedButton.equals("NeutralButton")) {
					deleteItem(position);
				}
			}
		});

		dialogBox.setBtnVisible(1, View.GONE);
		int screenWidth = ScreenUtils.getScreenWidth(getApplicationContext());
		// The dialog is three quarters of the screen wide and two thirds of that tall: 1080 pixels
		// gives 810 by 540.
		int dialogWidth = (screenWidth / 4) * 3;
		int dialogHeight = (dialogWidth / 3) * 2;
		dialogBox.setWindowsize(dialogWidth, dialogHeight);
		dialogBox.show();
	}

	/**
	 * 用于上传数据
	 * 
	 * @param path
	 *            图片路径
	 * @param URPhotoID
	 *            病历编号
	 * @param ReportType
	 *            报告类型
	 * @param Hospital
	 *            医院名称
	 * @param Dept
	 *            科室名称
	 * @param Zd
	 *            疾病诊断
	 * @param MedicalTime
	 *            病历日期
	 */
	private void upLoadingData(final String path, final int URPhotoID,
			final int ReportType, final String Hospital, final String Dept,
			final String Zd, final String MedicalTime) {
		// Each upload step waits two seconds, then builds and sends its request on the main thread
		// and posts its follow-up behind it.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				System.gc();
				jsonData = getUpLoadingTextJSONData(path, URPhotoID, ReportType,
						Hospital, Dept, Zd, MedicalTime);
				int userID = ToolHelp.getInstance(UploadingDiseaseHistoryActivity.this)
						.getUserInfo().getiUserID();
				String strWebAddress = ToolHelp.getInstance(UploadingDiseaseHistoryActivity.this)
						.getHospitalInfo().getMobileSiteUrl();
				// The request token is derived from the logged-in user's ID.
				long token = Tools.getToken(userID);
				// Function code 102 here is the one CaseUploatPlatFormCallBack filters replies on.
				manager.send(strWebAddress, token, -1, 20, 102, 0, jsonData);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// A null path marks the text-only record; its follow-up shows a toast and
						// leaves the photo chain to the server's reply.
						if (path == null) {
							Toast.makeText(
									getApplicationContext(),
									getResources().getString(
											R.string.up_tips_3),
									Toast.LENGTH_SHORT).show();
						} else {
							// 删除数据和更新GridView
							pathsData.remove(0);
							adapter.notifyDataSetChanged();
							photoNum++;
							Toast.makeText(
									getApplicationContext(),
									getResources().getString(
											R.string.up_tips_1)
											+ photoNum
											+ getResources().getString(
													R.string.up_tips_4),
									Toast.LENGTH_SHORT).show();

							// Photos remain while more than the tile is left. With [a, b, tile],
							// sending a leaves [b, tile] and continues; sending b leaves [tile]
							// and ends.
							if (pathsData.size() > 1) {
								jsonData = null;
								System.gc();
								// Later photos use the current returnCode field, so they carry
								// whatever ID the latest reply stored.
								upLoadingData(pathsData.get(0), returnCode,
										num, hpName, sbjName, dnsName, phsDate);

							} else {
								Toast.makeText(
										getApplicationContext(),
										getResources().getString(
												R.string.up_tips_5),
										Toast.LENGTH_SHORT).show();
								closeProgressDialog(); // 关闭对话框
								// Gives the final toast a second on screen before the activity
								// finishes.
								long when = SystemClock.uptimeMillis() + 1000;
								mHandler.postAtTime(new Runnable() {
									@Override
									public void run() {
										finish();
										WebviewActivity.stHandler
												.sendEmptyMessage(6);
									}
								}, when);
							}
						}
					}
				});
			}
		}, 2000);
	}

	/**
	 * 用于根据接口得到JSOB数据
	 * 
	 * @param path
	 *            图片的url地址
	 * @param URPhotoID
	 *            返回码
	 * @param ReportType
	 *            报告类型
	 * @param Hospital
	 *            医院
	 * @param Dept
	 *            科室
	 * @param Zd
	 *            诊断信息
	 * @param MedicalTime
	 *            病历日期
	 * @return 请求数据
	 */
	private byte[] getUpLoadingTextJSONData(String path,
			int URPhotoID, int ReportType, String Hospital, String Dept,
			String Zd, String MedicalTime) {
		// The text fields and IDs go into every request, text or photo, so each photo is sent with
		// the full record.
		JSONObject jsonObject = new JSONObject();
		String dataBase64 = null;
		try {
			jsonObject.put("PatientID", ToolHelp.getInstance(this)
					.getUserInfo().getiUserID());
			jsonObject.put("ReportType", ReportType);
			jsonObject.put("Hospital", Hospital);
			jsonObject.put("Dept", Dept);
			jsonObject.put("Zd", Zd);
			jsonObject.put("MedicalTime", MedicalTime);
			jsonObject.put("URPhotoID", URPhotoID);
			Log.i(TAG, "图片地址" + path);
			// A photo is attached only when a path is given; the first, text-only request carries
			// none.
			if (!TextUtils.isEmpty(path)) {
				// 根据上传图片的Bitmap转换为String编码，
				Bitmap bitmap = Tools.getSmallBitmap(path);
				if (bitmap != null) {
					dataBase64 = Tools.bitmaptoString(bitmap);
					bitmap.recycle();
					System.gc();
				}
				Log.i(TAG, "图片地址" + path + "获取Bitmap");
				// On org.json, putting a null value removes the key, so a photo whose bitmap could
				// not be decoded is sent without PhotoData.
				jsonObject.put("PhotoData", dataBase64);
				if (dataBase64 != null) {
					System.gc();
				}
			}
		} catch (JSONException e) {
			// On a JSON error the fields added so far are still sent.
			e.printStackTrace();
		}
		// Uses the platform default charset, then NethospitalUtil wraps the bytes into the request
		// format passed to manager.send.
		byte[] bytes =jsonObject.toString().getBytes();
		byte[] data = NethospitalUtil.getRequestBytesForJava(bytes);
		System.gc();
		return data;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports page start and end to the analytics SDK under this class's simple name.
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(UploadingDiseaseHistoryActivity.this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(UploadingDiseaseHistoryActivity.this);
	}

	/**
	 * 显示对话框
	 * 
	 * @param Cancelable
	 *            是否可取消
	 * @param messageText
	 *            显示提示的内容
	 */
	private void showProgressDialog(final boolean Cancelable,
			String messageText) {
		// A new dialog replaces the field each time, so closeProgressDialog always acts on the
		// latest one.
		dialog = new CustomProgressDialog(this, R.style.loading_dialog);
		if (Cancelable) {
			// For a cancelable dialog, cancelling it also finishes the activity.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					closeProgressDialog(); // 关闭对话框
					finish();
				}
			});
			closeProgressDialog();
			// Showing is skipped if the activity is already finishing, so no dialog is attached to
			// a window that is going away.
			if (!UploadingDiseaseHistoryActivity.this.isFinishing()) {
				dialog.show(Cancelable, messageText);
			}
		} else {
			closeProgressDialog();
			if (!UploadingDiseaseHistoryActivity.this.isFinishing()) {
				dialog.show(Cancelable, messageText);
			}
		}
	}

	/**
	 * 关闭对话框
	 */
	private void closeProgressDialog() {
		// Requires showProgressDialog to have run first; the upload replies that call this only
		// arrive after the save has shown the dialog.
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * 显示是否移除图片提示框
	 * 
	 * @param position
	 */
	private void showDeleteDialog(final int position) {
		// Left button deletes the pressed item and right button only closes the dialog; both
		// cancel it after acting.
		final CommonDialog commonDialog = new CommonDialog(this);
		commonDialog.setTitle(getResources().getString(R.string.tips_title_dialog));
		commonDialog.setContent(getResources().getString(R.string.tips_word_dialog));
		commonDialog.setLeftButtonText(getResources().getString(
				R.string.tips_word1_dialog));
		commonDialog.setRightButtonText(getResources().getString(
				R.string.alarm_alert_dismiss_text));

		commonDialog.setLeftButtonOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteItem(position);
				commonDialog.cancel();
			}
		});

		commonDialog.setRightButtonOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				commonDialog.cancel();
			}
		});
	}

	/**
	 * 删除某项
	 * 
	 * @param position
	 */
	private void deleteItem(int position) {
		// The tile position is ignored. Removal is by value, so the first entry equal to that path
		// is removed.
		if (position != pathsData.size() - 1) {
			String item = adapter.getItem(position);
			pathsData.remove(item);
			adapter.notifyDataSetChanged();
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.delete_success),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops pending delayed uploads and the scheduled finish, so none run after the activity
		// is destroyed.
		mHandler.removeCallbacksAndMessages(null);
		// The manager exists only if a save was started.
		if (manager != null) {
			manager.stop();
		}
	}

	/**
	 * 显示日期选择框
	 */
	private void showDatePickerDialog() {
		// On confirm, an empty or null pick shows a hint and keeps the old date; otherwise the
		// date text is set. The dialog is cancelled either way.
		final DateAndTimePickerDialog pickerDialog = new DateAndTimePickerDialog(
				context);
		pickerDialog.setButtonOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String dateString = pickerDialog.getThePickerString();
				if (dateString == null || dateString.equals("")) {
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.dialog_date_picker_tips),
							Toast.LENGTH_SHORT).show();
				} else {
					// This text is what upLoadingDataBefore reads as the required record date.
					physicalExaminatioDate.setText(dateString);
				}
				pickerDialog.cancel();
			}
		});
	}

}
