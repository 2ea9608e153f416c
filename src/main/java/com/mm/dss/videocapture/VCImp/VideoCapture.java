/*
 * Captures camera preview frames with android.hardware.Camera and shares them with listeners.
 * startPreview opens the camera by id, applies size, rate, YV12 format and orientation, then
 * attaches the last chosen view and starts preview with three reused callback buffers. Each frame
 * goes to every listener and then straight back to the camera. stopPreview and restartPreview
 * close or reopen the same camera, and MediaPlayer playback of a local file runs independently of
 * the camera. States 0, 1 and 2 and errors 1 and 2 are reported in that order of events.
 */
package com.mm.dss.videocapture.VCImp;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;

import com.mm.dss.videocapture.VCBase.IVCListener;
import com.mm.dss.videocapture.VCBase.IVideoCapture;
import com.mm.dss.videocapture.VCBase.VCConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 基于 android.hardware.Camera 的采集: YV12 预览帧经复用的回调缓存交给监听器
 */
public class VideoCapture implements IVideoCapture, Camera.PreviewCallback
{
    protected static final String TAG = "VideoCapture";
    /**
     * Only this many frames can be out at once; when none has been handed back, the camera has no
     * buffer to fill.
     */
    private static final int BUFFER_COUNT = 3;

    private VCConfig mConfig = new VCConfig();
    /**
     * Iteration works on a snapshot, so adding a listener during a frame callback does not disturb
     * the loop.
     */
    private List<IVCListener> mListeners = new CopyOnWriteArrayList<IVCListener>();
    private Camera mCamera;
    private SurfaceView mSurfaceView;
    private TextureView mTextureView;
    private MediaPlayer mPlayer;

    @Override
    public void addListener(IVCListener listener)
    {
        // Ignores a listener already present, so it is never called twice per event.
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    @Override
    public void setSurfaceView(SurfaceView surfaceView, boolean isRestart)
    {
        mSurfaceView = surfaceView;
        // Only one view is kept, so startPreview always uses the one set last.
        mTextureView = null;
        if (isRestart && mCamera != null)
            restartPreview();
    }

    @Override
    public void setPreviewView(TextureView textureView, boolean isRestart)
    {
        mTextureView = textureView;
        mSurfaceView = null;
        if (isRestart && mCamera != null)
            restartPreview();
    }

    @Override
    public void config(VCConfig config)
    {
        mConfig = config;
    }

    @Override
    public VCConfig getConfig()
    {
        return mConfig;
    }

    @Override
    public void setDisplayOrientation(int angle)
    {
        // With no open camera this does nothing; the angle used at start comes from VCConfig.
        if (mCamera != null)
            mCamera.setDisplayOrientation(angle);
    }

    @Override
    public void startPreview()
    {
        // Already open means already previewing; restartPreview stops first so this guard lets the
        // reopen through.
        if (mCamera != null)
            return;
        try
        {
            mCamera = Camera.open(mConfig.getCameraId());
            Camera.Parameters params = mCamera.getParameters();
            params.setPreviewSize(mConfig.getPreviewWidth(), mConfig.getPreviewHeight());
            params.setPreviewFrameRate(mConfig.getFrameRate());
            params.setPreviewFormat(ImageFormat.YV12);
            mCamera.setParameters(params);
            mCamera.setDisplayOrientation(mConfig.getCameraAngle());
            // State 0 is sent once the parameters are applied, before the display is attached or
            // preview begins.
            notifyState(0);

            if (mSurfaceView != null)
                mCamera.setPreviewDisplay(mSurfaceView.getHolder());
            else if (mTextureView != null)
                mCamera.setPreviewTexture(mTextureView.getSurfaceTexture());

            // YV12 一帧: Y 行宽按 16 对齐, U/V 行宽为其一半再按 16 对齐
            int yStride = (mConfig.getPreviewWidth() + 15) / 16 * 16;
            int uvStride = (yStride / 2 + 15) / 16 * 16;
            int frameSize = (yStride + uvStride) * mConfig.getPreviewHeight();
            for (int i = 0; i < BUFFER_COUNT; i++)
                mCamera.addCallbackBuffer(new byte[frameSize]);
            // In with-buffer mode frames are delivered only into buffers given through
            // addCallbackBuffer.
            mCamera.setPreviewCallbackWithBuffer(this);
            mCamera.startPreview();
        } catch (Exception e)
        {
            Log.e(TAG, "startPreview " + e);
            // Releasing the half-opened camera lets a later startPreview open it again; error 1 is
            // sent and state 1 is not.
            if (mCamera != null)
                mCamera.release();
            mCamera = null;
            for (IVCListener listener : mListeners)
                listener.onCaptureError(1);
            return;
        }
        notifyState(1);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera)
    {
        for (IVCListener listener : mListeners)
            listener.onYUVFrame(data);
        // 缓存交还相机复用
        camera.addCallbackBuffer(data);
    }

    @Override
    public void stopPreview()
    {
        if (mCamera == null)
            return;
        // The callback is cleared before stopping so no frame arrives for a released camera.
        mCamera.setPreviewCallbackWithBuffer(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
        // State 2 is sent only when a camera was actually open.
        notifyState(2);
    }

    @Override
    public void restartPreview()
    {
        // Reopening re-reads mConfig and the current view, which is how setSurfaceView and
        // setPreviewView apply a new view.
        stopPreview();
        startPreview();
    }

    @Override
    public void playLocalVideo(SurfaceView previewView)
    {
        // Any running player is released first, so at most one plays.
        stopPlayLocalVideo();
        mPlayer = new MediaPlayer();
        try
        {
            mPlayer.setDataSource(mConfig.getLocalVideoPath());
            mPlayer.setDisplay(previewView.getHolder());
            mPlayer.prepare();
            mPlayer.start();
        } catch (Exception e)
        {
            Log.e(TAG, "playLocalVideo " + e);
            // On any failure in setup the player is released and error 2 is reported, leaving
            // mPlayer null.
            mPlayer.release();
            mPlayer = null;
            for (IVCListener listener : mListeners)
                listener.onCaptureError(2);
        }
    }

    @Override
    public void stopPlayLocalVideo()
    {
        if (mPlayer == null)
            return;
        // stop then release; a second call finds mPlayer null and returns.
        mPlayer.stop();
        mPlayer.release();
        mPlayer = null;
    }

    private void notifyState(int state)
    {
        for (IVCListener listener : mListeners)
            listener.onCaptureState(state);
    }
}
