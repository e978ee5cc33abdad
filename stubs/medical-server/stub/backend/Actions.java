/*
 * Stand-in for the medical app's backend (which can't be had): the `*.action` endpoints of the
 * stand-in server. Each answer is computed from the request and the server's state; JSON keys are
 * the app's bean field names; an empty or failed list is [{"id":-1}], a failed object {"id":-1};
 * plain replies are "SUCCESS", "ERROR" and "ERROR_CODE" as the app's callers test for them.
 * Conversations are answered newest first in pages of 15 (page 0 on open, `count` = page number
 * when scrolling back); a send answers page 0 of its conversation, so the sent message comes first.
 */
package stub.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.backend.BackendServer.Reply;
import stub.backend.BackendServer.Request;
import stub.backend.Model.AgencyRec;
import stub.backend.Model.BranchRec;
import stub.backend.Model.GroupRec;
import stub.backend.Model.JAction;
import stub.backend.Model.JAgency;
import stub.backend.Model.JBadge;
import stub.backend.Model.JBranch;
import stub.backend.Model.JCell;
import stub.backend.Model.JContact;
import stub.backend.Model.JFail;
import stub.backend.Model.JJob;
import stub.backend.Model.JNav;
import stub.backend.Model.JScene;
import stub.backend.Model.JTable;
import stub.backend.Model.JTag;
import stub.backend.Model.JobRec;
import stub.backend.Model.MemberRec;
import stub.backend.Model.MsgRec;
import stub.backend.Model.UserRec;

final class Actions {
    /** The date format of the app's Msg lists. */
    static final String DATE_FORMAT = "MMM dd, yyyy h:mm:ss a";
    static final String SUCCESS = "SUCCESS", ERROR = "ERROR", ERROR_CODE = "ERROR_CODE";
    /** SMS codes are good for five minutes, as the app tells the user. */
    static final long SMS_VALID_MILLIS = 5 * 60 * 1000L;
    /** The password of a quick registration and of a reset, which the app shows and stores. */
    static final String INITIAL_PWD = "000000";

    /** Reached without a token: sign-in, registration and password reset. */
    private static final Set<String> PUBLIC = new HashSet<>(Arrays.asList(
            "JobLogJson", "RegisterJobPatientJson", "RegisterJobPatientSendSmsJson",
            "RegisterJobPatientVerifySmsJson", "RegisterJobFindPwdSendSmsJson", "RegisterJobResetPwdJson"));
    /** Their POST body is the raw file, not a form. */
    private static final Set<String> UPLOADS = new HashSet<>(Arrays.asList(
            "JobUpdateIconJson", "MsgChatSendAttachmentJson", "MsgTalkSendAttachmentJson",
            "MsgTalkGroupSendAttachmentJson", "MsgConsultSendAttachmentJson"));
    private static final Set<String> KNOWN = new HashSet<>(Arrays.asList(
            // sign-in, registration, profile (HttpJob, HttpMainSceneBadge)
            "JobLogJson", "RegisterJobPatientJson", "RegisterJobPatientSendSmsJson", "RegisterJobPatientVerifySmsJson",
            "RegisterJobFindPwdSendSmsJson", "RegisterJobResetPwdJson", "JobQueryBadgeJson", "JobGetOneJson",
            "JobUpdateTitleJson", "JobUpdateExpertJson", "JobUpdateGoodAtJson",
            "JobUpdateIdentityJson", "JobUpdatePhoneSendSmsJson", "JobUpdatePhoneJson",
            "JobUpdatePwdJson", "JobUpdateIconJson", "JobDownloadIconJson", "PusherAuthorityJson",
            "PusherUpdateLogStatusJson",
            // directory (HttpTag, HttpAgency, HttpBranch, HttpJob)
            "TagJson", "AgencySameTagJson", "BranchInAgencyJson", "JobQuerySameBranchJson",
            "JobDoctorSearchNameJson", "JobContactsJson", "JobPatientChatContactsJson",
            // messages (HttpMsg)
            "MsgIndexNewJson", "MsgIndexJson", "MsgIndexFullJson", "MsgTalkIndexNewJson", "MsgTalkIndexJson",
            "MsgTalkIndexFullJson", "MsgChatJson", "MsgChatMoreJson", "MsgChatSendJson", "MsgChatSendAttachmentJson",
            "MsgTalkJson", "MsgTalkMoreJson", "MsgTalkSendJson", "MsgTalkSendAttachmentJson", "MsgTalkGroupJson",
            "MsgTalkGroupMoreJson", "MsgTalkGroupSendJson", "MsgTalkGroupSendAttachmentJson", "MsgGetAttachmentJson",
            "MsgChatForwardJson", "MsgTalkForwardJson",
            // groups and consultations (HttpGroup, HttpGroupJob, HttpConsulation)
            "GroupInitialTalkJson", "GroupUpdateNameJson", "GroupCrewsJson", "GroupJobQuitJson", "GroupJobActiveJson",
            "GroupJobUpdateNameJson", "GroupJobAddJson", "ConsultInitialJson", "ConsultUpdateTimeJson",
            "MsgConsultIndexNewJson", "MsgConsultIndexJson", "MsgConsultJson", "MsgConsultMoreJson",
            "MsgConsultSendJson", "MsgConsultSendAttachmentJson",
            // sign-up scenes (HttpPage.query3rd)
            "RedirectWzJson"));

    static boolean isPublic(String action) {
        return PUBLIC.contains(action);
    }

    static boolean isUpload(String action) {
        return UPLOADS.contains(action);
    }

    static boolean isKnown(String action) {
        return KNOWN.contains(action);
    }

    private final BackendServer server;
    private final Store s;
    private final Gson gson = new GsonBuilder().setDateFormat(DATE_FORMAT).create();

    Actions(BackendServer server, Store store) {
        this.server = server;
        this.s = store;
    }

