package com.mm.dss.videoce.base;

import android.view.SurfaceView;
import android.view.TextureView;

import com.mm.dss.videocapture.VCBase.IVCListener;
import com.mm.dss.videocapture.VCBase.VCConfig;
import com.mm.dss.videocapture.VCBase.VideoQuality;
import com.mm.dss.videoencode.VEBase.IVEListener;
import com.mm.dss.videoencode.VEBase.VEConfig;

/**
 * Camera capture joined to an optional encoder. In the implementation, init() reads the encode
 * flag and the stream and strategy values, so setEncodeEnable() and setEncodeParam() take effect
 * only when called before init(). unInit() resets them to enabled, 0 and 0. Encoder listeners
 * added before init() are ignored, and strategy 3 routes preview and start to the encoder instead
 * of the camera.
 */
public interface IVideoCaptureEncode
{

    /**
     * 初始化
     * 
     * @param mspCmuCtx
     */
    void init(int mspCmuCtx);

    /**
     * 释放
     */
    void unInit();

    /**
     * 设置预览组件
     * 
     * @param surfaceView
     */
    void setSurfaceView(SurfaceView surfaceView);

    /**
     * 设置预览组件
     * 
     * @param textureView
     */
    void setPreviewView(TextureView textureView);

    /**
     * 获取采集配置
     */
    VCConfig getCaptureConfig();

    /**
     * 设置采集配置
     * 
     * @param config
     */
    void configCapture(VCConfig config);

    /**
     * 获取可用分辨率
     * 
     * @param videoQualities 依次期望分辨率
     * @return 与期望最接近的可用分辨率
     */
    VideoQuality[] getAvailableQuality(VideoQuality[] videoQualities);

    /**
     * 获取编码配置
     */
    VEConfig getEncodeConfig();

    /**
     * 设置编码配置
     * 
     * @param config
     */
    void configEncode(VEConfig config);

    /**
     * 设置预览角度
     * 
     * @param angle
     */
    void setDisplayOrientation(int angle);

    /**
     * 添加编码监听器
     * 
     * @param listener
     */
    void addListener(IVEListener listener);

    /**
     * 添加捕捉监听器
     * 
     * @param listener
     */
    void addListener(IVCListener listener);

    /**
     * 设置是否需要编码
     * 
     * @param isNeedEncode
     */
    void setEncodeEnable(boolean isNeedEncode);

    /**
     * 设置编码参数
     * 
     * @param streamType
     * @param strategyType
     */
    void setEncodeParam(int streamType, int strategyType);

    /**
     * 获取编码策略
     */
    int getEncodeStrategy();

    /**
     * 开始预览
     */
    void startPreview();

    /**
     * 停止预览
     */
    void stopPreview();

    /**
     * 重启预览
     */
    void restartPreview();

    /**
     * 重启编码
     */
    void restartEncode();

    // 播放本地录制的视频 封装IVideoCapture的相关接口
    void playLocalVideo(SurfaceView previewView);

    // 停止播放本地录制的视频 封装IVideoCapture的相关接口
    void stopPlayLocalVideo();
}
