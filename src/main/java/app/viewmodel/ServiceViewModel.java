/*
 * Holds screen state that survives configuration changes: page index, start and elapsed times, and
 * LiveData for status, progress, result and file names. Only the file-name LiveData is typed; the
 * other three are raw.
 */
package app.viewmodel;

import android.app.Application;

import app.util.AppLog;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;

public class ServiceViewModel extends AndroidViewModel {
    public int pageIndex = 0;
    public long startTime = 0L;
    public long elapsedTime = 0L;
    public MutableLiveData statusLiveData = new MutableLiveData<>();
    public MutableLiveData progressLiveData = new MutableLiveData<>();
    public MutableLiveData resultLiveData = new MutableLiveData<>();
    public MutableLiveData<ArrayList<String>> fileNamesLiveData = new MutableLiveData<>();

    public ServiceViewModel(Application application) {
        super(application);
    }

    // Called when the view model is cleared.
    @Override
    public void onCleared() {
        // Only logs; no state or observers are released here.
        AppLog.debug("ServiceViewModel", "onCleared");
    }
}