    Reply handle(Request r) {
        switch (r.action) {
            // ---- sign-in and registration ----
            case "JobLogJson": return signIn(r);
            case "RegisterJobPatientJson": return register(r);
            case "RegisterJobPatientSendSmsJson": return smsRegister(r);
            case "RegisterJobPatientVerifySmsJson": return verifyRegister(r);
            case "RegisterJobFindPwdSendSmsJson": return smsFindPwd(r);
            case "RegisterJobResetPwdJson": return resetPwd(r);
            case "PusherAuthorityJson": return pusherAuthority(r);
            case "PusherUpdateLogStatusJson": return pusherLogStatus(r);
            // ---- jobs and profile ----
            case "JobQueryBadgeJson": return badge(r);
            case "JobGetOneJson": return oneJob(r);
            case "JobUpdateTitleJson":
            case "JobUpdateGoodAtJson":
            case "JobUpdateExpertJson":
            case "JobUpdateIdentityJson": return updateJob(r);
            case "JobUpdatePhoneSendSmsJson": return smsPhone(r);
            case "JobUpdatePhoneJson": return updatePhone(r);
            case "JobUpdatePwdJson": return updatePwd(r);
            case "JobUpdateIconJson": return updateIcon(r);
            case "JobDownloadIconJson": return downloadIcon(r);
            // ---- directory ----
            case "TagJson": return tags(r);
            case "AgencySameTagJson": return agencies(r);
            case "BranchInAgencyJson": return branches(r);
            case "JobQuerySameBranchJson": return branchDoctors(r);
            case "JobDoctorSearchNameJson": return searchDoctors(r);
            case "JobContactsJson": return doctorContacts(r);
            case "JobPatientChatContactsJson": return patientContacts(r);
            // ---- indices ----
            case "MsgIndexNewJson": return index(r, Model.CHAT, null, true, 0);
            case "MsgIndexJson": return index(r, Model.CHAT, null, false, Store.PAGE);
            case "MsgIndexFullJson": return index(r, Model.CHAT, null, false, 0);
            case "MsgTalkIndexNewJson": return index(r, Model.TALK, Boolean.FALSE, true, 0);
            case "MsgTalkIndexJson": return index(r, Model.TALK, Boolean.FALSE, false, Store.PAGE);
            case "MsgTalkIndexFullJson": return index(r, Model.TALK, Boolean.FALSE, false, 0);
            case "MsgConsultIndexNewJson": return index(r, -1, Boolean.TRUE, true, 0);
            case "MsgConsultIndexJson": return index(r, -1, Boolean.TRUE, false, 0);
            // ---- one-to-one conversations ----
            case "MsgChatJson": return single(r, Model.CHAT, 0);
            case "MsgChatMoreJson": return single(r, Model.CHAT, r.qi("count"));
            case "MsgChatSendJson": return sendSingle(r, Model.CHAT, false);
            case "MsgChatSendAttachmentJson": return sendSingle(r, Model.CHAT, true);
            case "MsgTalkJson": return single(r, Model.TALK, 0);
            case "MsgTalkMoreJson": return single(r, Model.TALK, r.qi("count"));
            case "MsgTalkSendJson": return sendSingle(r, Model.TALK, false);
            case "MsgTalkSendAttachmentJson": return sendSingle(r, Model.TALK, true);
            // ---- groups ----
            case "MsgTalkGroupJson": return group(r, false, 0);
            case "MsgTalkGroupMoreJson": return group(r, false, r.qi("count"));
            case "MsgTalkGroupSendJson": return sendGroup(r, false, false);
            case "MsgTalkGroupSendAttachmentJson": return sendGroup(r, false, true);
            case "MsgConsultJson": return group(r, true, 0);
            case "MsgConsultMoreJson": return group(r, true, r.qi("count"));
            case "MsgConsultSendJson": return sendGroup(r, true, false);
            case "MsgConsultSendAttachmentJson": return sendGroup(r, true, true);
            case "MsgGetAttachmentJson": return attachment(r);
            case "MsgChatForwardJson": return forward(r, Model.CHAT);
            case "MsgTalkForwardJson": return forward(r, Model.TALK);
            case "GroupInitialTalkJson": return newGroup(r, false);
            case "ConsultInitialJson": return newGroup(r, true);
            case "GroupUpdateNameJson": return renameGroup(r);
            case "GroupCrewsJson": return crew(r);
            case "GroupJobQuitJson": return quit(r);
            case "GroupJobActiveJson": return setActive(r);
            case "GroupJobUpdateNameJson": return renameMember(r);
            case "GroupJobAddJson": return addMembers(r);
            case "ConsultUpdateTimeJson": return consultTime(r);
            // ---- scenes ----
            case "RedirectWzJson": return scene(r);
            default: return Reply.status(404);
        }
    }

    // ---- helpers ----

    private Reply json(Object o) {
        Reply r = Reply.text(gson.toJson(o));
        r.contentType = "application/json;charset=utf-8";
        return r;
    }

    private Reply failObject() {
        return json(new JFail());
    }

    /** A list, or [{"id":-1}] when it is empty. */
    private Reply list(List<?> items) {
        if (items == null || items.isEmpty()) return json(Collections.singletonList(new JFail()));
        return json(items);
    }

    private JobRec job(Request r, String name) {
        int id = r.qi(name);
        return id == Integer.MIN_VALUE ? null : s.jobs.get(id);
    }

    private GroupRec groupOf(Request r) {
        int id = r.qi("group_id");
        return id == Integer.MIN_VALUE ? null : s.groups.get(id);
    }

    private static boolean empty(String v) {
        return v == null || v.trim().isEmpty();
    }

    static boolean isPhone(String v) {
        return v != null && v.matches("1\\d{10}");
    }

    static boolean isIdentity(String v) {
        return v != null && (v.matches("\\d{17}[\\dXx]") || v.matches("\\d{15}"));
    }

