package net.syvovia.medical.wz.common.overide;

import java.util.Comparator;

import net.syvovia.medical.wz.bean.Msg;

/**
 * 按时间从早到晚排列消息；没有时间的消息排在最后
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
        return m1.getTime().compareTo(m2.getTime());
    }
}
