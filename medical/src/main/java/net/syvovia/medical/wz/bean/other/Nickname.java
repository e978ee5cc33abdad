/*
 * Serializable server-side form of a nickname and do-not-disturb setting for a Job or a group,
 * picked by id together with type. Unlike CdNickname it has no user id, no local key and no time.
 */
package net.syvovia.medical.wz.bean.other;

import java.io.Serializable;

/**
 * 昵称、免打扰（服务端）
 */
public class Nickname implements Serializable {

    private int id;//Job或群的id
    private int type;//0为Job，1为群
    private String nickname;
    private int silence;//1免打扰，0否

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
}
