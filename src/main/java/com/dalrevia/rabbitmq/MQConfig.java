package com.dalrevia.rabbitmq;

/**
 * mq:
 *   rabbitmq:
 *     enable: true
 *     host: 127.0.0.1
 *     username: dev
 *     password:
 *     vhost: /
 *     port: 5672
 *     uri:
 *     consumerThreadPoolSize: 5
 */
public class MQConfig {
    public boolean enable;
    public String uri;
    public String host;
    public String vhost;
    public String username;
    public String password;
    /**
     * Used only when uri is empty.
     */
    public int port;
    /**
     * Sizes the connection's executor; must be at least 1.
     */
    public int consumerThreadPoolSize;
}
