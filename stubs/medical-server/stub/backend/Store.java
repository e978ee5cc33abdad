/*
 * Stand-in for the medical app's backend (which can't be had): the stand-in server's in-memory
 * state (users, jobs, agencies, branches, tags, groups and members, messages with their
 * attachments, SMS codes) and the conversions of its records into the JSON shapes the app
 * reads. All methods run under the server's lock.
 */
package stub.backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stub.backend.Model.AgencyRec;
import stub.backend.Model.BranchRec;
import stub.backend.Model.GroupRec;
import stub.backend.Model.JAgency;
import stub.backend.Model.JBranch;
import stub.backend.Model.JDoctorInfo;
import stub.backend.Model.JGroup;
import stub.backend.Model.JGroupJob;
import stub.backend.Model.JJob;
import stub.backend.Model.JMsg;
import stub.backend.Model.JUser;
import stub.backend.Model.JobRec;
import stub.backend.Model.MemberRec;
import stub.backend.Model.MsgRec;
import stub.backend.Model.UserRec;

final class Store {
    /** Messages per page of a conversation (the app stops paging on a shorter page). */
    static final int PAGE = 15;

    final Map<Integer, UserRec> users = new LinkedHashMap<>();
    final Map<Integer, JobRec> jobs = new LinkedHashMap<>();
    final Map<Integer, AgencyRec> agencies = new LinkedHashMap<>();
    final Map<Integer, BranchRec> branches = new LinkedHashMap<>();
    final Map<Integer, String> tags = new LinkedHashMap<>();
    final Map<Integer, GroupRec> groups = new LinkedHashMap<>();
    final Map<Integer, MemberRec> members = new LinkedHashMap<>();
    final Map<Integer, MsgRec> msgs = new LinkedHashMap<>();
    /** phone -> {code, issue time millis} */
    final Map<String, String[]> smsCodes = new LinkedHashMap<>();

    /** Tells the recipients of each stored message; null: nobody is told. */
    Xmpp xmpp;

    private int nextId = 1;
    private long lastTime;

    int newId() {
        return nextId++;
    }

    /** A strictly increasing clock, so that messages sent in the same millisecond keep their order. */
    Date now() {
        long t = System.currentTimeMillis();
        if (t <= lastTime) t = lastTime + 1;
        lastTime = t;
        return new Date(t);
    }

    // ---- creation ----

    UserRec addUser(String username, String pwd, String name, String phone) {
        UserRec u = new UserRec();
        u.id = newId();
        u.username = username;
        u.pwd = pwd;
        u.name = name;
        u.phone = phone == null ? "" : phone;
        users.put(u.id, u);
        return u;
    }

    JobRec addJob(UserRec user, BranchRec branch, boolean doctor) {
        JobRec j = new JobRec();
        j.id = newId();
        j.user = user;
        j.branch = branch;
        j.doctor = doctor;
        jobs.put(j.id, j);
        return j;
    }

    int addTag(String name) {
        int id = newId();
        tags.put(id, name);
        return id;
    }

    AgencyRec addAgency(String name, String address, String phone) {
        AgencyRec a = new AgencyRec();
        a.id = newId();
        a.name = name;
        a.address = address;
        a.phone = phone;
        agencies.put(a.id, a);
        return a;
    }

    BranchRec addBranch(AgencyRec agency, String name) {
        BranchRec b = new BranchRec();
        b.id = newId();
        b.name = name;
        b.agency = agency;
        branches.put(b.id, b);
        return b;
    }

    GroupRec addGroup(String name, boolean consult) {
        GroupRec g = new GroupRec();
        g.id = newId();
        g.name = name;
        g.consult = consult;
        groups.put(g.id, g);
        return g;
    }

    /** Adds a job to a group, or makes a former member active again. */
    MemberRec join(GroupRec g, JobRec job) {
        MemberRec m = g.member(job.id);
        if (m == null) {
            m = new MemberRec();
            m.id = newId();
            m.group = g;
            m.job = job;
            m.name = job.user.name;
            g.members.add(m);
            members.put(m.id, m);
        }
        m.active = 1;
        return m;
    }

    MsgRec addMsg(int kind, JobRec from, JobRec to, GroupRec group, int uuid, String content, byte[] data) {
        MsgRec m = new MsgRec();
        m.id = newId();
        m.kind = kind;
        m.from = from;
        m.to = to;
        m.group = group;
        m.uuid = uuid;
        m.content = content;
        m.data = data;
        m.time = now();
        m.readBy.add(from.id);
        msgs.put(m.id, m);
        if (xmpp != null) xmpp.messageStored(m);
        return m;
    }

