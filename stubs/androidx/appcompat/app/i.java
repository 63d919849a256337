package androidx.appcompat.app;

import android.app.Activity;

/**
 * Stand-in for the support library's activity base (AppCompatActivity) under its short name. The
 * app calls nothing beyond android.app.Activity on it.
 */
public class i extends Activity {
}
