/*
 * Robolectric tests that drive VideoCaptureEncode end to end through HostCamera. Events records
 * state and error codes as strings in mLog and pushes frames or encoded buffers into mData. The
 * tests check the ordering of events, the YV12 to I420 reordering, which thread encodes, strategy
 * 3, stop and restart, and local playback.
 */
package com.mm.dss.videoce;

import static org.junit.Assert.*;

import android.view.SurfaceView;

import com.mm.dss.videocapture.VCBase.IVCListener;
import com.mm.dss.videocapture.VCBase.VCConfig;
import com.mm.dss.videocapture.VCBase.VideoQuality;
import com.mm.dss.videoce.imp.VideoCaptureEncode;
import com.mm.dss.videoencode.VEBase.IVEListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostCamera.class)
public class VideoCaptureEncodeTest
{
    /**
     * Y = 76800 and C = 19200, so one frame is 115200 bytes.
     */
    private static final int W = 320, H = 240, Y = W * H, C = Y / 4;

    /**
     * Concurrent lists because encode callbacks may come from another thread.
     */
    private final List<String> mLog = new CopyOnWriteArrayList<String>();
    private final BlockingQueue<byte[]> mData = new LinkedBlockingQueue<byte[]>();
    private final Events mEvents = new Events();
    private final VideoCaptureEncode mCE = new VideoCaptureEncode();
    private SurfaceView mView;
    /**
     * Written on the encoding thread and read on the test thread.
     */
    private volatile Thread mEncodeThread;

    @Before
    public void setUp()
    {
        // Codec buffers hold exactly one YV12 or I420 frame.
        HostCamera.setUp(Y + 2 * C);
        mView = new SurfaceView(RuntimeEnvironment.getApplication());
    }

    private void start()
    {
        mCE.init(0);
        // The casts choose between the two addListener overloads, since Events implements both
        // listener types.
        mCE.addListener((IVEListener) mEvents);
        mCE.addListener((IVCListener) mEvents);
        VCConfig config = new VCConfig();
        config.setPreviewWidth(W);
        config.setPreviewHeight(H);
        config.setFrameRate(15);
        mCE.configCapture(config);
        mCE.setSurfaceView(mView);
        mCE.startPreview();
    }

    // YV12: Y 平面 0, V 平面 2, U 平面 3
    private static byte[] frame()
    {
        // Y bytes stay 0, so the chroma values alone show whether the planes were swapped.
        byte[] f = new byte[Y + 2 * C];
        Arrays.fill(f, Y, Y + C, (byte) 2);
        Arrays.fill(f, Y + C, f.length, (byte) 3);
        return f;
    }

    @Test
    public void availableQualitiesAreClosestSizesOfTheFrontCamera()
    {
        // Starts from an invalid id; the test expects it to become 0, the front camera registered
        // by HostCamera.
        mCE.getCaptureConfig().setCameraId(-1);
        VideoQuality[] q = mCE.getAvailableQuality(new VideoQuality[] { new VideoQuality(330, 250, 10), new VideoQuality(600, 470, 12) });
        // 330x250 maps to 320x240 (distance 20) and 600x470 to 640x480 (distance 50); the test
        // expects rate 30 on the first request and the requested 12 on the second.
        assertEquals(Arrays.asList(320, 240, 30, 640, 480, 12), Arrays.asList(q[0].mWidth, q[0].mHeight, q[0].mFrameRate, q[1].mWidth, q[1].mHeight, q[1].mFrameRate));
        assertEquals(0, mCE.getCaptureConfig().getCameraId());
        // With no cameras registered the test expects null.
        ShadowCamera.clearCameraInfo();
        assertNull(mCE.getAvailableQuality(q));
    }

    @Test
    public void framesAreEncodedAsI420OnTheEncodeThread() throws Exception
    {
        start();
        // The expected order shows the encoder starting after capture parameters are set and
        // before preview begins.
        assertEquals(Arrays.asList("capture 0", "encode 1", "capture 1"), mLog);
        assertEquals(Arrays.asList(W, H, 15), Arrays.asList(mCE.getEncodeConfig().getWidth(), mCE.getEncodeConfig().getHeight(), mCE.getEncodeConfig().getFramerate()));
        mCE.setDisplayOrientation(90);
        assertEquals(90, mCE.getCaptureConfig().getCameraAngle());
        assertEquals(90, HostCamera.sPreviewing.getDisplayOrientation());

        HostCamera.sPreviewing.invokePreviewCallback(frame());
        byte[] out = mData.poll(5, TimeUnit.SECONDS);
        // After the swap, U (3) starts at Y and V (2) at Y + C.
        assertEquals(Arrays.asList(Y + 2 * C, 3, 2), Arrays.asList(out.length, (int) out[Y], (int) out[Y + C]));
        assertEquals("video/avc", HostCamera.sMime);

        // unInit 结束编码线程
        mCE.unInit();
        // Waits for the encoding thread recorded by onEncodeData to finish.
        mEncodeThread.join(5000);
        assertFalse(mEncodeThread.isAlive());
    }

