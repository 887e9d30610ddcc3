/*
 * Click handler that shows a short toast reading "click me:" followed by the connectState of the
 * RdpServiceHelper singleton for the fragment's activity.
 */
package app.device.connect.ui;

import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.common.text.util.StringUtils;
import app.connect.service.RdpServiceHelper;

public final class ToastClickListener implements View.OnClickListener {
    public final ServicePairedFragment fragment;

    public ToastClickListener(ServicePairedFragment fragment) {
        this.fragment = fragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view2) {
        // getActivity() serves as both the toast context and the argument to
        // RdpServiceHelper.getInstance.
        Fragment fragment = this.fragment;
        Toast.makeText(fragment.getActivity(), StringUtils.newBuilder("click me:").append(RdpServiceHelper.getInstance(fragment.getActivity()).connectState).toString(), Toast.LENGTH_SHORT).show();
    }
}
