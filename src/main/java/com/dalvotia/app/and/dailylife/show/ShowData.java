/*
 * A plain holder for one show post, built by ShowActivity from its JSON; string fields start empty
 * rather than null.
 */
package com.dalvotia.app.and.dailylife.show;

import java.util.ArrayList;
import java.util.Date;

public class ShowData {
    public String id = "", userId = "", user = "", avatar = "", location = "", product = "", word = "";
    public boolean additional = false;
    public Date time;
    /**
     * Photo strings; ShowActivity rows show at most the first three.
     */
    public ArrayList<String> photos = new ArrayList<>();
    public int view = 0;
}