    /** The message a sender already stored under this uuid (a resend), or null. */
    MsgRec findSent(JobRec from, int uuid, int kind, int toId, int groupId) {
        if (uuid == 0) return null;
        for (MsgRec m : msgs.values()) {
            if (m.from == from && m.uuid == uuid && m.kind == kind
                    && (m.to == null ? 0 : m.to.id) == toId && (m.group == null ? 0 : m.group.id) == groupId) {
                return m;
            }
        }
        return null;
    }

    // ---- look-ups ----

    JobRec jobByUsername(String username) {
        if (username == null) return null;
        for (JobRec j : jobs.values()) {
            if (j.user.username.equalsIgnoreCase(username.trim())) return j;
        }
        return null;
    }

    JobRec jobByPhone(String phone) {
        if (phone == null || phone.isEmpty()) return null;
        for (JobRec j : jobs.values()) {
            if (phone.equals(j.user.phone) || phone.equalsIgnoreCase(j.user.username)) return j;
        }
        return null;
    }

    List<JobRec> doctors() {
        List<JobRec> list = new ArrayList<>();
        for (JobRec j : jobs.values()) {
            if (j.doctor && j.active == 1) list.add(j);
        }
        return list;
    }

    // ---- conversations ----

    /** Messages of one conversation, newest first. */
    List<MsgRec> conversation(int kind, JobRec a, JobRec b, GroupRec g) {
        List<MsgRec> list = new ArrayList<>();
        for (MsgRec m : msgs.values()) {
            if (g != null) {
                if (m.group == g) list.add(m);
            } else if (m.kind == kind && m.group == null
                    && ((m.from == a && m.to == b) || (m.from == b && m.to == a))) {
                list.add(m);
            }
        }
        Collections.sort(list, NEWEST_FIRST);
        return list;
    }

    static final Comparator<MsgRec> NEWEST_FIRST = new Comparator<MsgRec>() {
        @Override
        public int compare(MsgRec x, MsgRec y) {
            int c = y.time.compareTo(x.time);
            return c != 0 ? c : Integer.compare(y.id, x.id);
        }
    };

    static List<MsgRec> page(List<MsgRec> newestFirst, int page) {
        int from = Math.max(0, page) * PAGE;
        if (from >= newestFirst.size()) return new ArrayList<>();
        return new ArrayList<>(newestFirst.subList(from, Math.min(newestFirst.size(), from + PAGE)));
    }

    boolean isUnreadFor(MsgRec m, JobRec j) {
        if (m.readBy.contains(j.id)) return false;
        if (m.group != null) return m.group.isActiveMember(j.id);
        return m.to == j;
    }

    /** Marks what j has been shown of a conversation as read. */
    void markRead(List<MsgRec> shown, JobRec j) {
        for (MsgRec m : shown) {
            m.readBy.add(j.id);
        }
    }

    /** Unread one-to-one messages of a kind (CHAT or TALK) for j. */
    int unreadSingles(JobRec j, int kind) {
        int n = 0;
        for (MsgRec m : msgs.values()) {
            if (m.group == null && m.kind == kind && isUnreadFor(m, j)) n++;
        }
        return n;
    }

    /** Unread messages for j in its groups, consultation groups or talk groups. */
    int unreadGroups(JobRec j, boolean consult) {
        int n = 0;
        for (MsgRec m : msgs.values()) {
            if (m.group != null && m.group.consult == consult && isUnreadFor(m, j)) n++;
        }
        return n;
    }

    /**
     * The index of j's conversations: the newest message of each, newest conversation first.
     * singleKind selects the one-to-one conversations (CHAT or TALK, -1 for none); groupsConsult
     * selects the groups (null for none, else the groups whose consult flag matches).
     * onlyUnread keeps the conversations with unread messages (the "new" index); the older rows of
     * the talk index leave them out (the app pages those, 15 at a time, below the new index's).
     * limit 0 means all.
     */
    List<JMsg> index(JobRec j, int singleKind, Boolean groupsConsult, boolean onlyUnread, int limit) {
        Map<String, MsgRec> last = new LinkedHashMap<>();
        Map<String, Boolean> unread = new LinkedHashMap<>();
        List<MsgRec> all = new ArrayList<>(msgs.values());
        Collections.sort(all, NEWEST_FIRST);
        for (MsgRec m : all) {
            String key;
            if (m.group == null) {
                if (m.kind != singleKind || (m.from != j && m.to != j)) continue;
                key = "j" + (m.from == j ? m.to.id : m.from.id);
            } else {
                if (groupsConsult == null || m.group.consult != groupsConsult
                        || !m.group.isActiveMember(j.id)) continue;
                key = "g" + m.group.id;
            }
            if (!last.containsKey(key)) last.put(key, m);
            if (isUnreadFor(m, j)) unread.put(key, Boolean.TRUE);
        }
        List<JMsg> out = new ArrayList<>();
        for (Map.Entry<String, MsgRec> e : last.entrySet()) {
            boolean isUnread = unread.containsKey(e.getKey());
            if (onlyUnread ? !isUnread : isUnread && singleKind == Model.TALK) continue;
            JMsg jm = toMsg(e.getValue());
            // A one-to-one row names only the other party: the app takes a named jobSend as the
            // partner, so the caller's own Job carries its id alone. Group rows keep the names.
            if (jm.groupChat == 0 && e.getValue().from == j) jm.jobSend = new JJob(j.id);
            if (jm.groupChat == 0 && e.getValue().to == j) jm.jobReceived = new JJob(j.id);
            // The app reads received==0 (one-to-one) or received==1 (group) as "unread".
            jm.received = jm.groupChat == 0 ? (isUnread ? 0 : 1) : (isUnread ? 1 : 0);
            out.add(jm);
            if (limit > 0 && out.size() >= limit) break;
        }
        return out;
    }

