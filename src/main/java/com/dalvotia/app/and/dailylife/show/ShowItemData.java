/*
 * Holds the fields of one show record and its additions as set by the detail screen. The two lists
 * start empty so callers can clear and add to them without null checks.
 */
package com.dalvotia.app.and.dailylife.show;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ShowItemData {
    public String userId = "";
    public String user = "";
    public String avatar = "";
    public String location = "";
    public boolean additional = false;
    public String product = "";
    public int number = 0;
    public int quantity = 0;
    public int winning = 0;
    /**
     * Null until parsed or set, so readers check it first.
     */
    public Date lottery;
    public int userBought = 0;
    public String word = "";
    public List<String> photos = new ArrayList<>();
    public Date time;
    public int view = 0;
    public List<Additional> additions = new ArrayList<>();

    public static class Additional {
        public String word = "";
        public List<String> photos = new ArrayList<>();
        public Date time;
    }
}
