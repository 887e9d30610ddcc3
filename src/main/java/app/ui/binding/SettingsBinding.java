package app.ui.binding;

import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

/**
 * Holds four switches and a radio group with its two buttons; the references are fixed once built.
 */
public final class SettingsBinding {

    public final RadioButton firstRadio;

    public final RadioButton secondRadio;

    public final RadioGroup radioGroup;

    public final ConstraintLayout root;

    public final Switch primarySwitch;

    public final Switch secondarySwitch;

    public final Switch thirdSwitch;

    public final Switch fourthSwitch;

    /**
     * Of twenty arguments, firstRadio and secondRadio are twelfth and thirteenth. thirdSwitch
     * precedes its title while primarySwitch and secondarySwitch follow theirs, so match the
     * signature, not a pattern.
     */
    public SettingsBinding(ConstraintLayout root, ConstraintLayout switch1Layout, TextView switch1Title, Switch primarySwitch, TextView switch1Summary, Guideline startGuideline, Guideline endGuideline, ConstraintLayout switch2Layout, TextView switch2Title, Switch secondarySwitch, TextView radioTitle, RadioButton firstRadio, RadioButton secondRadio, ConstraintLayout switch3Layout, Switch thirdSwitch, TextView switch3Title, ConstraintLayout radioLayout, RadioGroup radioGroup, Switch fourthSwitch, TextView switch4Title) {
        this.root = root;
        this.primarySwitch = primarySwitch;
        this.secondarySwitch = secondarySwitch;
        this.thirdSwitch = thirdSwitch;
        this.fourthSwitch = fourthSwitch;
        this.radioGroup = radioGroup;
        this.firstRadio = firstRadio;
        this.secondRadio = secondRadio;
    }

}
