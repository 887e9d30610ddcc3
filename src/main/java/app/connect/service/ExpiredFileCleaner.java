/*
 * Removes leftover transfer folders from the temporary transfer folder once a send has ended, and
 * runs as a Runnable on its own thread. It first deletes the folder named in the given device's
 * cached entry. It then lists the temp folder and deletes every entry whose name matches no cached
 * device's parent folder. The shared state is the device cache in the service's send-files view
 * model, which decides what goes in the first step and what is kept in the second.
 */
package app.connect.service;

import android.text.TextUtils;

import app.filesend.ui.SendFilesStateCacheViewModel;
import app.util.AppLog;
import app.util.FileUtils;

import com.motorola.zenvetra.beans.DeviceBean;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ExpiredFileCleaner implements Runnable {

  public final FileExServiceHelper service;
  public final String deviceId;

  public ExpiredFileCleaner(FileExServiceHelper service, String deviceId) {
    this.service = service;
    this.deviceId = deviceId;
  }
  @Override
  public void run() {
    // 1. delete client specific device folder transfers
    DeviceBean cache = service.sendFilesCache.getCache(deviceId);
    // With no cached entry, or an empty parent folder, there is no device folder to remove here,
    // but step 2 still runs.
    if (cache != null) {
      String parentFolder = cache.getParentFolder();
      if (!TextUtils.isEmpty(parentFolder)) {
        String path = FileUtils.getTempTransferFolder();
        boolean deleteResult = FileUtils.deleteRecursively(new File(path + "/" + parentFolder));
        AppLog.debug("FileExServiceHelper", "removeExpireFiles deleteResult" + deleteResult);
      }
    }

    // 2. delete other files that no cached device uses
    String path = FileUtils.getTempTransferFolder();
    File[] files = new File(path).listFiles();
    // listFiles returns null when the path is not a readable directory, so a missing temp folder
    // ends the run here, just as an empty one does.
    if (files == null || files.length == 0) {
      AppLog.debug("FileExServiceHelper", "not any files in folder");
      return;
    }
    AppLog.debug("FileExServiceHelper", "removeExpireFiles files.length(): " + files.length);
    SendFilesStateCacheViewModel cacheViewModel = service.sendFilesCache;
    List<DeviceBean> cacheDeviceBeans;
    // The map values are copied while holding the view model's monitor, so the loop below reads a
    // fixed list rather than the live map.
    synchronized (cacheViewModel) {
      AppLog.debug("SendFilesStateCacheViewModel", "getAllCacheDeviceBean");
      ConcurrentHashMap<String, DeviceBean> cacheMap = cacheViewModel.deviceCache.getValue();
      cacheDeviceBeans = cacheMap != null ? new ArrayList<>(cacheMap.values()) : new ArrayList<>();
    }
    Set<String> cacheFilesNameSet = new HashSet<>();
    for (int i = 0; i < cacheDeviceBeans.size(); i++) {
      DeviceBean deviceBean = cacheDeviceBeans.get(i);
      String parentFolder = deviceBean.getParentFolder();
      if (!TextUtils.isEmpty(parentFolder)) {
        // Entries are stored as full paths, and the check below rebuilds the same prefix, so
        // matching is by entry name alone. Example: cached folders "a" and "b" with entries a, b
        // and c in the temp folder cause only c to be deleted.
        cacheFilesNameSet.add(FileUtils.getTempTransferFolder() + "/" + parentFolder);
      }
    }
    AppLog.debug("FileExServiceHelper", "cacheFilesNameSet " + cacheFilesNameSet);
    for (File file : files) {
      String fileName = file.getName();
      // delete other files
      if (!cacheFilesNameSet.contains(FileUtils.getTempTransferFolder() + "/" + fileName)) {
        if (file.exists()) {
          // A failed delete is only logged, and the loop moves on to the next entry.
          boolean deleteResult = FileUtils.deleteRecursively(file);
          AppLog.debug("FileExServiceHelper", "removeExpireFiles other folder name " + fileName + " delete result:" + deleteResult);
        }
      }
    }
  }
}
