/*
 * Encoder contract: configure with VEConfig, register listeners, start with a handle, feed raw
 * frames through putData, then stop or restart. VideoEncode and VideoRecordEncode implement it,
 * and only the recorder uses the preview views.
 */
package com.mm.dss.videoencode.VEBase;

import android.view.SurfaceView;
import android.view.TextureView;

public interface IVEFace
{
    void setPreviewView(SurfaceView surfaceView);

    void setPreviewView(TextureView textureView);

    void config(VEConfig config);

    VEConfig getConfig();

    void addListener(IVEListener listener);

    // 调用返回后 data 即被复用
    void putData(byte[] data);

    // handle 属于平台媒体SDK, 保存以供 restart 使用
    void start(int handle);

    void stop();

    /**
     * In VideoEncode this means stop followed by start with the last handle.
     */
    void restart();
}
