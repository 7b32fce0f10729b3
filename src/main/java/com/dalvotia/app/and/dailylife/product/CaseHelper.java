/*
 * Static helpers that turn case numbers into display text: a lucky code and a state caption.
 */
package com.dalvotia.app.and.dailylife.product;

public final class CaseHelper {
    /**
     * 生成中奖码
     *
     * @param quantity   该期次的总人次
     * @param luckyIndex 中奖序号
     * @return 中奖码字符串
     */
    public static final String luckyCode(int quantity, int luckyIndex) {
        // The zero-padded width is the digit count of quantity, so quantity 500 and luckyIndex 7
        // give format 1%03d and result 1007.
        String format = String.format("1%%0%dd", String.valueOf(quantity).length());
        return String.format(format, luckyIndex);
    }

    public static final String stateCaption(int state) {
        switch (state) {
            case CaseItem.STATE_OPENING:
                return "进行中";
            case CaseItem.STATE_QUICK_SOLD_OUT:
            case CaseItem.STATE_SOLD_OUT:
                return "即将结束";
            default:
                return "已开奖";
        }
    }
}
