/*
 * Compound view that inflates the chronometer layout into itself, wraps four required children in
 * a ChronometerBinding and fills them from XML attributes. If any required child is missing from
 * the layout, construction fails with a NullPointerException naming that view's resource.
 */
package com.motorola.zenvetra.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.ui.binding.ChronometerBinding;

import com.motorola.zenvetra.R;

public class ConnectedIconView extends ConstraintLayout {
    public ChronometerBinding binding;

    public ConnectedIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public final void initViews(Context context, AttributeSet attr) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without attaching, so the returned view is the layout's own root. It is then
        // added as a child here and cast to ConstraintLayout for the binding.
        View childView = inflater.inflate(R.layout.chronometer, this, false);
        addView(childView);

        // Each required view is looked up in turn; the first missing one is reported
        int missingId = 2131362469;
        ImageView iconView = (ImageView) childView.findViewById(2131362469);
        if (iconView != null) {
            missingId = 2131362470;
            ConstraintLayout containerView = (ConstraintLayout) childView.findViewById(2131362470);
            if (containerView != null) {
                missingId = 2131362471;
                FormatChronometer timerView = (FormatChronometer) childView.findViewById(2131362471);
                if (timerView != null) {
                    missingId = 2131362472;
                    TextView labelView = (TextView) childView.findViewById(2131362472);
                    if (labelView != null) {
                        binding = new ChronometerBinding((ConstraintLayout) childView, iconView, containerView,
                                timerView, labelView);

                        // With attr null the views keep whatever the layout sets.
                        if (attr != null) {
                            TypedArray a = context.obtainStyledAttributes(attr, R.styleable.ConnectedIconView);

                            // Indices 3 and 2 give the label and timer text, which are null when
                            // unset. Indices 0 and 1 give the icon and background resources, which
                            // fall back to fixed drawables when unset.
                            String label = a.getString(3);
                            int iconResId = a.getResourceId(0, 2131230904);
                            int bgResId = a.getResourceId(1, 2131230827);
                            String time = a.getString(2);

                            binding.icon.setBackgroundResource(iconResId);
                            binding.badge.setBackgroundResource(bgResId);
                            binding.label.setText(label);
                            binding.timer.setText(time);

                            // Returns the TypedArray for reuse, so it must not be read after this.
                            a.recycle();
                        }
                        return;
                    }
                }
            }
        }
        // missingId is updated just before each lookup, so here it holds the ID whose lookup
        // returned null. getResourceName turns that ID into a readable name for the message.
        String resourceName = childView.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
