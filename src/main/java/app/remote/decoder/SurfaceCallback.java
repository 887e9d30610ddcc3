/*
 * Ties the decoder's codec to the lifetime of the SurfaceView's surface. The codec is configured
 * and started when the surface is created and stopped when it is destroyed, each time under the
 * decoder's lock so this cannot overlap a chunk being fed. A size change is only logged and the
 * codec keeps its configured size.
 */
package app.remote.decoder;

import android.media.MediaFormat;
import android.util.Log;
import android.view.SurfaceHolder;

public class SurfaceCallback implements SurfaceHolder.Callback {
    public final H264Decoder decoder;

    public SurfaceCallback(H264Decoder decoder) {
        this.decoder = decoder;
    }

    /**
     * 当surface大小改变时会回调
     *
     * @param surfaceHolder surfaceHolder
     * @param format        format
     * @param width         width
     * @param height        height
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Log.v("H264Decoder", "surfaceChanged width =" + width + " height:" + height);
    }

    /**
     * 当surface一创建的时候就会回调，一般在这里初始化解码器
     *
     * @param surfaceHolder surfaceHolder
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.v("H264Decoder", "surfaceCreated holder=" + surfaceHolder + "mSurfaceHolder = " + this.decoder.surfaceHolder);
        // This format carries only the config's size and frame rate; if configure or start fails,
        // resetMediaCodec retries with its fuller format.
        decoder.format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, this.decoder.config.width, this.decoder.config.height);
        decoder.format.setInteger(MediaFormat.KEY_FRAME_RATE, (int) this.decoder.config.frameRate);
        //surfaceHolder.getSurface为解码器配置surface后，解码器输出的YUV资源会自动渲染到surface上，也就是我们的SurfaceView上
        synchronized (decoder) {
            try {
                decoder.codec.configure(decoder.format, surfaceHolder.getSurface(), null, 0);
                decoder.codec.start();
            } catch (Exception e) {
                Log.e("H264Decoder", "mCodec.start error");
                decoder.resetMediaCodec(decoder.config.width, decoder.config.height);
                e.printStackTrace();
            }
        }
    }

    /**
     * 当surface销毁的时候就会回调
     *
     * @param sh surfaceHolder
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder sh) {
        Log.v("H264Decoder", "surfaceDestroyed");
        synchronized (decoder) {
            try {
                // stop puts the codec back in the uninitialized state, so the next surfaceCreated
                // can configure it again for the new surface.
                decoder.codec.stop();
            } catch (Exception e) {
                Log.e("H264Decoder", "mCodec.stop error");
                e.printStackTrace();
            }
        }
    }
}
