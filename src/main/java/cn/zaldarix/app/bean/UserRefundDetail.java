/*
 * Holds a refund as parsed from JSON: the total and each row's amount are doubles, while types,
 * statuses and times stay text.
 */
package cn.zaldarix.app.bean;

import java.util.List;

/** A refund as the server details it: the order it belongs to and one row per account paid back. */
public class UserRefundDetail {
    public String consumerType;
    public double totalRefund;
    public String carName;
    public String orderNumber;
    public List<Detail> details;

    /** One payment back: to the balance ("5") or to another account type, with its status. */
    public static class Detail {
        public String accountType;
        public double refundPrice;
        public String refundStatus;
        public String createTime;
        public String successTime;
    }
}
