package net.syvovia.medical.wz.common.util;

/**
 * 常量与简单判断
 * <p>
 * The scene numbers key the local caches: CdJobJson rows (scene, job, chat partner, group, step)
 * and CdDraftMsg drafts (scene). "main" scenes are the message lists, "chat" scenes the chat
 * screens.
 */
public class CommonUtil {

    /** 医生端会诊列表. */
    public static final int scene_main_doc_consulation = 1;
    /** 医生到医生聊天（员工到聊天）; also the draft scene of doctor group chats. */
    public static final int scene_chat_doc2doc = 2;
    /** 医生群组聊天: members (step 1) and messages (step 0) of one group. */
    public static final int scene_chat_group = 3;
    /** 患者到聊天: a patient chatting with a doctor. */
    public static final int scene_chat_user2doc = 4;
    /** 医生到患者聊天（首页到聊天）. */
    public static final int scene_chat_doc2user = 5;
    /** 会诊聊天. */
    public static final int scene_chat_doc_consulation = 6;
    /** 医生端患者消息列表. */
    public static final int scene_main_doc = 7;
    /** 患者端消息列表. */
    public static final int scene_main_user = 8;
    /** 医生端最近聊天与通讯录. */
    public static final int scene_main_doc_group = 9;
    /** 医生作为患者的消息列表（医生与他本人聊天）. */
    public static final int scene_main_doc_user2doc = 10;
    /** 医生作为患者的聊天（医生与他本人聊天）. */
    public static final int scene_chat_doc_user2doc = 11;

    /** Index passed when no particular member of a chat is meant. */
    public static final int default_index = -1;

    /** 头像上传大小上限（字节）: 2 MB. */
    public static final long iconSize = 2 * 1024 * 1024;

    /**
     * 字符串为空: null, "" or only blanks.
     */
    public static boolean empty(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * 数值为空: 0 or less (ids start at 1, -1 marks a failed result).
     */
    public static boolean empty(int i) {
        return i <= 0;
    }
}
