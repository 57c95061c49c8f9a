/*
 * Runs ToolHelp's zip download off the main thread for a LoadHealthCenterActivity, passing it the
 * caller's handler. When the download ends it broadcasts a message-refresh intent and opens
 * MySubscriptionActivity. If user info is present it shows a member toast, then finishes the
 * calling activity.
 */
package com.calvidor.mhub.nethospital2.more;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.util.Tools;

public class DownZipFileTask extends AsyncTask<Void, Void, Void> {

	private LoadHealthCenterActivity mContext = null;
	private Handler mhandler = null;
	
	public DownZipFileTask(LoadHealthCenterActivity context, Handler handler) {
		mContext = context;
		mhandler = handler;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... params) {
		// The download blocks this background thread; progress or results reach the caller only
		// through the handler passed in.
		ToolHelp.getInstance(mContext).DownZipFile(mContext, 10, mhandler);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
	
		//消息的广播
		Intent msgIntent = new Intent("MessageActivity.MsgBroadCastReceiver");
		mContext.sendBroadcast(msgIntent);
		Intent intent = new Intent(mContext, MySubscriptionActivity.class);
		mContext.startActivity(intent);
		// The toast is skipped when no user info is stored, but the screen change and finish still
		// happen.
		if (ToolHelp.getInstance(mContext).getUserInfo() != null) {
			Tools.DisplayToast(mContext, mContext.getResources().getString(R.string.member) + ToolHelp.getInstance(mContext)
					.getUserInfo().getMemberName() + mContext.getResources().getString(R.string.healthcareload_page_bindmsg_one),true);
		}
		mContext.finish();
		super.onPostExecute(result);
	}

}
