/*
 * Declares the paired-device store: blocking lookups by deviceId or sn, a secret-key read, a list
 * and an observable list, and insert, update and delete.
 */
package app.db;

import androidx.lifecycle.LiveData;

import java.util.List;

public interface PairedDeviceDao {
    List<PairedDevice> getAll();
    String getSecretKey(String deviceId);
    PairedDevice findByDeviceId(String deviceId);
    PairedDevice findBySn(String sn);
    LiveData<List<PairedDevice>> observeAll();
    void deleteByDeviceId(String deviceId);
    void insert(PairedDevice pairedDevice);
    void update(PairedDevice pairedDevice);
}
