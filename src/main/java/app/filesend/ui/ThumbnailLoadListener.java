/*
 * Glide request listener for the send screen's thumbnail that only reveals views: the card on
 * success or the badge on failure. It never hides either one, so a view shown by one load stays
 * shown.
 */
package app.filesend.ui;

import android.graphics.drawable.Drawable;
import android.view.View;

import app.util.AppLog;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.motorola.zenvetra.files.SendFilesTransferActivity;

  /**
   * Shows the thumbnail card in onResourceReady and the fallback icon in onLoadFailed; both return
   * false.
   */
  public class ThumbnailLoadListener implements RequestListener<Drawable> {

    public final SendFilesTransferActivity activity;

    public ThumbnailLoadListener(SendFilesTransferActivity activity) {
      this.activity = activity;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
      AppLog.debug("SendFilesTransferActivity", "onResourceReady");
      activity.binding.card.setVisibility(View.VISIBLE);
      // Returning false lets Glide go on and set the drawable into the target.
      return false;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
      AppLog.debug("SendFilesTransferActivity", "onLoadFailed");
      activity.binding.badge.setVisibility(View.VISIBLE);
      // Returning false here lets Glide apply its usual error handling to the target.
      return false;
    }
  }
