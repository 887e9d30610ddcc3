/*
 * Inflates a switch-card layout, binds its views and keeps two controls in step with app state.
 * The switch starts from RemoteClipboardManager.isSharingEnabled and reports changes to
 * ToggleCheckedListener. The label opens settings through OverlaySettingsClickListener. On every
 * resume the card is shown or hidden according to Settings.canDrawOverlays. The binding exists
 * only between onCreateView and onDestroyView, and both onViewCreated and onResume read it, so
 * they depend on the view being live.
 */
package app.device.connect.ui;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.ui.binding.SwitchCardBinding;
import app.connect.service.RemoteClipboardManager;

public class OverlayPermissionFragment extends Fragment {

    /**
     * Holds the looked-up views. It is null before onCreateView succeeds and again after
     * onDestroyView, so any use outside that window throws.
     */
    public SwitchCardBinding binding;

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
        // Inflates with attachToRoot false, so the fragment manager attaches the returned view
        // itself.
        View root = inflater.inflate(2131558462, container, false);
        // Holds the id being looked up at each step. When a required view is absent, break leaves
        // the block and this id names that view in the exception.
        int missingId;
        missing:
        {
            missingId = 2131362031;
            Guideline guideline1 = (Guideline) root.findViewById(missingId);
            if (guideline1 == null) {
                break missing;
            }
            missingId = 2131362032;
            Guideline guideline2 = (Guideline) root.findViewById(missingId);
            if (guideline2 == null) {
                break missing;
            }
            missingId = 2131362033;
            Guideline guideline3 = (Guideline) root.findViewById(missingId);
            if (guideline3 == null) {
                break missing;
            }
            // These four lookups are not checked, so the binding may receive null for any of them
            // while every other view is required.
            Guideline guideline4 = (Guideline) root.findViewById(2131362034);
            Guideline guideline5 = (Guideline) root.findViewById(2131362035);
            Guideline guideline6 = (Guideline) root.findViewById(2131362036);
            Guideline guideline7 = (Guideline) root.findViewById(2131362037);
            missingId = 2131362038;
            Guideline guideline8 = (Guideline) root.findViewById(missingId);
            if (guideline8 == null) {
                break missing;
            }
            missingId = 2131362039;
            Guideline guideline9 = (Guideline) root.findViewById(missingId);
            if (guideline9 == null) {
                break missing;
            }
            missingId = 2131362040;
            Guideline guideline10 = (Guideline) root.findViewById(missingId);
            if (guideline10 == null) {
                break missing;
            }
            missingId = 2131362041;
            ImageView imageView = (ImageView) root.findViewById(missingId);
            if (imageView == null) {
                break missing;
            }
            missingId = 2131362042;
            ConstraintLayout constraintLayout = (ConstraintLayout) root.findViewById(missingId);
            if (constraintLayout == null) {
                break missing;
            }
            missingId = 2131362043;
            TextView textView1 = (TextView) root.findViewById(missingId);
            if (textView1 == null) {
                break missing;
            }
            missingId = 2131362044;
            Switch toggle = (Switch) root.findViewById(missingId);
            if (toggle == null) {
                break missing;
            }
            missingId = 2131362045;
            TextView textView2 = (TextView) root.findViewById(missingId);
            if (textView2 == null) {
                break missing;
            }
            missingId = 2131362046;
            CardView cardView1 = (CardView) root.findViewById(missingId);
            if (cardView1 == null) {
                break missing;
            }
            missingId = 2131362047;
            TextView textView3 = (TextView) root.findViewById(missingId);
            if (textView3 == null) {
                break missing;
            }
            missingId = 2131362048;
            TextView textView4 = (TextView) root.findViewById(missingId);
            if (textView4 == null) {
                break missing;
            }
            missingId = 2131362090;
            TextView textView5 = (TextView) root.findViewById(missingId);
            if (textView5 == null) {
                break missing;
            }
            missingId = 2131362091;
            TextView textView6 = (TextView) root.findViewById(missingId);
            if (textView6 == null) {
                break missing;
            }
            missingId = 2131362110;
            CardView cardView2 = (CardView) root.findViewById(missingId);
            if (cardView2 == null) {
                break missing;
            }
            // Reached only when every required view was found. The binding takes the root plus all
            // twenty-one views in this fixed constructor order.
            binding = new SwitchCardBinding(root, guideline1, guideline2, guideline3, guideline4,
                    guideline5, guideline6, guideline7, guideline8, guideline9, guideline10,
                    imageView, constraintLayout, textView1, toggle, textView2, cardView1,
                    textView3, textView4, textView5, textView6, cardView2);
            return root;
        }
        // Reached only through a break. getResourceName turns the recorded id into its resource
        // name for the message, and the fragment fails to build its view.
        String resourceName = root.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view references so the fragment, which can outlive its view, does not keep the
        // destroyed view tree alive.
        binding = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The initial state is set before the listener is attached, so this setChecked does not
        // reach ToggleCheckedListener and only later changes do.
        binding.toggle.setChecked(RemoteClipboardManager.isSharingEnabled(getActivity()));
        binding.toggle.setOnCheckedChangeListener(new ToggleCheckedListener(this));
        binding.label.setOnClickListener(new OverlaySettingsClickListener(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        // This is checked on every resume rather than once, so the card follows a permission
        // change made while the fragment was paused: GONE when overlays are allowed, VISIBLE
        // otherwise.
        if (Settings.canDrawOverlays(activity)) {
            binding.card.setVisibility(View.GONE);
        } else {
            binding.card.setVisibility(View.VISIBLE);
        }
    }
}
