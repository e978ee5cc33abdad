/*
 * Throws MainThreadException unless the calling thread's Looper is the main Looper. Threads with
 * no Looper get null and also fail.
 */
package tb.sccengine.scc.thread;

import android.os.Looper;

import tb.sccengine.scc.exception.MainThreadException;

public final class MainThreadGuard {
    private static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public static void checkMainThread() {
        if (!(Looper.getMainLooper() == Looper.myLooper())) {
            throw new MainThreadException();
        }
    }
}
