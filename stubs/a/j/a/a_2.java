package a.j.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the support library's in-app broadcasts (LocalBroadcastManager) under its short
 * name: b(Context) the application's instance, c register, d send, e unregister. A sent intent
 * reaches, on the main thread, every receiver whose filter matches it.
 */
public class a_2 {
    private static a_2 instance;

    private final Context context;
    private final Map<BroadcastReceiver, IntentFilter> receivers = new ConcurrentHashMap<>();

    private a_2(Context context) {
        this.context = context;
    }

    public static synchronized a_2 b(Context context) {
        // One instance an application.
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new a_2(context.getApplicationContext());
        return instance;
    }

    public void c(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.put(receiver, filter);
    }

    public void d(final Intent intent) {
        final List<BroadcastReceiver> matching = new ArrayList<>();
        for (Map.Entry<BroadcastReceiver, IntentFilter> entry : receivers.entrySet()) {
            if (entry.getValue().match(intent.getAction(), intent.resolveTypeIfNeeded(context.getContentResolver()),
                    intent.getScheme(), intent.getData(), intent.getCategories(), "a_2") >= 0)
                matching.add(entry.getKey());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (BroadcastReceiver receiver : matching) {
                    // A receiver unregistered meanwhile gets nothing.
                    if (receivers.containsKey(receiver))
                        receiver.onReceive(context, intent);
                }
            }
        });
    }

    public void e(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }
}
