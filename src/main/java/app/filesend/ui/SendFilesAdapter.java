package app.filesend.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

/**
 * Grid adapter with one card per device. The look of each card comes from the cached send state
 * for that device. Text sends and file sends keep separate caches, and mimeType picks which one is
 * read.
 */
public class SendFilesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public String mimeType;
    public List<DeviceBean> devices;

    public SendFilesListener listener;

    public SendFilesStateCacheViewModel fileModel;
    public SendTextStateViewModel textModel;
    public int itemWidth = 0;

    public SendFilesAdapter(BaseAppcompatActivity activity, String mimeType) {
        super();
        this.mimeType = mimeType;

        // Both view models live in the application's store, not the activity's. Cached states
        // therefore outlive this activity, and a new adapter sees the same entries.
        GlobalApp app = (GlobalApp) activity.getApplicationContext();
        b.n.t factory = new b.n.t(activity.getApplication());
        b.n.y store = app.viewModelStore;
        String modelName = SendFilesStateCacheViewModel.class.getCanonicalName();
        // getCanonicalName is null for local and anonymous classes, and no stable key can be built
        // without it.
        if (modelName == null) {
            throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
        }
        // The key is this prefix plus the canonical class name. Every lookup of the class on the
        // same store reaches one shared instance.
        String key = "androidx.lifecycle.ViewModelProvider.DefaultKey:" + modelName;
        b.n.s viewModel = store.a.get(key);
        // A stored instance of the right class is reused. Otherwise a new one is made and put
        // under the key.
        if (SendFilesStateCacheViewModel.class.isInstance(viewModel)) {
            if ((Object) factory instanceof b.n.x) {
                ((b.n.x) (Object) factory).b(viewModel);
            }
        } else {
            if ((Object) factory instanceof b.n.v) {
                viewModel = ((b.n.v) (Object) factory).c(key, SendFilesStateCacheViewModel.class);
            } else {
                viewModel = factory.a(SendFilesStateCacheViewModel.class);
            }
            // A non-null previous value under the key has a() called on it before it is replaced.
            b.n.s oldVm = store.a.put(key, viewModel);
            if (oldVm != null) {
                oldVm.a();
            }
        }
        fileModel = (SendFilesStateCacheViewModel) viewModel;
        // Any change to the file cache rebinds every card, since one update can touch any device.
        fileModel.deviceCache.e(activity, new b.n.n() {
            @Override
            public void a(Object o) {
                SendFilesAdapter.this.notifyDataSetChanged();
            }
        });

        // Same lookup as above, for the text-send view model.
        app = (GlobalApp) activity.getApplicationContext();
        factory = new b.n.t(activity.getApplication());
        store = app.viewModelStore;
        modelName = SendTextStateViewModel.class.getCanonicalName();
        if (modelName == null) {
            throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
        }
        key = "androidx.lifecycle.ViewModelProvider.DefaultKey:" + modelName;
        viewModel = store.a.get(key);
        if (SendTextStateViewModel.class.isInstance(viewModel)) {
            if ((Object) factory instanceof b.n.x) {
                ((b.n.x) (Object) factory).b(viewModel);
            }
        } else {
            if ((Object) factory instanceof b.n.v) {
                viewModel = ((b.n.v) (Object) factory).c(key, SendTextStateViewModel.class);
            } else {
                viewModel = factory.a(SendTextStateViewModel.class);
            }
            b.n.s oldVm = store.a.put(key, viewModel);
            if (oldVm != null) {
                oldVm.a();
            }
        }
        textModel = (SendTextStateViewModel) viewModel;
        textModel.cacheMap.e(activity, new b.n.n() {
            @Override
            public void a(Object o) {
                SendFilesAdapter.this.notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null devices list gives an empty grid.
        return devices != null ? devices.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ItemViewHolder viewHolder = (ItemViewHolder) holder;

        final DeviceBean device = devices.get(position);

        DeviceBean cache;
        // Only "text/plain" reads the text cache. Every other mime type, null included, reads the
        // file cache.
        if ("text/plain".equals(mimeType)) {
            cache = textModel.getCache(device.getDeviceId());
        } else {
            cache = fileModel.getCache(device.getDeviceId());
        }

        // With no cache entry the card shows state 1 and requestId stays empty.
        int state = 1;
        String requestId = "";
        if (cache != null) {
            state = cache.getState();
            requestId = cache.getRequestId();
        }

        if (device.getDeviceType() == 1) {
            viewHolder.binding.firstImage.setBackgroundResource(R.drawable.ic_phone_ready);
        } else {
            viewHolder.binding.firstImage.setBackgroundResource(R.drawable.ic_laptop_ready);
        }

        // Both images must have an AnimationDrawable background in the layout, or these casts
        // throw ClassCastException.
        final AnimationDrawable frameAnimation3 = (AnimationDrawable) viewHolder.binding.thirdImage.getBackground();
        final AnimationDrawable frameAnimation2 = (AnimationDrawable) viewHolder.binding.secondImage.getBackground();

        // Computed once and kept for later binds. For example, 1080 px across a spanCount of 3
        // gives 360 px per card. A later change of screen width or spanCount is not picked up.
        if (itemWidth == 0) {
            Context context = viewHolder.binding.row.getContext();
            Resources resource = context.getResources();
            DisplayMetrics dm = resource.getDisplayMetrics();
            itemWidth = dm.widthPixels / SendFilesTransferActivity.spanCount;
        }
        ViewGroup.LayoutParams params = viewHolder.binding.row.getLayoutParams();
        params.width = itemWidth;
        viewHolder.binding.row.setLayoutParams(params);

        // Ends VISIBLE either way.
        viewHolder.binding.thirdText.setVisibility(View.INVISIBLE);
        viewHolder.binding.thirdText.setVisibility(View.VISIBLE);
        viewHolder.binding.thirdText.setText(device.getDeviceName());

        // Holders are recycled, so each case resets the cards and texts left over from the
        // previous device. A state outside 1 to 7 leaves the views as the last bind set them.
        switch (state) {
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
            case 2:
            // States 2 and 3 share one look: thirdImage animates and firstText shows.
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
            // State 4 shows the second animation with progress text. Text sends show a fixed label
            // instead of a percentage.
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
                    // A zero total size shows 0% instead of dividing by zero. Multiplying by 1.0
                    // forces floating division. For example, 512 of 2048 bytes gives 0.25, shown
                    // as "25%" with no fraction digits in the default locale's format.
                    double progress = 0.0;
                    if (cache != null && cache.getTotalSize() != 0) {
                        progress = cache.getCompletedSize() * 1.0 / cache.getTotalSize();
                    }

                    NumberFormat nf = NumberFormat.getPercentInstance();
                    nf.setMaximumFractionDigits(0);
                    viewHolder.binding.secondText.setText(nf.format(progress));
                }

                viewHolder.binding.firstCard.setVisibility(View.INVISIBLE);
                viewHolder.binding.fourthCard.setVisibility(View.INVISIBLE);
                viewHolder.binding.firstText.setVisibility(View.INVISIBLE);
                viewHolder.binding.secondCard.setVisibility(View.INVISIBLE);
                break;
            // States 5, 6 and 7 all show the device image and differ only in the card made
            // visible: secondCard, fourthCard and firstCard.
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

        // State and requestId are fixed per bind. A click acts on what the card showed when it was
        // last bound, not on the current cache.
        final int finalState = state;
        final String finalRequestId = requestId;
        ItemClickHandler clickHandler = new ItemClickHandler(viewHolder, finalState, device, finalRequestId);
        viewHolder.binding.getRoot().setOnClickListener(clickHandler);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // No parent is passed, so layout_ attributes on the root of card_grid are not applied at
        // inflation.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_grid, null, false);
        CardGridBinding binding = CardGridBinding.bind(itemView);
        return new ItemViewHolder(binding);
    }

    /**
     * Declares nothing. ItemClickHandler casts it to
     * SendFilesTransferActivity.DeviceClickListener, so any other implementation fails there.
     */
    public interface SendFilesListener {

    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public CardGridBinding binding;

        /**
         * ItemClickHandler reaches listener and mimeType through this reference.
         */
        SendFilesAdapter adapter = SendFilesAdapter.this;

        public ItemViewHolder(CardGridBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
