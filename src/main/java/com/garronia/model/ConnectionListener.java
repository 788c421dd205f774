package com.garronia.model;

import org.json.JSONObject;

/**
 * The member's active LetzQ ticket: your number, the number now served, the last number issued,
 * and the queue (summary) id and transaction id that the socket's finish_queue event names.
 */
public class ConnectionListener {
    public int yourQueueNumber;
    public int currentQueueNumber;
    public int maxQueue;
    public String queueId;
    public String transactionId;

    public ConnectionListener() {
    }

    /**
     * Returns null for a null object.
     */
    public static ConnectionListener fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        ConnectionListener queue = new ConnectionListener();
        queue.yourQueueNumber = json.optInt("queue_number");
        queue.currentQueueNumber = json.optInt("current");
        queue.maxQueue = json.optInt("maximum");
        queue.queueId = json.optString("queue_id");
        queue.transactionId = json.optString("transaction_id");
        return queue;
    }
}
