/*
 * Records video for strategy 3. MediaRecorder reads the camera itself, encodes H.264 or HEVC into
 * an MPEG-4 file at the configured record path, and optionally previews on the last chosen view.
 * putData is ignored, and start and stop replace the codec versions while the inherited restart
 * and notify helpers are reused.
 */
package com.mm.dss.videoencode.VEImp;

import android.media.MediaRecorder;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;

import com.mm.dss.videoencode.VEBase.VEConfig;

/**
 * 策略 3 的录像编码器: MediaRecorder 自行从相机采集并录制到 VEConfig 的录像路径
 */
public class VideoRecordEncode extends VideoEncode
{
    private SurfaceView mSurfaceView;
    private TextureView mTextureView;
    /**
     * Non-null exactly while recording.
     */
    private MediaRecorder mRecorder;

    public VideoRecordEncode(int streamType)
    {
        super(streamType);
    }

    @Override
    public void setPreviewView(SurfaceView surfaceView)
    {
        mSurfaceView = surfaceView;
        // Only one view is kept, so start uses the last one set.
        mTextureView = null;
    }

    @Override
    public void setPreviewView(TextureView textureView)
    {
        mTextureView = textureView;
        mSurfaceView = null;
    }

    @Override
    public synchronized void start(int handle)
    {
        // Guards on mRecorder rather than the inherited codec, which this class never creates.
        if (mRecorder != null)
            return;
        mHandle = handle;
        VEConfig config = getConfig();
        mRecorder = new MediaRecorder();
        try
        {
            // MediaRecorder needs this order: source, output format, encoder and video settings,
            // output file, then prepare and start; out of order it throws IllegalStateException.
            mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setVideoEncoder(mStreamType == 1 ? MediaRecorder.VideoEncoder.HEVC : MediaRecorder.VideoEncoder.H264);
            mRecorder.setVideoSize(config.getWidth(), config.getHeight());
            mRecorder.setVideoFrameRate(config.getFramerate());
            mRecorder.setVideoEncodingBitRate(config.getBitrate());
            mRecorder.setOutputFile(config.getRecordPath());
            // With no view set, no preview display is given.
            if (mSurfaceView != null)
                mRecorder.setPreviewDisplay(mSurfaceView.getHolder().getSurface());
            else if (mTextureView != null)
                mRecorder.setPreviewDisplay(new Surface(mTextureView.getSurfaceTexture()));
            mRecorder.prepare();
            mRecorder.start();
        } catch (Exception e)
        {
            Log.e(TAG, "start record " + e);
            // On any failure the recorder is released and error 1 sent, so a later start can try
            // again.
            mRecorder.release();
            mRecorder = null;
            notifyError(1);
            return;
        }
        notifyState(1);
    }

    // 自行采集, 不接收数据
    @Override
    public void putData(byte[] data)
    {
    }

    @Override
    public synchronized void stop()
    {
        // Stopping when not recording does nothing and sends no state.
        if (mRecorder == null)
            return;
        mRecorder.stop();
        mRecorder.release();
        mRecorder = null;
        notifyState(2);
    }
}
