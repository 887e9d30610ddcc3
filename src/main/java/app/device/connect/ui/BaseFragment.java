/*
 * Fragment base that keeps the application-wide ServiceViewModel, obtained in onAttach, and the
 * requested service type, read in onCreate, in public fields.
 */
package app.device.connect.ui;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.motorola.zenvetra.application.GlobalApp;

import app.viewmodel.ServiceViewModel;

public class BaseFragment extends Fragment {
    /**
     * Null until onAttach; onAttach precedes onCreate, so it is set by the time serviceType is
     * read.
     */
    public ServiceViewModel viewModel;
    /**
     * Holds 0 when the argument is absent, so a stored 0 cannot be told apart from a missing
     * value.
     */
    public int serviceType;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Look up the view model in the application's store, creating it with the default factory if absent
        // The store comes from the application, so every instance of this fragment shares one
        // ServiceViewModel across activities.
        this.viewModel = new ViewModelProvider((GlobalApp) getActivity().getApplication(),
                ViewModelProvider.AndroidViewModelFactory.getInstance(getActivity().getApplication())).get(ServiceViewModel.class);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The arguments must not be null. getInt returns 0 if "service_type" is missing.
        this.serviceType = this.getArguments().getInt("service_type");
    }

    /**
     * This override and the two below only call super.
     */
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