    /** The ids of a JSON list of {"id":n} (the app's InGroup lists). */
    private static List<Integer> ids(String json) {
        List<Integer> out = new ArrayList<>();
        if (empty(json)) return out;
        try {
            JsonElement e = JsonParser.parseString(json);
            if (!e.isJsonArray()) return out;
            for (JsonElement x : e.getAsJsonArray()) {
                if (x.isJsonObject() && x.getAsJsonObject().has("id")) {
                    int id = x.getAsJsonObject().get("id").getAsInt();
                    if (!out.contains(id)) out.add(id);
                }
            }
        } catch (RuntimeException ignored) {
            // a body that is no JSON list names nobody
        }
        return out;
    }

    // ---- sign-in and registration ----

    private Reply signIn(Request r) {
        // The phone signs in as well: quick register and find password store it as the username.
        JobRec j = s.jobByUsername(r.q("username"));
        if (j == null) j = s.jobByPhone(r.q("username"));
        String pwd = r.q("pwd");
        if (j == null || j.active != 1 || pwd == null || !pwd.equals(j.user.pwd)) {
            server.log("sign-in refused for " + r.q("username"));
            return failObject();
        }
        Reply reply = json(s.toJob(j));
        reply.headers.put("jwtToken", server.issueToken(j));
        return reply;
    }

    private Reply register(Request r) {
        String username = r.q("username"), pwd = r.q("pwd"), name = r.q("name"), phone = r.q("phone");
        if (empty(username) || empty(pwd) || empty(name) || s.jobByUsername(username) != null
                || (!empty(phone) && !"暂无".equals(phone) && s.jobByPhone(phone) != null)) {
            return Reply.text(ERROR);
        }
        UserRec u = s.addUser(username.trim().toLowerCase(), pwd, name.trim(), phone == null ? "" : phone.trim());
        u.sex = Math.max(0, r.qi("sex"));
        u.birthday = nz(r.q("birthday"));
        u.email = nz(r.q("email"));
        u.identity = nz(r.q("identity"));
        u.homeAddress = nz(r.q("homeAddress"));
        u.profile = nz(r.q("profile"));
        s.addJob(u, null, false);
        server.log("registered patient " + u.username);
        return Reply.text(SUCCESS);
    }

    private static String nz(String v) {
        return v == null ? "" : v.trim();
    }

    private Reply smsRegister(Request r) {
        String phone = r.q("phone");
        if (!isPhone(phone) || s.jobByPhone(phone) != null) return Reply.text(ERROR);
        return issueCode(phone, "register");
    }

    private Reply smsFindPwd(Request r) {
        String phone = r.q("phone");
        if (!isPhone(phone) || s.jobByPhone(phone) == null) return Reply.text(ERROR);
        return issueCode(phone, "find password");
    }

    private Reply issueCode(String phone, String purpose) {
        String code = server.sendSms(phone, purpose);
        s.smsCodes.put(phone, new String[]{code, String.valueOf(System.currentTimeMillis())});
        return Reply.text(SUCCESS);
    }

    /** True once for the last code sent to the phone within five minutes. */
    private boolean takeCode(String phone, String code) {
        String[] sent = phone == null ? null : s.smsCodes.get(phone);
        if (sent == null || code == null || !sent[0].equals(code.trim())
                || System.currentTimeMillis() - Long.parseLong(sent[1]) > SMS_VALID_MILLIS) {
            return false;
        }
        s.smsCodes.remove(phone);
        return true;
    }

    private Reply verifyRegister(Request r) {
        String phone = r.q("phone");
        if (!isPhone(phone)) return Reply.text(ERROR);
        if (!takeCode(phone, r.q("code"))) return Reply.text(ERROR_CODE);
        if (s.jobByPhone(phone) != null) return Reply.text(ERROR);
        s.addJob(s.addUser(phone, INITIAL_PWD, phone, phone), null, false);
        server.log("quick-registered patient " + phone);
        return Reply.text(SUCCESS);
    }

    private Reply resetPwd(Request r) {
        String phone = r.q("phone");
        JobRec j = s.jobByPhone(phone);
        if (j == null) return Reply.text(ERROR);
        if (!takeCode(phone, r.q("code"))) return Reply.text(ERROR_CODE);
        j.user.pwd = INITIAL_PWD;
        server.log("password reset for " + j.user.username);
        return Reply.text(SUCCESS);
    }

    /** username is the XMPP account (ad5_ + username): its password is set to the user's pwd. */
    private Reply pusherAuthority(Request r) {
        String account = r.q("username");
        JobRec j = account == null || !account.startsWith("ad5_") ? null : s.jobByUsername(account.substring(4));
        if (j == null || !j.user.pwd.equals(r.q("pwd")) || !server.xmpp.setPassword(account, r.q("pwd"))) {
            return Reply.text(ERROR);
        }
        j.user.deviceToken = r.q("deviceToken");
        return Reply.text(SUCCESS);
    }

    private Reply pusherLogStatus(Request r) {
        JobRec j = job(r, "job_id");
        if (j == null) return Reply.text(ERROR);
        j.logStatus = r.qi("logStatus");
        j.user.deviceToken = r.q("deviceToken");
        return Reply.text(SUCCESS);
    }

    // ---- jobs and profile ----

    /**
     * Unread counts for the home screens: advisory (and advisoryManage for a doctor) = unread
     * patient-doctor messages, contact = unread doctor-doctor and group messages, consult = unread
     * consultation messages, sign = 1 while a patient has not signed up.
     */
    private Reply badge(Request r) {
        JobRec j = job(r, "job_id");
        if (j == null) return failObject();
        JBadge b = new JBadge();
        b.advisory = s.unreadSingles(j, Model.CHAT);
        if (j.doctor) {
            b.advisoryManage = b.advisory;
            b.contact = s.unreadSingles(j, Model.TALK) + s.unreadGroups(j, false);
            b.consult = s.unreadGroups(j, true);
        } else {
            b.sign = j.signing == null ? 1 : 0;
        }
        return json(b);
    }

