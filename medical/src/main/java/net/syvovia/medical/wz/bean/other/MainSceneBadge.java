/*
 * Carries eleven int counters, one per main-scene entry, through plain getters and setters that
 * store and return values without any check or range limit.
 */
package net.syvovia.medical.wz.bean.other;

public class MainSceneBadge {

    /**
     * Every field is a primitive int, so a fresh instance reports zero for each entry until its
     * setter runs; negative values are kept as given.
     */
    private int reg;
    private int record;
    private int advisory;
    private int nav;
    private int health;
    private int doctor;
    private int advisoryManage;
    private int bbs;
    private int contact;
    private int consult;
    private int sign;

    public int getReg() {
        return reg;
    }

    public void setReg(int reg) {
        this.reg = reg;
    }

    public int getRecord() {
        return record;
    }

    public void setRecord(int record) {
        this.record = record;
    }

    public int getAdvisory() {
        return advisory;
    }

    public void setAdvisory(int advisory) {
        this.advisory = advisory;
    }

    public int getNav() {
        return nav;
    }

    public void setNav(int nav) {
        this.nav = nav;
    }

    public int getHealth() {
        return health;
    }

    public void setHealth(int health) {
        this.health = health;
    }

    public int getDoctor() {
        return doctor;
    }

    public void setDoctor(int doctor) {
        this.doctor = doctor;
    }

    public int getBbs() {
        return bbs;
    }

    public void setBbs(int bbs) {
        this.bbs = bbs;
    }

    public int getContact() {
        return contact;
    }

    public void setContact(int contact) {
        this.contact = contact;
    }

    /**
     * The advisoryManage accessors sit after contact although the field is declared after doctor;
     * order has no effect, since each pair reads and writes only its own field.
     */
    public int getAdvisoryManage() {
        return advisoryManage;
    }

    public void setAdvisoryManage(int advisoryManage) {
        this.advisoryManage = advisoryManage;
    }

    public int getConsult() {
        return consult;
    }

    public void setConsult(int consult) {
        this.consult = consult;
    }

    public int getSign() {
        return sign;
    }

    public void setSign(int sign) {
        this.sign = sign;
    }
}
