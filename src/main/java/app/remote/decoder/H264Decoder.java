/*
 * Decodes H.264 data straight onto a SurfaceView with an Android MediaCodec. The constructor
 * creates the codec and registers a SurfaceCallback, which configures and starts it once the
 * surface exists. setInputFrameData then feeds one encoded chunk per call and releases at most one
 * decoded buffer for rendering. resetMediaCodec reconfigures for a new size. These methods and the
 * callback all lock on this object, so configuring, feeding and stopping do not overlap.
 */
package app.remote.decoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.nio.ByteBuffer;

//H264解码器
public class H264Decoder {
    public MediaCodec codec;//Android硬解码器
    public MediaFormat format;
    public SurfaceHolder surfaceHolder;

    public DecoderConfig config;
    public SurfaceView surfaceView;
    public H264Decoder(SurfaceView surfaceView,DecoderConfig config){
        this.surfaceView = surfaceView;
        this.config = config;
        surfaceHolder = surfaceView.getHolder();
        // If creation fails, the error is only logged and codec stays null.
        try {
            //创建解码器
            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (Exception e) {
            Log.v("H264Decoder", "initMediaDecoder createDecoderByType error");
            e.printStackTrace();
        }
        // The first configure happens in the callback, because the codec needs the output surface,
        // which exists only after surfaceCreated.
        surfaceHolder.addCallback(new SurfaceCallback(this));
        surfaceHolder = surfaceView.getHolder();
    }
    public final synchronized void resetMediaCodec(int width, int height){
        try {
            if (codec != null) {
                // reset puts the codec back in the uninitialized state, the only state from which
                // configure may be called again.
                codec.reset();
                format = null;
                Log.v("H264Decoder", "mCodec.reset when resolution changed");
            }
            Log.d("H264Decoder","resetMediaCodec width = " + width + "height = " + height );
            Log.v("H264Decoder", "resetMediaCodec setFormat");
            // Unlike the format built in surfaceCreated, this one also sets the BT.601 PAL color
            // standard and the Baseline profile. The frame rate is truncated to an int, so 29.97
            // gives 29.
            format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, (int) config.frameRate);
            format.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT601_PAL);
            format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
            codec.configure(format, surfaceHolder.getSurface(), null, 0);
            codec.start();
        } catch (Exception e) {
            Log.v("H264Decoder", "resetMediaCodec Exception");
            e.printStackTrace();
        }
    }

    //向解码器喂数据
    public synchronized void setInputFrameData(byte[] data ,int offset ,int dataSize) {
        int index = -1;
        try {
            // The timeout is in microseconds, so this waits at most 50 µs; when no input buffer is
            // free, the chunk is dropped and only logged.
            index = codec.dequeueInputBuffer(50);//从解码器拿到可用buffer 序号
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (index >= 0) {
            ByteBuffer buffer = codec.getInputBuffer(index);//拿到地址，准备填充数据
            buffer.clear();
            buffer.put(data,offset,dataSize);//添加数据
            codec.queueInputBuffer(index, 0, dataSize, 0, 0);//把数据传给解码器
        }else{

            Log.v("H264Decoder","setInputFrameData mCodec.dequeueInputBuffer index < 0 inputIndex:" + index);
        }

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        int outputIndex = -1;
        try {
            // Waits up to 35 ms. Negative results, such as try-again-later or
            // output-format-changed, are only logged below.
            outputIndex = codec.dequeueOutputBuffer(info, 35000);//从解码器拿出已解码的数据，如果上面已拿到有效buffer ，多半情况下这里是可以拿到 bufferIndex
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (outputIndex >= 0) {
            //outputIndex 为拿到的buffer 序号
            codec.releaseOutputBuffer(outputIndex, info.size != 0);//释放buffer ,如果不调用，解码器的输出队列将会被填满，然后就出现拿不到数据的情况
        }else{

            Log.v("H264Decoder","setInputFrameData mCodec.dequeueInputBuffer index < 0 outputIndex:" + outputIndex);
        }
    }
}
