package com.dalrevia.rabbitmq.example;

import com.dalrevia.rabbitmq.MQ;
import com.dalrevia.rabbitmq.MQConfig;
import com.dalrevia.rabbitmq.StringMessage;
import com.rabbitmq.client.Channel;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A caller's use of MQ: publishes each argument to a new queue on the local RabbitMQ server and
 * prints what its listener receives.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        MQConfig config = new MQConfig();
        config.enable = true;
        config.host = "localhost";
        config.port = 5672;
        config.vhost = "/";
        config.username = "guest";
        config.password = "guest";
        config.consumerThreadPoolSize = 2;
        MQ.init(config);

        // A server-named queue, deleted when the connection closes.
        Channel channel = MQ.createChannel();
        String queue = channel.queueDeclare().getQueue();
        channel.close();

        CountDownLatch arrived = new CountDownLatch(args.length);
        MQ.listen(queue, deli -> {
            System.out.println("Received: " + new String(deli.getBody()));
            arrived.countDown();
        });
        for (String arg : args) {
            StringMessage msg = new StringMessage();
            msg.setExchange("");
            msg.setRoutingKey(queue);
            msg.setString(arg);
            MQ.publish(msg);
        }
        arrived.await(10, TimeUnit.SECONDS);
        MQ.shutdown();
    }
}
