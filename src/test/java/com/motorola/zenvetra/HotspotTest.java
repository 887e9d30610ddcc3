package com.motorola.zenvetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.fragment.app.Fragment;

import app.connect.service.HotspotServiceHelper;
import app.device.connect.ui.ServicePairedFragment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.motorola.readyforassist.ui.activities.ReadyForMainActivity;
import com.motorola.zenvetra.connectivity.MotoWebSocketManager;
import com.motorola.zenvetra.ui.activities.ReadyForServiceActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Wi-Fi hotspot service: QR screen, the PC's invitation, joining its hotspot, disconnect. */
@RunWith(RobolectricTestRunner.class)
public class HotspotTest {
    private Application app;

    @org.junit.BeforeClass
    public static void probe() {
        System.out.println("PROBE beforeClass loader=" + HotspotServiceHelper.class.getClassLoader() + " inst=" + HotspotServiceHelper.instance);
    }

    @Test
    public void probe2() {
        System.out.println("PROBE test loader=" + HotspotServiceHelper.class.getClassLoader() + " ctx=" + HotspotServiceHelper.instance.mContext + " app=" + app);
    }

    @Before
    public void setUp() {
        app = Host.setUp();
    }

    /** Opens the hotspot screen from the main screen's tile. */
    private ReadyForServiceActivity openHotspotScreen() {
        app.getSharedPreferences("readyfor_assist", 0).edit().putBoolean("tutorial_finished", true).commit();
        ReadyForMainActivity main = Robolectric.buildActivity(ReadyForMainActivity.class).setup().get();
        Host.runStartedServices();
        main.findViewById(R.id.main_hotspot_tile).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ReadyForServiceActivity.class, intent).setup().get();
    }

    private static Fragment shown(ReadyForServiceActivity activity) {
        return activity.getSupportFragmentManager().getFragments().get(0);
    }

    /** Decodes the QR code the screen shows. */
    private static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void hotspotScreenShowsTheCredentialsQr() throws Exception {
        ReadyForServiceActivity activity = openHotspotScreen();
        ServicePairedFragment fragment = (ServicePairedFragment) shown(activity);
        MotoWebSocketManager.getInstance(app).executor.submit(() -> { }).get();
        Host.idle();
        String text = decode(fragment.qrBitmap);
        System.out.println("QR: " + text);
        JSONObject data = new JSONObject(text.substring("motorolardpconnection".length()))
                .getJSONObject("wsData").getJSONObject("data");
        HotspotServiceHelper helper = HotspotServiceHelper.getInstance(app);
        assertEquals(helper.ssid, data.getString("ssid"));
    }
}
