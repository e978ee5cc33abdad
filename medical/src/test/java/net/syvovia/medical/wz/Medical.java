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

    /**
     * The stand-in backend with its default data (patient, doctor1..3 / 123456), and the app's
     * local databases as on a newly installed phone.
     */
    public static BackendServer server() throws Exception {
        freshDatabases();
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
        type(login, R.id.til_username, username);
        type(login, R.id.til_password, pwd);
        login.findViewById(R.id.tv_login).performClick();
        waitFor("the home screen", () -> started(login) != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static String text(Activity a, int id) {
        View v = a.findViewById(id);
        return ((TextView) v).getText().toString();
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

    /** The "NamePwd" preferences that sign-in, the register screens and logout share. */
    public static android.content.SharedPreferences namePwd() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("NamePwd", android.content.Context.MODE_PRIVATE);
    }

    /**
     * Taps a cell of a home screen's grid, checks that it starts the given screen and creates that
     * screen from the intent with its layout (what the screen then shows is the job of its own tests).
     */
    public static Intent clickOpens(Activity home, String cell, Class<? extends Activity> screen) {
        tap(home, cell);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        org.junit.Assert.assertEquals(screen.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(screen, next).create();
        return next;
    }

    /** The cell of a home screen's grid that shows the text, the grid laid out first. */
    private static View cell(Activity home, String text) {
        android.widget.GridView grid = home.findViewById(R.id.gv_home);
        int w = grid.getWidth() > 0 ? grid.getWidth() : 1080, h = grid.getHeight() > 0 ? grid.getHeight() : 1920;
        grid.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        grid.layout(grid.getLeft(), grid.getTop(), grid.getLeft() + w, grid.getTop() + h);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (text.equals(text(grid.getChildAt(i), R.id.text))) return grid.getChildAt(i);
        }
        throw new AssertionError("no \"" + text + "\" on the home screen");
    }

    /** Taps the cell of a home screen's grid that shows the text. */
    public static void tap(Activity home, String cell) {
        android.widget.GridView grid = home.findViewById(R.id.gv_home);
        View view = cell(home, cell);
        int position = grid.getPositionForView(view);
        grid.performItemClick(view, position, grid.getItemIdAtPosition(position));
    }

    /** The count on the badge of a home screen's cell, or null when it shows none. */
    public static String badge(Activity home, String cell) {
        TextView badge = cell(home, cell).findViewById(R.id.badge);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
    }

    /** Starts the XMPP server (tools/prosody.sh; kept when running); fails when it can't. */
    public static void xmpp() throws Exception {
        Process p = new ProcessBuilder(new java.io.File("../tools/prosody.sh").getCanonicalPath()).inheritIO().start();
        assertTrue("tools/prosody.sh failed", p.waitFor() == 0);
    }

    /**
     * Signs in as signIn does, then closes the finished login screen as the phone does, so that the
     * home screen is the app's only screen in front (the push dispatchers ask which one is).
     */
    public static Intent signInAndClose(String username, String pwd) throws Exception {
        org.robolectric.android.controller.ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        type(login.get(), R.id.til_username, username);
        type(login.get(), R.id.til_password, pwd);
        login.get().findViewById(R.id.tv_login).performClick();
        waitFor("the home screen", () -> login.get().isFinishing());
        login.pause().stop().destroy();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Takes the intent of the activity started last (fails when none was started). */
    public static Intent next() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("no activity was started", intent != null);
        return intent;
    }

    /** The text of a view found by id inside a row. */
    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Whether a visible text view under the root shows the text (lists are laid out first). */
    public static boolean shows(View root, String text) {
        if (root instanceof android.support.v7.widget.RecyclerView && (root.getHeight() == 0 || root.isLayoutRequested())) {
            int w = root.getWidth() > 0 ? root.getWidth() : 1080, h = root.getHeight() > 0 ? root.getHeight() : 4000;
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(root.getLeft(), root.getTop(), root.getLeft() + w, root.getTop() + h);
        }
        if (root.getVisibility() != View.VISIBLE) return false;
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return true;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /**
     * Forgets the per-user databases the app keeps open in a static map, so that the next sign-in
     * opens them afresh in this test's files, as on a newly installed phone (tests share the class
     * loader, and the stand-in backend gives the same ids after each reset).
     */
    public static void freshDatabases() throws Exception {
        java.lang.reflect.Field managers = net.syvovia.medical.wz.common.sqllite.SqlliteDaoManager.class.getDeclaredField("managers");
        managers.setAccessible(true);
        ((java.util.Map<?, ?>) managers.get(null)).clear();
    }

    /** A list's row view, scrolled into view and laid out (on a phone-sized area when not laid out yet). */
    public static View row(android.support.v7.widget.RecyclerView list, int position) {
        list.scrollToPosition(position);
        int w = list.getWidth() > 0 ? list.getWidth() : 1080, h = list.getHeight() > 0 ? list.getHeight() : 4000;
        list.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getLeft() + w, list.getTop() + h);
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v7.widget.RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertTrue("no row " + position, holder != null);
        return holder.itemView;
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