    private Reply oneJob(Request r) {
        JobRec j = job(r, "job_id");
        return j == null ? failObject() : json(s.toJob(j));
    }

    private Reply updateJob(Request r) {
        JobRec j = job(r, "job_id");
        if (j == null) return Reply.text(ERROR);
        switch (r.action) {
            case "JobUpdateTitleJson":
                if (!j.doctor || empty(r.q("title"))) return Reply.text(ERROR);
                j.title = r.q("title").trim();
                break;
            case "JobUpdateGoodAtJson":
                if (!j.doctor || empty(r.q("goodAt"))) return Reply.text(ERROR);
                j.goodAt = r.q("goodAt").trim();
                break;
            case "JobUpdateExpertJson": {
                int v = r.qi("active");
                if (!j.doctor || (v != 0 && v != 1)) return Reply.text(ERROR);
                j.expert = v;
                break;
            }
            default: {
                String identity = r.q("identity");
                if (!isIdentity(identity == null ? null : identity.trim())) return Reply.text(ERROR);
                j.user.identity = identity.trim().toUpperCase();
                break;
            }
        }
        return json(s.toJob(j));
    }

    private Reply smsPhone(Request r) {
        JobRec j = job(r, "job_id");
        String phone = r.q("phone");
        if (j == null || !isPhone(phone)) return Reply.text(ERROR);
        JobRec owner = s.jobByPhone(phone);
        if (owner != null && owner != j) return Reply.text(ERROR);
        return issueCode(phone, "change phone");
    }

    private Reply updatePhone(Request r) {
        JobRec j = job(r, "job_id");
        String phone = r.q("phone");
        if (j == null || !isPhone(phone)) return Reply.text(ERROR);
        if (!takeCode(phone, r.q("code"))) return Reply.text(ERROR_CODE);
        JobRec owner = s.jobByPhone(phone);
        if (owner != null && owner != j) return Reply.text(ERROR);
        j.user.phone = phone;
        return json(s.toJob(j));
    }

    private Reply updatePwd(Request r) {
        JobRec j = job(r, "job_id");
        String old = r.q("pwdOld"), pwd = r.q("pwd");
        if (j == null || old == null || !old.equals(j.user.pwd) || empty(pwd)) return Reply.text(ERROR);
        j.user.pwd = pwd;
        return Reply.text(SUCCESS);
    }

    private Reply updateIcon(Request r) {
        JobRec j = job(r, "job_id");
        if (j == null || r.body.length == 0) return Reply.text(ERROR);
        UserRec u = j.user;
        u.icon = r.body;
        u.iconVersion++;
        // "size/name", as the app's FileUtil reads it; a new name for each upload, so that the
        // app's cached copy of the old icon is not reused.
        u.iconInfo = r.body.length + "/" + j.id + "_" + u.iconVersion + ".jpg";
        return json(s.toJob(j));
    }

    private Reply downloadIcon(Request r) {
        JobRec j = job(r, "job_id");
        if (j == null || j.user.icon == null) return Reply.status(404);
        return Reply.bytes(j.user.icon);
    }

    // ---- directory ----

    /** The tags under which agencies can be found. */
    private Reply tags(Request r) {
        List<JTag> out = new ArrayList<>();
        for (Map.Entry<Integer, String> e : s.tags.entrySet()) {
            JTag t = new JTag();
            t.id = e.getKey();
            t.name = e.getValue();
            out.add(t);
        }
        return list(out);
    }

    private Reply agencies(Request r) {
        int tag = r.qi("tag_id");
        List<JAgency> out = new ArrayList<>();
        for (AgencyRec a : s.agencies.values()) {
            if (!a.tagIds.contains(tag)) continue;
            JAgency ja = new JAgency();
            ja.id = a.id;
            ja.name = a.name;
            ja.address = a.address;
            ja.phone = a.phone;
            out.add(ja);
        }
        return list(out);
    }

    private Reply branches(Request r) {
        int agency = r.qi("agency_id");
        List<JBranch> out = new ArrayList<>();
        for (BranchRec b : s.branches.values()) {
            if (b.agency.id != agency) continue;
            JBranch jb = new JBranch();
            jb.id = b.id;
            jb.name = b.name;
            JAgency ja = new JAgency();
            ja.id = b.agency.id;
            ja.name = b.agency.name;
            ja.address = b.agency.address;
            ja.phone = b.agency.phone;
            jb.agency = ja;
            jb.jobInfo = ja.name + " " + b.name;
            out.add(jb);
        }
        return list(out);
    }

    private Reply branchDoctors(Request r) {
        int branch = r.qi("branch_id");
        List<JJob> out = new ArrayList<>();
        for (JobRec d : s.doctors()) {
            if (d.branch != null && d.branch.id == branch) out.add(s.toJob(d));
        }
        return list(out);
    }

    /** Doctors whose name or user name holds the text, the asking doctor left out. */
    private Reply searchDoctors(Request r) {
        JobRec me = job(r, "job_id");
        String name = r.q("name");
        if (me == null || empty(name)) return list(null);
        String needle = name.trim().toLowerCase();
        List<JJob> out = new ArrayList<>();
        for (JobRec d : s.doctors()) {
            if (d == me) continue;
            if (d.user.name.toLowerCase().contains(needle) || d.user.username.toLowerCase().contains(needle)) {
                out.add(s.toJob(d));
            }
        }
        return list(out);
    }

