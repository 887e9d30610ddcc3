/*
 * Holds the MainFragment as a PairedDevice item-click listener; the interface requires no methods.
 */
package app.device.connect.ui;

public final class DeviceSelectCallback implements ItemAdapter.OnItemClickListener<app.db.PairedDevice> {
    public final MainFragment fragment;

    public DeviceSelectCallback(MainFragment fragment) {
        this.fragment = fragment;
    }
}
