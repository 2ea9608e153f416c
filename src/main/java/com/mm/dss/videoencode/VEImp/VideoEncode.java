/*
 * Encodes raw frames with MediaCodec in synchronous mode. start builds the codec from VEConfig for
 * HEVC or AVC. Each putData fills at most one input buffer, reordering YV12 planes into I420,
 * stamps it from a frame counter, and then drains every ready output buffer into a new array for
 * the listeners. The public codec methods are synchronized on the encoder, so frames, stop and
 * restart from different threads are serialized.
 */
package com.mm.dss.videoencode.VEImp;

import android.graphics.ImageFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;

import com.mm.dss.videoencode.VEBase.IVEFace;
import com.mm.dss.videoencode.VEBase.IVEListener;
import com.mm.dss.videoencode.VEBase.VEConfig;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 缓冲编码器: MediaCodec 同步模式, 输入 I420, 输出 H.264 或 H.265(streamType 1)
 */
public class VideoEncode implements IVEFace
{
    protected static final String TAG = "VideoEncode";
    /**
     * Waits up to 10 ms for a free input buffer; if none comes, that frame is skipped.
     */
    private static final long TIMEOUT_US = 10000;

    /**
     * 1 selects HEVC; any other value selects AVC.
     */
    protected final int mStreamType;
    /**
     * Kept only so restart can call start again with it.
     */
    protected int mHandle;
    private VEConfig mConfig = new VEConfig();
    private List<IVEListener> mListeners = new CopyOnWriteArrayList<IVEListener>();
    private MediaCodec mCodec;
    /**
     * Reused for every output dequeue; it is read before the next dequeue overwrites it.
     */
    private MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();
    /**
     * Counts queued frames to derive timestamps and is reset on each successful start.
     */
    private long mFrameCount;

    public VideoEncode(int streamType)
    {
        mStreamType = streamType;
    }

    // 策略 3 以外预览组件交给采集, 这里不用
    @Override
    public void setPreviewView(SurfaceView surfaceView)
    {
    }

    @Override
    public void setPreviewView(TextureView textureView)
    {
    }

    @Override
    public void config(VEConfig config)
    {
        mConfig = config;
    }

    @Override
    public VEConfig getConfig()
    {
        return mConfig;
    }

    @Override
    public void addListener(IVEListener listener)
    {
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    @Override
    public synchronized void start(int handle)
    {
        // A second start while running does nothing, so restart has to stop first.
        if (mCodec != null)
            return;
        mHandle = handle;
        String mime = mStreamType == 1 ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
        MediaFormat format = MediaFormat.createVideoFormat(mime, mConfig.getWidth(), mConfig.getHeight());
        // YUV420Planar is the I420 plane order (Y, U, V), which is why putData reorders YV12
        // input.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mConfig.getBitrate());
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mConfig.getFramerate());
        // Requests one key frame per second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        try
        {
            mCodec = MediaCodec.createEncoderByType(mime);
            mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mCodec.start();
        } catch (Exception e)
        {
            Log.e(TAG, "start " + e);
            // Releases a codec that was created but failed to configure or start, so a later start
            // can retry; error 1 is sent instead of state 1.
            if (mCodec != null)
                mCodec.release();
            mCodec = null;
            notifyError(1);
            return;
        }
        mFrameCount = 0;
        notifyState(1);
    }

    @Override
    public synchronized void putData(byte[] data)
    {
        // Frames arriving before start or after stop are dropped.
        if (mCodec == null)
            return;
        int index = mCodec.dequeueInputBuffer(TIMEOUT_US);
        if (index >= 0)
        {
            ByteBuffer in = mCodec.getInputBuffer(index);
            in.clear();
            if (mConfig.getImageFormat() == ImageFormat.YV12)
            {
                // YV12(Y V U) 转 I420(Y U V): 交换两个色度平面
                int ySize = data.length * 2 / 3;
                int cSize = data.length / 6;
                in.put(data, 0, ySize).put(data, ySize + cSize, cSize).put(data, ySize, cSize);
            }
            else
            {
                in.put(data);
            }
            // Timestamp in microseconds: at 25 fps the fourth frame (count 3) gets 3 * 1000000 /
            // 25 = 120000.
            mCodec.queueInputBuffer(index, 0, data.length, mFrameCount++ * 1000000L / mConfig.getFramerate(), 0);
        }

        int outIndex;
        // A zero timeout drains all output that is ready now without waiting, so each call may
        // deliver zero or several buffers.
        while ((outIndex = mCodec.dequeueOutputBuffer(mInfo, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER)
        {
            // Other negative codes report format or buffer changes and carry no data.
            if (outIndex < 0)
                continue; // 输出格式或缓冲变化
            ByteBuffer out = mCodec.getOutputBuffer(outIndex);
            // Copying lets the codec buffer be released before listeners run, and listeners may
            // keep the array.
            byte[] encoded = new byte[mInfo.size];
            out.position(mInfo.offset);
            out.get(encoded);
            mCodec.releaseOutputBuffer(outIndex, false);
            for (IVEListener listener : mListeners)
                listener.onEncodeData(encoded, encoded.length, mInfo.flags);
        }
    }

    @Override
    public synchronized void stop()
    {
        // Stopping when not started does nothing and sends no state.
        if (mCodec == null)
            return;
        mCodec.stop();
        mCodec.release();
        mCodec = null;
        notifyState(2);
    }

    @Override
    public synchronized void restart()
    {
        // Calls dispatch to subclass overrides, so this restarts VideoRecordEncode as well.
        stop();
        start(mHandle);
    }

    protected void notifyState(int state)
    {
        for (IVEListener listener : mListeners)
            listener.onEncodeState(state);
    }

    protected void notifyError(int error)
    {
        for (IVEListener listener : mListeners)
            listener.onEncodeError(error);
    }
}