    /**
     * A doctor's address book: the talk groups the doctor is in, and the doctors of the same
     * agency plus every doctor the doctor has talked with.
     */
    private Reply doctorContacts(Request r) {
        JobRec me = job(r, "job_id");
        JContact c = new JContact();
        // The address book lists whatever comes (groups, then doctors): no {"id":-1} rows here.
        if (me == null) return json(c);
        for (GroupRec g : s.groups.values()) {
            if (!g.consult && g.isActiveMember(me.id)) c.groups.add(Store.toGroup(g));
        }
        Set<JobRec> people = new LinkedHashSet<>();
        for (JobRec d : s.doctors()) {
            if (d != me && me.branch != null && d.branch != null && d.branch.agency == me.branch.agency) people.add(d);
        }
        for (MsgRec m : s.msgs.values()) {
            if (m.kind == Model.TALK && m.group == null) {
                if (m.from == me) people.add(m.to);
                if (m.to == me) people.add(m.from);
            }
        }
        for (JobRec d : people) {
            c.jobs.add(s.toJob(d));
        }
        return json(c);
    }

    /** The doctors a patient has chatted with (the forward targets); none is [{"id":-1}] in jobs. */
    private Reply patientContacts(Request r) {
        JobRec me = job(r, "job_id");
        JContact c = new JContact();
        Set<JobRec> people = new LinkedHashSet<>();
        if (me != null) {
            for (MsgRec m : s.msgs.values()) {
                if (m.kind == Model.CHAT && m.group == null) {
                    if (m.from == me) people.add(m.to);
                    if (m.to == me) people.add(m.from);
                }
            }
        }
        for (JobRec d : people) {
            c.jobs.add(s.toJob(d));
        }
        if (c.jobs.isEmpty()) c.jobs.add(new JJob(-1));
        return json(c);
    }

    // ---- messages ----

    private Reply index(Request r, int singleKind, Boolean groupsConsult, boolean onlyUnread, int limit) {
        JobRec me = job(r, "job_id");
        if (me == null) return list(null);
        return list(s.index(me, singleKind, groupsConsult, onlyUnread, limit));
    }

    /** A page of a one-to-one conversation; opening it marks what it shows as read. */
    private Reply single(Request r, int kind, int page) {
        JobRec me = job(r, "send_id"), other = job(r, "received_id");
        if (me == null || other == null || page < 0) return list(null);
        List<MsgRec> shown = Store.page(s.conversation(kind, me, other, null), page);
        s.markRead(shown, me);
        return list(s.toMsgs(shown));
    }

    private Reply sendSingle(Request r, int kind, boolean attachment) {
        JobRec me = job(r, "send_id"), other = job(r, "received_id");
        if (me == null || other == null || me == other) return Reply.text(ERROR);
        if (kind == Model.CHAT && me.doctor == other.doctor) return Reply.text(ERROR);
        if (kind == Model.TALK && !(me.doctor && other.doctor)) return Reply.text(ERROR);
        int uuid = Math.max(0, r.qi("uuid"));
        if (s.findSent(me, uuid, kind, other.id, 0) == null) {
            Object stored = store(kind, me, other, null, uuid, r, attachment);
            if (stored instanceof Reply) return (Reply) stored;
        }
        List<MsgRec> shown = Store.page(s.conversation(kind, me, other, null), 0);
        s.markRead(shown, me);
        return list(s.toMsgs(shown));
    }

    /** Stores a text or an attachment message; answers a Reply when the request is wrong. */
    private Object store(int kind, JobRec me, JobRec other, GroupRec g, int uuid, Request r, boolean attachment) {
        if (attachment) {
            String name = Store.safeName(r.q("docFileName"));
            if (empty(r.q("docFileName")) || "null".equals(r.q("docFileName")) || r.body.length == 0) {
                return Reply.text(ERROR);
            }
            return s.addMsg(kind, me, other, g, uuid, name, r.body);
        }
        String content = r.q("content");
        if (empty(content)) return Reply.text(ERROR);
        return s.addMsg(kind, me, other, g, uuid, content, null);
    }

    private Reply group(Request r, boolean consult, int page) {
        JobRec me = job(r, "job_id");
        GroupRec g = groupOf(r);
        if (me == null || g == null || g.consult != consult || g.member(me.id) == null || page < 0) return list(null);
        List<MsgRec> shown = Store.page(s.conversation(Model.GROUP, null, null, g), page);
        s.markRead(shown, me);
        return list(s.toMsgs(shown));
    }

    private Reply sendGroup(Request r, boolean consult, boolean attachment) {
        JobRec me = job(r, "job_id");
        GroupRec g = groupOf(r);
        if (me == null || g == null || g.consult != consult || !g.isActiveMember(me.id)) return Reply.text(ERROR);
        int uuid = Math.max(0, r.qi("uuid"));
        if (s.findSent(me, uuid, Model.GROUP, 0, g.id) == null) {
            Object stored = store(Model.GROUP, me, null, g, uuid, r, attachment);
            if (stored instanceof Reply) return (Reply) stored;
        }
        List<MsgRec> shown = Store.page(s.conversation(Model.GROUP, null, null, g), 0);
        s.markRead(shown, me);
        return list(s.toMsgs(shown));
    }

    /** The bytes of an attachment, for the sender, the receiver or a member of the group. */
    private Reply attachment(Request r) {
        MsgRec m = s.msgs.get(r.qi("msg_id"));
        JobRec me = job(r, "job_id");
        if (m == null || me == null || !m.isAttachment()) return Reply.status(404);
        boolean allowed = m.group != null ? m.group.member(me.id) != null : (m.from == me || m.to == me);
        return allowed ? Reply.bytes(m.data) : Reply.status(404);
    }

