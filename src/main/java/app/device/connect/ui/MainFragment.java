/*
 * Builds the main screen and keeps its setup rows in step with Bluetooth, location, Wi-Fi and
 * permission state. The lifecycle sets the order: onAttach gets the activity-scoped
 * CacheViewModel, onCreateView builds binding, onViewCreated creates PermissionSwitchHelper and
 * wires listeners, the adapter and LiveData observers, and onStart and onStop register and remove
 * the helper's three receivers. refreshUi reads the helper and system services to pick which rows
 * show, and runs on every resume and after each result for request code 100. binding,
 * permissionHelper and viewModel are shared by these steps, so each step relies on the earlier
 * ones having run.
 */
package app.device.connect.ui;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;

import app.ui.binding.DetailBinding;
import app.ui.main.BaseFragment;
import app.device.BleServiceManager;
import app.zenvetra.PermissionSwitchHelper;
import app.viewmodel.CacheViewModel;
import app.util.AppLog;
import app.util.CommonUtils;
import app.util.ScanRecoveryHelper;
import app.viewmodel.ServiceViewModel;

import com.motorola.zenvetra.application.GlobalApp;
import com.motorola.zenvetra.ui.activities.ReadyForServiceActivity;
import com.motorola.zenvetra.ui.widgets.MainIconView;
import com.motorola.zenvetra.ui.widgets.RecyclerViewForScrollView;

import java.util.Arrays;
import java.util.List;

/**
 * Main screen showing paired devices, with a setup row for each missing permission or disabled
 * switch (Bluetooth, location, Wi-Fi). It listens for permission changes reported by
 * PermissionSwitchHelper.
 */
