/*
 * Two-step encoder factory: init builds the encoder and getEncoder returns it.
 */
package com.mm.dss.videoencode.VEFactory;

import com.mm.dss.videoencode.VEBase.IVEFace;

public interface IVEFactory
{
    // 创建编码器
    void init();

    IVEFace getEncoder();
}
