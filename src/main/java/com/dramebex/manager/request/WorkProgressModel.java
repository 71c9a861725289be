/*
 * Holds one work progress entry as private strings with no getters, so only reflection-based
 * serialisation reads them. Under Gson's default settings a null field is left out of the output,
 * which is why WorkProgressTest finds photo1 but no photo2 in the saved JSON.
 */
package com.dramebex.manager.request;

/**
 * One work progress entry as it is sent to the server, serialised by Gson.
 */
public class WorkProgressModel {
    private String photo1;
    private String photo2;
    private String photo3;
    private String photo4;
    private String remarks;
    private String entryDate;
    private String workDate;
    private String extra1;
    private String extra2;
    private String extra3;
    private String extra4;

    /**
     * Every argument is a String taken in declaration order, so swapping two of them still
     * compiles but stores values under the wrong names.
     */
    public WorkProgressModel(String photo1, String photo2, String photo3, String photo4, String remarks,
                             String entryDate, String workDate, String extra1, String extra2,
                             String extra3, String extra4) {
        this.photo1 = photo1;
        this.photo2 = photo2;
        this.photo3 = photo3;
        this.photo4 = photo4;
        this.remarks = remarks;
        this.entryDate = entryDate;
        this.workDate = workDate;
        this.extra1 = extra1;
        this.extra2 = extra2;
        this.extra3 = extra3;
        this.extra4 = extra4;
    }
}
