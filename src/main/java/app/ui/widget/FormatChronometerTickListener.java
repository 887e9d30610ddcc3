/*
 * On each tick, asks the stored FormatChronometer to update its format; the Chronometer passed to
 * the callback is not used.
 */
package app.ui.widget;

import android.widget.Chronometer;

import com.motorola.zenvetra.ui.widgets.FormatChronometer;

public final class FormatChronometerTickListener implements Chronometer.OnChronometerTickListener {
    public final FormatChronometer chronometer;

    @Override
    public final void onChronometerTick(Chronometer chronometer) {
        this.chronometer.updateFormat();
    }

    public FormatChronometerTickListener(FormatChronometer chronometer) {
        this.chronometer = chronometer;
    }
}
