/*
 * Holds one payment order that parse builds from JSON text, taking each field except the open id
 * from its matching key; the open id is set only later, through setOpenId. The getters return the
 * fields as stored, and toString prints all six under the JSON key names.
 */
package com.cyvarel.loginpaysdk.pay.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单
 */
public class PayOrder {

    private String orderNo;
    private String subject;
    private int totalFree;
    private String feeType;
    private String payCode;
    /**
     * Not read by parse, so it stays null until setOpenId is called.
     */
    private String openId;

    /**
     * 由 json 读取订单，如 {"order_no":"A1","subject":"wand","total_fee":10,"fee_type":"PIC","pay_code":""}
     *
     * @return 无法读取时为 null
     */
    public static PayOrder parse(String json) {
        try {
            JSONObject object = new JSONObject(json);
            PayOrder order = new PayOrder();
            // optString gives an empty string for a missing key, so an absent text key never
            // leaves these fields null.
            order.orderNo = object.optString("order_no");
            order.subject = object.optString("subject");
            // A missing or non-numeric total_fee becomes 0.
            order.totalFree = object.optInt("total_fee");
            order.feeType = object.optString("fee_type");
            order.payCode = object.optString("pay_code");
            return order;
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getSubject() {
        return subject;
    }

    public int getTotalFree() {
        return totalFree;
    }

    public String getFeeType() {
        return feeType;
    }

    public String getPayCode() {
        return payCode;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    @Override
    public String toString() {
        return "PayOrder{order_no=" + orderNo + ", subject=" + subject + ", total_fee=" + totalFree
                + ", fee_type=" + feeType + ", pay_code=" + payCode + ", open_id=" + openId + "}";
    }
}
