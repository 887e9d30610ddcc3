/*
 * Holds references to the views of an app bar screen inside a coordinator layout, passed in by the
 * caller and exposed as final public fields for direct access.
 */
package app.ui.binding;

import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Guideline;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public final class AppBarBinding {

    public final CoordinatorLayout root;

    public final AppBarLayout appBar;

    public final Toolbar toolbar;

    public final ImageView logo;

    public final ImageView avatar;

    public final ImageView banner;

    public final TextView title;

    /**
     * Each argument is stored as given, with no null check, so a null view passed here only
     * surfaces when a caller dereferences the matching field.
     */
    public AppBarBinding(CoordinatorLayout root, AppBarLayout appBar, Toolbar toolbar, ImageView logo, Guideline bar, Guideline start, ImageView avatar, ImageView banner, Space space, TextView title) {
        this.root = root;
        this.appBar = appBar;
        this.toolbar = toolbar;
        this.logo = logo;
        this.avatar = avatar;
        this.banner = banner;
        this.title = title;
    }

}
