/*
 * Holds one int id, zero until setId stores a value.
 */
package net.syvovia.medical.wz.bean.other;

public class InGroup {
    int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
