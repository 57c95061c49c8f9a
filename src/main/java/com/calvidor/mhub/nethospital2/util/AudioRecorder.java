/*
 * Records microphone audio to an AMR-NB file on external storage, with one MediaRecorder per
 * instance. start releases any previous recorder before creating a new one. stop releases it and
 * resets the field to null. getAmplitude reads the live level only while a recorder exists.
 */
package com.calvidor.mhub.nethospital2.util;

import java.io.File;
import java.io.IOException;

import android.media.MediaRecorder;
import android.os.Environment;

/**
 * 录音：AMR格式，保存为 Tools.getAmrPath(名称 + ".amr")
 */
public class AudioRecorder {

	private MediaRecorder recorder = null;
	private final String path;

	public AudioRecorder(String name) {
		path = Tools.getAmrPath(name + ".amr");
	}

	/**
	 * 开始录音
	 */
	public void start() throws IOException {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			throw new IOException("SD卡不可用");
		}
		File directory = new File(path).getParentFile();
		if (!directory.exists() && !directory.mkdirs()) {
			throw new IOException("无法创建录音目录：" + directory);
		}
		// Releases a recorder left from an earlier start, so only one records into the file.
		stop();
		recorder = new MediaRecorder();
		try {
			// MediaRecorder requires this order: source, then output format, encoder and file,
			// then prepare before start. On any failure the recorder is released and the exception
			// rethrown.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(path);
			recorder.prepare();
			recorder.start();
		} catch (IOException e) {
			stop();
			throw e;
		} catch (RuntimeException e) {
			stop();
			throw e;
		}
	}

	/**
	 * 停止录音
	 */
	public void stop() {
		if (recorder == null) {
			return;
		}
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// 刚开始就停止时没有录到数据
			e.printStackTrace();
		}
		recorder.release();
		recorder = null;
	}

	/**
	 * 上次调用以来的最大振幅（0-32767）
	 */
	public double getAmplitude() {
		// Zero when not recording, for example before start or after stop.
		if (recorder == null) {
			return 0;
		}
		return recorder.getMaxAmplitude();
	}
}