    /** Copies a message the sender can see to each ticked doctor (and group). */
    private Reply forward(Request r, int kind) {
        JobRec me = job(r, "send_id");
        MsgRec m = s.msgs.get(r.qi("msg_id"));
        if (me == null || m == null) return Reply.text(ERROR);
        boolean visible = m.group != null ? m.group.member(me.id) != null : (m.from == me || m.to == me);
        if (!visible) return Reply.text(ERROR);
        List<JobRec> targets = new ArrayList<>();
        for (int id : ids(r.q("jobsJson"))) {
            JobRec t = s.jobs.get(id);
            if (t == null || t == me) return Reply.text(ERROR);
            if (kind == Model.CHAT ? t.doctor == me.doctor : !(t.doctor && me.doctor)) return Reply.text(ERROR);
            targets.add(t);
        }
        List<GroupRec> groups = new ArrayList<>();
        if (kind == Model.TALK) {
            for (int id : ids(r.q("groupsJson"))) {
                GroupRec g = s.groups.get(id);
                if (g == null || !g.isActiveMember(me.id)) return Reply.text(ERROR);
                groups.add(g);
            }
        }
        if (targets.isEmpty() && groups.isEmpty()) return Reply.text(ERROR);
        for (JobRec t : targets) {
            s.addMsg(kind, me, t, null, 0, m.content, m.data);
        }
        for (GroupRec g : groups) {
            s.addMsg(Model.GROUP, me, null, g, 0, m.content, m.data);
        }
        return Reply.text(SUCCESS);
    }

    // ---- groups and consultations ----

    /** A talk group or a consultation of the asking doctor and the ticked doctors. */
    private Reply newGroup(Request r, boolean consult) {
        JobRec me = job(r, "job_id");
        if (me == null || !me.doctor) return Reply.text(ERROR);
        List<JobRec> others = new ArrayList<>();
        for (int id : ids(r.q("inGroups"))) {
            JobRec d = s.jobs.get(id);
            if (d == null || !d.doctor) return Reply.text(ERROR);
            if (d != me) others.add(d);
        }
        if (others.isEmpty()) return Reply.text(ERROR);
        StringBuilder name = new StringBuilder(me.user.name);
        for (JobRec d : others) {
            if (name.length() >= 15) break;
            name.append('、').append(d.user.name);
        }
        String groupName = name.length() > 15 ? name.substring(0, 15) : name.toString();
        GroupRec g = s.addGroup(consult ? groupName + "的会诊" : groupName, consult);
        s.join(g, me);
        for (JobRec d : others) {
            s.join(g, d);
        }
        server.log((consult ? "consultation " : "group ") + g.id + " made by " + me.user.username);
        return json(Store.toGroup(g));
    }

    private Reply renameGroup(Request r) {
        JobRec me = job(r, "job_id");
        GroupRec g = groupOf(r);
        String name = r.q("name");
        if (me == null || g == null || !g.isActiveMember(me.id) || empty(name) || name.trim().length() > 15) {
            return Reply.text(ERROR);
        }
        g.name = name.trim();
        return json(Store.toGroup(g));
    }

    /** All rows of the group's membership (the app drops those with active 0). */
    private Reply crew(Request r) {
        JobRec me = job(r, "job_id");
        GroupRec g = groupOf(r);
        if (me == null || g == null || g.member(me.id) == null) return list(null);
        return list(s.toGroupJobs(g));
    }

    private Reply quit(Request r) {
        JobRec me = job(r, "job_id");
        GroupRec g = groupOf(r);
        if (me == null || g == null || !g.isActiveMember(me.id)) return Reply.text(ERROR);
        g.member(me.id).active = 0;
        return Reply.text(SUCCESS);
    }

    /** Sets a member active (1) or removes it (0); asked by an active member of that group. */
    private Reply setActive(Request r) {
        JobRec me = job(r, "job_id");
        MemberRec m = s.members.get(r.qi("groupJob_id"));
        int active = r.qi("active");
        if (me == null || m == null || !m.group.isActiveMember(me.id) || (active != 0 && active != 1)) {
            return Reply.text(ERROR);
        }
        m.active = active;
        return Reply.text(SUCCESS);
    }

    /** The asking doctor's name in a group (its own row only); answers the one GroupJob. */
    private Reply renameMember(Request r) {
        JobRec me = job(r, "job_id");
        MemberRec m = s.members.get(r.qi("groupJob_id"));
        String name = r.q("name");
        if (me == null || m == null || m.job != me || empty(name) || name.trim().length() > 15) {
            return Reply.text(ERROR);
        }
        m.name = name.trim();
        return json(s.toGroupJob(m));
    }

    /** Adds the ticked doctors to a group; answers the whole membership. */
    private Reply addMembers(Request r) {
        JobRec me = job(r, "job_id");
        GroupRec g = groupOf(r);
        if (me == null || g == null || !g.isActiveMember(me.id)) return Reply.text(ERROR);
        List<JobRec> add = new ArrayList<>();
        for (int id : ids(r.q("inGroups"))) {
            JobRec d = s.jobs.get(id);
            if (d == null || !d.doctor) return Reply.text(ERROR);
            add.add(d);
        }
        if (add.isEmpty()) return Reply.text(ERROR);
        for (JobRec d : add) {
            s.join(g, d);
        }
        return list(s.toGroupJobs(g));
    }

