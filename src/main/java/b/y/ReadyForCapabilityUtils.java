/*
 * Both capability helpers read the SUPPORT_CAPABILITY meta-data. declaresCapability only checks
 * that the key exists, while capabilityFromXml parses the XML the key points to, so a package can
 * declare the key and still yield 0. trimWhiteBorder stands apart and works on a ZXing BitMatrix.
 */
package b.y;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;

import app.ble.common.LogHelper;

import com.google.zxing.common.BitMatrix;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Static helpers: the BLE capability an app declares, and the trimming of a QR code's white
 * border.
 *
 * An app declares its capability with a meta-data entry that points at an XML resource:
 * {@code <meta-data android:name="com.motorola.bleservice.SUPPORT_CAPABILITY"
 * android:resource="@xml/ble_capability"/>}, where the resource lists the bits, for example
 * {@code <capabilities><capability value="0x10"/></capabilities>}.
 */
public class ReadyForCapabilityUtils {
    public static final String SUPPORT_CAPABILITY = "com.motorola.bleservice.SUPPORT_CAPABILITY";

    /**
     * The capability bits of the app: every capability element's value (decimal or 0x hex) ORed
     * together. 0 when the app declares no resource or the resource cannot be read.
     */
    public static int capabilityFromXml(PackageManager packageManager, ApplicationInfo applicationInfo) {
        XmlResourceParser parser = applicationInfo.loadXmlMetaData(packageManager, SUPPORT_CAPABILITY);
        if (parser == null) {
            return 0;
        }
        int capability = 0;
        try {
            // Walks every event from the parser's current one to the end of the document, so
            // capability elements are found at any depth, not only directly under the root.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "capability".equals(parser.getName())) {
                    // The attribute is looked up with no namespace, so it must be written as
                    // value, not android:value.
                    String value = parser.getAttributeValue(null, "value");
                    if (value != null) {
                        // Integer.decode accepts decimal, 0x or # hex, and a leading 0 as octal,
                        // so "010" adds 8. Values 0x10 and 3 give 0x10 | 3 = 19.
                        capability |= Integer.decode(value.trim());
                    }
                }
            }
        } catch (XmlPullParserException | IOException | NumberFormatException e) {
            // A parse error or a bad number ends the walk, but bits ORed before it stay in the
            // returned value. Only the log shows that the rest was skipped.
            LogHelper.logWarn("ReadyForCapabilityUtils", "capabilityFromXml " + applicationInfo.packageName + " error:" + e);
        } finally {
            // The parser is closed on every path, including after an error.
            parser.close();
        }
        return capability;
    }

    /**
     * True when the installed package declares the capability meta-data.
     */
    public static boolean declaresCapability(PackageManager packageManager, String packageName) {
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // GET_META_DATA is needed for metaData to be filled. A package with no meta-data at
            // all has null there and counts as not declaring.
            return applicationInfo.metaData != null && applicationInfo.metaData.containsKey(SUPPORT_CAPABILITY);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A copy of the matrix cut to the rectangle that encloses its set modules, so the white border
     * goes. A matrix without set modules comes back as it is.
     */
    public static BitMatrix trimWhiteBorder(BitMatrix matrix) {
        // ZXing returns {left, top, width, height} of the set modules, or null when none is set.
        int[] rectangle = matrix.getEnclosingRectangle();
        if (rectangle == null) {
            return matrix;
        }
        int left = rectangle[0];
        int top = rectangle[1];
        // For a 29 by 29 matrix with a 4-module margin the rectangle is {4, 4, 21, 21}, giving a
        // 21 by 21 result whose (0, 0) is the source's (4, 4).
        BitMatrix trimmed = new BitMatrix(rectangle[2], rectangle[3]);
        for (int y = 0; y < rectangle[3]; y++) {
            for (int x = 0; x < rectangle[2]; x++) {
                if (matrix.get(left + x, top + y)) {
                    trimmed.set(x, y);
                }
            }
        }
        return trimmed;
    }
}
