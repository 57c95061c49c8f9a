/*
 * Shows the image paths passed in the "data" extra as a selectable grid. Tapping the finish button
 * hands the selected paths back to the caller, and tapping back just closes the screen. A
 * WebMananger, started in init and stopped in onDestroy, carries an upload pipeline. mHandler
 * builds a JSON payload for one image and sends it with function code 101 (case record) or 1421
 * (inquiry). CaseUploatPlatFormCallBack turns each reply into a success or failure message back on
 * mHandler. On success the path is dropped from the grid and the next one is looked up, until the
 * finish message ends the batch.
 */
package com.calvidor.mhub.nethospital2.health;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.adapter.ChildAdapter;
import com.calvidor.mhub.nethospital2.lib.Manager.WebMananger;
import com.calvidor.mhub.nethospital2.lib.log.Logger;
import com.calvidor.mhub.nethospital2.lib.ui.CustomProgressDialog;
import com.calvidor.mhub.nethospital2.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择要上传图片
 */
public class ShowImageActivity extends Activity {

    /**
     * Used both as the Umeng page name in onResume/onPause and as the log tag.
     */
    private static final String TAG = "ShowImageActivity";

    /**
     * Owns the grid data and the selection map. Selections are read from it on finish, and
     * uploaded paths are removed from it on success.
     */
    private ChildAdapter adapter;

    private Button btn_backimageGroup, btn_select_finish;

    /**
     * Passed as the resultCode of setResult, so the caller sees 3000 rather than RESULT_OK when
     * the user confirms a selection.
     */
    private final int requestCode = 3000;

    private List<String> list;

    /**
     * Replaced by adapter.getSelectItems() on each finish click. searchUnuploadFile treats null or
     * empty as the end of the batch.
     */
    private ArrayList<String> selectPositonList = new ArrayList<String>();

    private GridView mGridView;

    private CustomProgressDialog dialog;

    /**
     * What-codes for mHandler: 0x01 starts a case-record upload, 0x02 ends the batch, 0x03 reports
     * a failed reply, 0x04 follows a successful reply, and 0x05 starts an inquiry upload.
     */
    private static final int REQUEST_RESULT = 0x01;

    private static final int REQUEST_FINISH_RESULT = 0x02;

    private static final int REQUEST_FAIL_RESULT = 0x03;

    private static final int REQUEST_UPDATE_RESULT = 0x04;

    private static final int REQUEST_INQUIRY_RESULT = 0x05;

    /**
     * Created with the callback in init and started there. onDestroy stops it.
     */
    private WebMananger manager = null;

    /**
     * Set by searchUnuploadFile's runnables, and removed from the adapter when a
     * REQUEST_UPDATE_RESULT arrives.
     */
    private String positonPath;

    // 标记是否是网络问诊
    private boolean isInQuiry = false;

    private boolean issethead = false;

    /**
     * Sent as DiagnoseRecordId with each inquiry image.
     */
    private int mRecordId = 0;

    private CaseUploatPlatFormCallBack callback = null;

