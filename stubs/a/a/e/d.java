package a.a.e;

import android.content.Context;
import android.view.ContextThemeWrapper;

/**
 * Stand-in for the support library's ContextThemeWrapper under its short name: a context wrapped
 * in one theme, which b() gives back.
 */
public class d extends ContextThemeWrapper {
    private final int themeResId;

    public d(Context base, int themeResId) {
        super(base, themeResId);
        this.themeResId = themeResId;
    }

    public int b() {
        return themeResId;
    }
}
