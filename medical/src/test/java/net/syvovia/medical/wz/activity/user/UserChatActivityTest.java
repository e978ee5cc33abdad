/*
 * Robolectric tests of the patient's chat screen against the stub backend. chat() seeds a greeting
 * from doctor1, opens the chat from the message list's row, and waits until the conversation has
 * loaded. Each test then drives the screen's fields and views directly: typing, the emoji panel,
 * picked pictures and video, pressed-to-record voice, long presses, the back key and the options
 * menu. It checks messagesDia, the laid-out rows, the backend log, the files on disk or the
 * intents the screen started. Small helpers map contents to positions and rows to bubbles or image
 * edges, and count attachment uploads in the log.
 */
package net.syvovia.medical.wz.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import net.syvovia.medical.wz.Medical;
import net.syvovia.medical.wz.activity.InfoActivity;
import net.syvovia.medical.wz.activity.image.ImageTouchActivity;
import net.syvovia.medical.wz.common.FileUtil;
import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.Msg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stub.backend.BackendServer;

/** Chat with a doctor, opened from the patient's message list. */
@RunWith(RobolectricTestRunner.class)
public class UserChatActivityTest {

    /** The chat with doctor1, who wrote first, opened from the message list's row. */
    static UserChatActivity chat(BackendServer server) throws Exception {
        // Seeded on every call, so messages a test adds beforehand are older than this greeting.
        // Tests rely on that when they expect it last.
        server.addMessage(server.jobId("doctor1"), server.jobId("patient"), "您好", null);
        android.app.Activity list = UserMessageMainActivityTest.messageList();
        Medical.waitFor("the message row", () -> Medical.rows(list, R.id.rc_msglist) == 1);
        Medical.clickRow((RecyclerView) list.findViewById(R.id.rc_msglist), 0);
        // Recording and storage are granted before the chat screen is built. The voice, picker and
        // download tests rely on both.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UserChatActivity chat = Robolectric.buildActivity(UserChatActivity.class, Medical.next()).setup().get();
        // Waits for the progress bar to go away as well as for a row, since a row alone can show
        // while loading is still going on.
        Medical.waitFor("the conversation", () -> chat.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE
                && Medical.rows(chat, R.id.lvMessagesDia) >= 1);
        return chat;
    }

    private static Msg last(UserChatActivity chat) {
        // Needs at least one message; chat() makes sure there is one.
        return chat.messagesDia.get(chat.messagesDia.size() - 1);
    }

    @Test
    public void loadAndSendTextWithAnEmoji() throws Exception {
        BackendServer server = Medical.server();
        UserChatActivity chat = chat(server);
        assertEquals("您好", chat.messagesDia.get(0).getContent());

        chat.etSendMessage.setText("谢谢");
        chat.btEmoji.performClick();
        Medical.waitFor("the emoji panel", () -> chat.llEmoji.getVisibility() == View.VISIBLE);
        GridView emoji = chat.inflated_emoji.findViewById(R.id.gv_emoji);
        // Picking grid item 0 adds an emoji to the two typed characters, so a length above 2 shows
        // something was inserted.
        emoji.performItemClick(null, 0, 0);
        String typed = chat.etSendMessage.getText().toString();
        assertTrue(typed, typed.length() > 2);
        chat.btSend.performClick();
        // Two messages, and the last no longer in received state 2, is how the test knows the send
        // has finished.
        Medical.waitFor("the sent message", () -> chat.messagesDia.size() == 2 && last(chat).getReceived() != 2);
        assertEquals(typed, last(chat).getContent());
        assertTrue(server.log().toString(), server.log().toString().contains("MsgChatSendJson"));
    }

