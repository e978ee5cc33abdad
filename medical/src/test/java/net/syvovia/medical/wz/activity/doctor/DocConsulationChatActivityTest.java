/*
 * Tests the doctor's consultation chat against the stub backend. The chat helper seeds a
 * two-doctor consultation with one message from doctor2, opens the consultation list as doctor1
 * and taps the first row. The tests send a text, confirmed through the server's log, and reach the
 * settings. They tap a received image until the image viewer is started, and check that text left
 * in the input returns when the chat is reopened from the list.
 */
package net.syvovia.medical.wz.activity.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;

import net.syvovia.medical.wz.Medical;
import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.activity.image.ImageTouchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class DocConsulationChatActivityTest {

    /** The chat names each member, sends a text to the consultation, its menu opens the settings. */
    @Test
    public void sendsATextAndOpensTheSettings() throws Exception {
        final BackendServer server = Medical.server();
        int d1 = server.jobId("doctor1"), d2 = server.jobId("doctor2");
        int g = server.addGroup("胸痛会诊", true, d1, d2);
        server.addGroupMessage(d2, g, "请看心电图", null);

        DocConsulationActivity list = Screens.open(DocConsulationActivity.class,
                Screens.fromHome("doctor1", "会诊"));
        Screens.waitForText(list, "胸痛会诊");
        android.support.v7.widget.RecyclerView rows = list.findViewById(R.id.msgList);
        rows.getChildAt(0).performClick();
        DocConsulationChatActivity chat = Screens.open(DocConsulationChatActivity.class,
                Screens.nextOf(DocConsulationChatActivity.class));
        Screens.waitForText(chat, "请看心电图");
        // The member's name 李医生 must appear among the chat's texts.
        assertTrue(Screens.texts(chat).contains("李医生"));

        ((EditText) chat.findViewById(R.id.etSend)).setText("明早九点会诊");
        chat.findViewById(R.id.btSend).performClick();
        // The send counts as done once the server log has a MsgConsultSendJson line ending in
        // "bytes".
        Medical.waitFor("the sent text on the server", () -> server.log().stream()
                .anyMatch(l -> l.contains("MsgConsultSendJson") && l.endsWith("bytes")));
        Screens.waitForText(chat, "明早九点会诊");

        shadowOf(chat).clickMenuItem(R.id.add);
        Screens.open(DocConsulationSetActivity.class, Screens.nextOf(DocConsulationSetActivity.class));
    }

    /** Opens doctor1's chat of a consultation of doctor1 and doctor2 holding one message from doctor2. */
    private static DocConsulationChatActivity chat(String content, byte[] data) throws Exception {
        BackendServer server = Medical.server();
        int d1 = server.jobId("doctor1"), d2 = server.jobId("doctor2");
        // data null makes a plain text message; bytes make an attachment named by content.
        server.addGroupMessage(d2, server.addGroup("胸痛会诊", true, d1, d2), content, data);
        DocConsulationActivity list = Screens.open(DocConsulationActivity.class,
                Screens.fromHome("doctor1", "会诊"));
        Screens.waitForText(list, "胸痛会诊");
        ((RecyclerView) list.findViewById(R.id.msgList)).getChildAt(0).performClick();
        return Screens.open(DocConsulationChatActivity.class, Screens.nextOf(DocConsulationChatActivity.class));
    }

    /** A tap on a received image opens the image viewer. */
    @Test
    public void opensAnImageInTheViewer() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 16 by 16 blank PNG serves as the attached image.
        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        final DocConsulationChatActivity chat = chat("ct.png", png.toByteArray());
        final RecyclerView rows = chat.findViewById(R.id.lvMessagesDia);
        // Taps until the image is downloaded: before that a tap opens nothing.
        final Intent[] viewer = new Intent[1];
        Medical.waitFor("the image viewer", () -> {
            Screens.texts(chat);
            View image = rows.getChildCount() == 0 ? null : rows.getChildAt(0).findViewById(R.id.ivImage);
            // Returning false lets waitFor try again after the image row appears.
            if (image == null || image.getVisibility() != View.VISIBLE) return false;
            // Sends a raw down and up at (5, 5) rather than performClick.
            image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
            image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
            // Drains the started intents, skipping the others, until one targets
            // ImageTouchActivity.
            for (Intent i = Screens.next(); i != null && viewer[0] == null; i = Screens.next()) {
                // Some intents have no component; those compare as null and are skipped.
                if (ImageTouchActivity.class.getName().equals(i.getComponent() == null ? null : i.getComponent().getClassName())) viewer[0] = i;
            }
            return viewer[0] != null;
        });
        Screens.open(ImageTouchActivity.class, viewer[0]);
    }

    /** Rule: text left in the input is kept as the consultation's draft and comes back with the chat. */
    @Test
    public void keepsTheDraft() throws Exception {
        DocConsulationChatActivity chat = chat("请看心电图", null);
        ((EditText) chat.findViewById(R.id.etSend)).setText("稍后回复");
        // The home item leaves the chat and starts the consultation list.
        shadowOf(chat).clickMenuItem(android.R.id.home);
        DocConsulationActivity list = Screens.open(DocConsulationActivity.class, Screens.nextOf(DocConsulationActivity.class));
        Screens.waitForText(list, "胸痛会诊");
        ((RecyclerView) list.findViewById(R.id.msgList)).getChildAt(0).performClick();
        chat = Screens.open(DocConsulationChatActivity.class, Screens.nextOf(DocConsulationChatActivity.class));
        // The reopened chat restores the draft into its input.
        assertEquals("稍后回复", ((EditText) chat.findViewById(R.id.etSend)).getText().toString());
    }
}
