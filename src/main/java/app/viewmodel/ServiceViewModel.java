package app.viewmodel;

import android.app.Application;

import app.util.AppLog;

import b.n.m;

import java.util.ArrayList;

public class ServiceViewModel extends b.n.a_2 {
    /**
     * Page index and timings start at zero; this class never changes or resets them, so outside
     * callers own their values.
     */
    public int pageIndex = 0;
    public long startTime = 0L;
    public long elapsedTime = 0L;
    public m statusLiveData = new m<>();
    public m progressLiveData = new m<>();
    public m resultLiveData = new m<>();
    public m<ArrayList<String>> fileNamesLiveData = new m<>();

    public ServiceViewModel(Application application) {
        super(application);
    }

    // Called when the view model is cleared.
    @Override
    public void a() {
        AppLog.debug("ServiceViewModel", "onCleared");
    }
}
