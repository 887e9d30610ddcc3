/*
 * Gson type token for WsData<ClipboardData>, so JSON envelopes parse with a typed clipboard
 * payload.
 */
package remote.clipboard;

import com.google.gson.reflect.TypeToken;
import com.motorola.readyforassist.clipboard.beans.ClipboardData;
import com.motorola.zenvetra.connectivity.bean.WsData;

public class ClipboardWsDataType extends TypeToken<WsData<ClipboardData>> {
}
