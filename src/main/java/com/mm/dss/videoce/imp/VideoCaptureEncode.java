/*
 * Sits between a camera capture object and an encoder built by a factory, and sends each captured
 * YUV frame either to the registered capture listeners (when encoding is off) or into the encoder.
 * When the encoder config says not to encode in the main thread, frames are copied into a bounded
 * queue backed by a pool of reusable byte arrays, and a "yuv_encode" handler thread drains that
 * queue one frame per message. Encoder callbacks go out to the registered encode listeners.
 * setEncodeParam and setEncodeEnable only affect the encoder if called before init. Strategy 3
 * sends preview views and start calls to the encoder instead of the capture object.
 */
package com.mm.dss.videoce.imp;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;

import com.mm.dss.videocapture.VCBase.IVCListener;
import com.mm.dss.videocapture.VCBase.IVideoCapture;
import com.mm.dss.videocapture.VCBase.VCConfig;
import com.mm.dss.videocapture.VCBase.VideoQuality;
import com.mm.dss.videocapture.VCImp.VideoCapture;
import com.mm.dss.videoce.base.IVideoCaptureEncode;
import com.mm.dss.videoencode.VEBase.IVEFace;
import com.mm.dss.videoencode.VEBase.IVEListener;
import com.mm.dss.videoencode.VEBase.VEConfig;
import com.mm.dss.videoencode.VEFactory.Creater.VEFactoryCreater;
import com.mm.dss.videoencode.VEFactory.IVEFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class VideoCaptureEncode implements IVideoCaptureEncode
{
    protected static final String TAG = "VideoCaptureEncode";

    private IVideoCapture mVCapture = null;
    
    private IVEFactory mVEFactory = null;
    private IVEFace mVEFace = null;
    /**
     * Read on every captured frame. If it is false when init runs, no encoder is created. If it
     * becomes false later, frames go to the capture listeners instead of the encoder. unInit sets
     * it back to true.
     */
    private volatile boolean mIsEncodeEnable = true;
    private boolean mIsUserSetEncodeParam = false;
    /**
     * Passed to the encoder factory in init, together with mStrategy. A strategy of 3 makes the
     * encoder own preview and start, bypassing the capture object. unInit resets both to 0.
     */
    private int mStreamType = 0;
    private int mStrategy = 0;
    
    private List<IVCListener> mListVCListener = new ArrayList<IVCListener>();
    private List<IVEListener> mListVEListener = new ArrayList<IVEListener>();
    
    /**
     * The drop check uses "greater than", so the queue can hold 7 frames: at size 7 the oldest is
     * dropped down to 6 and the new frame brings it back to 7.
     */
    private int mQueueMaxSize = 6;
    /**
     * Created lazily on the first background-encoded frame. It is filled on the capture callback
     * and drained on the encode thread.
     */
    private Queue<byte[]> mYUVData;//数据缓存队列
    /**
     * Pool of spare frame arrays. Arrays come back after being encoded or dropped, and are reused
     * only when their length equals the incoming frame's length.
     */
    private Queue<byte[]> mByteArrayQueue = new ConcurrentLinkedQueue<byte[]>();//空byte数据缓存
    private Handler mEncodeHandler;
    private int mEncodeMsg = 0x00010000;
    /**
     * Kept from init and passed to the encoder's start, whether that start comes from startPreview
     * or from capture state 1.
     */
    private int mMspCmuHandle;

    /**
     * The capture object and its listener are set up once here, so they stay in place across
     * unInit/init cycles.
     */
    public VideoCaptureEncode()
    {
    	mVCapture = new VideoCapture();
    	mVCapture.addListener(mVCListener);    	
    }
    
    /**
     * Stores the handle for later start calls. When encoding is enabled, builds the encoder from
     * the current stream type and strategy, and hooks the internal encode listener so its
     * callbacks reach the registered listeners.
     */
    @Override
    public void init(int mspCmuCtx)
    {
        mMspCmuHandle = mspCmuCtx;

        if (mIsEncodeEnable)
        {
            mVEFactory = VEFactoryCreater.create(mStreamType, mStrategy);
            mVEFactory.init();
            mVEFace = mVEFactory.getEncoder();
            mVEFace.addListener(mVEListener);
        }
    }

    /**
     * Puts the settings back to their defaults, clears both listener lists, empties both queues
     * and ends the encode thread. The encoder object itself is left as it is.
     */
    @Override
    public void unInit()
    {
        mIsEncodeEnable = true;
        mIsUserSetEncodeParam = false;
        mStreamType = 0;
        mStrategy = 0;

        //这里不需要对其中的IVCListener和IVEListener释放，因为它们并不属于当前类
        mListVCListener.clear();
        mListVEListener.clear();
        
        mByteArrayQueue.clear();
        if (mYUVData != null)
        {
            mYUVData.clear();
        }
        // 结束编码线程，下一帧再创建
        if (mEncodeHandler != null)
        {
            // Quitting the looper ends the HandlerThread. Setting the handler to null makes
            // encodeYUV start a fresh thread on the next background frame.
            mEncodeHandler.getLooper().quit();
            mEncodeHandler = null;
        }
    }

    @Override
    public void setSurfaceView(SurfaceView surfaceView)
    {
        // Under strategy 3 the encoder shows the preview itself. If no encoder exists in that
        // case, the view is simply ignored.
        if(mStrategy == 3)
        {
        	if (mVEFace != null)
        		mVEFace.setPreviewView(surfaceView);
        }
        else
        {
        	mVCapture.setSurfaceView(surfaceView, false);
        }
    }

    @Override
    public void setPreviewView(TextureView textureView)
    {
        if(mStrategy == 3)
        {
            if (mVEFace != null)
                mVEFace.setPreviewView(textureView);
        }
        else
        {
            mVCapture.setPreviewView(textureView, false);
        }
    }

    /**
     * Applies the capture config, then copies its preview width, height and frame rate into the
     * encoder config and reapplies it, so the encoder expects frames of the captured size. The
     * copy is skipped when there is no encoder.
     */
    @Override
    public void configCapture(VCConfig config)
    {
        mVCapture.config(config);
        
        // 同步采集配置到编码配置
        VEConfig veConf = getEncodeConfig();
        if (veConf != null)
        {
            veConf.setWidth(config.getPreviewWidth());
            veConf.setHeight(config.getPreviewHeight());
            veConf.setFramerate(config.getFrameRate());
            configEncode(veConf);
        }
    }

    @Override
    public void configEncode(VEConfig config)
    {
        if (mVEFace != null)
            mVEFace.config(config);
    }

    @Override
    public void setDisplayOrientation(int orientation)
    {
    	// The angle is written into the capture config as well as applied to the display.
    	mVCapture.getConfig().setCameraAngle(orientation);
        mVCapture.setDisplayOrientation(orientation);        
    }

    @Override
    public VCConfig getCaptureConfig()
    {
        return mVCapture.getConfig();
    }

    @Override
    public VEConfig getEncodeConfig()
    {
        if (mVEFace != null)
            return mVEFace.getConfig();
        return null;
    }

    /**
     * Encode listeners are accepted only once an encoder exists, so this must follow init with
     * encoding enabled. Duplicates are ignored. Capture listeners, below, have no such condition.
     */
    @Override
    public void addListener(IVEListener listener)
    {
        if (mVEFace != null && !mListVEListener.contains(listener))
        {
            mListVEListener.add(listener);
        }
    }

    @Override
    public void addListener(IVCListener listener)
    {
        if (!mListVCListener.contains(listener))
        {
            mListVCListener.add(listener);
        }
    }

    @Override
    public void setEncodeEnable(boolean isNeedEncode)
    {
        mIsEncodeEnable = isNeedEncode;
    }

    @Override
    public void setEncodeParam(int nStreamType, int nStrategy)
    {
        mStreamType = nStreamType;
        mStrategy = nStrategy;
        mIsUserSetEncodeParam = true;
    }

    @Override
    public int getEncodeStrategy()
    {
        return mStrategy;
    }

    /**
     * Receives every callback from the capture object: frames, state changes and errors.
     */
    private IVCListener mVCListener = new IVCListener()
    {
        @Override
        public void onYUVFrame(byte[] buf)
        {
            // Raw frames reach the capture listeners only while encoding is disabled. While it is
            // enabled, they go only to the encoder.
            if (!mIsEncodeEnable)
            {
                for (IVCListener listener : mListVCListener)
                {
                    listener.onYUVFrame(buf);
                }
            } else
            {
                encodeYUV(buf);
            }
        }

        // Chooses between direct encoding on the calling thread and queued encoding on a
        // background thread, based on the encoder config's main-thread flag. With no config, or
        // with the flag set, the frame goes straight to putData.
        private void encodeYUV(byte[] buf)
        {
            if (mVEFace == null)
                return;

            if (mVEFace.getConfig() != null && !mVEFace.getConfig().IsEncodeInMainThread())
            {
                if (mYUVData == null)
                {
                    mYUVData = new ConcurrentLinkedQueue<byte[]>();
                }

                // 如果队列超过mQueueMaxSize，丢弃最早的一帧
                if (mYUVData.size() > mQueueMaxSize)
                {
                    Log.w(TAG, "mYUVData.size() > mQueueMaxSize drop first frame");
                    byte[] drop = mYUVData.poll();
                    // A dropped array is recycled only if it matches the current frame size, so
                    // stale sizes from before a resolution change are left for garbage collection.
                    if (drop.length == buf.length)
                        mByteArrayQueue.add(drop);
                }

                byte[] temp = null;
                if (mByteArrayQueue.size() > 0) {
                    //如果当前空的数据队列有值，则直接取出来
                    temp = mByteArrayQueue.poll();
                }
                //队列中没有缓存，或者取出来的空byte不够存放当前数据
                if(temp == null || temp.length != buf.length)
                    temp = new byte[buf.length];

                // The frame is copied into a pooled array, so the queued data does not share the
                // caller's buffer. temp always has buf's length at this point.
                System.arraycopy(buf, 0, temp, 0, temp.length);
                mYUVData.add(temp);

                //如果没有创建handler，创建一个
                if (mEncodeHandler == null) {
                    HandlerThread thread = new HandlerThread("yuv_encode");
                    thread.start();
                    // Each message polls one frame. Exactly one message is sent per queued frame,
                    // so messages left over after frames were dropped find the queue short and do
                    // nothing.
                    mEncodeHandler = new Handler(thread.getLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            if (msg.what == mEncodeMsg) {
                                byte[] needEncodeData = mYUVData.poll();
                                //数据编码完成后，可以将空间数据返还到缓存中
                                if (needEncodeData != null) {
                                    mVEFace.putData(needEncodeData);
                                    // The array goes back to the pool right after putData returns,
                                    // ready for a later frame.
                                    mByteArrayQueue.add(needEncodeData);
                                }
                            }
                        }
                    };
                }
                //编码
                mEncodeHandler.sendEmptyMessage(mEncodeMsg);

            }
            else
            {
                // Main-thread mode hands the caller's buffer to the encoder directly, with no copy
                // and no queue.
                mVEFace.putData(buf);
            }
        }

        // State 0 sets the encoder's image format to YV12. State 1 starts the encoder if encoding
        // is enabled. Every state code, including these two, is then forwarded to the capture
        // listeners after this internal handling.
        @Override
        public void onCaptureState(int nStateCode)
        {
            switch(nStateCode)
            {
            case 0:
            	if(mVEFace!=null)
            	{
            		VEConfig conf = mVEFace.getConfig();
            		conf.setImageFormat(ImageFormat.YV12);
            		mVEFace.config(conf);                	
            	}
            	break;
            	
        	case 1:
                if(mVEFace!=null && mIsEncodeEnable) 
                    mVEFace.start(mMspCmuHandle);
                
                break;
                
            default:
            	break;
            }
            
            for (IVCListener listener : mListVCListener)
            {
                listener.onCaptureState(nStateCode);
            }
        }

        @Override
        public void onCaptureError(int nErrorCode)
        {
            for (IVCListener listener : mListVCListener)
            {
                listener.onCaptureError(nErrorCode);
            }
        }
    };

    /**
     * Under strategy 3 only the encoder is started. Otherwise the camera preview starts, and the
     * encoder is started later, when capture reports state 1.
     */
    @Override
    public void startPreview()
    {
        if(mStrategy==3)
        {
        	if (mVEFace != null)
                mVEFace.start(mMspCmuHandle);
        }
        else
        	mVCapture.startPreview();
    }

    @Override
    public void stopPreview()
    {
        // Stops both capture and encoder whatever the strategy.
        mVCapture.stopPreview();
                
        if(mVEFace != null)
        	mVEFace.stop();

    }

    @Override
    public void restartPreview()
    {
    	// Under strategy 3 the capture object is not running, so only the encoder is restarted.
    	if(mStrategy!=3)
    	{
    		mVCapture.restartPreview();
    	}
        if(mVEFace != null)
        	mVEFace.restart();        
    }

    /**
     * Opens a camera just to query its parameters, trying a front-facing camera first and then a
     * back-facing one. As a side effect, the chosen camera id is stored in the capture config.
     * Returns null if no camera opened. Otherwise each requested quality is mapped to the closest
     * supported resolution, in input order.
     */
    @Override
    public VideoQuality[] getAvailableQuality(VideoQuality[] videoQualities)
    {
        Camera c = null;
        if (c == null)
        {
            try
            {
                int cameraCount = Camera.getNumberOfCameras();
                for (int camIdx = 0; camIdx < cameraCount; camIdx++)
                {
                    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                    Camera.getCameraInfo(camIdx, cameraInfo);
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                    {
                        c = Camera.open(camIdx);
                        VCConfig config = getCaptureConfig();
                        config.setCameraId(camIdx);
                        break;
                    }
                }
            } catch (Exception e)
            {
                Log.e("getAvailableQuality", "openCamera FRONT" + e.toString());
                try
                {
                    if (c != null)
                        c.release();
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        // The back camera is tried only when no front camera was opened.
        if (c == null)
        {
            try
            {
                int cameraCount = Camera.getNumberOfCameras();
                for (int camIdx = 0; camIdx < cameraCount; camIdx++)
                {
                    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                    Camera.getCameraInfo(camIdx, cameraInfo);
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                    {
                        c = Camera.open(camIdx);
                        VCConfig config = getCaptureConfig();
                        config.setCameraId(camIdx);
                        break;
                    }
                }
            } catch (Exception e)
            {
                Log.e("getAvailableQuality", "openCamera BACK" + e.toString());
                try
                {
                    if (c != null)
                        c.release();
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        if (c == null)
        {
            return null;
        }

        VideoQuality[] outQualities = new VideoQuality[videoQualities.length];
        for (int i = 0; i < videoQualities.length; i++)
        {
            outQualities[i] = VideoQuality.determineClosestSupportedResolution(c.getParameters(),
                videoQualities[i]);
        }

        // Only the first entry receives the maximum supported frame rate. An empty input yields an
        // empty array.
        if (outQualities.length > 0)
        {
            outQualities[0].mFrameRate = VideoQuality.determineMaximumSupportedFramerate(c.getParameters());
        }

        try
        {
            // The camera is released here, so the capture object can open it later.
            c.release();
        } catch (Exception e)
        {
            Log.e("getAvailableQuality", e.getMessage() != null ? e.getMessage() : "unknown error");
        }

        return outQualities;
    }

    @Override
    public void restartEncode()
    {
        // Restarts only the encoder, leaving the capture object untouched.
        if(mVEFace != null)
            mVEFace.restart();
    }

    // 播放本地录制的视频
    @Override
    public void playLocalVideo(SurfaceView previewView)
    {
        // Local playback goes through the capture object, whatever the encode strategy.
        mVCapture.playLocalVideo(previewView);
    }

    // 停止播放本地录制的视频
    @Override
    public void stopPlayLocalVideo()
    {
        mVCapture.stopPlayLocalVideo();
    }

    /**
     * Passes every encoder callback on to the registered encode listeners in the order they were
     * added. Each onEncodeData overload is forwarded to the same overload.
     */
    private IVEListener mVEListener = new IVEListener()
    {
        @Override
        public void onEncodeData(byte[] encoded)
        {
            for (IVEListener listener : mListVEListener)
            {
                listener.onEncodeData(encoded);
            }
        }

        @Override
        public void onEncodeState(int nStateCode)
        {
            for (IVEListener listener : mListVEListener)
            {
                listener.onEncodeState(nStateCode);
            }
        }

        @Override
        public void onEncodeError(int nErrorCode)
        {
        	for (IVEListener listener : mListVEListener)
            {
                listener.onEncodeError(nErrorCode);
            }
        }

        @Override
        public void onEncodeData(byte[] encoded, int length)
        {
            for (IVEListener listener : mListVEListener)
            {
                listener.onEncodeData(encoded,length);
            }        
        }

        @Override
        public void onEncodeData(byte[] buf, int length, int type)
        {
            for (IVEListener listener : mListVEListener)
            {
                listener.onEncodeData(buf,length,type);
            }        
        }
    };
}
