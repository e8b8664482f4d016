/*
 * Callback run for each message delivered from a queue passed to MQ.listen.
 */
package com.dalrevia.rabbitmq;

import com.rabbitmq.client.QueueingConsumer;

public interface MQListener {
    void onDelivery(QueueingConsumer.Delivery deli);
}
