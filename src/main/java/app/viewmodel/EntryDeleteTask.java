/*
 * Removes the stored paired device with the entry's deviceId through the view model's DAO, on
 * whichever thread runs it.
 */
package app.viewmodel;

import app.db.PairedDevice;

public final class EntryDeleteTask implements Runnable {
    public final CacheViewModel viewModel;
    public final PairedDevice entry;

    @Override
    public final void run() {
        viewModel.dao.deleteByDeviceId(entry.deviceId);
    }

    public EntryDeleteTask(CacheViewModel viewModel, PairedDevice entry) {
        this.viewModel = viewModel;
        this.entry = entry;
    }
}
