/*
 * Shows a non-cancelable horizontal progress dialog for a download by acting as the downloader's
 * ProgressListener. The constructor builds the dialog with the given maximum, onStart shows it,
 * onProgress moves the bar and onEnd dismisses it. Every step, creation included, is posted
 * through the activity's runOnUiThread, so listener calls may arrive from a worker thread. Because
 * the creation runnable is queued first, the dialog field is set before any later runnable uses
 * it.
 */
package cn.uc.paysdk.upgrade.download;

import android.app.Activity;
import android.app.ProgressDialog;

import cn.uc.paysdk.upgrade.net.Downloader.ProgressListener;
import cn.uc.paysdk.upgrade.util.UpgradeLogger;

public class DownloadProgressDialog implements ProgressListener {

	private static final String TAG = "DownloadProgressDialog";
	
	/**
	 * Assigned only inside the UI-thread runnable posted by the constructor, so it is null until
	 * that runnable has run.
	 */
	private ProgressDialog dialog;
	
	private final Activity activity;
	
	@SuppressWarnings("deprecation")
	public DownloadProgressDialog(Activity activity,int max) {
		this.activity = activity;
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog = new ProgressDialog(activity);
				dialog.setTitle("正在下载更新包...");
				// Not cancelable, so the dialog stays up until onEnd dismisses it.
				dialog.setCancelable(false);
				dialog.setIndeterminate(false);
				// Values passed to onProgress are measured against this maximum; with max 200,
				// progress 50 fills a quarter of the bar.
				dialog.setMax(max);
				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				UpgradeLogger.logDebug(TAG,"[max:"+max+"]");
			}
		});
	}

	@Override
	public void onStart() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog.show();
				UpgradeLogger.logDebug(TAG,"onStart");
			}
		});
		
	}

	@Override
	public void onProgress(final int progress) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog.setProgress(progress);
				UpgradeLogger.logDebug(TAG,"[progress:"+progress+"]");
			}
		});
	}

	@Override
	public void onEnd() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog.dismiss();
				UpgradeLogger.logDebug(TAG,"onEnd");
			}
		});
	}

}
