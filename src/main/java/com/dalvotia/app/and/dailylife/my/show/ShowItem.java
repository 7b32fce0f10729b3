/*
 * Plain data holder for one won entry: ids, lucky and issue numbers, product name and cover,
 * quantities and show flags, starting empty, zero or false; the two Date fields stay null until
 * set.
 */
package com.dalvotia.app.and.dailylife.my.show;

import java.util.Date;

public class ShowItem {
    public String id = "";                  // 中奖号码ID
    public int number = 0;                  // 中奖的幸运号码
    public String product = "";             // 产品名称
    public String cover = "";               // 产品封面
    public int caseQuantity = 0;            // 本期数量
    public boolean hasShow = false;         // 是否已经晒单
    public boolean hasAdditional = false;   // 是否已经补充
    public String showId = "";              // 晒单ID
    public Date lottery;                    // 开奖时间
    public Date buyingTime;                 // 购买时间
    public int winningNumber = 0;           // 期号
    public int quantity = 0;
    public int last = 0;
}
