/*
 * Binds each device in a list to a grid card whose look follows that device's cached send state.
 * The constructor fetches the file and text state view models from the application's shared store
 * and observes both against the activity; any change to either redraws all cards. onBindViewHolder
 * picks the text or file cache by mimeType and reads the device's state (1 when there is no entry)
 * and request id. It then shows or hides the card's images, cards and labels for that state and
 * attaches a new ItemClickHandler holding those values. devices and listener are public fields the
 * caller sets after construction.
 */
package app.filesend.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.binding.CardGridBinding;
import app.util.AppLog;

import com.motorola.zenvetra.R;
import com.motorola.zenvetra.application.GlobalApp;
import com.motorola.zenvetra.beans.DeviceBean;
import com.motorola.zenvetra.files.BaseAppcompatActivity;
import com.motorola.zenvetra.files.SendFilesTransferActivity;

import java.text.NumberFormat;
import java.util.List;

public class SendFilesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Only an exact "text/plain" selects the text cache and text click path; any other value, null
     * included, uses the file ones.
     */
    public String mimeType;
    /**
     * Null counts as empty in getItemCount, so no bind reads it then.
     */
    public List<DeviceBean> devices;

    /**
     * While null, ItemClickHandler ignores every tap.
     */
    public SendFilesListener listener;

    public SendFilesStateCacheViewModel fileModel;
    public SendTextStateViewModel textModel;
    /**
     * 0 means not yet measured; the first bind fills it.
     */
    public int itemWidth = 0;

    public SendFilesAdapter(BaseAppcompatActivity activity, String mimeType) {
        super();
        this.mimeType = mimeType;

        // Requires the application context to be GlobalApp; its viewModelStore, not the
        // activity's, holds both view models.
        GlobalApp app = (GlobalApp) activity.getApplicationContext();
        ViewModelProvider.AndroidViewModelFactory factory =
                new ViewModelProvider.AndroidViewModelFactory(activity.getApplication());
        // One shared instance per class on the application's store.
        fileModel = new ViewModelProvider(app.viewModelStore, factory).get(SendFilesStateCacheViewModel.class);
        // Observed with the activity as owner, so updates arrive only while it is started and stop
        // once it is destroyed; each update redraws every card, not only the changed device's.
        fileModel.deviceCache.observe(activity, new Observer<Object>() {
            @Override
            public void onChanged(Object o) {
                SendFilesAdapter.this.notifyDataSetChanged();
            }
        });

        // Same store and factory as above; a text-cache change redraws the grid just as a
        // file-cache change does.
        textModel = new ViewModelProvider(app.viewModelStore, factory).get(SendTextStateViewModel.class);
        textModel.cacheMap.observe(activity, new Observer<Object>() {
            @Override
            public void onChanged(Object o) {
                SendFilesAdapter.this.notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return devices != null ? devices.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ItemViewHolder viewHolder = (ItemViewHolder) holder;

        final DeviceBean device = devices.get(position);

        DeviceBean cache;
        if ("text/plain".equals(mimeType)) {
            cache = textModel.getCache(device.getDeviceId());
        } else {
            cache = fileModel.getCache(device.getDeviceId());
        }

        // With no cache entry the card binds as state 1 with an empty request id, so it draws like
        // case 1 and a tap takes the start path.
        int state = 1;
        String requestId = "";
        if (cache != null) {
            state = cache.getState();
            requestId = cache.getRequestId();
        }

        // Device type 1 gets the phone icon; every other value gets the laptop one.
        if (device.getDeviceType() == 1) {
            viewHolder.binding.firstImage.setBackgroundResource(R.drawable.ic_phone_ready);
        } else {
            viewHolder.binding.firstImage.setBackgroundResource(R.drawable.ic_laptop_ready);
        }

        // Both backgrounds must be AnimationDrawable frame animations or these casts throw. Each
        // case below starts or stops them explicitly, since a recycled holder may arrive with one
        // still running.
        final AnimationDrawable frameAnimation3 = (AnimationDrawable) viewHolder.binding.thirdImage.getBackground();
        final AnimationDrawable frameAnimation2 = (AnimationDrawable) viewHolder.binding.secondImage.getBackground();

        // Computed once and kept for later binds. For example, 1080 px across a spanCount of 3
        // gives 360 px per card. A configuration change resets it (SendFilesTransferActivity).
        if (itemWidth == 0) {
            Context context = viewHolder.binding.row.getContext();
            Resources resource = context.getResources();
            DisplayMetrics dm = resource.getDisplayMetrics();
            itemWidth = dm.widthPixels / SendFilesTransferActivity.spanCount;
        }
        ViewGroup.LayoutParams params = viewHolder.binding.row.getLayoutParams();
        // Only the width is changed on the row's existing params; the height stays as laid out.
        params.width = itemWidth;
        viewHolder.binding.row.setLayoutParams(params);

        viewHolder.binding.thirdText.setVisibility(View.INVISIBLE);
        viewHolder.binding.thirdText.setVisibility(View.VISIBLE);
        viewHolder.binding.thirdText.setText(device.getDeviceName());

        // Each case sets the visibility of each image, card and label it uses and leaves at most
        // one of the two animations running. A state outside 1 to 7 hits default and leaves the
        // views as a recycled holder last had them.
        switch (state) {
            // State 1 shows only the device icon and name, with both animations stopped.
            case 1:
                viewHolder.binding.firstImage.setVisibility(View.VISIBLE);
                viewHolder.binding.thirdCard.setVisibility(View.INVISIBLE);
                frameAnimation3.stop();
                frameAnimation2.stop();

                viewHolder.binding.secondText.setVisibility(View.INVISIBLE);
                viewHolder.binding.firstCard.setVisibility(View.INVISIBLE);
                viewHolder.binding.fourthCard.setVisibility(View.INVISIBLE);
                viewHolder.binding.firstText.setVisibility(View.INVISIBLE);
                viewHolder.binding.secondCard.setVisibility(View.INVISIBLE);
                break;
            // States 2 and 3 share one look: the third image's animation runs in place of the
            // icon, with firstText shown.
            case 2:
            case 3:
                viewHolder.binding.firstImage.setVisibility(View.INVISIBLE);
                viewHolder.binding.thirdCard.setVisibility(View.VISIBLE);
                viewHolder.binding.thirdImage.setVisibility(View.VISIBLE);
                frameAnimation3.start();
                viewHolder.binding.secondImage.setVisibility(View.INVISIBLE);
                frameAnimation2.stop();

                viewHolder.binding.secondText.setVisibility(View.INVISIBLE);
                viewHolder.binding.firstCard.setVisibility(View.INVISIBLE);
                viewHolder.binding.fourthCard.setVisibility(View.INVISIBLE);
                viewHolder.binding.firstText.setVisibility(View.VISIBLE);
                viewHolder.binding.secondCard.setVisibility(View.INVISIBLE);
                break;
            // State 4 runs the second image's animation and puts a label in secondText: the
            // sending string for text, a percentage for files.
            case 4:
                viewHolder.binding.firstImage.setVisibility(View.INVISIBLE);
                viewHolder.binding.thirdCard.setVisibility(View.VISIBLE);
                viewHolder.binding.thirdImage.setVisibility(View.INVISIBLE);
                frameAnimation3.stop();
                viewHolder.binding.secondImage.setVisibility(View.VISIBLE);
                frameAnimation2.start();
                viewHolder.binding.secondText.setVisibility(View.VISIBLE);
                if ("text/plain".equals(mimeType)) {
                    viewHolder.binding.secondText.setText(R.string.sending);
                } else {
                    double progress = 0.0;
                    // Progress is completed over total; for example, 512 of 2048 gives 0.25. A
                    // missing cache or a total of 0 leaves 0.0, which avoids dividing by zero and
                    // shows 0%.
                    if (cache != null && cache.getTotalSize() != 0) {
                        progress = cache.getCompletedSize() * 1.0 / cache.getTotalSize();
                    }

                    // The percent format multiplies by 100 and, with no fraction digits, rounds to
                    // a whole number in the default locale's style: 0.256 shows as 26%.
                    NumberFormat nf = NumberFormat.getPercentInstance();
                    nf.setMaximumFractionDigits(0);
                    viewHolder.binding.secondText.setText(nf.format(progress));
                }

                viewHolder.binding.firstCard.setVisibility(View.INVISIBLE);
                viewHolder.binding.fourthCard.setVisibility(View.INVISIBLE);
                viewHolder.binding.firstText.setVisibility(View.INVISIBLE);
                viewHolder.binding.secondCard.setVisibility(View.INVISIBLE);
                break;
            // States 5, 6 and 7 each show the icon plus one extra card: secondCard for 5,
            // fourthCard for 6, firstCard for 7.
            case 5:
                viewHolder.binding.firstImage.setVisibility(View.VISIBLE);
                viewHolder.binding.thirdCard.setVisibility(View.INVISIBLE);
                frameAnimation3.stop();
                frameAnimation2.stop();

                viewHolder.binding.secondText.setVisibility(View.INVISIBLE);
                viewHolder.binding.firstCard.setVisibility(View.INVISIBLE);
                viewHolder.binding.fourthCard.setVisibility(View.INVISIBLE);
                viewHolder.binding.firstText.setVisibility(View.INVISIBLE);
                viewHolder.binding.secondCard.setVisibility(View.VISIBLE);
                break;
            case 6:
                viewHolder.binding.firstImage.setVisibility(View.VISIBLE);
                viewHolder.binding.thirdCard.setVisibility(View.INVISIBLE);
                frameAnimation3.stop();
                frameAnimation2.stop();

                viewHolder.binding.secondText.setVisibility(View.INVISIBLE);
                viewHolder.binding.firstCard.setVisibility(View.INVISIBLE);
                viewHolder.binding.fourthCard.setVisibility(View.VISIBLE);
                viewHolder.binding.firstText.setVisibility(View.INVISIBLE);
                viewHolder.binding.secondCard.setVisibility(View.INVISIBLE);
                break;
            case 7:
                viewHolder.binding.firstImage.setVisibility(View.VISIBLE);
                viewHolder.binding.thirdCard.setVisibility(View.INVISIBLE);
                frameAnimation3.stop();
                frameAnimation2.stop();

                viewHolder.binding.secondText.setVisibility(View.INVISIBLE);
                viewHolder.binding.firstCard.setVisibility(View.VISIBLE);
                viewHolder.binding.fourthCard.setVisibility(View.INVISIBLE);
                viewHolder.binding.firstText.setVisibility(View.INVISIBLE);
                viewHolder.binding.secondCard.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }

        AppLog.debug("SendFilesTransferAdapter", "deviceName " + device.getDeviceName() + ", state " + state);

        // A new handler replaces the previous one on each bind, so a tap acts on the state from
        // this holder's latest bind.
        ItemClickHandler clickHandler = new ItemClickHandler(viewHolder, state, device, requestId);
        viewHolder.binding.getRoot().setOnClickListener(clickHandler);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent and wrapped in its generated binding, which the holder keeps
        // for every later bind.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_grid, null, false);
        CardGridBinding binding = CardGridBinding.bind(itemView);
        return new ItemViewHolder(binding);
    }

    /**
     * The activity's click handler for a device card. ItemClickHandler reaches the activity through
     * it as SendFilesTransferActivity.DeviceClickListener.
     */
    public interface SendFilesListener {
        void onItemClick(DeviceBean device);

        void onItemLongClick(DeviceBean device);
    }

    /**
     * Inner rather than static, so each holder keeps its adapter; ItemClickHandler reads listener
     * and mimeType through the adapter field.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public CardGridBinding binding;

        SendFilesAdapter adapter = SendFilesAdapter.this;

        public ItemViewHolder(CardGridBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
