/*
 * Value holder for one recent order: who ordered, what was ordered and when, all set by the
 * constructor.
 */
package com.dalvotia.app.and.dailylife.purchase;

import java.util.Date;

public class LatestOrderItem {

    public LatestOrderItem(String nickname, String name, Date time) {
        this.nickname = nickname;
        this.name = name;
        this.time = time;
    }

    public String nickname = "";
    public String name = "";
    public Date time;
}
