/*
 * Scans a QR code from one photo. onCreate starts the camera app, which writes to a cache file.
 * onActivityResult loads that file (or the camera's thumbnail), shrinks it and decodes it with
 * ZXing's QRCodeReader. After the camera returns, the activity finishes, setting RESULT_OK with
 * the text only on success and otherwise keeping the default result. onResume and onPause report
 * page start and end to the Umeng analytics agent.
 */
package com.calvidor.mhub.nethospital2.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.calvidor.mhub.nethospital2.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 扫描二维码：请相机拍一张照片，用ZXing识别其中的二维码，
 * 以RESULT_OK和"result"（二维码文本）返回
 */
public class CaptureActivity extends Activity {
	private static final String TAG = "CaptureActivity";
	private static final int REQUEST_CAMERA = 1;
	/** 识别前把照片缩小到的最大边长 */
	private static final int MAX_SIDE = 1024;
	private File photoFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the external cache when it is available and the internal cache otherwise; the path
		// is rebuilt on recreation so onActivityResult still finds the file.
		photoFile = new File(getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir(), "capture.jpg");
		// A saved state means the activity was recreated while the camera was open, so the camera
		// must not be launched a second time.
		if (savedInstanceState != null) {
			return;
		}
		// Any old photo is deleted first, so exists() in onActivityResult is true only if the
		// camera wrote a new one.
		photoFile.delete();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
		try {
			startActivityForResult(intent, REQUEST_CAMERA);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.storage_directory_not_found, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_CAMERA) {
			return;
		}
		if (resultCode == RESULT_OK) {
			Bitmap bitmap = photoFile.exists() ? loadBitmap(photoFile.getAbsolutePath()) : null;
			if (bitmap == null && data != null && data.getExtras() != null) {
				// 相机没有写文件时，取它返回的缩略图
				bitmap = (Bitmap) data.getExtras().get("data");
			}
			// If neither the file nor the thumbnail gives a bitmap, decoding is skipped and the
			// failure toast is shown.
			String text = bitmap == null ? null : decode(bitmap);
			if (text != null) {
				Intent intent = new Intent();
				intent.putExtra("result", text);
				setResult(RESULT_OK, intent);
			} else {
				Toast.makeText(this, R.string.scan_text, Toast.LENGTH_SHORT).show();
			}
		}
		// The photo is removed whether scanning succeeded, failed or was cancelled.
		photoFile.delete();
		finish();
	}

	/** 按比例缩小读入照片 */
	private Bitmap loadBitmap(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Doubles the sample until the longer side fits MAX_SIDE: a 4000x3000 photo gives sample 4
		// and decodes to about 1000x750.
		while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/** 识别图片中的二维码，没有时返回null */
	private static String decode(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// ZXing reads the ARGB pixels from an int array, which RGBLuminanceSource converts into
		// luminance for the binarizer.
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		Map<DecodeHintType, Object> hints = new HashMap<DecodeHintType, Object>();
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		try {
			Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
			return result.getText();
		} catch (Exception e) {
			return null;
		}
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
}
