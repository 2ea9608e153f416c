/*
 * Shows a full caller run: choose a quality, configure capture, listen for encoded data, start the
 * preview, push three frames through the camera, print what arrives, then stop and unInit.
 */
package com.mm.dss.videoce.example;

import android.view.SurfaceView;

import com.mm.dss.videocapture.VCBase.VCConfig;
import com.mm.dss.videocapture.VCBase.VideoQuality;
import com.mm.dss.videoce.HostCamera;
import com.mm.dss.videoce.imp.VideoCaptureEncode;
import com.mm.dss.videoencode.VEBase.IVEListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A caller of the library, run on Robolectric as the host: mvn -B test -Dtest=VideoCaptureEncodeExample
 * The host's stand-ins are the two lines marked "host": HostCamera.setUp (front camera 0, back camera 1,
 * an H.264 encoder copying one frame) and invokePreviewCallback (preview frames). The rest is the caller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostCamera.class)
public class VideoCaptureEncodeExample
{
    @Test
    public void run() throws Exception
    {
        // Codec buffers of 460800 bytes fit one frame up to 640x480 in 3/2 layout.
        HostCamera.setUp(640 * 480 * 3 / 2); // host

        VideoCaptureEncode ce = new VideoCaptureEncode();
        ce.init(0);
        // Each request is mapped to a size the front camera supports.
        VideoQuality[] qualities = ce.getAvailableQuality(new VideoQuality[] { new VideoQuality(352, 288, 25), new VideoQuality(800, 600, 25) });
        for (VideoQuality q : qualities)
            System.out.println("quality " + q.mWidth + "x" + q.mHeight + " @ " + q.mFrameRate + " fps");
        VCConfig config = ce.getCaptureConfig();
        System.out.println("camera id " + config.getCameraId());
        // The first quality found drives the capture config.
        config.setPreviewWidth(qualities[0].mWidth);
        config.setPreviewHeight(qualities[0].mHeight);
        config.setFrameRate(qualities[0].mFrameRate);
        ce.configCapture(config);

        BlockingQueue<String> encoded = new LinkedBlockingQueue<String>();
        ce.addListener(new IVEListener()
        {
            public void onEncodeData(byte[] buf, int length, int type)
            {
                encoded.add("length " + length + " flags " + type + " first byte " + buf[0]);
            }

            public void onEncodeData(byte[] encoded) {}

            public void onEncodeData(byte[] encoded, int length) {}

            public void onEncodeState(int state) {}

            public void onEncodeError(int error) {}
        });
        ce.setSurfaceView(new SurfaceView(RuntimeEnvironment.getApplication()));
        ce.startPreview();

        for (int i = 1; i <= 3; i++)
        {
            // Packed 3/2 frame for the chosen size, e.g. 115200 bytes at 320x240; every byte holds
            // i, so each encoded buffer's first byte shows its frame.
            byte[] frame = new byte[config.getPreviewWidth() * config.getPreviewHeight() * 3 / 2];
            Arrays.fill(frame, (byte) i);
            HostCamera.sPreviewing.invokePreviewCallback(frame); // host
        }
        String data;
        int count = 0;
        // Ends once no encoded buffer arrives for 2 seconds.
        while ((data = encoded.poll(2, TimeUnit.SECONDS)) != null)
            System.out.println("encoded " + ++count + ": " + data);
        System.out.println("encoded frames " + count);
        // Stops capture and encoding before unInit.
        ce.stopPreview();
        ce.unInit();
    }
}