    // ---- JSON shapes ----

    JJob toJob(JobRec r) {
        JJob j = new JJob(r.id);
        j.name = r.user.name;
        if (r.branch != null) {
            JBranch b = new JBranch();
            b.id = r.branch.id;
            b.name = r.branch.name;
            JAgency a = new JAgency();
            a.id = r.branch.agency.id;
            a.name = r.branch.agency.name;
            a.address = r.branch.agency.address;
            a.phone = r.branch.agency.phone;
            b.agency = a;
            b.jobInfo = a.name + " " + b.name;
            j.branch = b;
        }
        UserRec u = r.user;
        JUser ju = new JUser();
        ju.id = u.id;
        ju.username = u.username;
        ju.name = u.name;
        ju.phone = u.phone;
        ju.identity = u.identity;
        ju.identityVerified = u.identityVerified;
        ju.iconInfo = u.iconInfo;
        ju.email = u.email;
        ju.homeAddress = u.homeAddress;
        ju.profile = u.profile;
        j.user = ju;
        j.patient = r.doctor ? 0 : 1;
        j.doctor = r.doctor ? 1 : 0;
        if (r.doctor) {
            JDoctorInfo d = new JDoctorInfo();
            d.id = r.id;
            d.profile = u.profile;
            d.phone = u.phone;
            d.title = r.title;
            d.goodAt = r.goodAt;
            d.expert = r.expert;
            j.doctorInfo = d;
        }
        j.advisory = r.advisory;
        j.consult = r.consult;
        j.active = r.active;
        j.worked = 1;
        return j;
    }

    static JGroup toGroup(GroupRec g) {
        JGroup jg = new JGroup(g.id);
        jg.name = g.name;
        jg.consult = g.consult ? 1 : 0;
        return jg;
    }

    JGroupJob toGroupJob(MemberRec m) {
        JGroupJob gj = new JGroupJob();
        gj.id = m.id;
        gj.name = m.name;
        gj.group = toGroup(m.group);
        gj.job = toJob(m.job);
        gj.active = m.active;
        gj.predicateTime = m.group.predicateTime;
        return gj;
    }

    List<JGroupJob> toGroupJobs(GroupRec g) {
        List<JGroupJob> list = new ArrayList<>();
        for (MemberRec m : g.members) {
            list.add(toGroupJob(m));
        }
        return list;
    }

    /**
     * One message as the app reads it. One-to-one messages carry the group {"id":0}, group
     * messages the receiver {"id":0}: the app reads both ids of every message.
     */
    JMsg toMsg(MsgRec m) {
        JMsg j = new JMsg();
        j.id = m.id;
        j.uuid = m.uuid;
        j.time = m.time;
        j.jobSend = toJob(m.from);
        j.jobReceived = m.to != null ? toJob(m.to) : new JJob(0);
        j.group = m.group != null ? toGroup(m.group) : new JGroup(0);
        j.groupChat = m.group != null ? 1 : 0;
        j.content = m.content;
        if (m.isAttachment()) {
            j.attachment = 1;
            j.url = "msg/" + m.id + "_" + safeName(m.content);
            j.size = m.data.length;
        }
        j.received = m.readBy.size() > 1 ? 1 : 0;
        return j;
    }

    List<JMsg> toMsgs(List<MsgRec> list) {
        List<JMsg> out = new ArrayList<>();
        for (MsgRec m : list) {
            out.add(toMsg(m));
        }
        return out;
    }

    static String safeName(String name) {
        if (name == null) return "file";
        String s = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        return s.isEmpty() ? "file" : s;
    }
}
