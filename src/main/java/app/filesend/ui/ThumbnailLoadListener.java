package app.filesend.ui;

import android.graphics.drawable.Drawable;
import android.view.View;

import app.util.AppLog;

import com.motorola.zenvetra.files.SendFilesTransferActivity;

  /**
   * Shows the thumbnail view in a() and the fallback icon in b(); both return false.
   */
  public class ThumbnailLoadListener implements c.b.a.q.f_2 {

    public final SendFilesTransferActivity activity;

    public ThumbnailLoadListener(SendFilesTransferActivity activity) {
      this.activity = activity;
    }

    @Override
    public boolean a(Object o, Object model, c.b.a.q.k.h target, c.b.a.m.a_2 dataSource, boolean isFirstResource) {
      // The resource is cast to Drawable, so any other type throws ClassCastException.
      Drawable resource = (Drawable) o;
      AppLog.debug("SendFilesTransferActivity", "onResourceReady");
      activity.binding.thumbnailImage.setVisibility(View.VISIBLE);
      return false;
    }

    @Override
    public boolean b(c.b.a.m.v.r e, Object model, c.b.a.q.k.h target, boolean isFirstResource) {
      AppLog.debug("SendFilesTransferActivity", "onLoadFailed");
      // Only the fallback icon is shown; the thumbnail view is left as it was.
      activity.binding.fallbackIcon.setVisibility(View.VISIBLE);
      return false;
    }
  }