    // 处理上传流程的消息
    private Handler mHandler = new Handler() {

        // The Handler is built during construction with the no-argument constructor, so messages
        // are handled on the looper of the creating thread, the main thread.
        public void handleMessage(android.os.Message msg) {
            String Imagepath = null;
            switch (msg.what) {
                // 网络问诊
            case REQUEST_INQUIRY_RESULT:
                Imagepath = (String) msg.obj;
                // Keeps the text after the last slash, so "/a/b/c.jpg" gives "c.jpg". With no
                // slash, lastIndexOf gives -1 and the whole path is kept.
                String imageFileName = Imagepath.substring(Imagepath.lastIndexOf("/") + 1);
                // 图片
                int ContentType = 2;
                // Content type 2 makes getInQuiryBuildJSonParam put a base64 bitmap under Content.
                sendInQuiryBuildJSonData(mRecordId, imageFileName, ContentType, null, Imagepath);
                break;
            case REQUEST_RESULT:
                Imagepath = (String) msg.obj;
                sendData(Imagepath);
                break;

            case REQUEST_FINISH_RESULT:
                // Ends a batch: the dialog is dismissed, the grid selection is cleared and a toast
                // is shown. In inquiry mode the screen also returns and closes.
                closeProgressDialog();
                adapter.clearSelectMap();
                Tools.DisplayToast(ShowImageActivity.this,
                        getResources().getString(R.string.show_image_tips_1), true);
                if (isInQuiry) {
                    Intent intent = new Intent();
                    // -1 is Activity.RESULT_OK, which differs from the 3000 used by the finish
                    // button, so the caller can tell the two exits apart.
                    setResult(-1, intent);
                    finish();
                }
                break;
            case REQUEST_FAIL_RESULT:
                closeProgressDialog();
                Tools.DisplayToast(ShowImageActivity.this,
                        getResources().getString(R.string.show_image_tips_2), false);
                break;
            case REQUEST_UPDATE_RESULT:
                // A successful reply removes the current path from the grid and then looks for the
                // next one, so images go up one at a time.
                adapter.remove(positonPath);
                searchUnuploadFile();
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((NetHospitalBaseApplication) getApplication()).addActivity(this);
        this.setContentView(R.layout.show_image_activity);
        init();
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

    private void init() {
        // May be null if the starter omitted the "data" extra. It is handed straight to the
        // adapter.
        list = getIntent().getStringArrayListExtra("data");
        mGridView = (GridView) findViewById(R.id.child_grid);

        adapter = new ChildAdapter(this, list, mGridView);

        mGridView.setAdapter(adapter);
        // 初始化网络平台回调
        callback = new CaseUploatPlatFormCallBack();
        manager = new WebMananger(false, callback);
        // Started here so that later sends from mHandler go through a running manager.
        manager.start();
        btn_backimageGroup = (Button) findViewById(R.id.btn_backimageGroup);
        btn_backimageGroup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btn_select_finish = (Button) findViewById(R.id.btn_select_finish);
        btn_select_finish.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Confirming the selection only returns paths to the caller and uploads nothing
                // itself.
                Bundle bundle = null;
                Intent intent = null;

                // 查找选中的路径图片
                selectPositonList = adapter.getSelectItems();
                bundle = new Bundle();
                // The caller must read "image_bundle" from the intent and then "imageList" from
                // that bundle.
                bundle.putStringArrayList("imageList", selectPositonList);
                intent = new Intent();
                intent.putExtra("image_bundle", bundle);
                setResult(requestCode, intent);
                finish();
            }
        });

    }

