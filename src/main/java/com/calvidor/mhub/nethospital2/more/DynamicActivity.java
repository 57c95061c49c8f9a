/*
 * Lets the user write a text post, attach up to five photos and publish them through a WebMananger
 * connection, one request at a time. pathsData holds the chosen image paths, with the add-photo
 * placeholder kept as its last entry; the grid adapter, the picker result handler and the delete
 * handlers all edit this one list. Publishing first sends the text with post id 0. The OperId 1428
 * response handler then keeps the returned id and sends the first remaining photo, removing each
 * photo after its reply succeeds, until only the placeholder is left and the activity finishes.
 * Network replies hand their work to mHandler, which onDestroy clears before stopping the manager.
 */
package com.calvidor.mhub.nethospital2.more;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.calvidor.mhub.nethospital2.util.PrefixOfImageLoader;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.calvidor.mhub.nethospital2.util.TransferConstant;
import com.calvidor.mhub.nethospital2.util.ViewHolder;
import com.calvidor.mhub.nethospital2.view.CommonDialog;
import com.calvidor.mhub.nethospital2.view.WebviewActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicActivity extends Activity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, View.OnClickListener {
    private final String TAG = "DynamicActivity";
    private GridView grv;
    /**
     * Grid adapter built over pathsData; every change to the list is followed by
     * notifyDataSetChanged on it.
     */
    private CommonAdapter<String> adapter;
    private WebMananger manager = null;
    /**
     * Post id returned by the server. It is updated only by positive values and is passed as
     * DynamicId in every photo request.
     */
    private int returnCode = 0;
    /**
     * Error code parsed from the latest 1428 reply; zero is treated as success by the response
     * runnable.
     */
    private int ErrorCode;
    private TextView title;
    private EditText contentText;
    private TextView publishText;
    private Button btBack;
    /**
     * Image paths followed by the placeholder URI, at most six entries (five photos plus the
     * placeholder).
     */
    private ArrayList<String> pathsData;
    /**
     * Created lazily by showProgressDialog.
     */
    private CustomProgressDialog dialog;
    /**
     * Zero while the text request is pending, then the 1-based number of the photo currently being
     * sent; it drives which toast the response handler shows.
     */
    private int num;// 第几张图片
    /**
     * Carries the posted response work, the delayed uploads and the delayed finish; all of these
     * are dropped in onDestroy.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_dialog_box);
        // initUI must run before initView, because initView attaches the adapter to grv, which
        // initUI looks up.
        initUI();
        initView();
        initNetWork();
    }

    protected void onResume() {
        super.onResume();
        // Page tracking start, paired with onPageEnd in onPause.
        MobclickAgent.onPageStart("DynamicActivity");
        MobclickAgent.onResume(this);
    }

    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("DynamicActivity");
        MobclickAgent.onPause(this);
    }

    private void initNetWork() {
        // The callback below turns each upload reply into the next step of the publish sequence.
        manager = new WebMananger(false, new IPlatFormCallBack() {

            @Override
            public void OnSend(int retCode, int SendIndex, int OperId, long ErrorCode) {
            }

            @Override
            public void OnReceive(int retCode, int SendIndex, int OperId, int DataLen, final byte[] recvData) {
                // Only operation 1428, the one upLoadingData sends, is handled; replies to other
                // operations are ignored.
                switch (OperId) {
                    case 1428:
                        byte[] bytes = NethospitalUtil.getJavaBytes(recvData);
                        // A null or empty payload is dropped without any UI update.
                        if (bytes != null && bytes.length != 0) {
                            String recvDataString = new String(bytes);
                            Log.i(TAG, recvDataString);
                            JSONObject jsonObject;
                            try {
                                jsonObject = new JSONObject(recvDataString);
                                // A positive value is kept as the post id. A zero or negative
                                // value leaves the id from an earlier reply in place, so later
                                // photo requests keep using it.
                                int returnCodeCurrent = jsonObject.getInt(NetworkHospitalStringConstant.RETUTN_DATA
                                        .getValue());
                                if (returnCodeCurrent > 0) {
                                    returnCode = returnCodeCurrent;
                                }
                                // ReturnMsg is itself a JSON string, so it is parsed a second time
                                // to reach the error code.
                                String ReturnMsgString = jsonObject.getString("ReturnMsg");
                                JSONObject returnMsgJson = new JSONObject(ReturnMsgString);
                                ErrorCode = returnMsgJson.getInt(NetworkHospitalStringConstant.ERROR_CODE.getValue());
                                Log.i(TAG, returnCode + "");
                                Log.d("DynamicActivity", "开启图片上传线程");
                                // The list, adapter, toasts and dialog are changed only inside
                                // this posted runnable, not directly in the callback.
                                mHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        // A non-zero error code shows a toast, closes the progress
                                        // dialog and starts no further upload. The remaining photos
                                        // stay in the list.
                                        if (ErrorCode != 0) {
                                            closeProgressDialog();
                                            if (num == 0) {
                                                Toast.makeText(getApplicationContext(),
                                                        getResources().getString(R.string.up_tips_7),
                                                        Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(
                                                        getApplicationContext(),
                                                        getResources().getString(R.string.up_tips_1) + num
                                                                + getResources().getString(R.string.up_tips_8), Toast.LENGTH_SHORT)
                                                        .show();
                                            }
                                        } else {
                                            // num 0 means the text request just succeeded;
                                            // otherwise photo number num did.
                                            if (num == 0) {
                                                Toast.makeText(getApplicationContext(),
                                                        getResources().getString(R.string.up_tips_9),
                                                        Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(
                                                        getApplicationContext(),
                                                        getResources().getString(R.string.up_tips_1) + num
                                                                + getResources().getString(R.string.up_tips_10), Toast.LENGTH_SHORT)
                                                        .show();
                                                // The photo just confirmed is always at index 0,
                                                // because each photo request sends pathsData.get(0).
                                                pathsData.remove(0);
                                                adapter.notifyDataSetChanged();
                                            }
                                            // More than one entry means at least one photo remains
                                            // besides the placeholder. Example with [a, b, +]: the
                                            // text succeeds, num becomes 1 and a is sent; a
                                            // succeeds and is removed, leaving [b, +], num becomes
                                            // 2 and b is sent; b succeeds, leaving [+], so the
                                            // else branch ends the flow.
                                            if (pathsData.size() > 1) {
                                                num++;
                                                Toast.makeText(
                                                        getApplicationContext(),
                                                        getResources().getString(R.string.up_tips_11) + num
                                                                + getResources().getString(R.string.up_tips_12), Toast.LENGTH_SHORT)
                                                        .show();
                                                // Content is empty here, so only the first request
                                                // carries the text.
                                                upLoadingData(pathsData.get(0), returnCode, "");
                                            } else {
                                                closeProgressDialog();
                                                // The finish runs one second later on the uptime
                                                // clock, giving the last toast time to appear;
                                                // message 6 is then sent to WebviewActivity's static
                                                // handler.
                                                long uptimeMillis = SystemClock.uptimeMillis() + 1000;
                                                mHandler.postAtTime(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        finish();
                                                        WebviewActivity.stHandler
                                                                .sendEmptyMessage(6);
                                                    }
                                                }, uptimeMillis);
                                            }
                                        }
                                    }
                                });
                            } catch (JSONException e) {
                                // A malformed reply is only printed; no toast is shown and no
                                // further request is sent.
                                e.printStackTrace();
                            }
                        }
                        break;
                }

            }

            @Override
            public void OnMessage() {

            }
        });
        // 启动服务
        manager.start();
    }

    private void initUI() {
        title = (TextView) findViewById(R.id.tv_titlebar_center);
        title.setText(getResources().getString(R.string.dynamic_title));
        contentText = (EditText) findViewById(R.id.id_show_dialog_box_text);
        grv = (GridView) findViewById(R.id.id_uploading_photo_grv);
        publishText = (TextView) findViewById(R.id.id_publish);
        btBack = (Button) findViewById(R.id.btn_titlebar_left);
        // The back button and the publish text both route to onClick.
        btBack.setOnClickListener(this);
        publishText.setOnClickListener(this);
    }

    private void initView() {
        pathsData = new ArrayList<String>();

        pathsData.add("drawable://" + R.drawable.personal_center_add_photo);// 添加一张加号图片

        if (pathsData != null) {
            adapter = new CommonAdapter<String>(getApplicationContext(), pathsData,
                    R.layout.item_uploading_disease) {
                @Override
                public void setView(ViewHolder holder, String item, int position) {
                    String uri = null;
                    // The last position is always the placeholder and its URI is used as is; every
                    // earlier entry is a local path and gets the FILE prefix from
                    // PrefixOfImageLoader.
                    if (position == pathsData.size() - 1) {

                        uri = item;

                    } else if (position < pathsData.size() - 1) {

                        uri = PrefixOfImageLoader.FILE.getValue() + item;
                    }
                    holder.setImageViewWithDisplayImageOptionsByStringURL(
                            R.id.id_item_up_loading_imageview,
                            uri,
                            NetHospitalMainApplication.options);
                }
            };
            grv.setAdapter(adapter);
            grv.setOnItemClickListener(this);
            grv.setOnItemLongClickListener(this);
        }

    }

    /**
     * 长按删除按钮事件
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        showDeleteDialog(position);
        // Returning true consumes the long press, so onItemClick does not also fire for it.
        return true;
    }

    /**
     * 展示Dialog
     */
    @Deprecated
    private void showTheDialog(final int position) {
        // The positive button only shows the cancel toast; the neutral button deletes the entry at
        // position unless it is the placeholder.
        DialogBox dl = new DialogBox(this, 0);
        dl.setTitle(getResources().getString(R.string.tips_title_dialog));
        dl.setMessage(getResources().getString(R.string.tips_word_dialog));
        dl.getBtnPos().setText(getResources().getString(R.string.cancel));
        dl.getBtnNeu().setText(getResources().getString(R.string.tips_word1_dialog));
        dl.getClickedState(new DialogBox.OnStateListener() {
            @Override
            public void OnClick(String clickedButton) {
                if (clickedButton.equals("PositiveButton")) {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.cancel_success), 500)
                            .show();
                }
                else if (clickedButton.equals("NeutralButton")) {
                    if (position == pathsData.size() - 1) {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.limit_tips), Toast.LENGTH_SHORT).show();
                    } else {
                        String item = adapter.getItem(position);
                        // remove(item) removes the first equal string, so with a duplicated path
                        // the earliest copy goes, which is not necessarily the pressed one.
                        pathsData.remove(item);
                        adapter.notifyDataSetChanged();
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        dl.setBtnVisible(1, View.GONE);
        int screenWidth = ScreenUtils.getScreenWidth(getApplicationContext());
        // Integer division in this order: a 1000 px wide screen gives w = 250 * 3 = 750 and h =
        // 250 * 2 = 500.
        int w = screenWidth / 4 * 3;
        int h = w / 3 * 2;
        dl.setWindowsize(w, h);
        dl.show();
    }

    /**
     * 跳转图片选择页面,必须等于pathSData.size()-1
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the placeholder tile opens the picker. Size 6 means five photos plus the
        // placeholder, which is the limit.
        if (position == pathsData.size() - 1) {
        	if(pathsData.size()>=6){
				Toast.makeText(getApplicationContext(), "最多只能上传5张", Toast.LENGTH_SHORT).show();
			}else{
			Toast.makeText(getApplicationContext(), "一次最多选择上传5张照片", 400).show();
			Intent intentload=new Intent(getApplicationContext(), CaseGroupActivity.class);
			// Request code 100 is matched in onActivityResult for both picker result codes.
			startActivityForResult(intentload, 100);
			}
		} else {
            Intent intent = new Intent(getApplicationContext(),
                    SeeThePictureDetailsActivity.class);
            Bundle bundle1 = new Bundle();
            // The whole list goes to the detail screen, placeholder included.
            bundle1.putStringArrayList("data", pathsData);
            intent.putExtra("bundle", bundle1);
            startActivity(intent);
        }
    }

    /**
     * 选取照片的回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, resultCode + ":" + "::::" + ":" + requestCode);
        // Result code 3000 brings a list of gallery paths inside a bundle; RESULT_OK brings one
        // camera photo path.
        if (requestCode == 100 && resultCode == 3000) {
            Bundle bundle = data.getBundleExtra(TransferConstant.IMAGE_BUNDLE
                    .getValue());
            ArrayList<String> arrs = bundle.getStringArrayList(TransferConstant.IMAGE_LIST
                    .getValue());
            if(pathsData.size()<6){
	            ArrayList<String> takePhotoPathData=new ArrayList<String>();
	    	    int length=0;
	    	    // Only as many new paths are taken as fit under six entries. Example: [a, b, +]
	    	    // has size 3, so of five picked paths only the first three are kept, giving six
	    	    // entries.
	    	    if(arrs.size()>=6-pathsData.size()){
	    	    	length=6-pathsData.size();
	    	    }else{
	    	    	length=arrs.size();
	    	    }
	            for(int i=0;i<length;i++){
	            	takePhotoPathData.add(arrs.get(i));
	            }
	            // New paths go first and the old entries follow, so the placeholder stays last.
	            for(int i=0 ; i<pathsData.size();i++){
	                takePhotoPathData.add(pathsData.get(i));
	            }
	            // The same pathsData object is emptied and refilled rather than replaced, keeping
	            // the reference that the adapter and setView use.
	            pathsData.removeAll(pathsData);
	            for(int i=0 ; i<takePhotoPathData.size();i++){
	                pathsData.add(takePhotoPathData.get(i));
	            }
            }
            adapter.notifyDataSetChanged();
            Log.i(TAG, pathsData.toString());
        }else if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            Intent intent=data;
            // The camera path arrives in the extras under the key File_iamge_Path.
            String takePhotoPath = intent.getExtras().getString("File_iamge_Path");
            Logger.i(TAG,"标示网络问诊选择手机拍照图片:"+takePhotoPath);
            
            // One path is prepended, and only while fewer than six entries exist.
            if(pathsData.size()<6){
            ArrayList<String> takePhotoPathData=new ArrayList<String>();
            takePhotoPathData.add(takePhotoPath);
            for(int i=0 ; i<pathsData.size();i++){
                takePhotoPathData.add(pathsData.get(i));
            }
            pathsData.removeAll(pathsData);
            for(int i=0 ; i<takePhotoPathData.size();i++){
                pathsData.add(takePhotoPathData.get(i));
            }
            }
            adapter.notifyDataSetChanged();
            Log.i(TAG, pathsData.toString());
         }
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_titlebar_left:
                finish();
                // Closes with a slide-right transition.
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                break;
            case R.id.id_publish:
                Toast.makeText(getApplicationContext(),
                        "准备上传", 200).show();
                upDataBefore();
                break;
        }
    }

    /**
     * 在上传分之前一步，查看是否符合上传条件
     */
    private void upDataBefore() {
        String content = contentText.getText().toString();
        // Size 1 means only the placeholder is present, so publishing needs at least one photo or
        // non-empty text.
        if (pathsData.size() <= 1 && TextUtils.isEmpty(content)) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.up_tips_13), Toast.LENGTH_SHORT).show();
        } else {
            showProgressDialog(false, getResources().getString(R.string.wait));
            // The first request carries no photo and DynamicId 0; the response handler then sends
            // the photos one by one.
            upLoadingData(null, 0, content);
        }
    }

    /**
     * Builds the request body with the patient id, post id and text, plus the photo as Base64 from
     * Tools.getSmallBitmap when path is non-empty. The JSON text is then wrapped by
     * NethospitalUtil.getRequestBytesForJava. On a JSONException, the fields put so far are still
     * sent.
     */
    private byte[] getUpLoadingTextJSONData(String path, int DynamicId, String Content) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(NetworkHospitalStringConstant.PATIENT_ID.getValue(), ToolHelp.getInstance(this).getUserInfo().getiUserID());
            jsonObject.put(NetworkHospitalStringConstant.DYNAMIC_ID.getValue(), DynamicId);
            jsonObject.put(NetworkHospitalStringConstant.CONTENT.getValue(), Content);
            Bitmap bitmap;
            Log.i(TAG, "图片地址" + path);
            if (!TextUtils.isEmpty(path)) {
                bitmap = Tools.getSmallBitmap(path);
                // The bitmap is encoded before it is recycled, so it is released only after its
                // data is in the string.
                String dataBase64 = Tools.bitmaptoString(bitmap);
                if (bitmap != null) {
                    bitmap.recycle();
                    System.gc();
                }
                Log.i(TAG, "图片地址" + path + "获取Bitmap");
                jsonObject.put(NetworkHospitalStringConstant.PHOTO_DATA.getValue(), dataBase64);
                if (dataBase64 != null) {
                    System.gc();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        byte[] bytes = jsonObject.toString().getBytes();
        byte[] data = NethospitalUtil.getRequestBytesForJava(bytes);
        System.gc();
        return data;
    }

    /**
     * 发布接口
     *
     * @param path      : 图片地址
     * @param DynamicId
     * @param Content   :动态内容
     */
    private void upLoadingData(final String path, final int DynamicId, final String Content) {
        // Sends one 1428 request. upDataBefore calls it for the text, and the response handler
        // calls it for each photo.
        boolean Check_ActiveNetworkInfo = Tools
                .isNetworkAvailable(this);// 检测网络
        // Without a network, the user is prompted and the progress dialog is closed; nothing is
        // sent and the sequence stops.
        if (!Check_ActiveNetworkInfo) {
            Tools.isCheckoutNetwork(this, Check_ActiveNetworkInfo);
            closeProgressDialog();
        } else {
            // The body is built 500 ms later on mHandler's thread, so bitmap decoding and encoding
            // run there.
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    System.gc();
                    byte[] jsonData = getUpLoadingTextJSONData(path, DynamicId, Content);
                    int userID = ToolHelp.getInstance(DynamicActivity.this).getUserInfo()
                            .getiUserID();
                    String strWebAddress = ToolHelp.getInstance(DynamicActivity.this).getHospitalInfo()
                            .getMobileSiteUrl();// 获取WEB地址
                    long token = Tools.getToken(userID);
                    // Operation id 1428 must match the case in OnReceive, so that the reply
                    // continues the upload sequence.
                    manager.send(strWebAddress, token, -1, 10,
                            1428, 0, jsonData);
                    System.gc();
                }
            }, 500);
        }
    }

    /**
     * 展示进度条
     */
    private void showProgressDialog(boolean Cancelable, String messageText) {
        // The dialog is created once and reused for later publishes.
        if (dialog == null) {
            dialog = new CustomProgressDialog(this, R.style.loading_dialog);
        }
        // Showing is skipped while the activity is finishing.
        if (!isFinishing()) {
            dialog.show(Cancelable, messageText);
        }
    }

    /**
     * 关闭进度对话框
     */
    private void closeProgressDialog() {
        // This relies on dialog having been created by showProgressDialog. It is reached only
        // once a publish has started in upDataBefore.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * 显示删除对话框
     *
     * @param position
     */
    private void showDeleteDialog(final int position) {
        // The left button deletes through deleteItem and then closes the dialog; the right button
        // only closes it.
        final CommonDialog commonDialog = new CommonDialog(this);
        commonDialog.setTitle(getResources().getString(R.string.tips_title_dialog));
        commonDialog.setContent(getResources().getString(R.string.tips_word_dialog));
        commonDialog.setLeftButtonText(getResources().getString(R.string.tips_word1_dialog));
        commonDialog.setRightButtonText(getResources().getString(R.string.alarm_alert_dismiss_text));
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
     * 删除元素
     *
     * @param position
     */
    private void deleteItem(int position) {
        // The placeholder position is ignored, so the add tile cannot be removed. Removal is by
        // value, so the first equal path is the one removed.
        if (position != pathsData.size() - 1) {
            String item = adapter.getItem(position);
            pathsData.remove(item);
            adapter.notifyDataSetChanged();
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending runnables, including the delayed finish and any queued upload, are dropped
        // before the manager is stopped.
        mHandler.removeCallbacksAndMessages(null);
        if (manager != null) {
            manager.stop();
        }
    }

}
