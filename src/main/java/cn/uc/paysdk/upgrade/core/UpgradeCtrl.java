/*
 * Runs the update flow: it checks the network, loads payment config and asks the gateway whether a
 * new version exists. When one exists, it downloads the zip package, checks its MD5 and byte
 * count, and unpacks it. Outcomes go to the listener: onSuccessful with NO_UPDATE or HAS_UPDATE,
 * or onErrorResponse through reportError. A forced update downloads on the caller's thread with a
 * progress dialog and reports HAS_UPDATE only after unpacking. An optional update downloads on a
 * new thread and reports NO_UPDATE at once.
 */
package cn.uc.paysdk.upgrade.core;

import android.app.Activity;

import cn.uc.paysdk.face.commons.SDKCallbackListener;
import cn.uc.paysdk.face.commons.SDKError;
import cn.uc.paysdk.upgrade.ModuleVars;
import cn.uc.paysdk.upgrade.download.DownloadProgressDialog;
import cn.uc.paysdk.upgrade.net.Downloader;
import cn.uc.paysdk.upgrade.util.FileUtil;
import cn.uc.paysdk.upgrade.util.NetworkType;
import cn.uc.paysdk.upgrade.util.NetworkUtil;
import cn.uc.paysdk.upgrade.util.PayConfigUtil;
import cn.uc.paysdk.upgrade.util.StreamMd5Computer;
import cn.uc.paysdk.upgrade.util.UpgradeLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 升级流程控制
 */
public class UpgradeCtrl {
	private static final String LOG_TAG = "UpgradeCtrl";

    private final Activity activity;
	private final SDKCallbackListener listener;
	
	private final String tempDir;
	private final String downloadDir;
	private final String zipPath;
	
	/**
	 * Compared against the gateway's check_result and also passed to onSuccessful as the result
	 * code.
	 */
	private static final int NO_UPDATE = 0;
	private static final int HAS_UPDATE = 1;
	/**
	 * Compared against the gateway's update_type.
	 */
	private static final int TYPE_OPTIONAL = 0;
	private static final int TYPE_FORCED = 1;
	
	public UpgradeCtrl(Activity activity, SDKCallbackListener listener) {
		this.activity = activity;
		this.listener = listener;
		
		// All paths lie under the app's private files directory; the zip is written to the temp
		// folder and unpacked into the download folder.
		this.tempDir = activity.getFilesDir() + "/ucpaysdk/temp";
        this.downloadDir = activity.getFilesDir() + "/ucpaysdk/download";
        this.zipPath = tempDir + "/resource.zip";
	}
	
    /**
     * Each failing step calls this once and then returns, so the listener gets a single error per
     * attempt.
     */
    private void reportError(String message) {
        UpgradeLogger.logError(LOG_TAG, message);
        listener.onErrorResponse(new SDKError(message));
    }

	private boolean downloadAndUnzip(final String downloadUrl, final int size, final String md5, boolean forced) {
		// Only a forced update shows a dialog; a null listener makes Downloader skip all progress
		// callbacks.
		DownloadProgressDialog progress = forced ? new DownloadProgressDialog(activity, size) : null;
		final StreamMd5Computer computer = new StreamMd5Computer();
		// The digest and byte count are fed from each chunk as Downloader writes it, so the file
		// need not be read again for the check.
		Downloader.StreamListener streamer = new Downloader.StreamListener() {
			@Override
			public void onData(byte[] buffer, int offset, int length) {
				computer.update(buffer, offset, length);
			}

			@Override
			public void onFinish() {
				computer.finish();
			}
		};

		// 下载到缓存目录
		if (!Downloader.download(downloadUrl, tempDir, zipPath, progress, streamer)) {
			reportError("下载文件失败!");
			return false;
		}

		UpgradeLogger.logDebug(LOG_TAG, "完成下载，开始校验数据!");

		// Both must match: the hex digest is compared without case, and the streamed byte count
		// must equal down_size; a missing down_size reads as 0.
		if (!(md5.equalsIgnoreCase(computer.getHexDigest()) && computer.getByteCount() == size))
		{
			FileUtil.deleteRecursively(zipPath);
			reportError("校验md5失败,删除已下载文件 " + zipPath + "!");
			return false;
		}
		UpgradeLogger.logDebug(LOG_TAG, "完成数据校验，开始解压缩!");
		// On failure only the zip is deleted; anything already written under downloadDir is left
		// as is.
		if (!FileUtil.unzip(activity, zipPath, downloadDir)) {
			FileUtil.deleteRecursively(zipPath);
			reportError("解压失败,删除已下载文件：" + zipPath + " 删除下载文件夹：" + downloadDir + "!");
			return false;
		}

		UpgradeLogger.logDebug(LOG_TAG, "解压缩成功，删除下载ZIP包!");
		// The zip is removed on success too, so the temp folder never keeps a package after an
		// attempt.
		FileUtil.deleteRecursively(zipPath);
		return true;
	}

