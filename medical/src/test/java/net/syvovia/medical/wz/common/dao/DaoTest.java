/*
 * Runs greenDAO round trips for drafts, nicknames, cached JSON and new voice messages, each stored
 * in one user's database. Before each test, the four DAO classes open their managers under one new
 * user name. Each test then writes records through the static DAO methods and reads them back by
 * their key fields. The checks cover whether a write replaces an existing row or adds a new one.
 */
package net.syvovia.medical.wz.common.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.Date;
import java.util.List;

import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.Msg;
import net.syvovia.medical.wz.bean.coredata.CdDraftMsg;
import net.syvovia.medical.wz.bean.coredata.CdJobJson;
import net.syvovia.medical.wz.bean.coredata.CdNewVoiceMsg;
import net.syvovia.medical.wz.bean.coredata.CdNickname;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Round trips through the greenDAO tables of one user's database. */
@RunWith(RobolectricTestRunner.class)
public class DaoTest {

    @Before
    public void openTheUsersDatabase() {
        // SqlliteDaoManager keeps one database per name for the process: a fresh name per test.
        String user = "dao" + System.nanoTime();
        Context context = RuntimeEnvironment.getApplication();
        // All four managers get the same name, so the tables share one user's database.
        DaoCdDraftMessage.createSqlliteDaoManager(user, context);
        DaoCdNickName.createSqlliteDaoManager(user, context);
        DaoCdJobJson.createSqlliteDaoManager(user, context);
        DaoCdNewVoiceMessage.createSqlliteDaoManager(user, context);
    }

    @Test
    public void draftsAreKeptOnePerChatAndListedByTheRawQuery() {
        // A second draft to the same receiver in the same scene replaces the first, so only "明天见"
        // remains.
        DaoCdDraftMessage.saveOrUpdateDraft(draft(5, 0, "明天"));
        DaoCdDraftMessage.saveOrUpdateDraft(draft(5, 0, "明天见"));
        // A draft with empty content to receiver 6 is not among the rows getAll returns below.
        DaoCdDraftMessage.saveOrUpdateDraft(draft(6, 0, ""));
        DaoCdDraftMessage.saveOrUpdateGroupDraft(draft(0, 7, "大家好"));
        // getDraft takes the sender, the receiver and the scene, in this case 3, 5 and 2.
        assertEquals("明天见", DaoCdDraftMessage.getDraft(3, 5, 2).getContent());
        assertEquals("大家好", DaoCdDraftMessage.getGroupDraft(3, 7).getContent());

        Job me = new Job();
        me.setId(3);
        // getAll filters by the job and the scene, which gives the group draft first and the draft
        // to receiver 5 second.
        List<Msg> all = DaoCdDraftMessage.getAll(me, 2);
        assertEquals(2, all.size());
        assertEquals(7, all.get(0).getGroup().getId());
        assertEquals("大家好", all.get(0).getContent());
        assertEquals(5, all.get(1).getJobReceived().getId());
        assertEquals("明天见", all.get(1).getContent());
        // Nothing was saved in scene 4, so that scene lists no drafts.
        assertEquals(0, DaoCdDraftMessage.getAll(me, 4).size());
    }

    @Test
    public void draftsToOneReceiverAreKeptPerScene() {
        DaoCdDraftMessage.saveOrUpdateDraft(draft(5, 0, "明天"));
        CdDraftMsg other = draft(5, 0, "下周");
        // The same sender and receiver in scene 4 gets a separate row, and the scene 2 draft is
        // kept.
        other.setScene(4);
        DaoCdDraftMessage.saveOrUpdateDraft(other);
        assertEquals("明天", DaoCdDraftMessage.getDraft(3, 5, 2).getContent());
        assertEquals("下周", DaoCdDraftMessage.getDraft(3, 5, 4).getContent());
    }

