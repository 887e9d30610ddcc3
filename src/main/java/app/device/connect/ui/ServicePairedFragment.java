/*
 * Shows a QR code built from connection info for the fragment's serviceType, and keeps it fresh
 * from three sources. Wi-Fi Direct, BLE and mDNS listener callbacks are registered in onStart and
 * removed in onStop. A one-minute timer on refreshHandler runs while the QR card is shown. Each
 * source calls refreshQrCode, which asks the websocket manager for server info asynchronously and
 * paints an empty placeholder when nothing has been encoded yet. updateQrBitmap turns qrContent
 * into the image. binding lives from onCreateView to onDestroyView, and both methods skip their
 * work while it is null. onResume also shows or hides the overlay-permission card.
 */
package app.device.connect.ui;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.FragmentActivity;

import com.freerdp.freerdpcore.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.motorola.zenvetra.connectivity.MotoWebSocketManager;
import com.motorola.zenvetra.connectivity.MotoWifiDirectMgr;

import app.device.BleServiceManager;
import app.ui.binding.EditBinding;
import app.mdns.gatt.MdnsManager;
import app.connectivity.WebSocketServerStarter;
import app.util.AppLog;
import app.util.ServerInfoJsonCallback;
import app.util.WifiCredentialsJsonCallback;

import java.util.Hashtable;

public class ServicePairedFragment extends BaseFragment implements MotoWifiDirectMgr.WfdNameListener, BleServiceManager.ConnectionListener, MdnsManager.NetworkStatusListener {
    public static final int INITIAL_STATE = 0;
    /**
     * Non-null only between onCreateView and onDestroyView; every view access goes through it.
     */
    public EditBinding binding;
    /**
     * Last bitmap set on the image view; null when content was empty or encoding failed.
     */
    public Bitmap qrBitmap;
    /**
     * Text encoded into the QR image: null before any refresh, "" while the placeholder is shown.
     */
    public String qrContent;
    /**
     * Created in onCreate; carries message 100, the one-minute refresh tick.
     */
    public Handler refreshHandler;

    @Override
    public void onWfdNameChanged(String name) {
        AppLog.debug("ServicePairedFragment", "onWfdChange");
        this.refreshQrCode();
    }

    @Override
    public void onChanged() {
        AppLog.debug("ServicePairedFragment", "onWifiStateChanged");
        this.refreshQrCode();
    }

    @Override
    public void onReady() {
        AppLog.debug("ServicePairedFragment", "onDeviceChanged");
        this.refreshQrCode();
    }

    /**
     * Renders qrContent as a black-on-white square sized to the image view and sets it on that
     * view. Empty content or a failed encode sets a null bitmap, which clears the image.
     */
    public final void updateQrBitmap() {
        // Late callbacks can arrive after onDestroyView has nulled binding, so this guard avoids
        // touching a dead view.
        if(this.binding == null || this.binding.icon == null) {
            AppLog.warn("ServicePairedFragment", "updateImageBitmap after view is destroyed ignore");
        }
        else {
            int width = 0;
            ImageView imageView = this.binding.icon;
            if(imageView != null) {
                width = imageView.getWidth();
            }

            // Falls back to the default size before the view has been laid out
            if(width <= 0) {
                width = ((int)this.getResources().getDimension(R.dimen.dp_170));
            }

            AppLog.debug("ServicePairedFragment", "Qr width:" + width + " deleteWhite:true");
            Bitmap bitmap = null;
            // With empty content, encoding is skipped and bitmap stays null, so the placeholder
            // shows as a blank image.
            if(!TextUtils.isEmpty(this.qrContent) && width >= 0) {
                try {
                    // Hints ask for UTF-8 text, the lowest error-correction level and a one-module
                    // quiet zone.
                    Hashtable hints = new Hashtable();
                    if(!TextUtils.isEmpty("UTF-8")) {
                        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                    }

                    if(!TextUtils.isEmpty("L")) {
                        hints.put(EncodeHintType.ERROR_CORRECTION, "L");
                    }

                    if(!TextUtils.isEmpty("1")) {
                        hints.put(EncodeHintType.MARGIN, "1");
                    }

                    // The encoded matrix goes through trimWhiteBorder, so the final bitmap size
                    // comes from the returned matrix, not from width.
                    BitMatrix bitMatrix = b.y.ReadyForCapabilityUtils.trimWhiteBorder(new QRCodeWriter().encode(this.qrContent, BarcodeFormat.QR_CODE, width, width, hints));
                    int matrixWidth = bitMatrix.getWidth();
                    int matrixHeight = bitMatrix.getHeight();
                    // Row-major pixel buffer: module (x=5, y=2) in a 170-wide matrix lands at
                    // index 2*170+5 = 345.
                    int[] pixels = new int[matrixWidth * matrixHeight];
                    int i;
                    for(i = 0; i < matrixHeight; ++i) {
                        for(int j = 0; j < matrixWidth; ++j) {
                            // BitMatrix.get takes (x, y), so j is the column and i the row.
                            if(bitMatrix.get(j, i)) {
                                pixels[i * matrixWidth + j] = Color.BLACK;
                            }
                            else {
                                pixels[i * matrixWidth + j] = Color.WHITE;
                            }
                        }
                    }

                    // ARGB_8888 holds the opaque black and white values written above.
                    bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
                    bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
                }
                catch(WriterException e) {
                    e.printStackTrace();
                }
            }

            this.qrBitmap = bitmap;
            this.binding.icon.setImageBitmap(bitmap);
        }
    }

