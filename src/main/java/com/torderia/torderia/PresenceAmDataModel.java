/*
 * Holds one student's presence entry for PresenceAmAdapter, which reads the getters and the
 * dataChange field directly.
 */
package com.torderia.torderia;

public class PresenceAmDataModel {

    String name;
    String photo;
    int status;
    int regID;
    int studentId;
    /**
     * dataChange starts false and makes the adapter show its waiting clock when set; usePhoto is
     * unboxed by the adapter, so a null passed to the constructor fails there.
     */
    Boolean dataChange,usePhoto;
    public PresenceAmDataModel(String name, int status, int regId, int studentId, String photo, Boolean use) {
        this.name=name;
        this.status=status;
        this.regID = regId;
        this.photo = photo;
        this.dataChange = false;
        this.studentId = studentId;
        this.usePhoto = use;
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
    public int getStudentId () {
        return studentId;
    }
    public String getPhoto () {
        return photo;
    }
    public Boolean usePhoto () {
        return usePhoto;
    }
}
