/*
 * Drives the start screen with Robolectric in two tests. The first checks that Join follows
 * whether a room id is typed, that Join starts RoomActivity with that id and a display name made
 * from Build.BRAND plus Build.MODEL, and that a fresh MainActivity shows the id again. The second
 * walks the settings dialog, which is expected to open by itself on the first start, store
 * defaults for blank fields, and stay shut on the next start until tvset is clicked. Taps that
 * must get past the double-click guard go through Rooms.tap, which sleeps beyond the guard and
 * then drains the main looper.
 */
package tb.sccengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The start screen and its settings dialog. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void joinIsEnabledOnlyWithARoomIdAndStartsTheRoom() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText id = main.findViewById(R.id.et_confid);
        // The enabled state is read again after each setText, so the button must follow every
        // change to the text, including a change back to empty.
        assertFalse(main.findViewById(R.id.btn_join).isEnabled());
        id.setText("8866");
        assertTrue(main.findViewById(R.id.btn_join).isEnabled());
        id.setText("");
        assertFalse(main.findViewById(R.id.btn_join).isEnabled());
        // The id is typed again because the clearing above would leave Join disabled and the tap
        // below would be ignored.
        id.setText("8866");

        Rooms.tap(main.findViewById(R.id.btn_join));
        // getNextStartedActivity returns the intent passed to startActivity; RoomActivity itself
        // is not launched.
        Intent room = shadowOf(main).getNextStartedActivity();
        assertEquals(RoomActivity.class.getName(), room.getComponent().getClassName());
        assertEquals("8866", room.getStringExtra("confid"));
        assertEquals(Build.BRAND + Build.MODEL, room.getStringExtra("userDispalyName"));

        // the id is kept for the next start
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A second activity reads the same application preferences in this test, so the stored id
        // is expected to fill the field and enable Join at once.
        assertEquals("8866", ((EditText) again.findViewById(R.id.et_confid)).getText().toString());
        assertTrue(again.findViewById(R.id.btn_join).isEnabled());
    }

    @Test
    public void settingsDialogOpensOnFirstStartAndStoresValues() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The latest dialog is the one shown during setup, so the settings dialog opened on a
        // first start without any click.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.et_nickname)).setText("");
        ((EditText) dialog.findViewById(R.id.tv_siteName)).setText("");
        // One click on each switch; afterwards p2p is expected to be stored as true and evaluation
        // as false, while transcoding, which is never touched, stays true.
        dialog.findViewById(R.id.toggleButton_p2p).performClick();
        dialog.findViewById(R.id.toggleButton_evaluate_performance).performClick();
        Rooms.tap(dialog.findViewById(R.id.btn_sure));
        assertFalse(dialog.isShowing());

        // empty fields took the defaults
        assertEquals(Build.BRAND + Build.MODEL, SharedPereferencesUtils.getNickName(main));
        assertEquals("https://sccserver.example", SharedPereferencesUtils.getSitename(main));
        assertTrue(SharedPereferencesUtils.getP2p(main));
        assertTrue(SharedPereferencesUtils.getTranscoding(main));
        assertFalse(SharedPereferencesUtils.getEvaluate(main));

        // not again on the next start; tvset opens it with the stored values
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getShownDialogs counts every dialog shown during this test, so a count of one means the
        // second activity did not open the dialog by itself.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        again.findViewById(R.id.tvset).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        assertTrue(settings.isShowing());
        // The p2p switch reopens checked, which shows the dialog loads the stored values rather
        // than the defaults.
        assertTrue(((SwitchButton) settings.findViewById(R.id.toggleButton_p2p)).isChecked());
        ((EditText) settings.findViewById(R.id.et_nickname)).setText("Dr. Li");
        Rooms.tap(settings.findViewById(R.id.btn_sure));
        // Confirming a second time overwrites the stored nickname.
        assertEquals("Dr. Li", SharedPereferencesUtils.getNickName(again));
    }
}
