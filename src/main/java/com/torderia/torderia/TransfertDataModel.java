package com.torderia.torderia;

/**
 * One classroom a child can be moved to: its name, id, children present, capacity and whether its
 * data is being updated. selected marks the class the operator picked.
 */
public class TransfertDataModel {
    String name;
    int classID;
    int present;
    int total;
    Boolean classUpdating;
    boolean selected;

    public TransfertDataModel(String name, int classID, int present, int total, Boolean classUpdating) {
        this.name = name;
        this.classID = classID;
        this.present = present;
        this.total = total;
        this.classUpdating = classUpdating;
        selected = false;
    }

    public String getName() {
        return name;
    }

    public int getClassID() {
        return classID;
    }

    public int getPresent() {
        return present;
    }

    public int getTotal() {
        return total;
    }
}
