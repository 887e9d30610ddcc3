/*
 * Builds the settings screen. onCreateView inflates the layout, resolves every view it needs into
 * a SettingsBinding and fails fast if any view is absent. onViewCreated then sets each switch and
 * radio button from stored settings: clipboard sharing, an ask-every-time preference, device
 * visibility with its policy, and file transfer. Only after that does it attach the change
 * listeners. The binding exists from onCreateView until onDestroyView clears it.
 */
package app.device.connect.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.Fragment;

import app.ui.binding.SettingsBinding;
import app.connect.service.RemoteClipboardManager;
import app.util.AppLog;
import app.util.CommonUtils;

public class ReadyForSettingsFragment extends Fragment {
    /**
     * Non-null only between onCreateView and onDestroyView. onViewCreated dereferences it without
     * a check, so it must not be read outside that window.
     */
    public SettingsBinding binding;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false, so the inflater does not add the view to the container. The root
        // returned here is what the binding wraps and what the fragment returns.
        View root = inflater.inflate(2131558460, container, false);
        // Each lookup records its id first so the error names the first missing view
        int missingId = 2131362117;
        // Each lookup runs only if every earlier one succeeded. A null at any level skips the rest
        // and falls through to the throw below, with missingId still naming that view. For
        // example, if the first two views are found but the Switch is not, missingId was last set
        // to 2131362119 and that id is reported.
        ConstraintLayout firstLayout = (ConstraintLayout) root.findViewById(2131362117);
        if (firstLayout != null) {
            missingId = 2131362118;
            // A view that exists under the right id but has a different widget type throws
            // ClassCastException at the cast, not the missing-view error.
            TextView firstText = (TextView) root.findViewById(2131362118);
            if (firstText != null) {
                missingId = 2131362119;
                Switch firstSwitch = (Switch) root.findViewById(2131362119);
                if (firstSwitch != null) {
                    missingId = 2131362120;
                    TextView secondText = (TextView) root.findViewById(2131362120);
                    if (secondText != null) {
                        missingId = 2131362121;
                        Guideline firstGuideline = (Guideline) root.findViewById(2131362121);
                        if (firstGuideline != null) {
                            missingId = 2131362122;
                            Guideline secondGuideline = (Guideline) root.findViewById(2131362122);
                            if (secondGuideline != null) {
                                missingId = 2131362123;
                                ConstraintLayout secondLayout = (ConstraintLayout) root.findViewById(2131362123);
                                if (secondLayout != null) {
                                    missingId = 2131362124;
                                    TextView thirdText = (TextView) root.findViewById(2131362124);
                                    if (thirdText != null) {
                                        missingId = 2131362125;
                                        Switch secondSwitch = (Switch) root.findViewById(2131362125);
                                        if (secondSwitch != null) {
                                            missingId = 2131362126;
                                            TextView fourthText = (TextView) root.findViewById(2131362126);
                                            if (fourthText != null) {
                                                missingId = 2131362127;
                                                RadioButton firstRadio = (RadioButton) root.findViewById(2131362127);
                                                if (firstRadio != null) {
                                                    missingId = 2131362128;
                                                    RadioButton secondRadio = (RadioButton) root.findViewById(2131362128);
                                                    if (secondRadio != null) {
                                                        missingId = 2131362129;
                                                        ConstraintLayout thirdLayout = (ConstraintLayout) root.findViewById(2131362129);
                                                        if (thirdLayout != null) {
                                                            missingId = 2131362130;
                                                            Switch thirdSwitch = (Switch) root.findViewById(2131362130);
                                                            if (thirdSwitch != null) {
                                                                missingId = 2131362131;
                                                                TextView fifthText = (TextView) root.findViewById(2131362131);
                                                                if (fifthText != null) {
                                                                    missingId = 2131362132;
                                                                    ConstraintLayout fourthLayout = (ConstraintLayout) root.findViewById(2131362132);
                                                                    if (fourthLayout != null) {
                                                                        missingId = 2131362133;
                                                                        RadioGroup radioGroup = (RadioGroup) root.findViewById(2131362133);
                                                                        if (radioGroup != null) {
                                                                            missingId = 2131362134;
                                                                            Switch fourthSwitch = (Switch) root.findViewById(2131362134);
                                                                            if (fourthSwitch != null) {
                                                                                missingId = 2131362135;
                                                                                TextView sixthText = (TextView) root.findViewById(2131362135);
                                                                                if (sixthText != null) {
                                                                                    // The layout's root must itself be a
                                                                                    // ConstraintLayout; it is passed to the binding and
                                                                                    // also returned as the fragment's view.
                                                                                    ConstraintLayout rootLayout = (ConstraintLayout) root;
                                                                                    // Twenty views are passed by position. The
                                                                                    // constructor's parameter order, not these local
                                                                                    // names, decides which binding field each view lands
                                                                                    // in.
                                                                                    binding = new SettingsBinding(rootLayout, firstLayout, firstText, firstSwitch,
                                                                                            secondText, firstGuideline, secondGuideline, secondLayout,
                                                                                            thirdText, secondSwitch, fourthText, firstRadio, secondRadio,
                                                                                            thirdLayout, thirdSwitch, fifthText, fourthLayout, radioGroup, fourthSwitch,
                                                                                            sixthText);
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
        // Reached only when some lookup returned null. getResourceName turns the numeric id into
        // its package:type/name form so the message is readable.
        String message = "Missing required view with ID: ".concat(root.getResources().getResourceName(missingId));
        throw new NullPointerException(message);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the reference lets the destroyed views be collected while the fragment itself
        // lives on, for example on the back stack.
        binding = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each control is set to its stored value before its listener is attached. This
        // programmatic setChecked therefore never reaches the listener and is not handled as a
        // user change.
        binding.sharingSwitch.setChecked(RemoteClipboardManager.isSharingEnabled(getActivity()));
        binding.sharingSwitch.setOnCheckedChangeListener(new InstantSharingListener(this));

        // Read from the private "readyfor_assist" preferences. While that key has never been
        // written, the switch starts off.
        binding.askSwitch.setChecked(getActivity().getSharedPreferences("readyfor_assist", Context.MODE_PRIVATE)
                .getBoolean("is_ask_every_every", false));
        binding.askSwitch.setOnCheckedChangeListener(new AskEveryTimeListener(this));

        // policy and enabled are read separately. The switch shows enabled, and the radio buttons
        // reflect policy but are disabled whenever visibility is off.
        int policy = CommonUtils.getDeviceVisiblePolicy(getActivity());
        boolean enabled = CommonUtils.isDeviceVisible(getActivity());
        binding.visibilitySwitch.setChecked(enabled);
        binding.alwaysRadio.setEnabled(enabled);
        binding.unlockedRadio.setEnabled(enabled);
        AppLog.debug("ReadyForSettingsFragment", "advertise status enabled:" + enabled + " policy:" + policy);
        // Only policies 2 and 3 select a button; any other value leaves both radio buttons
        // unchecked.
        if (policy == 2) {
            binding.alwaysRadio.setChecked(true);
        } else if (policy == 3) {
            binding.unlockedRadio.setChecked(true);
        }
        // Attached after the radio button was checked above, so that initial selection does not
        // fire PolicyRadioListener.
        binding.visibilitySwitch.setOnCheckedChangeListener(new DeviceVisibilityListener(this));
        binding.radioGroup.setOnCheckedChangeListener(new PolicyRadioListener(this));

        // Uses the application context, while the other reads here take the activity directly.
        binding.fileTransferSwitch.setChecked(CommonUtils.isFileTransferEnabled(getActivity().getApplicationContext()));
        binding.fileTransferSwitch.setOnCheckedChangeListener(new FileTransferListener(this));
    }
}
