/*
 * Stand-in for the pay server (billing). It checks each request's access token with the account
 * stand-in, keeps a balance per user (0 at first, so it answers unpaid) and the orders it created,
 * each under a prepay id. Only a test's own call to credit() raises a balance. Replies are
 * {"code":..,"msg":..} with the codes PayHelper.getMessage explains.
 */
package com.cyvarel.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PayServer extends FormServer {

    private final AccountServer mAccount;
    private final Map<String, Integer> mBalances = new HashMap<>();
    private final Map<String, Order> mOrders = new HashMap<>();

    public PayServer(AccountServer account) throws IOException {
        mAccount = account;
    }

    /** For a test's own call only: adds to a user's balance. */
    public synchronized void credit(String openId, int amount) {
        mBalances.put(openId, balance(openId) + amount);
    }

    private int balance(String openId) {
        Integer balance = mBalances.get(openId);
        return balance == null ? 0 : balance;
    }

    @Override
    protected Reply answer(String path, Map<String, String> params) {
        if (path.equals("/pay/query")) {
            return query(params);
        }
        String openId = params.get("open_id");
        if (openId == null || !openId.equals(mAccount.openIdOf(params.get("access_token")))) {
            return reply("10004", "access token is invalid");
        }
        int total = parseInt(params.get("total_fee"));
        switch (path) {
            case "/pay/balance":
                return reply(balance(openId) >= total ? "12004" : "12005", "balance " + balance(openId));
            case "/pay/order":
                if (total <= 0) {
                    return reply("13001", "total_fee must be greater than 0");
                }
                String prepayId = newId("pp");
                mOrders.put(prepayId, new Order(params.get("order_no"), openId, total));
                return reply("13000", prepayId);
            case "/pay/pay":
                Order order = mOrders.get(params.get("prepay_id"));
                if (order == null || order.paid || !order.openId.equals(openId)) {
                    return reply("14003", "");
                }
                if (balance(openId) < order.total) {
                    return reply("14001", "balance " + balance(openId) + " < " + order.total);
                }
                mBalances.put(openId, balance(openId) - order.total);
                order.paid = true;
                return reply("14000", "order " + order.orderNo + " paid, balance " + balance(openId));
            default:
                return new Reply(404, "", null);
        }
    }

    private Reply query(Map<String, String> params) {
        String id = params.get("out_trade_no");
        if (id == null || id.isEmpty()) {
            id = params.get("transaction_id");
        }
        for (Map.Entry<String, Order> entry : mOrders.entrySet()) {
            Order order = entry.getValue();
            if (entry.getKey().equals(id) || id.equals(order.orderNo)) {
                return reply(order.paid ? "16000" : "16001", "order " + order.orderNo + (order.paid ? " paid" : " unpaid"));
            }
        }
        return reply("16002", "");
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Reply reply(String code, String msg) {
        try {
            return Reply.ok(new JSONObject().put("code", code).put("msg", msg).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class Order {
        final String orderNo;
        final String openId;
        final int total;
        boolean paid;

        Order(String orderNo, String openId, int total) {
            this.orderNo = orderNo;
            this.openId = openId;
            this.total = total;
        }
    }
}
