package net.syvovia.medical.wz;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.Callable;

import net.syvovia.medical.wz.activity.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.backend.BackendServer;

/** Test helpers: the stand-in backend, waiting on the app's worker threads, signing in. */
public final class Medical {
    private Medical() {
    }

    /** The stand-in backend with its default data (patient, doctor1..3 / 123456). */
    public static BackendServer server() {
        BackendServer server = BackendServer.start();
        server.reset();
        return server;
    }

    /** Runs the main looper until the condition holds (the app answers on it from worker threads). */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what, false);
    }

    /** The next activity that the given one started, or null. */
    public static Intent started(Activity from) {
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    /** Signs in through the launcher screen and returns the intent of the home screen it starts. */
    public static Intent signIn(String username, String pwd) throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextInputLayout) login.findViewById(R.id.til_username)).getEditText().setText(username);
        ((TextInputLayout) login.findViewById(R.id.til_password)).getEditText().setText(pwd);
        login.findViewById(R.id.tv_login).performClick();
        waitFor("the home screen", () -> started(login) != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static String text(Activity a, int id) {
        View v = a.findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /** The intent of the next activity started (taken off the list), or null. */
    public static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits until some screen starts an activity and returns its intent. */
    public static Intent waitForNext(String what) throws Exception {
        waitFor(what, () -> started(null) != null);
        return next();
    }

    /** Scrolls a list to a row, lays it out and clicks the row's view. */
    public static void clickRow(android.support.v7.widget.RecyclerView list, int position) {
        row(list, position).performClick();
    }

    /** The rows a list's adapter holds (0 without an adapter). */
    public static int rows(Activity a, int listId) {
        android.support.v7.widget.RecyclerView list = a.findViewById(listId);
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** The message text of the latest dialog (tv_message), or null when none was shown. */
    public static String dialogText() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return null;
        TextView t = d.findViewById(R.id.tv_message);
        return t == null ? null : t.getText().toString();
    }

    /** The text of the latest toast, or null. */
    public static String toast() {
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    /** Types into the EditText of a TextInputLayout. */
    public static void type(Activity a, int tilId, String text) {
        ((TextInputLayout) a.findViewById(tilId)).getEditText().setText(text);
    }

    /** The text of a TextView inside a view (a list row). */
    public static String textIn(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A list's row view, scrolled into view and laid out. */
    public static View row(android.support.v7.widget.RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Touches a view for the given time and lets go: under 500 ms a tap, above a long press. The
     * time passes on the main looper's clock and on the wall clock (which the app also reads).
     */
    public static void press(View v, long ms) throws InterruptedException {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + ms, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
