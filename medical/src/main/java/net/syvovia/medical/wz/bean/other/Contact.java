/*
 * Serializable address book bean holding the groups as a list of Group and the contacts as a list
 * of Job, each read through a getter.
 */
package net.syvovia.medical.wz.bean.other;

import java.io.Serializable;
import java.util.List;
import net.syvovia.medical.wz.bean.Group;
import net.syvovia.medical.wz.bean.Job;

/**
 * 通讯录：群与联系人
 */
public class Contact implements Serializable {

    private List<Group> groups;
    private List<Job> jobs;

    public List<Group> getGroups() {
        return groups;
    }

    public List<Job> getJobs() {
        return jobs;
    }
}
