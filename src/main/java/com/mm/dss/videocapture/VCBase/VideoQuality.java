/*
 * Chooses capture settings from what a camera reports. It picks the supported preview size nearest
 * a requested one, and it reads the highest supported frame rate.
 */
package com.mm.dss.videocapture.VCBase;

import android.hardware.Camera;

public class VideoQuality
{
    public int mWidth;
    public int mHeight;
    public int mFrameRate;

    public VideoQuality(int width, int height, int frameRate)
    {
        mWidth = width;
        mHeight = height;
        mFrameRate = frameRate;
    }

    // 与期望最接近(|dw|+|dh| 最小)的预览尺寸, 帧率取期望值
    public static VideoQuality determineClosestSupportedResolution(Camera.Parameters parameters, VideoQuality quality)
    {
        VideoQuality v = new VideoQuality(quality.mWidth, quality.mHeight, quality.mFrameRate);
        int minDist = Integer.MAX_VALUE;
        for (Camera.Size size : parameters.getSupportedPreviewSizes())
        {
            // Example: a request for 330x250 against 320x240 and 640x480 gives distances 20 and
            // 540, so 320x240 wins. Strict < keeps the first of equal distances, and an empty list
            // returns the requested size unchanged.
            int dist = Math.abs(quality.mWidth - size.width) + Math.abs(quality.mHeight - size.height);
            if (dist < minDist)
            {
                minDist = dist;
                v.mWidth = size.width;
                v.mHeight = size.height;
            }
        }
        return v;
    }

    // 最大支持帧率(fps), 范围以千分之一帧为单位
    public static int determineMaximumSupportedFramerate(Camera.Parameters parameters)
    {
        int max = 0;
        for (int[] range : parameters.getSupportedPreviewFpsRange())
        {
            max = Math.max(max, range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }
        // Example: ranges topping out at 15000 and 30000 give 30; an empty list gives 0.
        return max / 1000;
    }
}
