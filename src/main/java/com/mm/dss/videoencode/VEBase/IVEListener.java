/*
 * Encoder callbacks. VideoEncode delivers output only through the three-argument onEncodeData,
 * passing the codec buffer flags as type.
 */
package com.mm.dss.videoencode.VEBase;

/**
 * 编码监听：编码数据(长度, MediaCodec.BufferInfo 的 flags)、状态(1 已开始, 2 已停止)、错误(1 编码器无法创建或启动)
 */
public interface IVEListener
{
    void onEncodeData(byte[] encoded);

    void onEncodeData(byte[] encoded, int length);

    void onEncodeData(byte[] buf, int length, int type);

    void onEncodeState(int nStateCode);

    void onEncodeError(int nErrorCode);
}
