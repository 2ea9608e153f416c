/*
 * Builds a VideoEncodeFactory with streamType and strategy passed through unchanged; no encoder
 * exists until init is called on the result.
 */
package com.mm.dss.videoencode.VEFactory.Creater;

import com.mm.dss.videoencode.VEFactory.IVEFactory;
import com.mm.dss.videoencode.VEFactory.VideoEncodeFactory;

public class VEFactoryCreater
{
    // streamType: 1 为 H.265, 其他为 H.264
    public static IVEFactory create(int streamType, int strategy)
    {
        return new VideoEncodeFactory(streamType, strategy);
    }
}
