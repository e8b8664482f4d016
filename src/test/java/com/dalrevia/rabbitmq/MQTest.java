package com.dalrevia.rabbitmq;

import com.rabbitmq.client.Channel;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/**
 * Runs against the RabbitMQ server on localhost:5672 (scripts/start-rabbitmq.sh starts it).
 */
public class MQTest {
    // Also bounds shutdown() in each test and in tearDown.
    @Rule
    public Timeout timeout = Timeout.seconds(15);

    BlockingQueue<String> received = new LinkedBlockingQueue<>();

    @After
    public void tearDown() {
        MQ.shutdown();
        MQ.setLogger(new DefaultLogger());
    }

    static MQConfig config() {
        MQConfig config = new MQConfig();
        config.enable = true;
        config.host = "localhost";
        config.port = 5672;
        config.vhost = "/";
        config.username = "guest";
        config.password = "guest";
        config.consumerThreadPoolSize = 2;
        return config;
    }

    /** A server-named queue that the server drops a minute after its last use. */
    static String declareQueue() throws Exception {
        Channel channel = MQ.createChannel();
        String queue = channel.queueDeclare("", false, false, false,
                Collections.<String, Object>singletonMap("x-expires", 60000)).getQueue();
        channel.close();
        return queue;
    }

    MQListener recorder(String tag) {
        return deli -> received.add(tag + new String(deli.getBody()));
    }

    static boolean publish(String queue, String body) {
        StringMessage msg = new StringMessage();
        msg.setExchange("");
        msg.setRoutingKey(queue);
        msg.setString(body);
        return MQ.publish(msg);
    }

    String next() throws InterruptedException {
        return received.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void initByHostFieldsThenPublishReachesListener() throws Exception {
        MQ.init(config());
        assertTrue(MQ.getConnection().isOpen());
        String queue = declareQueue();
        MQ.listen(queue, recorder(""));
        assertTrue(publish(queue, "one"));
        assertTrue(publish(queue, "two"));
        assertEquals("one", next());
        assertEquals("two", next());
    }

    @Test
    public void listenBetweenShutdownAndInitStartsOnInit() throws Exception {
        MQ.init(config());
        String queue = declareQueue();
        MQ.shutdown();
        MQ.listen(queue, recorder(""));
        MQ.init(config());
        publish(queue, "waited");
        assertEquals("waited", next());
    }

    @Test
    public void uriOverridesHostFields() throws Exception {
        MQConfig config = config();
        config.port = 1;
        config.uri = "amqp://guest:guest@localhost:5672";
        MQ.init(config);
        String queue = declareQueue();
        MQ.listen(queue, recorder(""));
        publish(queue, "by uri");
        assertEquals("by uri", next());
    }

    @Test
    public void badConfigAndDisabledMQThrow() {
        MQConfig config = config();
        config.uri = "http://localhost";
        try {
            MQ.init(config);
            fail();
        } catch (RabbitMQException e) {
            assertTrue(e.getMessage().contains("http://localhost"));
        }
        config = config();
        config.port = 1;
        try {
            MQ.init(config);
            fail();
        } catch (RabbitMQException e) {
            assertTrue(e.getMessage().startsWith("Cannot init MQ!"));
        }
        config = config();
        config.enable = false;
        MQ.init(config);
        assertFalse(MQ.isEnable());
        try {
            publish("any", "x");
            fail();
        } catch (RabbitMQException e) {
        }
        try {
            MQ.createChannel();
            fail();
        } catch (RabbitMQException e) {
        }
        try {
            MQ.getConnection();
            fail();
        } catch (RabbitMQException e) {
        }
    }

    @Test
    public void everyListenerOfAQueueGetsEveryMessageUntilShutdown() throws Exception {
        MQ.init(config());
        String queue = declareQueue();
        MQ.listen(queue, recorder("A:"));
        MQ.listen(queue, recorder("B:"));
        publish(queue, "x");
        publish(queue, "y");
        List<String> got = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            got.add(next());
        }
        assertEquals(Arrays.asList("A:x", "B:x", "A:y", "B:y"), got);

        // After shutdown and a new init, the queue gets a fresh consumer.
        MQ.shutdown();
        MQ.init(config());
        MQ.listen(queue, recorder("C:"));
        publish(queue, "z");
        assertEquals("C:z", next());
    }

    @Test
    public void shutdownWithListenerRunningReturns() throws Exception {
        MQ.init(config());
        String queue = declareQueue();
        MQ.listen(queue, recorder(""));
        publish(queue, "before");
        assertEquals("before", next());
        MQ.shutdown();
        assertFalse(MQ.isEnable());
    }

    @Test
    public void setLoggerReceivesMaskedAddress() {
        List<String> infos = new ArrayList<>();
        MQ.setLogger(new AbstractLogger() {
            public void info(String format, Object... args) {
                infos.add(String.format(format, args));
            }

            public void warn(String format, Object... args) {
            }

            public void error(Throwable e, String format, Object... args) {
            }
        });
        MQ.init(config());
        assertTrue(infos.contains("Connecting to MQ server[amqp://guest:******@localhost:5672/]"));
    }
}
