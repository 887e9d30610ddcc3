/*
 * Card that inflates the image card layout into itself, collects its children into an
 * ImageCardBinding, and sets the icon, label, text visibility and connected marker from XML
 * attributes. Five children are required, and a missing one causes a NullPointerException naming
 * its resource. The other four may be absent and are passed to the binding as null. Once
 * construction succeeds the binding is set, so setTitle, setConnectedIconVisibility and
 * setSelected use it directly.
 */
package com.motorola.zenvetra.ui.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import app.ui.binding.ImageCardBinding;

import com.motorola.zenvetra.R;

public class MainIconView extends CardView {
    public ImageCardBinding binding;

    public MainIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public final void initViews(Context context, AttributeSet attr) {

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without attaching. The returned root is added as a child and cast to CardView
        // for the binding.
        View childView = inflater.inflate(R.layout.image_card, this, false);
        addView(childView);

        // Guidelines, the third image and the space are optional; the other views are required
        Guideline firstGuideline = (Guideline) childView.findViewById(2131362473);
        // missingId is set to each required ID before its lookup, so the exception below names the
        // first one that returned null.
        int missingId = 2131362474;
        ImageView firstImage = (ImageView) childView.findViewById(2131362474);
        if (firstImage != null) {
            Guideline secondGuideline = (Guideline) childView.findViewById(2131362475);
            missingId = 2131362476;
            ImageView secondImage = (ImageView) childView.findViewById(2131362476);
            if (secondImage != null) {
                missingId = 2131362477;
                ConstraintLayout root = (ConstraintLayout) childView.findViewById(2131362477);
                if (root != null) {
                    ImageView thirdImage = (ImageView) childView.findViewById(2131362478);
                    Space space = (Space) childView.findViewById(2131362479);
                    missingId = 2131362480;
                    TextView firstText = (TextView) childView.findViewById(2131362480);
                    if (firstText != null) {
                        missingId = 2131362481;
                        TextView secondText = (TextView) childView.findViewById(2131362481);
                        if (secondText != null) {
                            binding = new ImageCardBinding((CardView) childView, firstGuideline, firstImage,
                                    secondGuideline, secondImage, root, thirdImage, space, firstText, secondText);
                            if (attr != null) {
                                TypedArray a = context.obtainStyledAttributes(attr, R.styleable.MainIconView);

                                // Index 3 is the label for the second text, and 1 is the icon
                                // resource with a fixed default. Index 2 says whether the first
                                // text shows (default true), and 0 whether the connected marker
                                // shows (default false).
                                String label = a.getString(3);
                                int iconResId = a.getResourceId(1, 2131230904);
                                boolean showText = a.getBoolean(2, true);
                                boolean showConnectIcon = a.getBoolean(0, false);

                                binding.icon.setBackgroundResource(iconResId);
                                binding.secondText.setText(label);
                                // Wide landscape screens keep the description's space when it is hidden
                                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                                        && getResources().getConfiguration().screenWidthDp >= 480) {
                                    binding.firstText.setVisibility(showText ? VISIBLE : INVISIBLE);
                                } else {
                                    // Elsewhere the hidden text is GONE, so the layout closes the
                                    // gap it would leave.
                                    binding.firstText.setVisibility(showText ? VISIBLE : GONE);
                                }

                                binding.connectedIcon.setVisibility(showConnectIcon ? VISIBLE : GONE);

                                // Returns the TypedArray for reuse, so it must not be read after
                                // this.
                                a.recycle();
                            }
                            return;
                        }
                    }
                }
            }
        }
        String resourceName = childView.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    /**
     * Sets the first text, whose visibility showText controls, not the label that XML puts into
     * the second text.
     */
    public void setTitle(String desc) {
        binding.firstText.setText(desc);
    }

    public void setConnectedIconVisibility(boolean connected) {
        binding.connectedIcon.setVisibility(connected ? VISIBLE : GONE);
    }

    @Override
    public void setSelected(boolean selected) {
        // Only the inner root and the first text get the state; super is not called, so the card's
        // own selected flag does not change.
        binding.root.setSelected(selected);
        binding.firstText.setSelected(selected);
    }
}