    @Test
    public void encodesInTheCaptureCallbackWhenAsked()
    {
        start();
        // The switch after start must take effect on the next frame: one buffer is queued at once,
        // with no wait.
        mCE.getEncodeConfig().setEncodeInMainThread(true);
        HostCamera.sPreviewing.invokePreviewCallback(frame());
        assertEquals(1, mData.size());
    }

    @Test
    public void rawFramesReachCaptureListenersWhenEncodingIsOff()
    {
        mCE.setEncodeEnable(false);
        start();
        assertNull(mCE.getEncodeConfig());
        byte[] f = frame();
        HostCamera.sPreviewing.invokePreviewCallback(f);
        // With encoding off, the camera's own array reaches the capture listener unchanged.
        assertSame(f, mData.poll());
        mCE.unInit();
        // A new init after unInit is expected to rebuild the encode config.
        mCE.init(0);
        assertNotNull(mCE.getEncodeConfig());
    }

    @Test
    public void strategyThreeStartsTheRecorderInsteadOfTheCamera()
    {
        mCE.setEncodeParam(0, 3);
        mCE.init(0);
        mCE.addListener((IVEListener) mEvents);
        mCE.setSurfaceView(mView);
        mCE.startPreview();
        // Only the encoder start is logged; no camera preview starts and no codec is configured.
        assertEquals(Arrays.asList("encode 1"), mLog);
        assertNull(HostCamera.sPreviewing);
        assertNull(HostCamera.sMime);
        mCE.unInit();
        assertEquals(0, mCE.getEncodeStrategy());
    }

    @Test
    public void stopReleasesAndRestartReopensTheCamera()
    {
        // Stream type 1 must reach the codec as HEVC.
        mCE.setEncodeParam(1, 0);
        start();
        assertEquals("video/hevc", HostCamera.sMime);
        HostCamera first = HostCamera.sPreviewing;
        mCE.stopPreview();
        assertTrue(first.isReleased());
        // Both capture and encode report state 2.
        assertTrue(mLog.containsAll(Arrays.asList("capture 2", "encode 2")));
        mCE.restartPreview();
        // Restart must open a new Camera, not reuse the released one.
        assertNotSame(first, HostCamera.sPreviewing);
        assertFalse(HostCamera.sPreviewing.isReleased());

        // unInit 后码流类型回到 H.264
        mCE.stopPreview();
        mCE.unInit();
        start();
        assertEquals("video/avc", HostCamera.sMime);
    }

    @Test
    public void localVideoPlaysAndAMissingOneReportsError()
    {
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Collects the shadow of each player so its state can be checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Only a registered path can be prepared; the second path is unregistered, so playback
        // must fail.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/rec.mp4"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        mCE.addListener((IVCListener) mEvents);
        mCE.getCaptureConfig().setLocalVideoPath("/sdcard/rec.mp4");
        mCE.playLocalVideo(mView);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        mCE.stopPlayLocalVideo();
        // END follows release.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        mCE.getCaptureConfig().setLocalVideoPath("/sdcard/none.mp4");
        mCE.playLocalVideo(mView);
        // A failed playback reports only error 2 and no state.
        assertEquals(Arrays.asList("capture error 2"), mLog);
    }

    /**
     * Listens to both capture and encode and writes everything into mLog and mData.
     */
    private class Events implements IVCListener, IVEListener
    {
        public void onYUVFrame(byte[] buf)
        {
            mData.add(buf);
        }

        public void onCaptureState(int state)
        {
            mLog.add("capture " + state);
        }

        public void onCaptureError(int error)
        {
            mLog.add("capture error " + error);
        }

        public void onEncodeData(byte[] encoded)
        {
        }

        public void onEncodeData(byte[] encoded, int length)
        {
        }

        public void onEncodeData(byte[] buf, int length, int type)
        {
            mEncodeThread = Thread.currentThread();
            mData.add(buf);
        }

        public void onEncodeState(int state)
        {
            mLog.add("encode " + state);
        }

        public void onEncodeError(int error)
        {
            mLog.add("encode error " + error);
        }
    }
}