    private static final Pattern TIME = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})\\s+(\\d{1,2}):(\\d{1,2})");

    /** The planned time of a consultation, sent as "yyyy-M-d  H:m"; answers the Group. */
    private Reply consultTime(Request r) {
        JobRec me = job(r, "job_id");
        GroupRec g = groupOf(r);
        String time = r.q("time");
        Matcher mt = time == null ? null : TIME.matcher(time.trim());
        if (me == null || g == null || !g.consult || !g.isActiveMember(me.id) || mt == null || !mt.matches()) {
            return Reply.text(ERROR);
        }
        Calendar c = Calendar.getInstance();
        c.setLenient(false);
        try {
            c.clear();
            c.set(Integer.parseInt(mt.group(1)), Integer.parseInt(mt.group(2)) - 1, Integer.parseInt(mt.group(3)),
                    Integer.parseInt(mt.group(4)), Integer.parseInt(mt.group(5)));
            g.predicateTime = c.getTime();
        } catch (RuntimeException e) {
            return Reply.text(ERROR);
        }
        server.log("consultation " + g.id + " planned at " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(g.predicateTime));
        return json(Store.toGroup(g));
    }

    // ---- sign-up scenes (HttpPage.query3rd) ----

    static final String USER_SIGN = "UserSign", DOC_SIGN = "DocSign";
    /** Service packages and what each holds. */
    static final Map<String, String> PACKAGES = new LinkedHashMap<>();

    static {
        PACKAGES.put("基础服务包", "健康档案,定期随访,健康咨询");
        PACKAGES.put("慢病服务包", "血压监测,血糖监测,用药指导");
        PACKAGES.put("儿童服务包", "预防接种,生长发育评估");
    }

    /**
     * The action names are the two home screens' SIGN_ACTION_NAME. The first request carries
     * the asking job ({'job_id':..}); a submit carries the filled-in scene.
     */
    private Reply scene(Request r) {
        String actionName = r.q("actionName");
        JobRec me = r.caller;
        JsonObject body;
        try {
            JsonElement e = JsonParser.parseString(nz(r.q("json")));
            body = e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            body = null;
        }
        if (body == null || (!USER_SIGN.equals(actionName) && !DOC_SIGN.equals(actionName))) return Reply.text(ERROR);
        boolean submit = body.has("tableInfo");
        if (USER_SIGN.equals(actionName)) {
            if (me.doctor) return Reply.text(ERROR);
            return json(submit ? submitUserSign(me, body) : userSignScene(me, body));
        }
        if (!me.doctor) return Reply.text(ERROR);
        return json(submit ? submitDocSign(me, body) : docSignScene(me));
    }

    private static JCell cell(String name, String leftLabel, String rightLabel, int nail) {
        JCell c = new JCell();
        c.name = name;
        c.leftLabel = leftLabel;
        c.rightLabel = rightLabel == null ? "" : rightLabel;
        c.leftLabelNail = nail;
        return c;
    }

    private static JScene sceneOf(String name, String title, List<JCell> cells) {
        JScene sc = new JScene();
        sc.name = name;
        sc.navInfo = new JNav();
        sc.navInfo.title = title;
        sc.tableInfo = new JTable();
        for (int i = 0; i < cells.size(); i++) {
            cells.get(i).row = i;
            sc.tableInfo.cells.add(cells.get(i));
        }
        return sc;
    }

    private static JScene alert(String name, String text) {
        JScene sc = new JScene();
        sc.name = name;
        sc.data.put("alert", text);
        return sc;
    }

    private static JCell submitButton(String actionName) {
        JCell b = cell("NCenterButtonCell", "提交签约", "", 0);
        b.action = new JAction();
        b.action.name = "submit";
        b.action.data.put("json", "scene");
        b.action.data.put("url", actionName);
        return b;
    }

    /** Agency labels, branch labels ("agency branch") and the doctors of each branch. */
    private JCell doctorPick() {
        JCell c = cell("NLabelMultiPickCell", "签约医生", "", 1);
        for (BranchRec b : s.branches.values()) {
            List<String> names = new ArrayList<>();
            for (JobRec d : s.doctors()) {
                if (d.branch == b) names.add(d.user.name);
            }
            if (names.isEmpty()) continue;
            String label = b.agency.name + " " + b.name;
            c.componentData0.add(label);
            c.data.put(label, String.join(",", names));
            if (c.componentData1.isEmpty()) c.componentData1.addAll(names);
        }
        return c;
    }

    private JScene userSignScene(JobRec me, JsonObject body) {
        if (me.signing != null) {
            return alert("AlertSigned", "您已签约;机构: " + me.signing.get("agency") + ";医生: "
                    + me.signing.get("doctor") + ";服务包: " + me.signing.get("package"));
        }
        List<JCell> cells = new ArrayList<>();
        cells.add(cell("NLabelCell", "姓名", me.user.name, 0));
        cells.add(cell("NLabelCell", "手机号", me.user.phone, 0));
        JCell id = cell("NLabelTextCell", "身份证号", body.has("idCard") ? body.get("idCard").getAsString() : "", 1);
        id.data.put("placeHolder", "请输入身份证号");
        cells.add(id);
        JCell agency = cell("NLabelPickCell", "签约机构", "", 1);
        agency.action = new JAction();
        agency.action.name = "address";
        String firstAddress = "";
        for (AgencyRec a : s.agencies.values()) {
            agency.componentData0.add(a.name);
            agency.action.data.put(a.name, a.address);
            if (firstAddress.isEmpty()) firstAddress = a.address;
        }
        agency.action.data.put("row", 4.0);
        cells.add(agency);
        cells.add(cell("NLabelCell", "机构地址", firstAddress, 0));
        cells.add(doctorPick());
        JCell pkg = cell("NIconMultiPickCell", "服务包", "", 1);
        for (Map.Entry<String, String> e : PACKAGES.entrySet()) {
            pkg.componentData0.add(e.getKey());
            pkg.data.put(e.getKey(), e.getValue());
        }
        pkg.componentData1.addAll(Arrays.asList(PACKAGES.values().iterator().next().split(",")));
        cells.add(pkg);
        cells.add(submitButton(USER_SIGN));
        return sceneOf("UserSignActivity", "家庭医生签约", cells);
    }

    /** The submitted scene's cells by left label. */
    private static Map<String, JsonObject> cellsByLabel(JsonObject scene) {
        Map<String, JsonObject> out = new LinkedHashMap<>();
        try {
            JsonArray cells = scene.getAsJsonObject("tableInfo").getAsJsonArray("cells");
            for (JsonElement e : cells) {
                JsonObject c = e.getAsJsonObject();
                if (c.has("leftLabel") && !c.get("leftLabel").isJsonNull()) out.put(c.get("leftLabel").getAsString(), c);
            }
        } catch (RuntimeException ignored) {
            // a scene without cells has none
        }
        return out;
    }

    private static String right(Map<String, JsonObject> cells, String label) {
        JsonObject c = cells.get(label);
        return c == null || !c.has("rightLabel") || c.get("rightLabel").isJsonNull() ? "" : c.get("rightLabel").getAsString().trim();
    }

    /** The single picked value of a component list, or null unless exactly one is picked. */
    private static String picked(Map<String, JsonObject> cells, String label, String component) {
        JsonObject c = cells.get(label);
        if (c == null || !c.has(component) || !c.get(component).isJsonArray()) return null;
        List<String> values = new Gson().fromJson(c.get(component), new TypeToken<List<String>>() {
        }.getType());
        return values.size() == 1 ? values.get(0) : null;
    }

    private JScene submitUserSign(JobRec me, JsonObject scene) {
        if (me.signing != null) return alert("AlertError", "您已签约，无需重复签约");
        Map<String, JsonObject> cells = cellsByLabel(scene);
        String identity = right(cells, "身份证号");
        String agencyName = picked(cells, "签约机构", "componentData0");
        String branchLabel = picked(cells, "签约医生", "componentData0");
        String doctorName = picked(cells, "签约医生", "componentData1");
        String pkg = picked(cells, "服务包", "componentData0");
        String item = picked(cells, "服务包", "componentData1");
        if (!isIdentity(identity)) return alert("AlertError", "身份证号格式不正确;请重新填写");
        AgencyRec agency = null;
        for (AgencyRec a : s.agencies.values()) {
            if (a.name.equals(agencyName)) agency = a;
        }
        if (agency == null) return alert("AlertError", "请选择签约机构");
        JobRec doctor = null;
        for (JobRec d : s.doctors()) {
            if (d.branch != null && (d.branch.agency.name + " " + d.branch.name).equals(branchLabel)
                    && d.user.name.equals(doctorName)) doctor = d;
        }
        if (doctor == null) return alert("AlertError", "请选择签约医生");
        if (doctor.branch.agency != agency) return alert("AlertError", "所选医生不属于" + agency.name + ";请重新选择");
        if (pkg == null || !PACKAGES.containsKey(pkg)) return alert("AlertError", "请选择服务包");
        if (item != null && !Arrays.asList(PACKAGES.get(pkg).split(",")).contains(item)) {
            return alert("AlertError", "服务内容不属于" + pkg + ";请重新选择");
        }
        if (empty(me.user.identity)) me.user.identity = identity.toUpperCase();
        me.signing = new LinkedHashMap<>();
        me.signing.put("agency", agency.name);
        me.signing.put("doctor", doctor.user.name);
        me.signing.put("doctor_id", String.valueOf(doctor.id));
        me.signing.put("package", pkg);
        server.log("patient " + me.user.username + " signed with " + doctor.user.username + " (" + pkg + ")");
        return alert("AlertSuccess", "签约成功;机构: " + agency.name + ";医生: " + doctor.user.name + ";服务包: " + pkg);
    }

    private JScene docSignScene(JobRec me) {
        List<JCell> cells = new ArrayList<>();
        cells.add(cell("NLabelCell", "签约医生", me.user.name, 0));
        cells.add(cell("NLabelCell", "所在机构", me.branch == null ? "" : me.branch.agency.name + " " + me.branch.name, 0));
        String[][] texts = {{"患者手机号", "请输入患者手机号"}, {"患者姓名", "请输入患者姓名"}, {"患者身份证号", "请输入患者身份证号"}};
        for (String[] t : texts) {
            JCell c = cell("NLabelTextCell", t[0], "", 1);
            c.data.put("placeHolder", t[1]);
            cells.add(c);
        }
        JCell pkg = cell("NLabelPickCell", "服务包", "", 1);
        pkg.action = new JAction();
        pkg.action.name = "items";
        for (Map.Entry<String, String> e : PACKAGES.entrySet()) {
            pkg.componentData0.add(e.getKey());
            pkg.action.data.put(e.getKey(), e.getValue());
        }
        pkg.action.data.put("row", 6.0);
        cells.add(pkg);
        cells.add(cell("NLabelCell", "服务内容", PACKAGES.values().iterator().next(), 0));
        cells.add(submitButton(DOC_SIGN));
        return sceneOf("DocSignActivity", "签约患者", cells);
    }

    private JScene submitDocSign(JobRec me, JsonObject scene) {
        Map<String, JsonObject> cells = cellsByLabel(scene);
        String phone = right(cells, "患者手机号");
        String name = right(cells, "患者姓名");
        String identity = right(cells, "患者身份证号");
        String pkg = picked(cells, "服务包", "componentData0");
        if (!isPhone(phone)) return alert("AlertError", "手机号格式不正确;请重新填写");
        JobRec patient = s.jobByPhone(phone);
        if (patient == null || patient.doctor) return alert("AlertError", "未找到手机号为" + phone + "的患者");
        if (!patient.user.name.equals(name)) return alert("AlertError", "患者姓名与手机号不符");
        if (!isIdentity(identity)) return alert("AlertError", "身份证号格式不正确;请重新填写");
        if (!empty(patient.user.identity) && !patient.user.identity.equalsIgnoreCase(identity)) {
            return alert("AlertError", "身份证号与患者登记的不符");
        }
        if (pkg == null || !PACKAGES.containsKey(pkg)) return alert("AlertError", "请选择服务包");
        if (patient.signing != null) return alert("AlertError", "该患者已签约;医生: " + patient.signing.get("doctor"));
        if (empty(patient.user.identity)) patient.user.identity = identity.toUpperCase();
        patient.signing = new LinkedHashMap<>();
        patient.signing.put("agency", me.branch == null ? "" : me.branch.agency.name);
        patient.signing.put("doctor", me.user.name);
        patient.signing.put("doctor_id", String.valueOf(me.id));
        patient.signing.put("package", pkg);
        server.log("doctor " + me.user.username + " signed patient " + patient.user.username + " (" + pkg + ")");
        return alert("AlertSuccess", "签约成功;患者: " + patient.user.name + ";服务包: " + pkg);
    }
}
