/*
 * Process-wide static settings that the upgrade modules read. init fills most of them from the
 * host's Bundle and from device and app lookups, and must run before gateway requests use gameId
 * or bizId. init leaves signKey and publicKey untouched, so they keep whatever other code assigns.
 */
package cn.uc.paysdk.upgrade;

import android.content.Context;
import android.os.Bundle;

import cn.uc.paysdk.upgrade.util.AppInfo;
import cn.uc.paysdk.upgrade.util.DeviceInfo;
import cn.uc.paysdk.upgrade.util.UpgradeLogger;

public class ModuleVars {

	// 供给子模块共用的属性
	public static Context context;
	public static boolean debugMode;
	public static String gameId;
	public static String bizId;
	public static String channelId;
	public static String gameSdkVer;
	public static String gameVer;	
	public static String signKey; // 签名key
	public static String publicKey; // 验签公钥
	public static String imei;
	public static String sdkVer = "3.0.0";
	/**
	 * 网关地址
	 */
	public static final String GATEWAY_URL = "https://pay.example/game/psdk/api.htm";
	
	private static final String LOG_TAG = "ModuleVar";
	
	/**
	 * 初始化 VAR
	 */
	public static void init(Context context, Bundle bundle) {
		ModuleVars.context = context;
		// Bundle.getBoolean yields false and getString yields null when a key is absent, so a
		// missing entry leaves that field false or null instead of failing.
		debugMode = bundle.getBoolean("debug_mode");
		gameId = bundle.getString("game_id");
		bizId = bundle.getString("biz_id");
		channelId = bundle.getString("channel_id");
		gameSdkVer = bundle.getString("game_sdk_ver");
		imei = DeviceInfo.getImei(ModuleVars.context);
		// Concatenating with "" always gives a String: a null version name becomes the text
		// "null".
		gameVer = "" + AppInfo.getVersionName(ModuleVars.context);
	    UpgradeLogger.logDebug(LOG_TAG,"initVars[debugMode:"+debugMode
		+"][GAME_ID:"+ModuleVars.gameId+"][BIZ_ID:"+ModuleVars.bizId+"]"
		+"["+ModuleVars.channelId+"]"
		+"[GAME_SDK_VER:"+ModuleVars.gameSdkVer+"]"
		+"[GAME_VER:"+ModuleVars.gameVer+"][IMEI:"+ModuleVars.imei+"]"
		+"[SDK_VER:"+ModuleVars.sdkVer+"]");
	}
}
