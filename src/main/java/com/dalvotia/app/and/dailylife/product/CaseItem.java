/*
 * Plain data holder for one case. It has public fields with empty or zero defaults, a state code
 * from the four constants, friend and photo lists, and the current user's bought count. lottery
 * and userTime stay null until assigned.
 */
package com.dalvotia.app.and.dailylife.product;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CaseItem {

    /**
     * 进行中
     */
    public static final int STATE_OPENING = 0;
    /**
     * 即将售罄
     */
    public static final int STATE_QUICK_SOLD_OUT = 1;
    /**
     * 售罄
     */
    public static final int STATE_SOLD_OUT = 2;
    /**
     * 已开奖
     */
    public static final int STATE_END = 3;

    public ArrayList<FriendInfo> friendInfo = new ArrayList<FriendInfo>();

    public static class Cases {
        public String id = "";
        public int number = 0;
    }

    public static class FriendInfo {
        public String id = "";
        public String nickname = "";
    }

    public String id = "";
    /**
     * New items start as STATE_OPENING; CaseHelper.stateCaption shows STATE_END, and any code it
     * does not list, as the finished caption.
     */
    public int state = STATE_OPENING;
    public int number = 0;
    public String name = "";
    public String productId = "";
    public int quantity = 0;
    public int step = 0;
    public int sold = 0;
    public int percent = 0;
    public String cover = "";
    public List<String> photos = new ArrayList<String>();

    public int lastCaseState = 0;
    public int boughtQuantity = 0;
    public int winning = 0;
    public String user = "";
    public Date lottery;
    public Date userTime;
    public String userAvatar = "";

    /**
     * 当前用户购买数量
     */
    public int userBought = 0;

    @Override
    public String toString() {
        // Lists only friendInfo and photos; the other fields are left out.
        return "CaseItem{" +
                "friendInfo=" + friendInfo +
                ", photos='" + photos + '\'' +
                '}';
    }
}
