/*
 * Callbacks that VideoCapture fires from its preview callback, its start and stop paths and local
 * playback.
 */
package com.mm.dss.videocapture.VCBase;

/**
 * 采集监听：YUV帧、状态(0 参数已设置, 1 预览已开始, 2 已停止)、错误(1 打开相机失败, 2 本地视频无法播放)
 */
public interface IVCListener
{
    void onYUVFrame(byte[] buf);

    void onCaptureState(int nStateCode);

    void onCaptureError(int nErrorCode);
}
