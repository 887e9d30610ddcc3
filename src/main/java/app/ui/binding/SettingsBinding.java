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

    public final RadioButton they;

    public final RadioButton them;

    public final RadioGroup radio;

    public final ConstraintLayout root;

    public final Switch switch1;

    public final Switch switch2;

    public final Switch switch3;

    public final Switch switch4;

    /**
     * Of twenty arguments, they and them are twelfth and thirteenth. switch3 precedes its title
     * while switch1 and switch2 follow theirs, so match the signature, not a pattern.
     */
    public SettingsBinding(ConstraintLayout root, ConstraintLayout switch1Layout, TextView switch1Title, Switch switch1, TextView switch1Summary, Guideline startGuideline, Guideline endGuideline, ConstraintLayout switch2Layout, TextView switch2Title, Switch switch2, TextView radioTitle, RadioButton they, RadioButton them, ConstraintLayout switch3Layout, Switch switch3, TextView switch3Title, ConstraintLayout radioLayout, RadioGroup radio, Switch switch4, TextView switch4Title) {
        this.root = root;
        this.switch1 = switch1;
        this.switch2 = switch2;
        this.switch3 = switch3;
        this.switch4 = switch4;
        this.radio = radio;
        this.they = they;
        this.them = them;
    }

}
