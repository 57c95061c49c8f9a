/*
 * Drives the user-facing upgrade steps: an offer dialog whose confirm button starts
 * getUpgradeFile, a progress dialog refreshed from a background download run by
 * UpdateManager.download, and an install prompt that routes to two callbacks. The static dl field
 * holds the current progress dialog, so a new download dismisses the old one and a failed download
 * clears it. updateUpgradeInfo stores the fields that UpdateManager.query reads back to resume a
 * partial download.
 */
package com.calvidor.mhub.nethospital2.lib.upgrade;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.ui.dialog.DialogBox;

/**
 * 升级的界面部分：询问升级、带进度框下载升级包、询问安装，及保存下载进度
 */
public class SubUpgradeUtils {
    /** 下载进度框；收到104后由调用者关闭并置空 */
    public static Dialog dl;

    /**
     * 询问是否升级，选“立即升级”则下载
     */
    public static void showUpgradeDialog(final Activity activity, final Action<Object> action,
                                         final UpgradeEntity entity, final Handler handler,
                                         final UpdateManager manager) {
        DialogBox box = new DialogBox(activity, 0);
        box.setTitle(activity.getString(R.string.pf_upgrade_dialog_title));
        box.setMessage(activity.getString(R.string.pf_upgrade_dialog_message, entity.getName(), entity.getVersion()));
        box.getBtnPos().setText(activity.getString(R.string.pf_upgrade_now));
        box.getBtnNeg().setText(activity.getString(R.string.pf_later_say));
        // Neutral button hidden; the negative button only closes the dialog because the listener
        // ignores it.
        box.setBtnVisible(2, View.GONE);
        box.getClickedState(new DialogBox.OnStateListener() {
            @Override
            public void OnClick(String clickedButton) {
                if (clickedButton.equals("PositiveButton")) {
                    getUpgradeFile(activity, action, entity, handler, manager);
                }
            }
        });
        box.show();
    }

    /**
     * 显示进度框并在线程中下载升级包：下载中发103保存进度，完成后执行action并发104，
     * 失败时关闭进度框并发4098
     */
    public static void getUpgradeFile(final Activity activity, final Action<Object> action,
                                      final UpgradeEntity entity, final Handler handler,
                                      final UpdateManager manager) {
        // Only one progress dialog stays on screen, so a repeated call replaces the earlier one.
        if (dl != null) {
            dl.dismiss();
        }
        final Dialog dialog = new Dialog(activity);
        dialog.setTitle(R.string.pf_downloading_upgrade_file);
        dialog.setContentView(R.layout.pf_download_upgrade_file);
        dialog.setCancelable(false);
        final ProgressBar bar = (ProgressBar) dialog.findViewById(R.id.pf_current_progress);
        final TextView text = (TextView) dialog.findViewById(R.id.pf_download_text);
        bar.setMax(100);
        dl = dialog;
        dialog.show();
        final Runnable progress = new Runnable() {
            @Override
            public void run() {
                // Integer percent with a divisor of at least 1, so a zero file size cannot divide
                // by zero; for example, 512000 of 2048000 bytes gives 25.
                int percent = (int) (entity.getDownloadedSize() * 100 / Math.max(entity.getFileSize(), 1));
                bar.setProgress(percent);
                text.setText(activity.getString(R.string.pf_downloading_current_progress, percent));
            }
        };
        // Draws the starting percent, which is above zero when a saved download resumes.
        activity.runOnUiThread(progress);
        new Thread() {
            @Override
            public void run() {
                boolean ok = manager.download(entity, handler, new Runnable() {
                    @Override
                    public void run() {
                        // download calls this from the worker thread, so the view update is posted
                        // to the UI thread.
                        activity.runOnUiThread(progress);
                    }
                });
                if (ok) {
                    // action runs on the worker thread with the completed entity, before the 104
                    // message is sent.
                    action.execute(entity);
                    handler.sendMessage(handler.obtainMessage(104, entity));
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            // Cleared only if no newer download has replaced dl in the meantime.
                            if (dl == dialog) {
                                dl = null;
                            }
                        }
                    });
                    handler.sendEmptyMessage(4098);
                }
            }
        }.start();
    }

    /**
     * 询问是否安装已下载的升级包
     */
    public static void installAppDialogBox(Activity activity, final IVirtualClickListener ok,
                                           final IVirtualClickListener cancel) {
        DialogBox box = new DialogBox(activity, 0);
        box.setTitle(activity.getString(R.string.pf_downlading_dialog_title));
        box.setMessage(activity.getString(R.string.pf_downladed_dialog_message));
        box.setBtnVisible(2, View.GONE);
        // Not cancelable, so back or outside touches cannot close it without a choice; any button
        // other than positive calls cancel.
        box.setCancelable(false);
        box.getClickedState(new DialogBox.OnStateListener() {
            @Override
            public void OnClick(String clickedButton) {
                if (clickedButton.equals("PositiveButton")) {
                    ok.onClick();
                } else {
                    cancel.onClick();
                }
            }
        });
        box.show();
    }

    /**
     * 保存升级包的版本、路径及已下载的大小，下次查询到同一版本时接着用
     */
    public static void updateUpgradeInfo(Context context, UpgradeEntity entity) {
        // Keys are prefixed by the app id, for example 3.version, 3.path and 3.downloaded,
        // matching what UpdateManager.query reads.
        SharedPreferences.Editor editor = context.getSharedPreferences(UpdateManager.PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putString(entity.getAppId() + ".version", entity.getVersion());
        editor.putString(entity.getAppId() + ".path", entity.getFilePath());
        editor.putLong(entity.getAppId() + ".downloaded", entity.getDownloadedSize());
        // commit writes synchronously, so the values are stored when this returns.
        editor.commit();
    }
}
