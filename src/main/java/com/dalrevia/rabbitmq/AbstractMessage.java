package com.dalrevia.rabbitmq;

import com.rabbitmq.client.AMQP;

/**
 * Message that MQ.publish sends to an exchange with a routing key; subclasses give the body.
 */
public abstract class AbstractMessage {
    String exchange;
    String routingKey;
    AMQP.BasicProperties props;

    public String getExchange() {
        return exchange;
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    public String getRoutingKey() {
        return routingKey;
    }

    public void setRoutingKey(String routingKey) {
        this.routingKey = routingKey;
    }

    public AMQP.BasicProperties getProps() {
        return props;
    }

    public void setProps(AMQP.BasicProperties props) {
        this.props = props;
    }

    public abstract byte[] getBody();
}
