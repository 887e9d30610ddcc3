/*
 * Collects the controls of a settings screen: four Switch toggles, a RadioGroup with two
 * RadioButtons, and the root layout. The constructor receives twenty views by position, including
 * titles, a summary and guidelines, and exposes eight as final fields.
 */
package app.ui.binding;

import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

public final class SettingsBinding {

    public final RadioButton alwaysRadio;

    public final RadioButton unlockedRadio;

    public final RadioGroup radioGroup;

    public final ConstraintLayout root;

    public final Switch askSwitch;

    public final Switch sharingSwitch;

    public final Switch fileTransferSwitch;

    public final Switch visibilitySwitch;

    /**
     * Of twenty arguments, alwaysRadio and unlockedRadio are twelfth and thirteenth. fileTransferSwitch
     * precedes its title while askSwitch and sharingSwitch follow theirs, so match the
     * signature, not a pattern.
     */
    public SettingsBinding(ConstraintLayout root, ConstraintLayout switch1Layout, TextView switch1Title, Switch askSwitch, TextView switch1Summary, Guideline startGuideline, Guideline endGuideline, ConstraintLayout switch2Layout, TextView switch2Title, Switch sharingSwitch, TextView radioTitle, RadioButton alwaysRadio, RadioButton unlockedRadio, ConstraintLayout switch3Layout, Switch fileTransferSwitch, TextView switch3Title, ConstraintLayout radioLayout, RadioGroup radioGroup, Switch visibilitySwitch, TextView switch4Title) {
        // askSwitch is the fourth argument and sharingSwitch the tenth; both are Switch, like
        // fileTransferSwitch and visibilitySwitch, so the compiler cannot catch two of them being
        // swapped.
        this.root = root;
        this.askSwitch = askSwitch;
        this.sharingSwitch = sharingSwitch;
        this.fileTransferSwitch = fileTransferSwitch;
        this.visibilitySwitch = visibilitySwitch;
        // radioGroup is the eighteenth argument, after radioLayout, and visibilitySwitch the
        // nineteenth; the two RadioButtons are not read from the group here but passed in
        // separately.
        this.radioGroup = radioGroup;
        this.alwaysRadio = alwaysRadio;
        this.unlockedRadio = unlockedRadio;
    }

}
