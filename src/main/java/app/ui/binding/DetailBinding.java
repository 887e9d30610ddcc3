package app.ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.motorola.zenvetra.ui.widgets.MainIconView;
import com.motorola.zenvetra.ui.widgets.RecyclerViewForScrollView;

/**
 * References into the main screen's layout. The setup rows (Bluetooth off, Bluetooth permission,
 * location off, location permission, storage, Wi-Fi off) and the setup list are held as
 * ConstraintLayout fields, beside their text views.
 */
public final class DetailBinding {

    public final ConstraintLayout storageRow;

    public final TextView storagePermissionButton;

    public final ConstraintLayout btPermissionRow;

    public final TextView wifiSettingsButton;

    public final ConstraintLayout btOffRow;

    public final TextView locationSettingsButton;

    public final MainIconView floatToolTile;

    public final MainIconView hotspotItem;

    public final MainIconView rdpEntry;

    public final TextView locationPermissionButton;

    public final RecyclerViewForScrollView list;

    public final ConstraintLayout root;

    public final TextView notificationButton;

    public final TextView btEnableButton;

    public final View divider;

    public final ConstraintLayout wifiOffRow;

    public final CardView notificationCard;

    public final ConstraintLayout setupList;

    public final TextView emptyView;

    public final ConstraintLayout locationPermissionRow;

    public final TextView btPermissionButton;

    public final ConstraintLayout locationOffRow;

    /**
     * There are thirty-five positional arguments, most of them TextView. The compiler cannot catch
     * two text views passed in swapped order, so callers must follow this signature exactly.
     */
    public DetailBinding(ConstraintLayout root, TextView btEnableButton, TextView btPermissionButton, ConstraintLayout btOffRow, TextView notificationButton, TextView statusText, ConstraintLayout btPermissionRow, CardView notificationCard, View divider, MainIconView floatToolTile, Guideline guidelineStart, Guideline guidelineEnd, TextView locationSettingsButton, TextView locationPermissionButton, ConstraintLayout locationOffRow, TextView actionTitle, TextView storagePermissionButton, ConstraintLayout locationPermissionRow, TextView listHeading, TextView listSubtitle, CardView actionCard, TextView footerLabel, TextView emptyView, RecyclerViewForScrollView list, ConstraintLayout setupList, MainIconView hotspotItem, MainIconView rdpEntry, TextView secondLabel, TextView thirdLabel, ConstraintLayout storageRow, TextView wifiSettingsButton, TextView footerDetail, TextView extraLabel1, TextView extraLabel2, ConstraintLayout wifiOffRow) {
        this.root = root;
        this.storageRow = storageRow;
        this.storagePermissionButton = storagePermissionButton;
        this.btPermissionRow = btPermissionRow;
        this.wifiSettingsButton = wifiSettingsButton;
        this.btOffRow = btOffRow;
        this.locationSettingsButton = locationSettingsButton;
        // floatToolTile comes from the tenth argument, and hotspotItem and rdpEntry from the
        // twenty-sixth and twenty-seventh; they are not adjacent in the call.
        this.floatToolTile = floatToolTile;
        this.hotspotItem = hotspotItem;
        this.rdpEntry = rdpEntry;
        this.locationPermissionButton = locationPermissionButton;
        this.list = list;
        this.notificationButton = notificationButton;
        this.btEnableButton = btEnableButton;
        this.divider = divider;
        this.wifiOffRow = wifiOffRow;
        // notificationCard takes the eighth argument. The twenty-first is also a CardView, so the two
        // are easy to confuse.
        this.notificationCard = notificationCard;
        this.setupList = setupList;
        this.emptyView = emptyView;
        this.locationPermissionRow = locationPermissionRow;
        this.btPermissionButton = btPermissionButton;
        this.locationOffRow = locationOffRow;
    }

}
