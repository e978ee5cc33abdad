package net.syvovia.medical.wz.activity.doctor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import net.syvovia.medical.wz.Medical;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Helpers of the doctor-side tests: opening the screens the app starts, reading what they show. */
final class Screens {
    private Screens() {
    }

    /** Signs a doctor in and taps one cell of the home screen; returns the intent it started. */
    static Intent fromHome(String user, String cell) throws Exception {
        DocHomeActivity home = open(DocHomeActivity.class, Medical.signIn(user, "123456"));
        Medical.tap(home, cell);
        return next();
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The intent the app started last (consumed), or null. */
    static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits until the app has started a screen of the given class and returns its intent. */
    static Intent nextOf(final Class<?> type) throws Exception {
        final Intent[] found = new Intent[1];
        Medical.waitFor(type.getSimpleName(), () -> {
            Intent i;
            while ((i = next()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The texts of the visible text views under a view, laid out first, joined by '|'. */
    static String texts(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    static String texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** Waits until the screen shows the text. */
    static void waitForText(final Activity a, final String text) throws Exception {
        Medical.waitFor("\"" + text + "\" on " + a.getClass().getSimpleName(), () -> texts(a).contains(text));
    }

    /** The texts of the dialog shown last, or "" when none is showing. */
    static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView());
    }

    /** The first text field under a view. */
    static EditText field(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = field(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /** The child of a list whose texts hold the text (laid out first), or null. */
    static View row(ViewGroup list, String text) {
        texts(list.getRootView());
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    static void click(Activity a, String text) {
        click(a.getWindow().getDecorView(), text);
    }

    /** Clicks the visible text view showing exactly this text. */
    static void click(View root, String text) {
        texts(root);
        View v = find(root, text);
        if (v == null) throw new AssertionError("no \"" + text + "\" in " + texts(root));
        v.performClick();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = find(g.getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** The row of a list at an adapter position, scrolled into view and laid out. */
    static View item(android.support.v7.widget.RecyclerView list, int position) {
        texts(list.getRootView());
        list.scrollToPosition(position);
        texts(list.getRootView());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
