package net.syvovia.medical.wz.common.overide;

import java.util.Comparator;

import net.syvovia.medical.wz.bean.Msg;

/**
 * 按时间从早到晚排列消息（同一秒的按 id）；没有时间的消息排在最后
 */
public class ComparatorMessageOverid implements Comparator<Msg> {

    @Override
    public int compare(Msg m1, Msg m2) {
        if (m1.getTime() == null && m2.getTime() == null)
            return 0;
        if (m1.getTime() == null)
            return 1;
        if (m2.getTime() == null)
            return -1;
        // Times come to the second: messages of the same second keep the order of their ids.
        int byTime = m1.getTime().compareTo(m2.getTime());
        return byTime != 0 ? byTime : Integer.compare(m1.getId(), m2.getId());
    }
}
