/*
 * Settings read by the encoders when start runs. They give the frame size, rate, bit rate, input
 * pixel layout and, for the recorder, the output file.
 */
package com.mm.dss.videoencode.VEBase;

import android.graphics.ImageFormat;

/**
 * 编码配置。mRecordPath 为策略 3 录像文件的输出路径
 */
public class VEConfig
{
    /**
     * Width and height become the codec format size or the recorder video size.
     */
    private int mWidth = 640;
    private int mHeight = 480;
    private int mFramerate = 25;
    /**
     * Bits per second, passed as KEY_BIT_RATE or to setVideoEncodingBitRate.
     */
    private int mBitrate = 1000000;
    /**
     * VideoEncode swaps chroma planes only when this is YV12; any other value is copied into the
     * codec unchanged as I420.
     */
    private int mImageFormat = ImageFormat.NV21;
    /**
     * VideoEncode and VideoRecordEncode do not read this flag themselves.
     */
    private boolean mIsEncodeInMainThread = false;
    /**
     * Null until set; VideoRecordEncode passes it to setOutputFile.
     */
    private String mRecordPath;

    public int getWidth()
    {
        return mWidth;
    }

    public void setWidth(int width)
    {
        mWidth = width;
    }

    public int getHeight()
    {
        return mHeight;
    }

    public void setHeight(int height)
    {
        mHeight = height;
    }

    public int getFramerate()
    {
        return mFramerate;
    }

    public void setFramerate(int framerate)
    {
        mFramerate = framerate;
    }

    public int getBitrate()
    {
        return mBitrate;
    }

    public void setBitrate(int bitrate)
    {
        mBitrate = bitrate;
    }

    public int getImageFormat()
    {
        return mImageFormat;
    }

    public void setImageFormat(int imageFormat)
    {
        mImageFormat = imageFormat;
    }

    public boolean IsEncodeInMainThread()
    {
        return mIsEncodeInMainThread;
    }

    public void setEncodeInMainThread(boolean isEncodeInMainThread)
    {
        mIsEncodeInMainThread = isEncodeInMainThread;
    }

    public String getRecordPath()
    {
        return mRecordPath;
    }

    public void setRecordPath(String path)
    {
        mRecordPath = path;
    }
}
