/*
 * Stand-in for the medical app's backend (which can't be had): the in-memory state of the stand-in
 * server. Records hold what the real backend would keep in its database; the nested `J*` classes
 * mirror the app's beans (net.syvovia.medical.wz.bean.**) field by field, so that Gson writes the
 * JSON keys the app reads. Nothing here depends on the app's classes.
 */
package stub.backend;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Model {

    // ---- records (server side) ----

    static final class UserRec {
        int id;
        String username, pwd, name, phone = "", identity = "", email = "", homeAddress = "", profile = "";
        String birthday = "", iconInfo, deviceToken;
        int sex, identityVerified;
        byte[] icon;
        int iconVersion;
    }

    static final class AgencyRec {
        int id;
        String name, address, phone;
        final Set<Integer> tagIds = new LinkedHashSet<>();
    }

    static final class BranchRec {
        int id;
        String name;
        AgencyRec agency;
    }

    static final class JobRec {
        int id;
        UserRec user;
        BranchRec branch;
        boolean doctor;
        String title, goodAt = "";
        int expert, advisory = 1, consult = 1, active = 1, logStatus;
        Map<String, String> signing;   // the signing recorded by the sign-up scene, null before
    }

    static final class GroupRec {
        int id;
        String name;
        boolean consult;
        Date predicateTime;
        final List<MemberRec> members = new ArrayList<>();

        MemberRec member(int jobId) {
            for (MemberRec m : members) {
                if (m.job.id == jobId) return m;
            }
            return null;
        }

        boolean isActiveMember(int jobId) {
            MemberRec m = member(jobId);
            return m != null && m.active == 1;
        }
    }

    /** One row of a group's membership (the app's GroupJob). */
    static final class MemberRec {
        int id;
        GroupRec group;
        JobRec job;
        String name;
        int active = 1;
    }

    /** Kinds of conversation: patient-doctor chat, doctor-doctor talk, and group messages. */
    static final int CHAT = 0, TALK = 1, GROUP = 2;

    static final class MsgRec {
        int id, uuid, kind;
        Date time;
        JobRec from, to;        // to is null for group messages
        GroupRec group;         // null for one-to-one messages
        String content;
        byte[] data;            // attachment bytes, null for a text message
        final Set<Integer> readBy = new HashSet<>();

        boolean isAttachment() {
            return data != null;
        }
    }

    // ---- JSON shapes: the app's beans, field for field ----

    static final class JAgency {
        int id;
        String name, address, phone;
    }

    static final class JBranch {
        int id;
        String name;
        JAgency agency;
        String jobInfo;
    }

    static final class JTag {
        int id;
        String name;
    }

    static final class JUser {
        int id;
        String username, name, phone, identity;
        int identityVerified;
        String iconInfo, email, homeAddress, profile, deviceToken;
    }

    static final class JDoctorInfo {
        int id;
        String profile, phone, title, goodAt;
        int expert;
    }

    static final class JJob {
        int id;
        String name;
        JBranch branch;
        JUser user;
        int patient, doctor;
        JDoctorInfo doctorInfo;
        int advisory, consult, active, worked, newContacts;

        JJob() {
        }

        JJob(int id) {
            this.id = id;
        }
    }

    static final class JGroup {
        int id;
        String name;
        int consult;

        JGroup() {
        }

        JGroup(int id) {
            this.id = id;
        }
    }

    static final class JGroupJob {
        int id;
        String name;
        JGroup group;
        JJob job;
        int active;
        Date predicateTime;
    }

    static final class JMsg {
        int id, uuid;
        Date time;
        JJob jobSend, jobReceived;
        JGroup group;
        int groupChat;
        String content;
        int attachment;
        String url;
        int size;
        int received;
    }

    static final class JContact {
        List<JGroup> groups = new ArrayList<>();
        List<JJob> jobs = new ArrayList<>();
    }

    static final class JBadge {
        int reg, record, advisory, nav, health, doctor, advisoryManage, bbs, contact, consult, sign;
    }

    /** The answer of a failed object or the single element of an empty list. */
    static final class JFail {
        int id = -1;
    }

    // sign-up scene (bean.other.thirdparty.*)
    static final class JAction {
        String name;
        Map<String, Object> data = new LinkedHashMap<>();
    }

    static final class JNav {
        String title;
        Map<String, Object> data = new LinkedHashMap<>();
    }

    static final class JCell {
        String name;
        int section, row;
        String leftLabel;
        int leftLabelNail;
        String rightLabel = "";
        int accessoryType;
        JAction action;
        List<String> componentData0 = new ArrayList<>();
        List<String> componentData1 = new ArrayList<>();
        Map<String, Object> data = new LinkedHashMap<>();
    }

    static final class JTable {
        List<JCell> cells = new ArrayList<>();
        int numSections = 1;
        Map<String, Object> data = new LinkedHashMap<>();
    }

    static final class JScene {
        String name;
        JTable tableInfo;
        JNav navInfo;
        Map<String, Object> data = new LinkedHashMap<>();
    }

    private Model() {
    }
}