    /** Messages stored in the same second show in the order they were sent. */
    @Test
    public void messagesOfOneSecondKeepTheirOrder() throws Exception {
        BackendServer server = Medical.server();
        while (System.currentTimeMillis() % 1000 > 500) Thread.sleep(10);
        server.addMessage(server.jobId("doctor1"), server.jobId("patient"), "先吃药", null);
        server.addMessage(server.jobId("doctor1"), server.jobId("patient"), "再复查", null);
        UserChatActivity chat = chat(server);
        // The two earlier messages come in the order they were sent, followed by the greeting that
        // chat() added last.
        assertEquals("先吃药", chat.messagesDia.get(0).getContent());
        assertEquals("再复查", chat.messagesDia.get(1).getContent());
        assertEquals("您好", last(chat).getContent());
    }

    /** A placeholder message bound into a recycled bubble shows nothing of the message there before. */
    @Test
    public void aPlaceholderHidesTheBubbleItIsBoundTo() throws Exception {
        UserChatActivity chat = chat(Medical.server());
        RecyclerView.ViewHolder holder = chat.lvMessageDia.findViewHolderForAdapterPosition(0);
        Msg placeholder = new Msg();
        placeholder.setId(-1);
        chat.messagesDia.add(placeholder);
        // Binding row 0's holder to the placeholder with id -1 must hide the row. Binding it back
        // to position 0 must show the row again, so the adapter resets visibility on each bind.
        chat.lvMessageDia.getAdapter().bindViewHolder(holder, 1);
        assertEquals(View.GONE, holder.itemView.getVisibility());
        chat.lvMessageDia.getAdapter().bindViewHolder(holder, 0);
        assertEquals(View.VISIBLE, holder.itemView.getVisibility());
    }

    /** The visible text bubble of a row. */
    static View bubble(UserChatActivity chat, int position) {
        View row = Medical.row(chat.lvMessageDia, position);
        // Checks the left, left-tail, right and right-tail views in that order and returns the
        // first one that is visible.
        for (int id : new int[]{R.id.tvLeft, R.id.tvLeftTail, R.id.tvRight, R.id.tvRightTail}) {
            if (row.findViewById(id).getVisibility() == View.VISIBLE) return row.findViewById(id);
        }
        throw new AssertionError("no bubble in row " + position);
    }

    /**
     * True only when the list has the expected size and no message is in received state 2 or 3.
     * State 3 is the one the failed-send test waits for.
     */
    private static boolean allSent(UserChatActivity chat, int size) {
        if (chat.messagesDia.size() != size) return false;
        for (Msg m : chat.messagesDia) {
            if (m.getReceived() == 2 || m.getReceived() == 3) return false;
        }
        return true;
    }

    private static int uploads(BackendServer server) {
        // Counts occurrences of the attachment call in the log text. For example, a text holding
        // it twice in the middle splits into three pieces, giving 2.
        return server.log().toString().split("MsgChatSendAttachmentJson").length - 1;
    }

