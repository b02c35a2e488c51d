/*
 * Holds a name, status, registration id, student id and photo value set once by the constructor;
 * getters read them, but the fields are package-private, so same-package code can also write them.
 */
package com.torderia.torderia;

public class DataModel {
    String name;
    int status;
    int regID;
    String photo;
    Boolean dataChange;
    int studentId;

    public DataModel(String name, int status, int regID, int studentId, String photo) {
        this.name=name;
        this.status=status;
        this.regID=regID;
        this.photo=photo;
        // dataChange always starts false and has no getter, so it is read or set only through the
        // field.
        dataChange=false;
        this.studentId=studentId;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }

    public int getRegID() {
        return regID;
    }
    public int getStudentId() {
        return studentId;
    }


    public String getPhoto() {
        return photo;
    }
}
