/*
 * Holds one purchase record, filled field by field in PurchaseRecordActivity.handleHttpResult.
 * Strings default to empty; buyingTime, lottery, winning and winningNumber are set only for drawn
 * records.
 */
package com.dalvotia.app.and.dailylife.my.purchase;

import java.util.Date;

public class PurchaseRecordData {
    public String id = "";
    public int number = 0;
    public int state;
    public String name = "";
    public String cover = "";
    public int caseQuantity = 0;
    public int quantity = 0;
    public String lastOrder = "";
    public int last = 0;
    public int winningNumber = 0;
    public int sold = 0;
    public int step = 0;
    public String showId = "";


    public Date buyingTime;
    public Date lottery;
    public boolean winning;
}