    /**
     * @Fun searchUnuploadFile 查找需要上传的文件
     */
    private void searchUnuploadFile() {
        // With nothing selected, the finish message is posted after 1000 ms, which closes the
        // batch.
        if (selectPositonList == null || selectPositonList.isEmpty()) {
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    Message message = mHandler.obtainMessage();
                    message.what = REQUEST_FINISH_RESULT;
                    message.sendToTarget();
                }
            }, 1000);

        } else {
            if (selectPositonList.size() > 0) {
                System.out.println("selectPositonList.size():--->" + selectPositonList.size());
                // 判断是上传病历 还是网络问诊(上传图片)
                if (isInQuiry) {
                    Logger.i(TAG, "查找是否还有图片要上传 (网络问诊)");
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            String Imagepath = null;
                            positonPath = Imagepath;
                            Message message = mHandler.obtainMessage();
                            message.what = REQUEST_INQUIRY_RESULT;
                            message.obj = Imagepath;
                            message.sendToTarget();
                        }
                    }, 1000);
                } else {
                    Logger.i(TAG, "查找是否还有图片要上传 (自主上传病历)");
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            String Imagepath = null;
                            positonPath = Imagepath;
                            Message message = mHandler.obtainMessage();
                            message.what = REQUEST_RESULT;
                            message.obj = Imagepath;
                            message.sendToTarget();
                        }
                    }, 1000);
                }

            }
        }
    }

    /**
     * @Fun sendData 发送数据
     */
    private void sendData(final String bitmapPath) {
        // When offline, the user is prompted and nothing is sent. No reply arrives, so no update
        // or fail message follows and the batch stops here.
        boolean bConnected = Tools.isNetworkAvailable(getApplicationContext());
        if (!bConnected) {
            Tools.isCheckoutNetwork(ShowImageActivity.this, bConnected);
        } else {
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // The payload is built inside the delayed runnable, so bitmap decoding and
                    // encoding happen on the handler's thread 1000 ms after the call.
                    byte[] buf = getCaseUploatBuildJsonParam(bitmapPath);
                    int iUserID = ToolHelp.getInstance(ShowImageActivity.this).getUserInfo()
                            .getiUserID();
                    String strWebAddress = ToolHelp.getInstance(ShowImageActivity.this)
                            .getHospitalInfo().getMobileSiteUrl();

                    // A token is derived from the current user id for each send rather than
                    // stored.
                    long token = Tools.getToken(iUserID);
                    // Function code 101 is the value OnReceive matches to handle the case-record
                    // reply.
                    manager.send(strWebAddress, token, -1,
                            20,
                            101,
                            0, buf);

                }
            }, 1000);

        }
    }

    /**
     * 构建上传病历图片的数据
     * 
     * @param bitmapPath
     *            图片路径
     */
    private byte[] getCaseUploatBuildJsonParam(String bitmapPath) {
        // Stays null if a JSONException is thrown, and sendData then passes null to manager.send.
        byte[] buf = null;
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("PatientID", ToolHelp.getInstance(this).getUserInfo().getiUserID());
            // The image goes through Tools.SetSmallBitmap, then Tools.bitmaptoString, and the
            // resulting string is stored under PhotoData.
            Bitmap bitmap = Tools.SetSmallBitmap(this, bitmapPath);
            String bitmatStringBase64 = Tools.bitmaptoString(bitmap);
            jsonObj.put("PhotoData", bitmatStringBase64);
            buf = NethospitalUtil.buildJsonDatabyte(jsonObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return buf;
    }

    /**
     * 网络问诊：发送照片
     */
    private void sendInQuiryBuildJSonData(final int DiagnoseRecordId, final String FileName,
            final int ContentType, final String sendMessageText, final String FilePath) {
        // Offline handling matches sendData: a prompt is shown and no request goes out.
        boolean bConnected = Tools.isNetworkAvailable(getApplicationContext());
        if (!bConnected) {
            Tools.isCheckoutNetwork(ShowImageActivity.this, bConnected);
        } else {
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    byte[] buf = getInQuiryBuildJSonParam(DiagnoseRecordId, FileName, ContentType,
                            sendMessageText, FilePath);
                    int iUserID = ToolHelp.getInstance(ShowImageActivity.this).getUserInfo()
                            .getiUserID();
                    String strWebAddress = ToolHelp.getInstance(ShowImageActivity.this)
                            .getHospitalInfo().getMobileSiteUrl();
                    long token = Tools.getToken(iUserID);
                    // Function code 1421 is the value OnReceive matches for inquiry replies.
                    manager.send(strWebAddress, token, -1,
                            10,
                            1421,
                            0, buf);

                }
            }, 1000);

        }
    }

    /**
     * 网络问诊：上传图片
     * 
     * @param DiagnoseRecordId
     * @param FileName
     * @param ContentType
     * @param sendMessageText
     * @param FilePath
     * @return
     */
    private byte[] getInQuiryBuildJSonParam(int DiagnoseRecordId, String FileName, int ContentType,
            String sendMessageText, String FilePath) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("DiagnoseRecordId", DiagnoseRecordId);
            jsonObj.put("PatientId", ToolHelp.getInstance(this).getUserInfo().getiUserID());
            // 文件名
            jsonObj.put("FileName", FileName);
            // 内容类型：1：文本；2：图片；3：文件
            jsonObj.put("ContentType", ContentType);
            // Only types 1, 2 and 3 fill Content; any other value sends the object without it. A
            // failed file encode in type 3 is caught and also leaves Content absent, but the
            // payload is still built.
            if (ContentType == 1) {
                // ContentType=1时，Content表示一段文本内容
                String Content = sendMessageText;
                jsonObj.put("Content", Content);
            } else if (ContentType == 2) {
                // ContentType=2时，Content为图片base64编码
                Bitmap bitmap = Tools.SetSmallBitmap(this, FilePath);
                String bitmatStringBase64 = Tools.bitmaptoString(bitmap);
                jsonObj.put("Content", bitmatStringBase64);
            } else if (ContentType == 3) {
                // ContentType=3时，Content为文件base64编码
                try {
                    String FileStringBase64 = Tools.encodeBase64File(FilePath);
                    jsonObj.put("Content", FileStringBase64);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Logger.i(TAG, jsonObj.toString());
            // The object is logged in full, base64 content included, before it is converted to
            // bytes. Null is returned only when a JSONException interrupts the build.
            return NethospitalUtil.buildJsonDatabyte(jsonObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Shuts down the manager started in init.
        if (manager != null) {
            manager.stop();
        }
    }

    private void showProgressDialog() {
        // 显示处理框
        dialog = CustomProgressDialog.createProgressDialog(this, R.style.loading_dialog,
                30000L,
                new CustomProgressDialog.OnTimeOutListener() {

                    @Override
                    public void onTimeOut(CustomProgressDialog dialog) {
                        Tools.displayToast(ShowImageActivity.this,
                                getResources().getString(R.string.loadurltimeout));
                    }
                });
        // Showing a dialog for an activity that is finishing can fail on Android, so show is
        // skipped then.
        if (!isFinishing()) {
            dialog.show(
                    false,
                    getResources().getString(R.string.uploading));
        }

    }

    private void closeProgressDialog() {
        // The dialog exists only after showProgressDialog has run, so it may still be null here.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /********************************************** 网络访问回调类 ****************************************************************/
    public class CaseUploatPlatFormCallBack implements IPlatFormCallBack {

        /**
         * Only replies matter to the upload flow; send and message notifications are ignored.
         */
        @Override
        public void OnSend(int bizCode, int sendIndex, int funcCode, long lErrorCode) {
        }

        @Override
        public void OnMessage() {
        }

        @Override
        public void OnReceive(int bizCode, int sendIndex, int funcCode, int subCmd, byte[] recvData) {
            // A reply to a case-record upload.
            if (funcCode == 101) {

                // 返回码 0 表示成功
                int backCode = NethospitalUtil.getConsultation(recvData);
                if (backCode == 0) {
                    // The result is posted to mHandler, so adapter and dialog changes happen on
                    // the handler's thread, 1000 ms after the reply.
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            Message message = mHandler.obtainMessage();
                            message.what = REQUEST_UPDATE_RESULT;
                            message.sendToTarget();
                        }
                    }, 1000);

                } else {
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            Message message = mHandler.obtainMessage();
                            message.what = REQUEST_FAIL_RESULT;
                            message.sendToTarget();
                        }
                    }, 1000);
                }

            } else if (1421 == funcCode) {
                // Inquiry replies are handled like case-record replies, with extra logging of the
                // returned code.
                int backCode = NethospitalUtil.getConsultation(recvData);
                if (backCode == 0) {
                    Logger.i(TAG, "网络问诊发送成功:" + backCode);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Message message = mHandler.obtainMessage();
                            message.what = REQUEST_UPDATE_RESULT;
                            message.sendToTarget();
                        }
                    }, 1000);

                } else {
                    Logger.i(TAG, "网络问诊发送失败:" + backCode);
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            Message message = mHandler.obtainMessage();
                            message.what = REQUEST_FAIL_RESULT;
                            message.sendToTarget();
                        }
                    }, 1000);
                }

            }

        }

    }
}
