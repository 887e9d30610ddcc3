/*
 * A Gson type token that captures the generic type WsData<PairData>, so JSON can be read into that
 * parameterized type.
 */
package app.connectivity;

import com.google.gson.reflect.TypeToken;
import com.motorola.zenvetra.connectivity.bean.PairData;
import com.motorola.zenvetra.connectivity.bean.WsData;

public class PairDataType extends TypeToken<WsData<PairData>> {
    public PairDataType(MotoConnectivityManager manager) {
    }
}
