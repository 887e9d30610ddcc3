/*
 * Chooses the width, height and frame rate used for H.264 decoding. A static initializer gathers
 * the video capabilities of each AVC decoder into hwCapabilities. getMaxSupportConfig throws when
 * that list is empty, replaces out-of-range inputs using the mutable static ranges, and passes the
 * result to the constructor, which rounds both dimensions up to even numbers.
 */
package app.remote.decoder;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;
import android.util.Range;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DecoderConfig {
    public final int width;
    public final int height;
    public final double frameRate;
    public final static List<MediaCodecInfo.VideoCapabilities> hwCapabilities = new ArrayList<>();
    /**
     * Inclusive bounds that are public and non-final, so a change here affects every later
     * getMaxSupportConfig call.
     */
    public static Range<Integer> heightRange = new Range<Integer>(48, 1920);
    public static Range<Integer> widthRange = new Range<Integer>(48, 1920);
    public static Range<Integer> frameRateRange = new Range<Integer>(30, 60);

    // The video capabilities of every H.264 decoder the device lists.
    static {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder() && Arrays.asList(info.getSupportedTypes()).contains(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                hwCapabilities.add(info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).getVideoCapabilities());
            }
        }
    }
    public static DecoderConfig getMaxSupportConfig(int width , int height)
    {
        boolean unSupportHWDecode = hwCapabilities.size() <= 0;
        if(unSupportHWDecode)
        {
            throw new UnsupportedOperationException("device doesn't support hardware decoding");
        }
        double frameRate = 30;
        Log.d("DecoderConfig","getMaxSupportConfig begin");
        if(!heightRange.contains(height))
        {
            Log.d("DecoderConfig","getMaxSupportConfig height out of range");
            // Any height outside the range becomes the upper bound, whether it is too small or too
            // large: 2160 and 40 both give 1920.
            height = heightRange.getUpper();
        }

        if(!widthRange.contains(width))
        {
            Log.d("DecoderConfig","getMaxSupportConfig width out of range");
            width = widthRange.getUpper();
        }
        // Only the constant 30 is tested, so the rate stays 30 unless 30 itself lies outside
        // frameRateRange, in which case the range's upper bound is used; with the default 30 to 60
        // it stays 30.
        if(!frameRateRange.contains(30)){
            Log.d("DecoderConfig","getMaxSupportConfig FrameRate out of range");
            frameRate = frameRateRange.getUpper();
        }

        return new DecoderConfig(width,height,frameRate);
    }

    public DecoderConfig(int width, int height, double frameRate) {
        if(( height & 1) != 0)//height and width must be even
        {
            // An odd value is rounded up by one, so 1081 becomes 1082, and an even value is kept
            // as is.
            height += 1;
        }
        if(( width & 1) != 0)
        {
            width += 1;
        }

        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }
}
