/*
 * Robolectric shadow of Camera used by the test and the example. It remembers the last Camera
 * whose preview started so callers can push frames through it. setUp registers a front camera and
 * a back camera and installs AVC and HEVC encoders that copy input to output and record the
 * configured MIME.
 */
package com.mm.dss.videoce;

import android.hardware.Camera;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Host stand-in for the tests and the example (the device's part, not the library's): Robolectric's
 * camera that notes the camera whose preview starts, two registered cameras and a copying encoder.
 */
@Implements(Camera.class)
public class HostCamera extends ShadowCamera
{
    /**
     * Static so tests reach it; setUp clears it, so it stays null until a preview starts.
     */
    public static HostCamera sPreviewing;
    public static String sMime;

    @Implementation
    protected void startPreview()
    {
        // The shadow's own state is updated before this instance is recorded.
        super.startPreview();
        sPreviewing = this;
    }

    // 前置相机序号 0, 后置 1; H.264/H.265 编码器缓冲为一帧, 输出即输入
    public static void setUp(int frameSize)
    {
        sPreviewing = null;
        sMime = null;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        addCameraInfo(0, front);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        addCameraInfo(1, back);
        // Input and output buffers are both frameSize bytes, so process can copy one whole frame
        // across.
        ShadowMediaCodec.CodecConfig codec = new ShadowMediaCodec.CodecConfig(frameSize, frameSize, new ShadowMediaCodec.CodecConfig.Codec()
        {
            @Override
            public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out)
            {
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags)
            {
                // Lets tests check whether AVC or HEVC was requested, or that no codec was
                // configured at all.
                sMime = format.getString(MediaFormat.KEY_MIME);
            }
        });
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, codec);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_HEVC, codec);
    }
}