    private static File file(String name, byte[] data) throws Exception {
        // The files go into a DCIM folder under the app's files directory, and their paths are
        // then handed to the screen as the picker's result.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM");
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    @Test
    public void picturesAndAVideoFromThePickerThenTheViewer() throws Exception {
        BackendServer server = Medical.server();
        UserChatActivity chat = chat(server);
        chat.btShowMore.performClick();
        Medical.waitFor("the more panel", () -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            return chat.inflated_more.findViewById(R.id.iv_picture) != null;
        });
        chat.inflated_more.findViewById(R.id.iv_picture).performClick();
        // The picture button starts the picker for a result. The test answers it with request code
        // 1004 and a result_items list of paths.
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        // A real 40 by 30 PNG, so the screen can decode it as a picture. The clip is only a few
        // bytes with an .mp4 name.
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        File image = file("photo.png", png.toByteArray());
        File video = file("clip.mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        int uploads = uploads(server);
        shadowOf(chat).receiveResult(picker, 1004, new Intent().putStringArrayListExtra("result_items",
                new ArrayList<>(Arrays.asList(image.getPath(), video.getPath()))));
        // Three messages means the greeting plus both picks, none pending or failed. The log must
        // then show exactly two more attachment calls.
        Medical.waitFor("both uploads", () -> allSent(chat, 3));
        assertEquals(uploads + 2, uploads(server));

        // The two uploads may be listed in either order, so the picture's row is 1 unless row 1
        // holds the .mp4.
        int pictureRow = chat.messagesDia.get(1).getContent().endsWith(".mp4") ? 2 : 1;
        // A 100 ms press on the picture starts the viewer, which opens on one of its two pages.
        Medical.press(Medical.row(chat.lvMessageDia, pictureRow).findViewById(R.id.ivImage), 100);
        Intent viewer = Medical.next();
        assertEquals(ImageTouchActivity.class.getName(), viewer.getComponent().getClassName());
        android.app.Activity pages = Robolectric.buildActivity(ImageTouchActivity.class, viewer).setup().get();
        assertTrue(Medical.text(pages, R.id.tv_pages).matches("[12]/2"));
        android.support.v4.view.ViewPager pager = pages.findViewById(R.id.image_touch);
        // Switches to the other page, and the counter follows it. For example, a current item of 0
        // gives other 1 and the text "2/2".
        int other = 1 - pager.getCurrentItem();
        pager.setCurrentItem(other);
        assertEquals((other + 1) + "/2", Medical.text(pages, R.id.tv_pages));
    }

    /** A picked video whose name the cache already holds is sent from a fresh copy; the picked file stays. */
    @Test
    public void aPickedVideoStaysWhenTheCacheHoldsItsName() throws Exception {
        BackendServer server = Medical.server();
        UserChatActivity chat = chat(server);
        File video = file("visit.mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        // A one-byte file with the video's name already sits in the cache. After the send it must
        // have the picked video's length, and the picked file must still exist.
        File cached = new File(chat.getCacheDir(), "visit.mp4");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(1);
        }
        chat.btShowMore.performClick();
        Medical.waitFor("the more panel", () -> {
            // Each poll runs 20 ms of main-looper time, so work posted with a delay can run before
            // inflated_more is checked.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            return chat.inflated_more.findViewById(R.id.iv_picture) != null;
        });
        chat.inflated_more.findViewById(R.id.iv_picture).performClick();
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(picker, 1004, new Intent().putStringArrayListExtra("result_items",
                new ArrayList<>(Arrays.asList(video.getPath()))));
        Medical.waitFor("the upload", () -> allSent(chat, 2));
        assertTrue(video.exists());
        assertEquals(video.length(), cached.length());
    }

    @Test
    public void aReceivedAttachmentIsDownloaded() throws Exception {
        BackendServer server = Medical.server();
        server.addMessage(server.jobId("doctor1"), server.jobId("patient"), "xray.jpg", new byte[]{1, 2, 3, 4, 5});
        UserChatActivity chat = chat(server);
        // The attachment may be listed before or after the greeting, so the message whose
        // attachment flag is 1 is the one taken.
        Msg xray = chat.messagesDia.get(0).getAttachment() == 1 ? chat.messagesDia.get(0) : chat.messagesDia.get(1);
        // The test finishes once FileUtil reports that the downloaded file has the expected size.
        Medical.waitFor("the download", () -> FileUtil.isFileSizeCorrect(xray, chat.patientJob, chat));
    }

    /** Where a picture's image view lies across its row: its left and right edges in the row. */
    private static int[] across(UserChatActivity chat, String picture) {
        // Returns the image's left edge relative to its row, and that edge plus the image width.
        // For example, a row at x 0 and a 200-wide image at x 30 give {30, 230}.
        View row = Medical.row(chat.lvMessageDia, position(chat, picture)), image = row.findViewById(R.id.ivImage);
        int[] rowAt = new int[2], imageAt = new int[2];
        row.getLocationInWindow(rowAt);
        image.getLocationInWindow(imageAt);
        return new int[]{imageAt[0] - rowAt[0], imageAt[0] - rowAt[0] + image.getWidth()};
    }

    @Test
    public void aReceivedPictureLiesOnTheLeftASentOneOnTheRight() throws Exception {
        BackendServer server = Medical.server();
        int doctor = server.jobId("doctor1"), patient = server.jobId("patient");
        server.addMessage(doctor, patient, "xray.jpg", new byte[]{1, 2, 3});
        server.addMessage(patient, doctor, "photo.jpg", new byte[]{4, 5, 6});
        UserChatActivity chat = chat(server);
        Medical.waitFor("both pictures", () -> chat.messagesDia.size() == 3);
        int width = chat.lvMessageDia.getWidth();
        int[] received = across(chat, "xray.jpg"), sent = across(chat, "photo.jpg");
        // The received picture must start within the left quarter and the sent one must end within
        // the right quarter. With a width of 1080, that means received[0] < 270 and sent[1] > 810.
        assertTrue(Arrays.toString(received), received[0] < width / 4);
        assertTrue(Arrays.toString(sent), sent[1] > width * 3 / 4);
    }

    @Test
    public void voiceByPressToSpeak() throws Exception {
        BackendServer server = Medical.server();
        UserChatActivity chat = chat(server);
        // A microphone at the recorder's pace: 8000 samples of 16 bits a second.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size * 1000L / 16000);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        chat.btVoice.performClick();
        // The voice button is held for 1500 ms, then released.
        Medical.press(chat.inputVoice, 1500);
        Medical.waitFor("the voice message", () -> allSent(chat, 2));
        assertTrue(last(chat).getContent().endsWith(".wav"));
    }

    /**
     * A voice that the player can't open shows no playback, and the voice played before it is
     * bound again as usual. The player here opens only the voice it is told of.
     */
    @Test
    public void aVoiceThatCannotBeOpenedShowsNoPlayback() throws Exception {
        BackendServer server = Medical.server();
        int doctor = server.jobId("doctor1"), patient = server.jobId("patient");
        server.addMessage(doctor, patient, "first.wav", new byte[]{1, 2, 3});
        server.addMessage(doctor, patient, "second.wav", new byte[]{4, 5, 6});
        UserChatActivity chat = chat(server);
        Medical.waitFor("both voices", () -> chat.messagesDia.size() == 3);
        int first = position(chat, "first.wav"), second = position(chat, "second.wav");
        // Only the first voice's saved file path is registered with the shadow player, with a 3000
        // ms duration. The second stays unknown, so the player cannot open it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FileUtil.saveVoicePath + FileUtil.getFolderName(chat.patientJob)
                + "/" + Uri.parse(chat.messagesDia.get(first).getUrl()).getLastPathSegment()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        bubble(chat, first).performClick();
        bubble(chat, second).performClick();
        View row = Medical.row(chat.lvMessageDia, second);
        // The second row's left animation must not be running after a failed open.
        assertFalse(((AnimationDrawable) row.findViewById(R.id.ll_singer_left).getBackground()).isRunning());
        // The first row is bound and laid out again after the failure. The test passes as long as
        // that binding goes through.
        chat.lvMessageDia.getAdapter().notifyItemChanged(first);
        Medical.row(chat.lvMessageDia, first);
    }

    private static int position(UserChatActivity chat, String content) {
        int position = 0;
        while (!content.equals(chat.messagesDia.get(position).getContent())) position++;
        return position;
    }

    @Test
    public void aFailedMessageIsResentFromItsWarningIcon() throws Exception {
        BackendServer server = Medical.server();
        UserChatActivity chat = chat(server);
        // With the backend stopped, the send fails, and the last message reaches received state 3.
        server.stop();
        chat.etSendMessage.setText("在吗");
        chat.btSend.performClick();
        Medical.waitFor("the failed send", () -> last(chat).getReceived() == 3);
        View warning = Medical.row(chat.lvMessageDia, 1).findViewById(R.id.iv_sendError_warning);
        assertEquals(View.VISIBLE, warning.getVisibility());
        // A fresh server takes the resend, so its log holds only calls made after the tap on the
        // warning icon.
        BackendServer again = Medical.server();
        warning.performClick();
        Medical.waitFor("the resent message", () -> allSent(chat, 2));
        assertTrue(again.log().toString().contains("MsgChatSendJson"));
    }

    @Test
    public void aDraftIsKeptOnLeaving() throws Exception {
        BackendServer server = Medical.server();
        UserChatActivity chat = chat(server);
        chat.etSendMessage.setText("明天再问");
        // The back key with a draft typed must start the message list. Reopening the chat from its
        // row must show the same draft again.
        chat.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        Intent back = Medical.next();
        assertEquals(UserMessageMainActivity.class.getName(), back.getComponent().getClassName());
        android.app.Activity list = Robolectric.buildActivity(UserMessageMainActivity.class, back).setup().get();
        Medical.waitFor("the message row", () -> Medical.rows(list, R.id.rc_msglist) == 1);
        Medical.clickRow((RecyclerView) list.findViewById(R.id.rc_msglist), 0);
        UserChatActivity again = Robolectric.buildActivity(UserChatActivity.class, Medical.next()).setup().get();
        assertEquals("明天再问", again.etSendMessage.getText().toString());
    }

    @Test
    public void longPressCopiesAndForwards() throws Exception {
        BackendServer server = Medical.server();
        UserChatActivity chat = chat(server);
        // A 700 ms press opens the popup, and copy puts the greeting on the clipboard. A second
        // long press and forward start the forward screen carrying the Msg.
        Medical.press(bubble(chat, 0), 700);
        chat.popupWindow.getContentView().findViewById(R.id.tv_copy).performClick();
        ClipboardManager clip = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("您好", clip.getPrimaryClip().getItemAt(0).getText().toString());
        Medical.press(bubble(chat, 0), 700);
        chat.popupWindow.getContentView().findViewById(R.id.tv_forward).performClick();
        Intent forward = Medical.next();
        assertEquals(UserForwardActivity.class.getName(), forward.getComponent().getClassName());
        assertEquals("您好", ((Msg) forward.getSerializableExtra("msg")).getContent());
    }

    /** Two quick taps on a text open no menu: only a long press does. */
    @Test
    public void twoQuickTapsOpenNoMenu() throws Exception {
        BackendServer server = Medical.server();
        UserChatActivity chat = chat(server);
        // Presses of 100 ms and then 450 ms must both fall short of opening the popup that a 700
        // ms press opens in longPressCopiesAndForwards.
        Medical.press(bubble(chat, 0), 100);
        Medical.press(bubble(chat, 0), 450);
        assertTrue(chat.popupWindow == null || !chat.popupWindow.isShowing());
    }

    @Test
    public void menuShowsTheDoctorsProfileAndFindsAnother() throws Exception {
        BackendServer server = Medical.server();
        UserChatActivity chat = chat(server);
        // The info item opens the doctor's profile list. The add item starts the agency search
        // with the patient's Job as both job and patientJob, plus a backtype naming the user home
        // screen.
        shadowOf(chat).clickMenuItem(R.id.info);
        android.app.Activity info = Robolectric.buildActivity(InfoActivity.class, Medical.next()).setup().get();
        assertTrue(Medical.rows(info, R.id.rc_info) > 0);
        shadowOf(chat).clickMenuItem(R.id.add);
        Intent search = Medical.next();
        assertEquals(UserSearchAgencyActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(server.jobId("patient"), ((Job) search.getSerializableExtra("job")).getId());
        assertEquals(server.jobId("patient"), ((Job) search.getSerializableExtra("patientJob")).getId());
        assertEquals("UserHomeActivity", search.getSerializableExtra("backtype"));
        android.app.Activity agencies = Robolectric.buildActivity(
                UserSearchAgencyActivity.class, search).setup().get();
        Medical.waitFor("the agencies", () -> Medical.rows(agencies, R.id.rc_angecy) > 0);
    }
}
