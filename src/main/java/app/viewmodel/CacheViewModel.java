package app.viewmodel;

import android.app.Application;

import app.db.PairedDeviceDao;

import com.motorola.zenvetra.db.AppDatabase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CacheViewModel extends b.n.a_2 {
    public PairedDeviceDao dao;
    public ExecutorService executor;

    public CacheViewModel(Application application) {
        super(application);
        dao = AppDatabase.getInstance(application).getDao();
        // A single thread runs submitted tasks one at a time, in order, away from the caller's
        // thread.
        executor = Executors.newSingleThreadExecutor();
    }
}
