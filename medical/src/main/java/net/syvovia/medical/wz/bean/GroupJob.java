/*
 * Serializable link between a group and one member job. It carries the member's nickname in the
 * group, whether the member is still active, and a predicate time. The group chat screen looks up
 * a member's display name from these links.
 */
package net.syvovia.medical.wz.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * 群成员（群与Job的关系）
 */
public class GroupJob implements Serializable {

    private int id;
    /**
     * The group chat screen shows this name only when it is non-null and non-empty; otherwise it
     * falls back to the job's own name.
     */
    private String name;//在群里的昵称
    private Group group;
    /**
     * The group chat screen queues a member's icon for download only when this job is non-null and
     * its id is not -1.
     */
    private Job job;
    private int active;//是否仍在群中，1表示是，0表示否
    private Date predicateTime;//预约时间

    //功能函数
    public boolean isActived(){
        // True only when active is exactly 1; any other value counts as no longer in the group.
        return active==1?true:false;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public Job getJob() {
        return job;
    }

    public void setJob(Job job) {
        this.job = job;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public Date getPredicateTime() {
        return predicateTime;
    }

    public void setPredicateTime(Date predicateTime) {
        this.predicateTime = predicateTime;
    }
}
