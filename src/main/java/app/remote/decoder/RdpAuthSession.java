/*
 * Holds one process-wide set of random RDP credentials and builds the JSON that announces them.
 * getInstance creates the single instance lazily; its user and pass are drawn once in the
 * constructor and stay fixed. buildAuthJson adds a fresh token on each call, together with the
 * device's Wi-Fi IPv4 address.
 */
package app.remote.decoder;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RdpAuthSession {
    public  String user , pass ;
    public int []  reserved = new int[2];
    public String token;

    /**
     * volatile makes a thread that sees a non-null instance also see its user and pass fully set.
     */
    public static volatile RdpAuthSession instance;
    public static RdpAuthSession getInstance(){
        if(instance == null)
        {
            synchronized (RdpAuthSession.class)
            {
                if(instance == null)
                {
                    instance = new RdpAuthSession();
                }
            }
        }
        return instance;
    }
    public RdpAuthSession() {
        user = randomString(16);
        pass = randomString(16);
    }
    public String buildAuthJson(Context context , JSONObject wsData)
    {
        JSONObject jsonObject = new JSONObject();
        JSONArray ipArray = new JSONArray();
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        int ipAddInt = connectionInfo.getIpAddress();
        Log.i("RemoteRdpConnection","ipAddress:" + ipAddInt);
        // getIpAddress returns 0 when there is no Wi-Fi address, which gives an empty string;
        // otherwise formatIpAddress turns the int into dotted IPv4 text.
        String ipAddress = ipAddInt == 0 ? "" : Formatter.formatIpAddress(ipAddInt);
        ipArray.put(ipAddress );
        // Each call overwrites the token field, so only the most recent JSON's token is kept.
        token = randomString(16);
        try {
            jsonObject.put("timestamp", System.currentTimeMillis()/1000);
            jsonObject.put("version", "3.0.0");
            jsonObject.put("expire", 60);
            jsonObject.put("token", token);
            jsonObject.put("ips",ipArray);
            jsonObject.put("user",user);
            jsonObject.put("pass",pass);
            jsonObject.put("authLevel",2);
            // With org.json, putting a null value removes the key, so the output has no fp entry.
            jsonObject.put("fp",null);
            jsonObject.put("sn",0);
            jsonObject.put("wsData",wsData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only key names are logged, not the values that hold the credentials.
        Log.d("RemoteRdpConnection","jsonObject keys: " + jsonObject.names());
        return jsonObject.toString();
    }
    public final String randomString(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        SecureRandom random = new SecureRandom();
        StringBuffer buf = new StringBuffer();
        // Sixteen characters from 62 give about 95 bits of randomness per string.
        for (int i = 0; i < length; i++) {
            // 62 is the length of chars, so every draw picks one of its characters.
            buf.append(chars.charAt(random.nextInt(62)));
        }
        return buf.toString();
    }
}
