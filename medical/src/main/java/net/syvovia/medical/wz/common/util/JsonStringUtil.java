/*
 * Converts between JSON text and the app's bean types with Gson. The two toJsonString overloads
 * write JSON. Each reader parses one bean or list type and catches any exception, printing its
 * stack trace and returning a fallback: null for single beans and the map list, an empty ArrayList
 * for typed lists, and a new Note from noteFromJsonString. Readers built with the fixed date
 * pattern (getGson, or the same pattern in msgsFromJsonString) parse Date fields by it, while
 * readers using a plain GsonBuilder do not. A fresh Gson is built on every call, so no state is
 * shared between calls.
 */
package net.syvovia.medical.wz.common.util;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.syvovia.medical.wz.bean.Agency;
import net.syvovia.medical.wz.bean.Branch;
import net.syvovia.medical.wz.bean.Group;
import net.syvovia.medical.wz.bean.GroupJob;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.Msg;
import net.syvovia.medical.wz.bean.Tag;
import net.syvovia.medical.wz.bean.bbs.Note;
import net.syvovia.medical.wz.bean.other.Contact;
import net.syvovia.medical.wz.bean.other.MainSceneBadge;
import net.syvovia.medical.wz.bean.other.Nickname;
import net.syvovia.medical.wz.bean.other.thirdparty.NSceneInfo;
import net.syvovia.medical.wz.xmpp.XmppMsg;

public class JsonStringUtil {
    /**
     * A List argument picks this overload over the generic one at compile time. Output uses the
     * dated Gson, so Date fields are written in the same pattern the dated readers parse back.
     */
    public static <T> String toJsonString(List<T> list) {
        Gson gson = getGson();
        return gson.toJson(list, new TypeToken<List<T>>() {
        }.getType());
    }

    /**
     * Gson serializes by the object's runtime class, and a null argument gives the text null. A
     * list held in a variable of a non-List type lands here rather than in the List overload.
     */
    public static <T> String toJsonString(T t) {
        Gson gson = getGson();
        return gson.toJson(t);
    }

