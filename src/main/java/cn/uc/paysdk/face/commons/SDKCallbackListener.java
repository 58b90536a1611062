package cn.uc.paysdk.face.commons;

/**
 * 游戏传入的回调监听
 */
public interface SDKCallbackListener {
    /**
     * @param status 结果状态，如有无更新
     * @param response 响应数据，可为null
     */
    public void onSuccessful(int status, Object response);

    /**
     * Reports failures instead of onSuccessful; the SDKError carries a code, which is 0 when none
     * was given.
     */
    public void onErrorResponse(SDKError error);
}
