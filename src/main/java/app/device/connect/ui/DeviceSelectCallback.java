package app.device.connect.ui;

/**
 * Holds the fragment for device item clicks; OnItemClickListener declares no methods.
 */
public final class DeviceSelectCallback implements ItemAdapter.OnItemClickListener<com.motorola.bleservice.device.discovery.ReadyForDevice> {
    public final MainFragment fragment;

    public DeviceSelectCallback(MainFragment fragment) {
        this.fragment = fragment;
    }
}
