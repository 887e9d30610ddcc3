package app.device.connect.ui;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.motorola.zenvetra.application.GlobalApp;

import app.viewmodel.ServiceViewModel;

public class ServiceTypeFragment extends Fragment {
    public ServiceViewModel viewModel;
    public int serviceType;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Look up the view model in the application's store, creating it with the default factory if absent
        b.n.u factory = b.n.t.b(getActivity().getApplication());
        // The store comes from the application, so every instance of this fragment shares one
        // ServiceViewModel across activities.
        b.n.y viewModelStore = ((GlobalApp) getActivity().getApplication()).getViewModelStore();
        String canonicalName = ServiceViewModel.class.getCanonicalName();
        // getCanonicalName() is null for local and anonymous classes, so they cannot build a key.
        if (canonicalName == null) {
            throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
        }
        Class<ServiceViewModel> modelClass = ServiceViewModel.class;
        // For example:
        // "androidx.lifecycle.ViewModelProvider.DefaultKey:app.viewmodel.ServiceViewModel".
        String key = "androidx.lifecycle.ViewModelProvider.DefaultKey:" + canonicalName;
        b.n.s model = viewModelStore.a.get(key);
        if (modelClass.isInstance(model)) {
            if (factory instanceof b.n.x) {
                ((b.n.x) factory).b(model);
            }
        }
        else {
            model = (factory instanceof b.n.v) ? ((b.n.v) factory).c(key, ServiceViewModel.class) : factory.a(ServiceViewModel.class);
            // An older model stored under the same key is replaced, and a() is called on it.
            b.n.s oldModel = viewModelStore.a.put(key, model);
            if (oldModel != null) {
                oldModel.a();
            }
        }
        this.viewModel = (ServiceViewModel) model;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The arguments must not be null. getInt returns 0 if "service_type" is missing.
        this.serviceType = this.getArguments().getInt("service_type");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
