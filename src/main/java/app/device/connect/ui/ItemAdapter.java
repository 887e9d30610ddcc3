/*
 * Generic RecyclerView adapter over a nullable item list. Each holder caches view lookups by ID
 * and is given its item and position before bindItem draws it. Holder creation always inflates one
 * fixed layout into a PairedDeviceViewHolder. Binding attaches a PairedDeleteClickListener to the
 * row whenever an item listener is set.
 */
package app.device.connect.ui;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class ItemAdapter<T, VH extends ItemAdapter.ItemViewHolder<T>> extends RecyclerView.Adapter {
    public List<T> items;
    public final Context context;
    public OnItemClickListener<T> listener;

    public ItemAdapter(Context context) {
        this.context = context;
        this.items = null;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be attached before any items are set.
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (items == null) {
            return;
        }
        T item = items.get(position);
        VH vh = (VH) holder;
        if (listener != null) {
            // The row handler captures this adapter, the position and the item as they are at bind
            // time.
            vh.itemView.setOnClickListener(new PairedDeleteClickListener(this, position, item));
        }
        // A null entry keeps its row but skips binding, so the holder keeps the item it held
        // before.
        if (item != null) {
            vh.item = item;
            vh.position = position;
            vh.bindItem(item, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).
                inflate(2131558513, parent, false);
        // Every view type gets a PairedDeviceViewHolder, whose inner-class constructor needs this
        // adapter as a PairedDeviceAdapter.
        PairedDeviceAdapter adapter = (PairedDeviceAdapter) this;
        return adapter.new PairedDeviceViewHolder(view);
    }

    public static abstract class ItemViewHolder<T> extends RecyclerView.ViewHolder {
        public T item;
        public int position;
        public final SparseArray<View> views = new SparseArray<>();

        public ItemViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void bindItem(T item, int position);

        /**
         * Lookups are cached per ID; a stored null reads as absent, so a missing view is searched
         * again on the next call.
         */
        public <T extends View> T findView(int id) {
            T view = (T) views.get(id);
            if (view == null) {
                view = itemView.findViewById(id);
                views.put(id, view);
            }
            return view;
        }

        /**
         * Hidden views use GONE and release their space; the holder is returned so calls can be
         * chained.
         */
        public ItemViewHolder setViewVisible(int id, boolean visible) {
            View view = findView(id);
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
            return this;
        }
    }

    public interface OnItemClickListener<T> {
    }
}
