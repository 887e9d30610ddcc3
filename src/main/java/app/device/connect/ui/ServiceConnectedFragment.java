/*
 * Shows the connected-device screen for the service type held by BaseFragment. Type 1 uses the
 * timer inside timerIcon and hides statusLayout; type 13 uses binding.timer and hides
 * detailLayout. In both cases the timer base comes from a start time kept in viewModel, so it
 * outlives the view. bindDevice shows the device taken from the matching helper singleton, and
 * LiveData observers tied to the view lifecycle update the screen. The disconnect button is wired
 * for every type, and ConnectedActionListener decides what a click does.
 */
package app.device.connect.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import app.ui.binding.ConnectedDeviceBinding;
import app.connect.service.HotspotServiceHelper;
import app.connect.service.RdpServiceHelper;
import app.util.AppLog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.bumptech.glide.load.resource.gif.GifOptions;
import com.bumptech.glide.request.RequestOptions;
import com.motorola.zenvetra.R;
import com.motorola.zenvetra.beans.DeviceBean;
import com.motorola.zenvetra.ui.widgets.ConnectedIconView;
import com.motorola.zenvetra.ui.widgets.FormatChronometer;

public class ServiceConnectedFragment extends BaseFragment {
    /**
     * Set in onCreateView and cleared in onDestroyView. onViewCreated and bindDevice both read it,
     * so both need a live view.
     */
    public ConnectedDeviceBinding binding;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(2131558461, container, false);
        // The first four guidelines are fetched without null checks and may be null. The required
        // views are checked inside the labelled block.
        Guideline guideline1 = (Guideline) root.findViewById(2131362014);
        Guideline guideline2 = (Guideline) root.findViewById(2131362015);
        Guideline guideline3 = (Guideline) root.findViewById(2131362016);
        Guideline guideline4 = (Guideline) root.findViewById(2131362017);
        // Records the id being looked up, so a break out of the block can name the missing view in
        // the thrown exception.
        int missingId;
        missing:
        {
            missingId = 2131362018;
            TextView textView1 = (TextView) root.findViewById(missingId);
            if (textView1 == null) {
                break missing;
            }
            missingId = 2131362019;
            ImageView imageView = (ImageView) root.findViewById(missingId);
            if (imageView == null) {
                break missing;
            }
            missingId = 2131362020;
            ConstraintLayout constraintLayout1 = (ConstraintLayout) root.findViewById(missingId);
            if (constraintLayout1 == null) {
                break missing;
            }
            missingId = 2131362021;
            TextView textView2 = (TextView) root.findViewById(missingId);
            if (textView2 == null) {
                break missing;
            }
            missingId = 2131362022;
            FormatChronometer chronometer = (FormatChronometer) root.findViewById(missingId);
            if (chronometer == null) {
                break missing;
            }
            missingId = 2131362023;
            ConstraintLayout constraintLayout2 = (ConstraintLayout) root.findViewById(missingId);
            if (constraintLayout2 == null) {
                break missing;
            }
            missingId = 2131362024;
            ConnectedIconView iconView1 = (ConnectedIconView) root.findViewById(missingId);
            if (iconView1 == null) {
                break missing;
            }
            missingId = 2131362025;
            ConnectedIconView iconView2 = (ConnectedIconView) root.findViewById(missingId);
            if (iconView2 == null) {
                break missing;
            }
            missingId = 2131362026;
            ConnectedIconView iconView3 = (ConnectedIconView) root.findViewById(missingId);
            if (iconView3 == null) {
                break missing;
            }
            missingId = 2131362027;
            TextView textView3 = (TextView) root.findViewById(missingId);
            if (textView3 == null) {
                break missing;
            }
            missingId = 2131362028;
            ConstraintLayout constraintLayout3 = (ConstraintLayout) root.findViewById(missingId);
            if (constraintLayout3 == null) {
                break missing;
            }
            missingId = 2131362029;
            CardView cardView = (CardView) root.findViewById(missingId);
            if (cardView == null) {
                break missing;
            }
            missingId = 2131362058;
            Guideline guideline5 = (Guideline) root.findViewById(missingId);
            if (guideline5 == null) {
                break missing;
            }
            // Guidelines 6 to 8 and 10 are unchecked like the first four; only guideline5 and
            // guideline9 among the guidelines must exist.
            Guideline guideline6 = (Guideline) root.findViewById(2131362059);
            Guideline guideline7 = (Guideline) root.findViewById(2131362060);
            Guideline guideline8 = (Guideline) root.findViewById(2131362061);
            missingId = 2131362062;
            Guideline guideline9 = (Guideline) root.findViewById(missingId);
            if (guideline9 == null) {
                break missing;
            }
            Guideline guideline10 = (Guideline) root.findViewById(2131362064);
            // Built only when every required view was found, from the root and twenty-two views in
            // the constructor's fixed order.
            binding = new ConnectedDeviceBinding(root, guideline1, guideline2, guideline3, guideline4,
                    textView1, imageView, constraintLayout1, textView2, chronometer, constraintLayout2,
                    iconView1, iconView2, iconView3, textView3, constraintLayout3, cardView,
                    guideline5, guideline6, guideline7, guideline8, guideline9, guideline10);
            return root;
        }
        // Reached only via a break. getResourceName turns the recorded id into a readable name for
        // the failure message.
        String resourceName = root.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 1: rdp service, 13: system proxy service
        int serviceType = this.serviceType;
        // Any type other than 1 or 13 skips both branches, leaving both layouts visible, no timer
        // started and no observers registered.
        if (serviceType == 1) {
            // INVISIBLE rather than GONE keeps statusLayout taking up its space while hidden.
            binding.statusLayout.setVisibility(View.INVISIBLE);
            ConnectedIconView timerIcon = binding.timerIcon;
            // Zero marks an unset start time. The first view stores the current elapsedRealtime
            // and later recreations reuse it, so the base does not reset. For example, if the
            // first view sees 500000 ms and a rebuilt one sees 560000 ms, both pass 500000 to
            // setBase.
            if (viewModel.startTime == 0L) {
                viewModel.startTime = SystemClock.elapsedRealtime();
            }
            timerIcon.binding.timer.setBase(viewModel.startTime);
            timerIcon.binding.timer.start();
            // Resolution updates fill the two icon texts. rdp state changes are handled separately
            // by RdpFragmentObserver.
            viewModel.statusLiveData.observe(getViewLifecycleOwner(), new ResolutionObserver(this));
            DeviceBean deviceBean = RdpServiceHelper.getInstance(getActivity()).device;
            AppLog.debug("ServiceConnectedFragment", "rdp connected deviceBean:" + deviceBean);
            bindDevice(deviceBean);
            // Registered with getViewLifecycleOwner, so these observers stop when the view is
            // destroyed, and a recreated view registers fresh ones instead of stacking duplicates.
            viewModel.progressLiveData.observe(getViewLifecycleOwner(), new RdpFragmentObserver(this));
        } else if (serviceType == 13) {
            binding.detailLayout.setVisibility(View.INVISIBLE);
            FormatChronometer timer = binding.timer;
            // Same zero-means-unset rule as the type 1 branch, but kept in viewModel.elapsedTime,
            // so each service type keeps its own start time.
            if (viewModel.elapsedTime == 0L) {
                viewModel.elapsedTime = SystemClock.elapsedRealtime();
            }
            timer.setBase(viewModel.elapsedTime);
            binding.timer.start();
            DeviceBean deviceBean = HotspotServiceHelper.getInstance(getActivity()).connectedDevice;
            AppLog.debug("ServiceConnectedFragment", "proxy connected deviceBean:" + deviceBean);
            bindDevice(deviceBean);
            viewModel.resultLiveData.observe(getViewLifecycleOwner(), new HotspotFragmentObserver(this));
        }
        // Set for every service type, including those the branches above skip; the listener reads
        // serviceType again when clicked.
        binding.disconnectButton.setOnClickListener(new ConnectedActionListener(this));
    }

    /**
     * Fills the title and icon from a possibly null device. A null device or empty name gives an
     * empty title, and a null device or empty sku gives the generic_device icon.
     */
    public final void bindDevice(DeviceBean deviceBean) {
        if ((deviceBean == null) || TextUtils.isEmpty(deviceBean.getDeviceName())) {
            binding.title.setText("");
        } else {
            binding.title.setText(deviceBean.getDeviceName());
        }

        // TextUtils.isEmpty below also covers a null sku returned by the device.
        final String sku = deviceBean == null ? "" : deviceBean.getSku();
        int drawableResId = R.drawable.generic_device;
        // Substring tests run in order and the first match wins, so a sku such as XT2175-01 shows
        // phone_stylus. XT2201 and an unmatched sku both keep generic_device.
        if (!TextUtils.isEmpty(sku)) {
            if (sku.contains("XT2143")) {
                drawableResId = R.drawable.generic_device_edge;
            } else if (sku.contains("XT2201")) {
                drawableResId = R.drawable.generic_device;
            } else if (sku.contains("XT2175")) {
                drawableResId = R.drawable.phone_stylus;
            } else if (sku.contains("XT2125")) {
                drawableResId = R.drawable.phone_power;
            } else if (sku.contains("XT2153")) {
                drawableResId = R.drawable.phone_play;
            }
        }

        // Glide loads the chosen drawable into the icon, bound to the activity's lifecycle. It
        // prefers ARGB_8888 decoding for both bitmaps and GIFs, caches all stages on disk and
        // bypasses the memory cache.
        Glide.with(getActivity())
                .setDefaultRequestOptions(new RequestOptions().set(Downsampler.DECODE_FORMAT, DecodeFormat.PREFER_ARGB_8888).set(GifOptions.DECODE_FORMAT, DecodeFormat.PREFER_ARGB_8888))
                .load(drawableResId)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(true)
                .into(binding.icon);
    }

}
