/*
 * Downloads <URL_Path><gameId>.zip on a background thread into the engine root under the app's
 * files directory, and reports percent progress to an optional bar on the UI thread. It then asks
 * the activity, on the UI thread, to start the game. A failed download is only logged, and the
 * start request runs either way.
 */
package com.jalmero.tcsqmzb.mi;

import android.util.Log;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 自定义热更新：下载游戏代码到引擎根目录，然后启动游戏
 */
public class HotUpdate {
	public static String URL_Path = "http://www.example.com/";
	private final SnakeMi activity;
	private final String gameId;
	/**
	 * Read inside runnables posted to the UI thread; while it is null, progress updates are
	 * skipped.
	 */
	private volatile ProgressBar progressBar;

	public HotUpdate(SnakeMi activity, String gameId) {
		this.activity = activity;
		this.gameId = gameId;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public void doLoadGame() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// URL_Path is read once here, so the download and runGameAfterHotUpdate use the
				// same base even if the field changes meanwhile.
				final String updateUrl = URL_Path;
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) new URL(updateUrl + gameId + ".zip").openConnection();
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					int length = connection.getContentLength();
					File root = new File(activity.getFilesDir(), SnakeMi.EGRET_ROOT);
					root.mkdirs();
					InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(new File(root, gameId + ".zip"));
					byte[] buffer = new byte[8192];
					int read, total = 0;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
						total += read;
						// The long multiply keeps total*100 from overflowing int on large files:
						// 500 of 2000 bytes gives 25. An unknown length (-1) reports 0 until the
						// final 100.
						showProgress(length > 0 ? (int) (total * 100L / length) : 0);
					}
					out.close();
					in.close();
					showProgress(100);
				} catch (Exception e) {
					Log.e(SnakeMi.TAG, "hot update failed", e);
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
				// Reached after success and after a logged failure alike, so the game is started
				// in both cases.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.runGameAfterHotUpdate(updateUrl);
					}
				});
			}
		}).start();
	}

	private void showProgress(final int progress) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressBar != null) {
					progressBar.setProgress(progress);
				}
			}
		});
	}
}
