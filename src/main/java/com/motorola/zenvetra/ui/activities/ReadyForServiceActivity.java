/*
 * Shows the screen for one connection service chosen by the "service_type" intent extra. Type 2
 * opens the overlay permission page. Types 1 and 13 show a connected or a paired page, depending
 * on whether RdpServiceHelper or HotspotServiceHelper reports CONNECTED. isConnected records which
 * of those two pages is shown: createFragment sets it for the first page, addService and
 * removeService flip it and swap the fragment, and it is saved and restored across recreation.
 * onCreate reads the extra before calling the base onCreate, then attaches two observers to a
 * shared ServiceViewModel.
 */
package com.motorola.zenvetra.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.connect.service.HotspotServiceHelper;
import app.connect.service.RdpServiceHelper;
import app.device.connect.ui.OverlayPermissionFragment;
import app.device.connect.ui.ServiceConnectedFragment;
import app.device.connect.ui.ServicePairedFragment;
import app.zenvetra.activity.HotspotStateObserver;
import app.zenvetra.activity.RdpStateObserver;
import app.viewmodel.ServiceViewModel;
import app.util.AppLog;

import com.motorola.zenvetra.R;
import com.motorola.zenvetra.application.GlobalApp;
import com.motorola.zenvetra.beans.DeviceBean;

public class ReadyForServiceActivity extends ReadyForBaseActivity {
    /**
     * Service type from the intent. It is -1 when the extra is missing, which sets no title and
     * leads createFragment to the paired page.
     */
    public int serviceType;
    /**
     * True while the connected page is shown. addService and removeService check it so they never
     * swap in the page that is already showing.
     */
    public boolean isConnected = false;
    public ServiceViewModel viewModel;

    @Override
    public boolean hasToolbar() {
        return true;
    }

    @Override
    public boolean isTransparent() {
        return false;
    }

    @Override
    public boolean isCollapsible() {
        return false;
    }

    @Override
    public Fragment createFragment() {
        // Type 2 does not depend on any connection state, and its fragment gets an empty argument
        // bundle.
        if (serviceType == 2) {
            Fragment fragment = new OverlayPermissionFragment();
            Bundle bundle = new Bundle();
            fragment.setArguments(bundle);
            return fragment;
        } else if ((RdpServiceHelper.getInstance(this).connectState == RdpServiceHelper.ConnectState.CONNECTED
                && serviceType == 1)
                || (HotspotServiceHelper.getInstance(this).connectState == HotspotServiceHelper.ConnectState.CONNECTED
                && serviceType == 13)) {
            // Counts as connected only when the helper for this very type is connected: an RDP
            // connection does not count for type 13, nor a hotspot connection for type 1.
            isConnected = true;
            Fragment fragment = new ServiceConnectedFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("service_type", serviceType);
            fragment.setArguments(bundle);
            return fragment;
        } else {
            isConnected = false;
            Fragment fragment = new ServicePairedFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("service_type", serviceType);
            fragment.setArguments(bundle);
            return fragment;
        }
    }

    public void addService(int serviceType, DeviceBean bean) {
        // Events for other service types, and repeats while the page already shows connected, are
        // ignored, so the fragment is replaced only on a real change.
        if (serviceType == this.serviceType && !isConnected) {
            isConnected = true;
            Fragment fragment = new ServiceConnectedFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("service_type", this.serviceType);
            fragment.setArguments(bundle);
            showFragment(fragment);
        }
    }

    /**
     * Mirror of addService: acts only for this type, and only while it is shown as
     * connected.
     */
    public void removeService(int serviceType, DeviceBean bean) {
        if (serviceType == this.serviceType && isConnected) {
            isConnected = false;
            Fragment fragment = new ServicePairedFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("service_type", this.serviceType);
            fragment.setArguments(bundle);
            showFragment(fragment);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent != null) {
            // Read before super.onCreate so that serviceType is already set if the base class
            // builds its fragment during that call.
            serviceType = intent.getIntExtra("service_type", -1);
        }
        AppLog.debug("R4ServiceActivity", "serviceType:" + serviceType);
        super.onCreate(savedInstanceState);
        // Applied after super.onCreate, so the restored flag overrides any value set during that
        // call.
        if (savedInstanceState != null) {
            isConnected = savedInstanceState.getBoolean("show_connected_key", false);
            AppLog.debug("R4ServiceActivity", "restore from bundle:" + isConnected);
        }
        if (serviceType == 1) {
            setTitle(R.string.r4_local_desktop);
        } else if (serviceType == 13) {
            setTitle(R.string.r4_wifi_hotspot);
        } else if (serviceType == 2) {
            setTitle(R.string.r4_float_tool_title);
        }

        // The view model is kept in the application-wide store so that it outlives the activity
        viewModel = new ViewModelProvider((GlobalApp) getApplication(),
                ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication())).get(ServiceViewModel.class);
        // Both observers use this activity as lifecycle owner, so they get updates only while it
        // is started and are removed when it is destroyed.
        viewModel.resultLiveData.observe(this, new HotspotStateObserver(this));
        viewModel.progressLiveData.observe(this, new RdpStateObserver(this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the key that onCreate reads back, so a recreated activity knows which page
        // it was showing.
        outState.putBoolean("show_connected_key", isConnected);
    }
}
