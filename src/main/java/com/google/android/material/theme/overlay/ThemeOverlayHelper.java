package com.google.android.material.theme.overlay;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import io.solnevo.app.R;

public class ThemeOverlayHelper
{


  /**
   * The platform theme attribute is read at index 0 and the app's own theme attribute at index 1.
   */
  private static final int[] themeAttrs = new int[] { android.R.attr.theme, R.attr.theme };

  private static final int[] overlayAttrs = new int[] { R.attr.materialThemeOverlay };

  /**
   * Wraps the context with the style given by materialThemeOverlay,
   * unless the context already uses that style.
   */
  public static Context wrap(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
  {
    TypedArray array = context.obtainStyledAttributes(attrs, overlayAttrs, defStyleAttr, defStyleRes);
    int styleId = array.getResourceId(0, 0);
    array.recycle();

    // A context that is a ContextThemeWrapper whose getThemeResId() already equals styleId is
    // returned unchanged, so the same overlay is not wrapped twice.
    boolean isCurrentTheme = context instanceof ContextThemeWrapper
        && ((ContextThemeWrapper) context).getThemeResId() == styleId;
    if (styleId != 0 && !isCurrentTheme) {
      Context themedContext = new ContextThemeWrapper(context, styleId);
      array = context.obtainStyledAttributes(attrs, themeAttrs);
      styleId = array.getResourceId(0, 0);
      int appThemeId = array.getResourceId(1, 0);
      array.recycle();
      // android:theme wins over the app theme attribute. Whichever is found is reapplied with
      // force on top of the overlay, so a view's own theme overrides it.
      if (styleId == 0) {
        styleId = appThemeId;
      }
      if (styleId != 0) {
        themedContext.getTheme().applyStyle(styleId, true);
      }
      return themedContext;
    }
    return context;
  }

}