	private void checkVersion() {
		// 检查联网状态
		UpgradeLogger.logDebug(LOG_TAG, "检查网络状态...");
		if (!NetworkUtil.isNetworkAvailable(activity)) {
			reportError("网络不可用!");
			return;
		}

		// 加载密钥信息
		UpgradeLogger.logDebug(LOG_TAG, "网络状态可用， 加载密钥信息!");
		// Config must load before the gateway request, which signs with the keys held in
		// ModuleVars.
		if (!PayConfigUtil.loadPayConfig()) {
			reportError("加载密钥失败!");
			return;
		}

		// 检查新版本
		UpgradeLogger.logDebug(LOG_TAG, "加载密钥信息成功， 开始检查版本!");
		// A blocking network call on the current thread.
		JSONObject rspData = GatewayService.request(new GatewayService.GatewayRequest() {

			@Override
			public String getService() {
				return "cn.uc.paysdk.update.check";
			}

			@Override
			public void fillRequest(JSONObject requestData)
					throws JSONException {
				requestData.put("game_ver", ModuleVars.gameVer);
	        	requestData.put("game_sdk_ver", ModuleVars.gameSdkVer);
	        	requestData.put("pay_sdk_ver", ModuleVars.sdkVer);
	        	requestData.put("channel_id", ModuleVars.channelId);
	        	requestData.put("imei", ModuleVars.imei);
	        	requestData.put("network", NetworkType.getNetworkType(activity));
                UpgradeLogger.logDebug(LOG_TAG,"构建检查升级业务参数："+requestData.toString());
			}

			@Override
			public String getSecureMode() {
				// The request is RSA-signed, so GatewayService will not accept an MD5-signed reply
				// to it.
				return GatewayService.RSA_ALGORITHM;
			}
		});
		if (rspData == null) {
			reportError("检查版本失败!");
			return;
		}

		// optInt gives 0 for a missing or non-numeric value, so anything but 1 is treated as no
		// update.
		int checkResult = rspData.optInt("check_result");
		UpgradeLogger.logDebug(LOG_TAG,"检查版本成功[checkResult:" + checkResult + "]");
		if (checkResult != HAS_UPDATE) {
			UpgradeLogger.logDebug(LOG_TAG, "不需要升级!");
			listener.onSuccessful(NO_UPDATE, null);
			return;
		}

		// 需要升级
		final String ver = rspData.optString("ver");
		// A missing update_type reads as 0 and takes the optional path.
		final int updateType = rspData.optInt("update_type");
        final String downloadUrl = rspData.optString("down_url");
        final int size = rspData.optInt("down_size");
        final String md5 = rspData.optString("down_md5");
		UpgradeLogger.logDebug(LOG_TAG,"检查版本详细参数[checkResult:"+checkResult+"][version:"+ver+"][update_type:"+updateType+"][down_url:"+downloadUrl+"][size:"+size+"][md5:"+md5+"]");
		if (updateType == TYPE_FORCED) {
			UpgradeLogger.logDebug(LOG_TAG, "升级类型为强制升级!");
			// A failed download has already reported its error, so success is reported only after
			// the package is in place.
			if (downloadAndUnzip(downloadUrl, size, md5, true)) {
				listener.onSuccessful(HAS_UPDATE, null);
			}
		} else {
			// Background download: NO_UPDATE reaches the listener right away, before the package
			// exists, and any download error is reported later from this thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					downloadAndUnzip(downloadUrl, size, md5, false);
				}
			}).start();
			listener.onSuccessful(NO_UPDATE, null);
		}
	}

	/**
	 * Public entry; runs the whole check synchronously on the caller's thread, including a forced
	 * download.
	 */
	public void start2() {
		checkVersion();
	}
}