    @Test
    public void sentMessagesAreMatchedByTimeAndContent() {
        CdDraftMsg msg = draft(5, 0, "好的");
        msg.setDraft(0);
        // The first row is not a draft and has a sent value of -1.
        msg.setSent(-1);
        DaoCdDraftMessage.saveOrUpdate(msg);
        CdDraftMsg sent = draft(5, 0, "好的");
        // The same time and content as the first row make this save update that row, so only one
        // row remains, with a sent value of 1.
        sent.setTime(msg.getTime());
        sent.setSent(1);
        DaoCdDraftMessage.saveOrUpdate(sent);
        List<CdDraftMsg> chat = DaoCdDraftMessage.getCdDraftMessage(3, 5, 2);
        assertEquals(1, chat.size());
        assertEquals(1, chat.get(0).getSent());
        // Deleting by the sent record removes the matched row, and the chat ends up empty.
        DaoCdDraftMessage.delete(sent);
        assertEquals(0, DaoCdDraftMessage.getCdDraftMessage(3, 5, 2).size());
    }

    @Test
    public void nicknamesAndCachedJsonAreUpdatedInPlace() {
        DaoCdNickName.SaveOrUpdateCdNickName(nickname("老张"));
        // The same id, type and user update the nickname in place, and a lookup for user 4 finds
        // nothing.
        DaoCdNickName.SaveOrUpdateCdNickName(nickname("张主任"));
        assertEquals("张主任", DaoCdNickName.getCdNickName(9, 0, 3).getNickname());
        assertNull(DaoCdNickName.getCdNickName(9, 0, 4));

        DaoCdJobJson.updateOrSave(jobJson("[{\"id\":1}]"));
        // The same scene, job, chat partner and step update the cached JSON, and step 2 has no
        // row.
        DaoCdJobJson.updateOrSave(jobJson("[{\"id\":2}]"));
        assertEquals("[{\"id\":2}]", DaoCdJobJson.getCdJobJson(7, 3, 9, 0, 1).getJsonString());
        assertNull(DaoCdJobJson.getCdJobJson(7, 3, 9, 0, 2));
    }

    @Test
    public void newVoiceMessagesAreMarkedAndDroppedWhenOlder() {
        DaoCdNewVoiceMessage.SaveCdNeWVoiceMessage(voice(41, 1000));
        DaoCdNewVoiceMessage.SaveCdNeWVoiceMessage(voice(42, 2000));
        // Marking voice message 41 sets its isnew value to 0.
        DaoCdNewVoiceMessage.updateCdNeWVoiceMessage(41);
        assertEquals(0, DaoCdNewVoiceMessage.getCdNeWVoiceMessage(41).getIsnew());
        // Deleting with a time of 1500 removes message 41, saved at 1000, and keeps message 42,
        // saved at 2000, which stays new.
        DaoCdNewVoiceMessage.deleteCdNeWVoiceMessage(voice(43, 1500));
        assertNull(DaoCdNewVoiceMessage.getCdNeWVoiceMessage(41));
        CdNewVoiceMsg kept = DaoCdNewVoiceMessage.getCdNeWVoiceMessage(42);
        assertEquals(1, kept.getIsnew());
    }

    /** A draft from job 3 in scene 2, to a receiver or a group. */
    private static CdDraftMsg draft(int receiverId, int groupId, String content) {
        CdDraftMsg d = new CdDraftMsg();
        // The time is shifted by the receiver id, so drafts to different receivers get different
        // timestamps.
        d.setTime(new Date(System.currentTimeMillis() + receiverId));
        d.setJobSend_id(3);
        d.setJobReceived_id(receiverId);
        d.setGroup_id(groupId);
        // The group-chat flag comes from the group id: draft(0, 7, ...) gives 1, and any draft
        // with group 0 gives 0.
        d.setGroupChat(groupId == 0 ? 0 : 1);
        d.setScene(2);
        d.setDraft(1);
        d.setContent(content);
        return d;
    }

    private static CdNickname nickname(String name) {
        CdNickname n = new CdNickname();
        n.setId(9);
        n.setType(0);
        n.setUser_id(3);
        n.setNickname(name);
        n.setTime(new Date());
        return n;
    }

    private static CdJobJson jobJson(String json) {
        CdJobJson j = new CdJobJson();
        j.setScene(7);
        j.setJob_id(3);
        j.setChatToId(9);
        j.setStep(1);
        j.setJsonString(json);
        return j;
    }

    private static Msg voice(int id, long time) {
        Msg m = new Msg();
        m.setId(id);
        m.setTime(new Date(time));
        Job from = new Job();
        from.setId(9);
        Job to = new Job();
        to.setId(3);
        m.setJobSend(from);
        m.setJobReceived(to);
        return m;
    }
}
