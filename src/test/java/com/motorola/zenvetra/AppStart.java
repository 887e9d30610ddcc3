/*
 * Smoke run of the launcher screen. Host prepares the app, and Robolectric takes
 * ReadyForMainActivity through create, start and resume. The services it started are then run, and
 * the visible view tree is printed with each view's resource name, text and checked state.
 */
package com.motorola.zenvetra;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import com.motorola.readyforassist.ui.activities.ReadyForMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app under Robolectric and prints what its launcher screen shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Host.setUp();
        ReadyForMainActivity activity = Robolectric.buildActivity(ReadyForMainActivity.class).setup().get();
        Host.runStartedServices();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped together with all of its children, so hidden parts
        // of the tree print nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String state = view instanceof Checkable ? (((Checkable) view).isChecked() ? " [on]" : " [off]") : "";
        // Only views with text or a checked state are printed. The walk still goes into every
        // visible group, and each level is indented two more spaces.
        if (!text.isEmpty() || !state.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + name + text + state
                    + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