    /**
     * Does nothing without an attached activity or a live binding. The server request finishes
     * later on another path, so the qrContent check below sees the value from before this call's
     * answer.
     */
    public final void refreshQrCode() {
        AppLog.debug("ServicePairedFragment", "updateQRCode");
        if(this.getActivity() != null) {
            if(this.binding == null) {
            }
            else {
                // The application context is handed to the callbacks so they do not hold the
                // activity.
                Application application = this.getActivity().getApplication();
                boolean needsPlaceholder = true;
                // Type 1 starts a websocket server task on the manager's executor. Type 13 asks
                // for server info with a Wi-Fi credentials callback. Any other type sends no
                // request but may still get the placeholder.
                if(this.serviceType == 1) {
                    ConnectionInfoPostCallback refreshAction = new ConnectionInfoPostCallback(this, application);
                    MotoWebSocketManager manager = MotoWebSocketManager.getInstance(application);
                    ServerInfoJsonCallback callback = new ServerInfoJsonCallback(application, refreshAction);
                    manager.executor.execute(new WebSocketServerStarter(manager, 1, callback));
                }
                else if(this.serviceType == 13) {
                    ConnectionInfoCallback wifiRefreshAction = new ConnectionInfoCallback(this, application);
                    MotoWebSocketManager.getInstance(application).requestServerInfo(13, new WifiCredentialsJsonCallback(application, wifiRefreshAction));
                }

                // Any earlier value, even the "" placeholder, counts as present. Example: first
                // call with null sets "" and clears the image. A second call sees "" and leaves
                // the image alone.
                if(this.qrContent != null) {
                    needsPlaceholder = false;
                }

                // Shows an empty code until the first server answer arrives
                if(needsPlaceholder) {
                    this.qrContent = "";
                    this.updateQrBitmap();
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound to the main looper, so handleMessage and the refresh it triggers run on the UI
        // thread. onViewCreated and onResume use it, so it must exist before them.
        this.refreshHandler = new QrRefreshHandler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment framework adds the returned root to the
        // container.
        View view = inflater.inflate(2131558463, container, false);
        // Binds the layout's views; a missing required view fails with its resource name
        int missingId = 2131362089;
        // missingId is set to each required ID just before that ID is looked up. On failure, it
        // names the first view that was absent.
        View childView = view.findViewById(2131362089);
        if(childView != null) {
            missingId = 2131362090;
            TextView firstText = view.findViewById(2131362090);

            if(firstText != null) {
                missingId = 2131362091;
                TextView secondText = view.findViewById(2131362091);

                if(secondText != null) {
                    // These guidelines and the layout looked up further down without a check may
                    // be null; the binding accepts them as they are.
                    Guideline firstGuideline = view.findViewById(2131362092);
                    Guideline secondGuideline = view.findViewById(2131362093);
                    Guideline thirdGuideline = view.findViewById(2131362094);
                    Guideline fourthGuideline = view.findViewById(2131362095);
                    Guideline fifthGuideline = view.findViewById(2131362096);
                    Guideline sixthGuideline = view.findViewById(2131362097);
                    missingId = 2131362098;
                    Guideline seventhGuideline = view.findViewById(2131362098);

                    if(seventhGuideline != null) {
                        Guideline eighthGuideline = view.findViewById(2131362099);
                        Guideline ninthGuideline = view.findViewById(2131362100);
                        missingId = 2131362101;
                        TextView thirdText = view.findViewById(2131362101);

                        if(thirdText != null) {
                            missingId = 2131362102;
                            EditText firstEditText = view.findViewById(2131362102);

                            if(firstEditText != null) {
                                missingId = 2131362103;
                                TextView fourthText = view.findViewById(2131362103);

                                if(fourthText != null) {
                                    missingId = 2131362104;
                                    TextView fifthText = view.findViewById(2131362104);

                                    if(fifthText != null) {
                                        missingId = 2131362105;
                                        ConstraintLayout firstLayout = view.findViewById(2131362105);

                                        if(firstLayout != null) {
                                            missingId = 2131362106;
                                            EditText secondEditText = view.findViewById(2131362106);

                                            if(secondEditText != null) {
                                                missingId = 2131362107;
                                                TextView sixthText = view.findViewById(2131362107);

                                                if(sixthText != null) {
                                                    missingId = 2131362108;
                                                    TextView seventhText = view.findViewById(2131362108);

                                                    if(seventhText != null) {
                                                        ConstraintLayout secondLayout = view.findViewById(2131362109);
                                                        missingId = 2131362110;
                                                        ConstraintLayout thirdLayout = view.findViewById(2131362110);

                                                        if(thirdLayout != null) {
                                                            missingId = 2131362111;
                                                            TextView eighthText = view.findViewById(2131362111);

                                                            if(eighthText != null) {
                                                                missingId = 2131362112;
                                                                ConstraintLayout fourthLayout = view.findViewById(2131362112);

                                                                if(fourthLayout != null) {
                                                                    missingId = 2131362113;
                                                                    ImageView imageView = view.findViewById(2131362113);

                                                                    if(imageView != null) {
                                                                        missingId = 2131362114;
                                                                        CardView cardView = view.findViewById(2131362114);

                                                                        if(cardView != null) {
                                                                            missingId = 2131362115;
                                                                            TextView ninthText = view.findViewById(2131362115);

                                                                            if(ninthText != null) {
                                                                                missingId = 2131362116;
                                                                                TextView tenthText = view.findViewById(2131362116);

                                                                                if(tenthText != null) {
                                                                                    // The inflated root must be a ConstraintLayout. The
                                                                                    // constructor arguments must stay in the order
                                                                                    // EditBinding's constructor expects.
                                                                                    ConstraintLayout rootLayout = (ConstraintLayout)view;
                                                                                    this.binding = new EditBinding(rootLayout, childView, firstText, secondText,
                                                                                            firstGuideline, secondGuideline, thirdGuideline, fourthGuideline,
                                                                                            fifthGuideline, sixthGuideline, seventhGuideline, eighthGuideline,
                                                                                            ninthGuideline, thirdText, firstEditText, fourthText, fifthText,
                                                                                            firstLayout, secondEditText, sixthText, seventhText, secondLayout,
                                                                                            thirdLayout, eighthText, fourthLayout, imageView, cardView,
                                                                                            ninthText, tenthText);
                                                                                    return rootLayout;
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

        // Reached only when a required lookup returned null, with missingId holding that view's
        // ID.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(missingId)));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.debug("ServicePairedFragment", "onDestroy");
        // Clearing every pending message stops the timer from calling back into a destroyed
        // fragment.
        this.refreshHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the binding makes refreshQrCode and updateQrBitmap ignore callbacks that arrive
        // after the view is gone.
        this.binding = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the one-minute refresh while the fragment is not in front. onResume restarts it if
        // the card is visible.
        this.refreshHandler.removeMessages(100);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug("ServicePairedFragment", "onResume");
        // Only when the card is showing does it refresh now and restart the
        // timer. Removing message 100 first keeps at most one of them queued.
        if(this.binding.card.getVisibility() == View.VISIBLE) {
            this.refreshQrCode();
            this.refreshHandler.removeMessages(100);
            this.refreshHandler.sendEmptyMessageDelayed(100, 60000L);
        }

        FragmentActivity activity = this.getActivity();
        // With overlay permission granted, the permission card is hidden, the
        // divider is shown, and the titles are left unchanged.
        if(Settings.canDrawOverlays(activity)) {
            this.binding.permissionCard.setVisibility(View.GONE);
            this.binding.divider.setVisibility(View.VISIBLE);
            return;
        }

        // Type 1 gets one title and action pair. Every other type, 13 included, gets the other
        // pair.
        if(this.serviceType == 1) {
            this.binding.permissionTitle.setText(2131820803);
            this.binding.permissionAction.setText(2131820802);
        }
        else {
            this.binding.permissionTitle.setText(2131820790);
            this.binding.permissionAction.setText(2131820789);
        }

        // Without overlay permission, the card asking for it is shown and the divider hidden, the
        // reverse of the branch above.
        this.binding.permissionCard.setVisibility(View.VISIBLE);
        this.binding.divider.setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        AppLog.debug("ServicePairedFragment", "onStart");
        // Registration here and removal in onStop limit the refresh callbacks to the started
        // state.
        MotoWifiDirectMgr.getInstance(this.getActivity()).listeners.add(this);
        BleServiceManager bleServiceManager = BleServiceManager.getInstance(this.getActivity());
        // The BLE list is locked and checked for this fragment before adding, so repeated starts
        // do not register it twice. The other two lists are added to directly.
        synchronized(bleServiceManager.listeners) {
            if(!bleServiceManager.listeners.contains(this)) {
                bleServiceManager.listeners.add(this);
            }
        }
        // Network status changes from mDNS also reach onChanged-style callbacks and refresh the
        // code.
        MdnsManager.getInstance(this.getActivity()).changeListeners.add(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        AppLog.debug("ServicePairedFragment", "onStop");
        MotoWifiDirectMgr.getInstance(this.getActivity()).listeners.remove(this);
        BleServiceManager bleServiceManager = BleServiceManager.getInstance(this.getActivity());
        synchronized(bleServiceManager.listeners) {
            // Removed under the same lock used for adding in onStart.
            bleServiceManager.listeners.remove(this);
        }
        MdnsManager.getInstance(this.getActivity()).changeListeners.remove(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppLog.debug("ServicePairedFragment", "serviceType:" + this.serviceType);
        // Footer text is set only for types 1 and 13; other types keep the layout's text.
        if(this.serviceType == 1) {
            this.binding.footerText.setText(2131820798);
        }
        else if(this.serviceType == 13) {
            this.binding.footerText.setText(2131820796);
        }

        // Both tabs are hidden, but they still get click listeners below.
        this.binding.deviceTab.setVisibility(View.GONE);
        this.binding.qrTab.setVisibility(View.GONE);
        // pageIndex is set to 1 just above the check below. That check then shows the card,
        // hides the input layout and starts the one-minute refresh.
        this.viewModel.pageIndex = 1;
        this.binding.deviceTab.setOnClickListener(new ShowDeviceTabClickListener(this));
        this.binding.stateText.setOnClickListener(new ToastClickListener(this));
        this.binding.qrTab.setOnClickListener(new ShowQrTabClickListener(this));
        // Page 0 would show the input layout and hide the card.
        if(this.viewModel.pageIndex == 0) {
            this.binding.deviceTab.setSelected(true);
            this.binding.inputLayout.setVisibility(View.VISIBLE);
            this.binding.card.setVisibility(View.GONE);
        }
        else {
            this.binding.qrTab.setSelected(true);
            this.binding.inputLayout.setVisibility(View.GONE);
            this.binding.card.setVisibility(View.VISIBLE);
            // Removing message 100 first keeps only one tick queued if onViewCreated runs again.
            this.refreshHandler.removeMessages(100);
            this.refreshHandler.sendEmptyMessageDelayed(100, 60000L);
        }

        // The permission card's action button gets a handler that opens overlay settings for this
        // fragment.
        this.binding.permissionAction.setOnClickListener(new PairedOverlaySettingsClickListener(this));
    }

    // Regenerates the QR code every minute while message 100 keeps being rescheduled
    public class QrRefreshHandler extends Handler {
        public QrRefreshHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            // Other message codes are ignored.
            if(message.what == 100) {
                AppLog.debug("ServicePairedFragment", "MSG_UPDATE_QR_CODE");
                ServicePairedFragment fragment = ServicePairedFragment.this;
                // refreshQrCode does its own activity and binding checks, so a tick after the view
                // is gone does nothing visible.
                fragment.refreshQrCode();
                // Each tick queues the next one 60000 ms (one minute) later, so the loop runs
                // until onPause or onDestroy removes message 100.
                ServicePairedFragment.this.refreshHandler.sendEmptyMessageDelayed(100, 60000L);
            }
        }
    }
}
