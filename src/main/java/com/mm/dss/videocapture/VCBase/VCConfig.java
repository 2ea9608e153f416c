/*
 * Plain settings holder read by VideoCapture each time it opens the camera or starts playback, so
 * edits take effect only on the next start.
 */
package com.mm.dss.videocapture.VCBase;

/**
 * 采集配置。mCameraId 为 Camera.open 使用的相机序号
 */
public class VCConfig
{
    /**
     * Width and height also size the preview callback buffers, so they must match a size the
     * camera accepts.
     */
    private int mPreviewWidth = 640;
    private int mPreviewHeight = 480;
    /**
     * Frames per second, passed to setPreviewFrameRate.
     */
    private int mFrameRate = 25;
    private int mCameraId = 0;
    /**
     * Angle in degrees applied with setDisplayOrientation right after the parameters are set at
     * start.
     */
    private int mCameraAngle = 0;
    /**
     * Null by default; playLocalVideo reads it as the data source.
     */
    private String mLocalVideoPath;

    public int getPreviewWidth()
    {
        return mPreviewWidth;
    }

    public void setPreviewWidth(int width)
    {
        mPreviewWidth = width;
    }

    public int getPreviewHeight()
    {
        return mPreviewHeight;
    }

    public void setPreviewHeight(int height)
    {
        mPreviewHeight = height;
    }

    public int getFrameRate()
    {
        return mFrameRate;
    }

    public void setFrameRate(int frameRate)
    {
        mFrameRate = frameRate;
    }

    public int getCameraId()
    {
        return mCameraId;
    }

    public void setCameraId(int cameraId)
    {
        mCameraId = cameraId;
    }

    public int getCameraAngle()
    {
        return mCameraAngle;
    }

    public void setCameraAngle(int angle)
    {
        mCameraAngle = angle;
    }

    public String getLocalVideoPath()
    {
        return mLocalVideoPath;
    }

    public void setLocalVideoPath(String path)
    {
        mLocalVideoPath = path;
    }
}
