/*
 * A Gson type token that captures the generic type WsData<RdpData>, so JSON can be read into that
 * parameterized type.
 */
package app.connectivity;

import com.google.gson.reflect.TypeToken;
import com.motorola.zenvetra.connectivity.bean.RdpData;
import com.motorola.zenvetra.connectivity.bean.WsData;

public class RdpDataType extends TypeToken<WsData<RdpData>> {
    public RdpDataType(MotoConnectivityManager manager) {
    }
}
