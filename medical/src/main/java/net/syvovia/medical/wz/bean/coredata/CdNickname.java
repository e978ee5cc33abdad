/*
 * Serializable local record of the nickname and do-not-disturb flag that the user with user_id has
 * set for a Job or a group. The pair of id and type picks the target, silence holds the flag and
 * time holds a Date. The full constructor fills every field in one call, and the empty one leaves
 * them at their defaults for the setters to fill.
 */
package net.syvovia.medical.wz.bean.coredata;

import java.io.Serializable;
import java.util.Date;

/**
 * 昵称、免打扰本地存储类
 */
public class CdNickname implements Serializable {

    /**
     * A boxed Long, so unlike the int fields it can hold null; it is separate from id, which names
     * the Job or group.
     */
    private Long cdNicknameId;
    private int id;//Job或群的id
    private int type;//0为Job，1为群
    private int user_id;//所属用户id
    private String nickname;
    private int silence;//1免打扰，0否
    private Date time;

    public CdNickname(Long cdNicknameId, int id, int type, int user_id,
            String nickname, int silence, Date time) {
        this.cdNicknameId = cdNicknameId;
        this.id = id;
        this.type = type;
        this.user_id = user_id;
        this.nickname = nickname;
        this.silence = silence;
        this.time = time;
    }

    /**
     * Leaves cdNicknameId and time null and the int fields 0, which reads as a Job target with
     * do-not-disturb off.
     */
    public CdNickname() {
    }

    public Long getCdNicknameId() {
        return cdNicknameId;
    }

    public void setCdNicknameId(Long cdNicknameId) {
        this.cdNicknameId = cdNicknameId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getSilence() {
        return silence;
    }

    public void setSilence(int silence) {
        this.silence = silence;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }
}
