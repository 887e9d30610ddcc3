/*
 * Gives screens a paired-device DAO and a single background thread, so database tasks such as
 * EntryDeleteTask can run off the main thread in submission order. shutdown rejects new tasks but
 * lets queued ones finish.
 */
package app.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import app.db.PairedDeviceDao;

import com.motorola.zenvetra.db.AppDatabase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CacheViewModel extends AndroidViewModel {
    public PairedDeviceDao dao;
    public ExecutorService executor;

    public CacheViewModel(Application application) {
        super(application);
        dao = AppDatabase.getInstance(application).getDao();
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    protected void onCleared() {
        executor.shutdown();
    }
}
