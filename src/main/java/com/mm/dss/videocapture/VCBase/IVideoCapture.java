/*
 * Contract for a camera capture source. The caller picks one preview component, supplies a
 * VCConfig, then starts, stops or restarts the preview, and every raw frame and state change goes
 * to the registered IVCListener objects. Local file playback is a separate pair of calls that does
 * not use the camera.
 */
package com.mm.dss.videocapture.VCBase;

import android.view.SurfaceView;
import android.view.TextureView;

public interface IVideoCapture
{
    void addListener(IVCListener listener);

    // isRestart 为 true 且相机已打开时, 立即在新组件上重启预览
    void setSurfaceView(SurfaceView surfaceView, boolean isRestart);

    void setPreviewView(TextureView textureView, boolean isRestart);

    void config(VCConfig config);

    VCConfig getConfig();

    void setDisplayOrientation(int angle);

    /**
     * In VideoCapture a second call while the camera is open does nothing, so new settings need
     * restartPreview.
     */
    void startPreview();

    void stopPreview();

    void restartPreview();

    // 播放本地录制的视频
    void playLocalVideo(SurfaceView previewView);

    void stopPlayLocalVideo();
}