public class MainFragment extends BaseFragment implements
        PermissionSwitchHelper.PermissionListener {
    /**
     * Replaced by a new instance in onViewCreated; onStart, onStop and refreshUi use it without a
     * null check, so they rely on a view having been created first.
     */
    public PermissionSwitchHelper permissionHelper;
    /**
     * Set in onAttach, before any view exists, and read in onViewCreated, where its dao's
     * observeAll feeds the paired-device list.
     */
    public CacheViewModel viewModel;
    /**
     * Assigned at the end of onCreateView, only after every required view was found; onViewCreated
     * and refreshUi dereference it directly.
     */
    public DetailBinding binding;
    /**
     * Created in onViewCreated with the activity and set as binding.list's adapter, so a recreated
     * view gets a fresh adapter.
     */
    public PairedDeviceAdapter adapter;

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // Binds the layout's views; a missing view fails with its resource name.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(2131558459, container, false);
        // id is updated before each lookup, so when a view is missing it still holds that view's
        // ID and the exception below names the first absent view rather than the last one checked.
        int id = 2131362049;
        // Each lookup sits inside the previous one's null check, so the first missing view skips
        // every later lookup and falls through to the throw after the nested blocks.
        TextView titleText = root.findViewById(2131362049);
        if (titleText != null) {
            // Worked case: if titleText is found but subtitleText is not, id now holds 2131362050
            // and the exception names that resource.
            id = 2131362050;
            TextView subtitleText = root.findViewById(2131362050);
            if (subtitleText != null) {
                id = 2131362051;
                ConstraintLayout headerLayout = root.findViewById(2131362051);
                if (headerLayout != null) {
                    id = 2131362052;
                    TextView summaryText = root.findViewById(2131362052);
                    if (summaryText != null) {
                        id = 2131362053;
                        TextView statusText = root.findViewById(2131362053);
                        if (statusText != null) {
                            id = 2131362054;
                            ConstraintLayout bodyLayout = root.findViewById(2131362054);
                            if (bodyLayout != null) {
                                id = 2131362055;
                                // findViewById is generic, so the declared variable type is the
                                // cast target; a view of another class with this ID throws
                                // ClassCastException at this line, not the NullPointerException at
                                // the end.
                                CardView summaryCard = root.findViewById(2131362055);
                                if (summaryCard != null) {
                                    id = 2131362056;
                                    // Typed as plain View, so any view class with this ID passes.
                                    View divider = root.findViewById(2131362056);
                                    if (divider != null) {
                                        id = 2131362057;
                                        // MainIconView is a custom widget class; the layout
                                        // element with this ID must be that class or a subclass of
                                        // it.
                                        MainIconView mainIcon = root.findViewById(2131362057);
                                        if (mainIcon != null) {
                                            // The two copies of each ID, in the id assignment and
                                            // in findViewById, must stay equal or a missing view
                                            // is reported under the wrong name; the values skip
                                            // numbers here, so none can be derived from the one
                                            // before.
                                            id = 2131362063;
                                            // Guidelines only position other views and draw
                                            // nothing, yet both are required: a layout lacking
                                            // either fails here.
                                            Guideline guidelineStart = root.findViewById(2131362063);
                                            if (guidelineStart != null) {
                                                id = 2131362065;
                                                Guideline guidelineEnd = root.findViewById(2131362065);
                                                if (guidelineEnd != null) {
                                                    id = 2131362066;
                                                    TextView heading = root.findViewById(2131362066);
                                                    if (heading != null) {
                                                        id = 2131362067;
                                                        TextView infoText = root.findViewById(2131362067);
                                                        if (infoText != null) {
                                                            id = 2131362068;
                                                            ConstraintLayout infoLayout = root.findViewById(2131362068);
                                                            if (infoLayout != null) {
                                                                id = 2131362069;
                                                                TextView actionTitle = root.findViewById(2131362069);
                                                                if (actionTitle != null) {
                                                                    id = 2131362070;
                                                                    TextView actionText = root.findViewById(2131362070);
                                                                    if (actionText != null) {
                                                                        id = 2131362071;
                                                                        ConstraintLayout statusLayout = root.findViewById(2131362071);
                                                                        if (statusLayout != null) {
                                                                            id = 2131362072;
                                                                            TextView listHeading = root.findViewById(2131362072);
                                                                            if (listHeading != null) {
                                                                                id = 2131362073;
                                                                                TextView listSubtitle = root.findViewById(2131362073);
                                                                                if (listSubtitle != null) {
                                                                                    id = 2131362074;
                                                                                    CardView actionCard = root.findViewById(2131362074);
                                                                                    if (actionCard != null) {
                                                                                        id = 2131362075;
                                                                                        TextView footerLabel = root.findViewById(2131362075);
                                                                                        if (footerLabel != null) {
                                                                                            id = 2131362076;
                                                                                            TextView firstLabel = root.findViewById(2131362076);
                                                                                            if (firstLabel != null) {
                                                                                                id = 2131362077;
                                                                                                // The custom RecyclerViewForScrollView type is
                                                                                                // required for this ID, under the same cast rule as
                                                                                                // the other typed lookups.
                                                                                                RecyclerViewForScrollView list = root.findViewById(2131362077);
                                                                                                if (list != null) {
                                                                                                    id = 2131362078;
                                                                                                    ConstraintLayout listLayout = root.findViewById(2131362078);
                                                                                                    if (listLayout != null) {
                                                                                                        id = 2131362079;
                                                                                                        MainIconView firstIcon = root.findViewById(2131362079);
                                                                                                        if (firstIcon != null) {
                                                                                                            id = 2131362080;
                                                                                                            MainIconView secondIcon = root.findViewById(2131362080);
                                                                                                            if (secondIcon != null) {
                                                                                                                id = 2131362081;
                                                                                                                TextView secondLabel = root.findViewById(2131362081);
                                                                                                                if (secondLabel != null) {
                                                                                                                    id = 2131362082;
                                                                                                                    TextView thirdLabel = root.findViewById(2131362082);
                                                                                                                    if (thirdLabel != null) {
                                                                                                                        id = 2131362083;
                                                                                                                        ConstraintLayout actionLayout = root.findViewById(2131362083);
                                                                                                                        if (actionLayout != null) {
                                                                                                                            id = 2131362084;
                                                                                                                            TextView footerTitle = root.findViewById(2131362084);
                                                                                                                            if (footerTitle != null) {
                                                                                                                                id = 2131362085;
                                                                                                                                TextView footerDetail = root.findViewById(2131362085);
                                                                                                                                if (footerDetail != null) {
                                                                                                                                    id = 2131362086;
                                                                                                                                    TextView extraLabel1 = root.findViewById(2131362086);
                                                                                                                                    if (extraLabel1 != null) {
                                                                                                                                        id = 2131362087;
                                                                                                                                        TextView extraLabel2 = root.findViewById(2131362087);
                                                                                                                                        if (extraLabel2 != null) {
                                                                                                                                            id = 2131362088;
                                                                                                                                            // Last of the 34 lookups; when it succeeds id still
                                                                                                                                            // holds 2131362088 but is no longer read.
                                                                                                                                            ConstraintLayout footerLayout = root.findViewById(2131362088);
                                                                                                                                            // To add a view, nest one more id assignment and
                                                                                                                                            // null-checked lookup here and pass the view at the
                                                                                                                                            // matching position in the DetailBinding constructor
                                                                                                                                            // call, whose argument order must follow its
                                                                                                                                            // parameters.
                                                                                                                                            if (footerLayout != null) {
                                                                                                                                                // The binding is built only once every lookup has
                                                                                                                                                // returned a view. The layout's root must be a
                                                                                                                                                // ConstraintLayout, or this cast throws
                                                                                                                                                // ClassCastException.
                                                                                                                                                DetailBinding detailBinding = new DetailBinding((ConstraintLayout) root, titleText, subtitleText, headerLayout, summaryText, statusText, bodyLayout, summaryCard, divider, mainIcon, guidelineStart, guidelineEnd, heading, infoText, infoLayout, actionTitle, actionText, statusLayout, listHeading, listSubtitle, actionCard, footerLabel, firstLabel, list, listLayout, firstIcon, secondIcon, secondLabel, thirdLabel, actionLayout, footerTitle, footerDetail, extraLabel1, extraLabel2, footerLayout);
                                                                                                                                                // The field is written only on this path, so a
                                                                                                                                                // failed lookup leaves binding as it was before.
                                                                                                                                                binding = detailBinding;
                                                                                                                                                // The root, not the binding, goes back to the
                                                                                                                                                // fragment manager, which then passes it to
                                                                                                                                                // onViewCreated.
                                                                                                                                                return root;
                                                                                                                                            }
                                                                                                                                        }
                                                                                                                                    }
                                                                                                                                }
                                                                                                                            }
                                                                                                                        }
                                                                                                                    }
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // This is reached only when one of the lookups above returned null.
        throw new NullPointerException("Missing required view with ID: ".concat(root.getResources().getResourceName(id)));
    }

    @Override
    public void onAttach(Context context) {
        // super.onAttach runs first so the fragment is attached before getActivity() is used to
        // build the provider.
        super.onAttach(context);
        // Scoping to the activity means every fragment of the same activity that asks this
        // provider gets the same CacheViewModel instance. It is obtained here so it exists before
        // onViewCreated reads viewModel.dao.
        viewModel = new ViewModelProvider(this.getActivity(), ViewModelProvider.AndroidViewModelFactory.getInstance(this.getActivity().getApplication())).get(CacheViewModel.class);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only logs; the tag ReadyForMainFragment is shared by every lifecycle log in this class.
        AppLog.debug("ReadyForMainFragment", "onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared with the view so the fragment holds no views while it has none. Code that reads
        // binding must run between onCreateView and onDestroyView.
        this.binding = null;
    }

    /**
     * onDetach and onPause below add nothing beyond super.
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Reacts to the outcome of request code 100: every entry is logged, only the first decides
     * between the grant and the denial branch, and the setup rows are refreshed afterwards in
     * every case, a cancelled request with empty arrays included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppLog.debug("ReadyForMainFragment", "onRequestPermissionsResult requestCode:" + requestCode);
        // Only request code 100 is handled here; other codes get only the default handling from
        // super.
        if (requestCode == 100) {
            // The permissions and grantResults arrays come back with equal length, so index i is
            // valid for both.
            for (int i = 0; i < permissions.length; i++) {
                final String permission = permissions[i];
                // Results are logged as raw ints: 0 is PackageManager.PERMISSION_GRANTED and -1 is
                // PERMISSION_DENIED.
                AppLog.debug("ReadyForMainFragment", "onRequestPermissionsResult permission:" + permission + " result:" + grantResults[i]);
            }
            // If the request is cancelled, both arrays are empty and no grant or denial is acted
            // on, though the UI is still refreshed below.
            if (grantResults.length > 0) {
                // Only the first result decides which branch runs. Later entries are logged but do
                // not change the outcome.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Arrays.asList gives a List view of the array so contains can be used.
                    // Example: a request made with runtimeBluetoothPermissions returns its first
                    // entry as permissions[0], so contains is true; a location-only request makes
                    // it false and goes straight to the location check.
                    final List<String> runtimeBluetoothPermissions = Arrays.asList(PermissionSwitchHelper.runtimeBluetoothPermissions);
                    // BLE is started only when the first permission in this request is a runtime
                    // Bluetooth one and all runtime Bluetooth permissions are now held. Granting
                    // only some of them does not bind the service.
                    if (runtimeBluetoothPermissions.contains(permissions[0]) && CommonUtils.checkAllPermissions(this.getActivity(), PermissionSwitchHelper.runtimeBluetoothPermissions)) {
                        AppLog.debug("ReadyForMainFragment", "onRequestPermissionsResult start BLE");
                        // The BLE service is bound through the BleServiceManager instance obtained
                        // with the activity, before advertising is attempted on the next line.
                        BleServiceManager.getInstance(this.getActivity()).bindBleService();
                        // Runs right after binding with the same activity; whether anything is
                        // advertised is left to that method.
                        CommonUtils.startBleAdvertiseIfVisible(this.getActivity());
                    }
                    // This is checked whatever the first permission was, so scanning recovers once
                    // all location permissions are held, even when they were granted in an earlier
                    // request.
                    if (CommonUtils.checkAllPermissions(this.getActivity(), PermissionSwitchHelper.locationPermissions)) {
                        // Called on every granted result while all location permissions are held,
                        // including results for requests unrelated to location.
                        ScanRecoveryHelper.getInstance().recoverScan();
                    }
                } else {
                    // Only the first permission is tested for a rationale, just as the grant
                    // branch looks only at entry 0.
                    final String permission = permissions[0];
                    // After a denial, false means the system will not show the request dialog
                    // again, so the user is sent to the app's settings page, where the permission
                    // can still be granted.
                    if (!shouldShowRequestPermissionRationale(permission)) {
                        // The refresh below still runs right after this, and onResume refreshes
                        // again when the user returns from settings.
                        CommonUtils.openAppDetailsSettings(this.getActivity());
                    }
                }
            }
            // Runs after a grant, a denial and a cancelled request alike, so the setup rows always
            // match the current permission state.
            refreshUi();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume also follows a return from the app settings page opened after a denial, so a
        // permission granted there shows up here.
        AppLog.debug("ReadyForMainFragment", "onResume");
        // Rerun on every resume so changes made in system settings while the fragment was paused
        // show up on return.
        refreshUi();
    }

    /**
     * Registers the helper's Bluetooth, location and Wi-Fi receivers so state changes reach the
     * helper while the fragment is started; onStop undoes each registration.
     */
    @Override
    public void onStart() {
        super.onStart();
        AppLog.debug("ReadyForMainFragment", "onStart");
        // permissionHelper is created in onViewCreated, which runs before onStart, so it is
        // non-null here.
        PermissionSwitchHelper helper = this.permissionHelper;
        // The three receivers are fields of the helper, so the ones registered here belong to the
        // helper made by the latest onViewCreated.
        PermissionSwitchHelper.BluetoothReceiver bluetoothReceiver = helper.bluetoothReceiver;
        // The registered flag keeps a receiver from being registered twice if onStart runs again
        // without a matching onStop.
        if (bluetoothReceiver.registered.get()) {
            AppLog.debug("PermissionSwitchHelper", "BT already register ");
        } else {
            bluetoothReceiver.registered.set(true);
            IntentFilter filter = new IntentFilter();
            // This is the value of BluetoothAdapter.ACTION_STATE_CHANGED.
            filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            // Registered on the helper's context, the activity, so onStop must unregister on that
            // same context.
            helper.context.registerReceiver(bluetoothReceiver, filter);
        }
        // Location and Wi-Fi repeat the check, set and register steps, each with its own flag, so
        // one receiver's state never affects another's.
        PermissionSwitchHelper.LocationReceiver locationReceiver = helper.locationReceiver;
        if (locationReceiver.registered.get()) {
            AppLog.debug("PermissionSwitchHelper", "loc already register ");
        } else {
            // The filter below is built with the one-action IntentFilter constructor, which has
            // the same effect as an empty filter plus addAction.
            locationReceiver.registered.set(true);
            // This is the value of LocationManager.MODE_CHANGED_ACTION.
            helper.context.registerReceiver(locationReceiver, new IntentFilter("android.location.MODE_CHANGED"));
        }
        PermissionSwitchHelper.WifiReceiver wifiReceiver = helper.wifiReceiver;
        if (wifiReceiver.registered.get()) {
            AppLog.debug("PermissionSwitchHelper", "wifi already register ");
        } else {
            wifiReceiver.registered.set(true);
            IntentFilter filter = new IntentFilter();
            // This is the value of WifiManager.WIFI_STATE_CHANGED_ACTION.
            filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            helper.context.registerReceiver(wifiReceiver, filter);
        }
    }

    /**
     * Mirrors onStart receiver by receiver, so the receivers are registered only between onStart
     * and onStop.
     */
    @Override
    public void onStop() {
        super.onStop();
        AppLog.debug("ReadyForMainFragment", "onStop");
        // onStop always runs before onDestroyView, so these receivers are unregistered before a
        // recreated view replaces permissionHelper with a new helper.
        PermissionSwitchHelper helper = this.permissionHelper;
        PermissionSwitchHelper.BluetoothReceiver bluetoothReceiver = helper.bluetoothReceiver;
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. The flag skips that call and is cleared first, so the next onStart registers
        // the receiver again.
        if (!bluetoothReceiver.registered.get()) {
            AppLog.debug("PermissionSwitchHelper", "BT already unregister");
        } else {
            bluetoothReceiver.registered.set(false);
            // unregisterReceiver must be called on the context used in onStart, which is this same
            // helper.context.
            helper.context.unregisterReceiver(bluetoothReceiver);
        }
        PermissionSwitchHelper.LocationReceiver locationReceiver = helper.locationReceiver;
        if (!locationReceiver.registered.get()) {
            AppLog.debug("PermissionSwitchHelper", "loc already unregister");
        } else {
            locationReceiver.registered.set(false);
            helper.context.unregisterReceiver(locationReceiver);
        }
        PermissionSwitchHelper.WifiReceiver wifiReceiver = helper.wifiReceiver;
        if (!wifiReceiver.registered.get()) {
            AppLog.debug("PermissionSwitchHelper", "wifi already unregister");
        } else {
            wifiReceiver.registered.set(false);
            helper.context.unregisterReceiver(wifiReceiver);
        }
    }

    /**
     * Wires the view returned by onCreateView: the helper and its listener, the three service
     * entries, the paired-device list with divider and selection callback, the LiveData observers
     * and the setup-row buttons.
     */
    @Override // androidx.fragment.app.Fragment
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new helper is made each time the view is created. It is built from the activity and
        // holds the context used for registering receivers and checking permissions.
        this.permissionHelper = new PermissionSwitchHelper(getActivity());
        // binding is non-null here because onCreateView assigns it before returning the view this
        // call receives.
        binding.rdpEntry.setOnClickListener(new OpenRdpServiceClickListener(this));
        binding.hotspotItem.setOnClickListener(new OpenHotspotServiceClickListener(this));
        binding.floatToolTile.setOnClickListener(new OpenFloatToolClickListener(this));
        // The helper reports back to this fragment through PermissionListener.
        this.permissionHelper.listener = this;

        adapter = new PairedDeviceAdapter(getActivity());
        binding.list.setAdapter(adapter);
        // The orientation value 1 is DividerItemDecoration.VERTICAL, so a divider is drawn between
        // rows of a vertical list.
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), 1);
        Drawable drawable = getResources().getDrawable(2131230991);
        // A null drawable is rejected here, before it reaches setDrawable.
        if (drawable == null) {
            throw new IllegalArgumentException("Drawable cannot be null.");
        }
        itemDecoration.setDrawable(drawable);
        // Added once per view creation; the list is newly inflated each time, so dividers do not
        // pile up across recreations.
        binding.list.addItemDecoration(itemDecoration);

        // The adapter passes device selections back to this fragment through this callback.
        adapter.listener = new DeviceSelectCallback(this);

        // Observers are tied to the view's lifecycle, so they stop when the view is destroyed,
        // which is also when binding is cleared.
        viewModel.dao.observeAll().observe(this.getViewLifecycleOwner(), new PairedDeviceObserver(this));
        // The service states live in the application-wide ServiceViewModel that the service
        // helpers post to.
        ServiceViewModel serviceViewModel = new ViewModelProvider((GlobalApp) getActivity().getApplication(), ViewModelProvider.AndroidViewModelFactory.getInstance(getActivity().getApplication())).get(ServiceViewModel.class);
        // Observing with the view lifecycle owner delivers the latest value, if one was set, once
        // the view is at least started, so these observers can fire on a new view without any new
        // post.
        serviceViewModel.progressLiveData.observe(getViewLifecycleOwner(), new RdpStateObserver(this));
        // resultLiveData and fileNamesLiveData follow the same lifecycle rule, each with its own
        // observer holding this fragment.
        serviceViewModel.resultLiveData.observe(getViewLifecycleOwner(), new HotspotStateObserver(this));
        serviceViewModel.fileNamesLiveData.observe(getViewLifecycleOwner(), new ClipboardObserver(this));

        // Each setup row gets its own click handler, so a tap acts only on the permission or
        // switch that row stands for.
        binding.btPermissionButton.setOnClickListener(new BluetoothPermissionClickListener(this));
        binding.locationPermissionButton.setOnClickListener(new LocationPermissionClickListener(this));
        binding.storagePermissionButton.setOnClickListener(new StoragePermissionClickListener(this));
        binding.notificationButton.setOnClickListener(new NotificationPermissionClickListener(this));
        binding.btEnableButton.setOnClickListener(new BluetoothEnableClickListener(this));
        binding.locationSettingsButton.setOnClickListener(new LocationSettingsClickListener(this));
        binding.wifiSettingsButton.setOnClickListener(new WifiSettingsClickListener(this));

    }

    // Shows the setup rows for missing permissions or disabled switches, or the main content when all are ready.
    public final void refreshUi() {
        // Every check reads live system state, so the outcome depends only on the moment this
        // runs, not on earlier calls.
        AppLog.debug("ReadyForMainFragment", " refreshMainUi");
        // All three permission checks must pass. Each one also controls its own row below:
        // btPermissionRow, locationPermissionRow and storageRow.
        boolean allPerGrant = this.permissionHelper.hasRequiredPermissions()
                && CommonUtils.isPermissionGranted(this.permissionHelper.context, Manifest.permission.ACCESS_FINE_LOCATION)
                && CommonUtils.hasRequiredPermissions(this.permissionHelper.context);
        LocationManager locationManager = this.permissionHelper.locationManager;
        // A missing LocationManager or a missing Bluetooth adapter counts as switched off, so a
        // device without one never reaches the ready state.
        boolean allSwitchEnabled = (locationManager == null ? false : locationManager.isLocationEnabled())
                && (BluetoothAdapter.getDefaultAdapter() != null ? BluetoothAdapter.getDefaultAdapter().isEnabled() : false)
                && this.permissionHelper.wifiManager.isWifiEnabled();
        // Both flags are logged under the PermissionSwitchHelper tag rather than this fragment's.
        AppLog.debug("PermissionSwitchHelper", "allPerGrand:" + allPerGrant + " allSwitchEnabled:" + allSwitchEnabled);
        // Ready state: the setup list is hidden and the divider shown. notificationCard stays visible
        // only while notification permissions are missing.
        if (allPerGrant && allSwitchEnabled) {
            binding.setupList.setVisibility(View.GONE);
            // Divider visibility is the inverse of setupList's on both paths: shown when ready,
            // GONE otherwise.
            binding.divider.setVisibility(View.VISIBLE);
            FrameLayout frameLayout = binding.notificationCard;
            final boolean allGranted;
            // Before API 33 (TIRAMISU), notifications need no runtime permission, so they count as
            // granted and the card stays hidden.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Example: on API 33 or later with notification permission not yet granted,
                // allGranted is false and notificationCard shows even though the setup list is
                // hidden.
                allGranted = CommonUtils.checkAllPermissions(this.permissionHelper.context, PermissionSwitchHelper.notificationPermissions);
            } else {
                allGranted = true;
            }
            frameLayout.setVisibility(allGranted ? View.GONE : View.VISIBLE);
            // The return skips the per-row updates below, so each row keeps whatever visibility
            // the last not-ready pass gave it.
            return;
        }
        // Not ready: each row below is visible only while its own condition is unmet. For example,
        // with every permission granted and only Wi-Fi off, wifiOffRow is the only row shown.
        binding.setupList.setVisibility(View.VISIBLE);
        binding.divider.setVisibility(View.GONE);
        // Each row reruns its own check instead of reusing allPerGrant, which only says whether
        // all three passed.
        binding.btPermissionRow.setVisibility(this.permissionHelper.hasRequiredPermissions() ? View.GONE : View.VISIBLE);
        binding.locationPermissionRow.setVisibility(CommonUtils.isPermissionGranted(this.permissionHelper.context, Manifest.permission.ACCESS_FINE_LOCATION) ? View.GONE : View.VISIBLE);
        // Example: with hasRequiredPermissions and fine location granted but
        // CommonUtils.hasRequiredPermissions false, storageRow is the only one of these three rows
        // shown.
        binding.storageRow.setVisibility(CommonUtils.hasRequiredPermissions(this.permissionHelper.context) ? View.GONE : View.VISIBLE);
        ConstraintLayout constraintLayout = binding.btOffRow;
        final boolean isBtOff;
        // The Bluetooth-off row appears only after the permissions checked by
        // hasRequiredPermissions are held. While they are missing, isBtOff stays false and
        // btPermissionRow asks for those permissions instead, so both rows never show at once.
        if (this.permissionHelper.hasRequiredPermissions()) {
            // Example: permissions held and no default adapter gives isBtOff true, so btOffRow
            // shows, consistent with the ready check that also treats a missing adapter as off.
            isBtOff = !(BluetoothAdapter.getDefaultAdapter() != null ? BluetoothAdapter.getDefaultAdapter().isEnabled() : false);
        } else {
            isBtOff = false;
        }
        constraintLayout.setVisibility(isBtOff ? View.VISIBLE : View.GONE);
        // Read afresh from the helper rather than reusing locationManager from the ready check
        // above.
        LocationManager currentLocationManager = this.permissionHelper.locationManager;
        // As in the ready check, a missing LocationManager is treated as location off, so this row
        // shows.
        binding.locationOffRow.setVisibility((currentLocationManager == null ? false : currentLocationManager.isLocationEnabled()) ? View.GONE : View.VISIBLE);
        // As in the ready check, wifiManager is dereferenced directly, so it must be non-null
        // here.
        binding.wifiOffRow.setVisibility(this.permissionHelper.wifiManager.isWifiEnabled() ? View.GONE : View.VISIBLE);
    }

    /**
     * The requested service is passed to ReadyForServiceActivity as the int extra "service_type".
     */
    public final void openService(int serviceType) {
        // getActivity() must be non-null, so this only works while the fragment is attached.
        Intent intent = new Intent(getActivity(), ReadyForServiceActivity.class);
        // The key is the same "service_type" string that app.device.connect.ui.BaseFragment reads
        // from its fragment arguments.
        intent.putExtra("service_type", serviceType);
        // Started through the fragment, which goes through its host; the new activity receives
        // only this one extra.
        startActivity(intent);
    }
}
