/*
 * Turns a stream type and a strategy into a concrete encoder. Strategy 3 gives a VideoRecordEncode
 * and anything else a VideoEncode, both built with the stream type.
 */
package com.mm.dss.videoencode.VEFactory;

import com.mm.dss.videoencode.VEBase.IVEFace;
import com.mm.dss.videoencode.VEImp.VideoEncode;
import com.mm.dss.videoencode.VEImp.VideoRecordEncode;

/**
 * 策略 3 为录像编码器(MediaRecorder), 其余策略为缓冲编码器(MediaCodec)
 */
public class VideoEncodeFactory implements IVEFactory
{
    private int mStreamType;
    private int mStrategy;
    /**
     * Null until init runs.
     */
    private IVEFace mEncoder;

    public VideoEncodeFactory(int streamType, int strategy)
    {
        mStreamType = streamType;
        mStrategy = strategy;
    }

    @Override
    public void init()
    {
        // Each call builds a fresh encoder and replaces the one kept here.
        mEncoder = mStrategy == 3 ? new VideoRecordEncode(mStreamType) : new VideoEncode(mStreamType);
    }

    @Override
    public IVEFace getEncoder()
    {
        return mEncoder;
    }
}
