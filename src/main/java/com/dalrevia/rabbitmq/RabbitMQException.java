/*
 * Unchecked exception that MQ throws for config, connection, channel and consume failures.
 */
package com.dalrevia.rabbitmq;

public class RabbitMQException extends RuntimeException{

    public RabbitMQException(String message, Throwable cause) {
        super(message, cause);
    }

    public RabbitMQException(String message) {
        super(message);
    }
}