    /**
     * Reads a JSON array of objects into generic maps. Under Gson's default number handling every
     * JSON number becomes a Double, so {"id":3} yields 3.0 under the key id. Returns null on any
     * parse failure.
     */
    public static List<Map<String, Object>> mapsFromJsonString(String jsonString) {
        List<Map<String, Object>> maps = null;
        try {
            Gson gson = getGson();
            maps = gson.fromJson(jsonString, new TypeToken<List<Map<String, Object>>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return maps;
    }

    /**
     * The TypeToken here and in the other single-bean readers resolves to the plain class, the
     * same as passing NSceneInfo.class.
     */
    public static NSceneInfo nSceneInfoFromJsonString(String jsonString) {
        NSceneInfo nSceneInfo = null;
        try {
            Gson gson = getGson();
            nSceneInfo = gson.fromJson(jsonString, new TypeToken<NSceneInfo>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nSceneInfo;
    }

    public static MainSceneBadge mainSceneBadgeFromJsonString(String jsonString) {
        MainSceneBadge sceneBadge = null;
        try {
            Gson gson = getGson();
            sceneBadge = gson.fromJson(jsonString, new TypeToken<MainSceneBadge>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sceneBadge;
    }

    public static GroupJob groupJobFromJsonString(String jsonString) {
        GroupJob groupJob = null;
        try {
            Gson gson = getGson();
            groupJob = gson.fromJson(jsonString, new TypeToken<GroupJob>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupJob;
    }

    public static Group groupFromJsonString(String jsonString) {
        Group group = null;
        try {
            Gson gson = getGson();
            group = gson.fromJson(jsonString, new TypeToken<Group>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return group;
    }

    public static Job jobFromJsonString(String jsonString) {
        Job job = null;
        try {
            Gson gson = getGson();
            job = gson.fromJson(jsonString, new TypeToken<Job>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return job;
    }

    public static Contact contactFromJsonString(String jsonString) {
        Contact contact = null;
        try {
            // A plain Gson has no date pattern, so any Date field in this JSON is read by Gson's
            // default date handling rather than the pattern getGson sets.
            Gson gson = new GsonBuilder().create();
            contact = gson.fromJson(jsonString, new TypeToken<Contact>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contact;
    }

    public static XmppMsg xmppMessageFromJsonString(String jsonString) {
        XmppMsg xmppMsg = null;
        try {
            Gson gson = new GsonBuilder().create();
            xmppMsg = gson.fromJson(jsonString, new TypeToken<XmppMsg>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return xmppMsg;
    }

    /**
     * On failure this returns an empty list rather than null, so callers can iterate the result. A
     * null input string still returns null, because Gson returns null for null input without
     * throwing.
     */
    public static List<Job> jobsFromJsonString(String jsonString) {
        List<Job> results = null;
        try {
            Gson gson = new GsonBuilder().create();
            results = gson.fromJson(jsonString, new TypeToken<List<Job>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
            results = new ArrayList<>();
        }
        return results;
    }

    public static List<Nickname> nicknamesFromJsonString(String jsonString) {
        List<Nickname> models = null;
        try {
            Gson gson = new GsonBuilder().create();
            models = gson.fromJson(jsonString, new TypeToken<List<Nickname>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
            models = new ArrayList<>();
        }
        return models;
    }

    public static List<Tag> tagsFromJsonString(String jsonString) {
        List<Tag> models = null;
        try {
            Gson gson = new GsonBuilder().create();
            models = gson.fromJson(jsonString, new TypeToken<List<Tag>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
            models = new ArrayList<>();
        }
        return models;
    }

    public static List<Agency> agencysFromJsonString(String jsonString) {
        List<Agency> agencys = null;
        try {
            Gson gson = new GsonBuilder().create();
            agencys = gson.fromJson(jsonString, new TypeToken<List<Agency>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
            agencys = new ArrayList<>();
        }
        return agencys;
    }

    public static List<GroupJob> groupJobsFromJsonString(String jsonString) {
        List<GroupJob> groupJobs = null;
        try {
            Gson gson = new GsonBuilder().create();
            groupJobs = gson.fromJson(jsonString, new TypeToken<List<GroupJob>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
            groupJobs = new ArrayList<>();
        }
        return groupJobs;
    }

    public static List<Branch> branchsFromJsonString(String jsonString) {
        List<Branch> branchs = null;
        try {
            Gson gson = new GsonBuilder().create();
            branchs = gson.fromJson(jsonString, new TypeToken<List<Branch>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
            branchs = new ArrayList<>();
        }
        return branchs;
    }

    public static List<Msg> msgsFromJsonString(String jsonString) {
        List<Msg> msgs = null;
        // String.valueOf turns a null input into the text null before it is logged, so the log
        // call always gets a non-null message.
        Log.v("jsonString", String.valueOf(jsonString));
        try {
            // Builds its own Gson with the same pattern as getGson. Date fields in each message
            // must match it: an abbreviated month, day, four-digit year, and 12-hour time with an
            // AM/PM marker.
            Gson gson = new GsonBuilder().setDateFormat("MMM dd, yyyy h:mm:ss a").create();
            msgs = gson.fromJson(jsonString, new TypeToken<List<Msg>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
            msgs = new ArrayList<>();
        }
        return msgs;
    }

    public static Note noteFromJsonString(String jsonString) {
        Note note = null;
        try {
            Gson gson = new GsonBuilder().create();
            note = gson.fromJson(jsonString, new TypeToken<Note>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike the other single-bean readers, a parse failure yields an empty Note instead
            // of null.
            note = new Note();
        }
        return note;
    }

    public static List<Note> notesFromJsonString(String jsonString) {
        List<Note> modelList = null;
        try {
            Gson gson = getGson();
            modelList = gson.fromJson(jsonString, new TypeToken<List<Note>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
            modelList = new ArrayList<>();
        }
        return modelList;
    }

    /**
     * Each call builds a new instance. All serializers and most readers go through here, so
     * changing the pattern changes both the written and the accepted date text.
     */
    private static Gson getGson() {
        Gson gson = new GsonBuilder().setDateFormat("MMM dd, yyyy h:mm:ss a").create();
        return gson;
    }
}
