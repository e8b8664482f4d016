/*
 * Holds one shared RabbitMQ connection in static state and routes publishing and consuming through
 * it. init connects with either a URI or separate host fields, then sets ready and starts any
 * queued listeners; publish and createChannel require enable, so they must follow init. listen may
 * come before or after init: the listener is parked in listenersWaiting until startConsumerThread,
 * run by whichever of init or listen sees ready, moves it into a per-queue ConsumerThread on a
 * cached pool. shutdown closes everything and clears enable and ready, so later calls fail until
 * init runs again.
 */
package com.dalrevia.rabbitmq;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.ConsumerCancelledException;
import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class MQ {
    /**
     * Copied from config by init and cleared by shutdown; checkAccess rejects every connection,
     * channel and publish call while it is false.
     */
    static boolean enable = false;
    static Connection connection = null;
    static ConnectionFactory factory;

    static ExecutorService consumerThreadPool;
    /**
     * One consumer task per queue name; further listeners for a queue are added to its existing
     * task rather than starting another.
     */
    static Map<String,ConsumerThread> consumers = new ConcurrentHashMap<>();

    static MQConfig config = null;
    static AbstractLogger logger = new DefaultLogger();
    /**
     * Threads handed to the connection, sized by consumerThreadPoolSize; a size of zero or less
     * makes Executors.newFixedThreadPool throw IllegalArgumentException during init.
     */
    static ExecutorService threadPoolForFactory;

    /**
     * True only between a successful connect in init and the next shutdown or re-init.
     */
    static AtomicBoolean ready = new AtomicBoolean(false);
    
    public static void setLogger(AbstractLogger logger){
        MQ.logger = logger;
    }

    /**
     * 方法, 初始化 MQ
     * @param config
     */
    public static void init(MQConfig config){
        MQ.config = config;
        enable = config.enable;
        if(enable) {
            // ready stays false until the connection is up, so listen() calls made during init
            // only queue their listener.
            ready.set(false);
            ConnectionFactory factory = new ConnectionFactory();
            if (config.uri == null || config.uri.isEmpty()) {
                factory.setVirtualHost(config.vhost);
                factory.setHost(config.host);
                factory.setUsername(config.username);
                factory.setPassword(config.password);
                factory.setPort(config.port);
                // The password is replaced by asterisks so it does not reach the log.
                logger.info("Connecting to MQ server[amqp://%s:%s@%s:%d%s]", config.username, "******", config.host, config.port, config.vhost);
            } else {
                try {
                    factory.setUri(config.uri);
                    logger.info("Connecting to MQ server[%s]", config.uri);
                } catch (Exception e) {
                    // A malformed URI stops init before any connection work, so the previous
                    // connection and pool are left untouched, but ready is already false.
                    throw new RabbitMQException("URI["+config.uri+"] in config is incorrect!", e);
                }
            }
            try {
                // Re-running init replaces the connection and its pool. The old connection still
                // needs the old pool, so it is closed first; its consumers end with it and are
                // dropped, so listen() starts fresh ones. The old pool is shut down gracefully.
                if(threadPoolForFactory!=null) {
                    if(connection!=null){
                        try{
                            connection.close();
                        }catch(Exception e){
                        }
                    }
                    consumers.clear();
                    threadPoolForFactory.shutdown();
                }
                //为connection创建独自的线程池
                threadPoolForFactory = Executors.newFixedThreadPool(config.consumerThreadPoolSize);
                connection = factory.newConnection(threadPoolForFactory);
                // Not reached if connecting fails, so later listen() calls keep queueing until a
                // successful init. Set before the pass below, so a listen() made during it starts
                // its listener itself once the pass is done.
                ready.set(true);
                startConsumerThread();
            } catch (IOException e) {
                // At this point ready stays false and connection still holds either null or the
                // old, already closed connection.
                throw new RabbitMQException("Cannot init MQ!Failed to connect RabbitMQ Server!", e);
            }
        }
    }

    /**
     * 执行MQ方法的时候,检查是否启用了MQ,必须在 配置中有 mq.rabbitmq.enable=true
     */
    static void checkAccess(){
        if(!enable){
            throw new RabbitMQException("In order to enable MQ, please add mq.rabbitmq.enable=true to your applicatoin.conf");
        }
    }

    /**
     * 获取连接
     * @return
     */
    public static Connection getConnection(){
        checkAccess();
        return connection;
    }

    /**
     * 新建一个与MQ信道
     * ->创建一个信道:connection.createChannel();
     * @return
     */
    public static Channel createChannel(){
        checkAccess();
        try{
            Connection con = getConnection();
            // Null when the first init enabled MQ but failed to connect.
            if(con!=null){
                return con.createChannel();
            }else{
                logger.warn("Failed to get a MQ connection!");
                return null;
            }
        }catch(Exception e){
            // Any failure from createChannel is rethrown unchecked, so callers see
            // RabbitMQException here.
            throw new RabbitMQException("Cannot create MQ channel!",e);
        }
    }

    /**
     * 发布一个消息,成功返回true,失败返回false
     * @param msg
     * @return
     */
    public static boolean publish(AbstractMessage msg) {
        checkAccess();
        // Each publish opens its own channel and closes it afterwards, so publishes share no
        // channel state.
        Channel channel = createChannel();
        // createChannel has already warned that no connection is available.
        if(channel==null){
            return false;
        }
        try{
            channel.basicPublish(msg.getExchange(), msg.getRoutingKey(), msg.getProps(), msg.getBody());
        }catch (IOException e){
            logger.error(e, "Failed to publish msg to Exchange[%s] RoutingKey[%s]", msg.getExchange(),msg.getRoutingKey());
            return false;
        }finally {
            try {
                channel.close();
            } catch (IOException e) {
            }
        }
        // True means basicPublish returned without an IOException; no broker confirmation is
        // awaited.
        return true;
    }

    /**
     * 关闭MQ
     */
    public static void shutdown(){
        if(enable) {
            if(consumerThreadPool!=null) {
                // shutdownNow interrupts the consumer tasks, and one blocked in nextDelivery gets
                // InterruptedException and stops. Registered listeners are not kept, so listen
                // must be called again after the next init.
                consumerThreadPool.shutdownNow();
                consumerThreadPool = null;
                consumers.clear();
            }
            if(connection !=null){
                try{
                    // connection is nulled only if close succeeds; a failed close leaves the old
                    // reference in place.
                    connection.close();
                    connection = null;
                }catch(Exception e){
                }
            }
            // Shut down only after the connection is closed, which still needs this pool.
            if(threadPoolForFactory!=null) {
                threadPoolForFactory.shutdownNow();
                threadPoolForFactory = null;
            }
        }
        // Set even if MQ was never enabled, so later calls to checkAccess fail and later listen()
        // calls wait for the next init.
        enable = false;
        ready.set(false);
    }

    public static boolean isEnable(){
        return enable;
    }

    /**
     * Listeners waiting for the next startConsumerThread pass, keyed by queue; two listen calls
     * for one queue before a pass keep only the later listener.
     */
    static Map<String,MQListener> listenersWaiting = new ConcurrentHashMap<>();
    /**
     * 监听某个队列
     * @param queueName 队列名称
     * @param listener 回调
     */
    public static void listen(String queueName, MQListener listener){
        // Parked first, so a listen racing with init is picked up either by init's pass or by the
        // one started here.
        listenersWaiting.put(queueName,listener);
        if(ready.get()) {
            startConsumerThread();
        }
    }

    /**
     * 启动消费者线程
     */
    private static synchronized void startConsumerThread() {
        // Created lazily, so the first pass after a shutdown builds a new pool.
        if(consumerThreadPool ==null){
            consumerThreadPool = Executors.newCachedThreadPool();
        }
        Iterator<Map.Entry<String, MQListener>> it = listenersWaiting.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String, MQListener> entry = it.next();
            String queueName = entry.getKey();
            MQListener listener = entry.getValue();
            // Removed one by one, so a listener put meanwhile stays queued for the next pass.
            listenersWaiting.remove(queueName, listener);
            ConsumerThread thread = consumers.get(queueName);
            if(thread == null){
                // The listener is added before execute, so the task's first delivery already
                // reaches it.
                thread = new ConsumerThread(queueName);
                consumers.put(queueName, thread);
                thread.addListener(listener);
                consumerThreadPool.execute(thread);
            }else{
                thread.addListener(listener);
            }
            logger.info("Listening to Queue[%s]",queueName);
        }
    }

    static class ConsumerThread implements Runnable {
        boolean stop = false;

        String queueName;
        List<MQListener> listeners;
        ConsumerThread(String queueName){
            this.queueName = queueName;
            listeners = new ArrayList<>();
        }

        @Override
        public void run() {
            // Each queue task opens its own channel; with no connection the task ends with an
            // exception before consuming starts.
            Channel channel = createChannel();
            if(channel==null){
                throw new RabbitMQException("Cannot listener to Queue["+queueName+"], because no channel is available!");
            }
            //创建消费者
            QueueingConsumer consumer = new QueueingConsumer(channel);
            //将消费者和信道关联,并开启
            String consumerTag = null;
            try {
                //自动向服务器确认已收到消息
                boolean autoAck = true;
                //返回一个消费者的唯一表示
                consumerTag = channel.basicConsume(queueName, autoAck, consumer);
                logger.info("Consumer[%s] for Queue[%s] started!", consumerTag ,queueName);
                while(!stop) {
                    // Shutdown signals, consumer cancellation and interruption end the loop; any
                    // other exception, including one thrown by a listener, is printed and the next
                    // delivery is awaited.
                    try {
                        //消费者从这个阻塞队列中提取消息  每次从队列中获取一个Delivery对象(消费者获取的消息实体)
                        QueueingConsumer.Delivery deli = consumer.nextDelivery(200);
                        // nextDelivery returns null after 200 ms with nothing received, which lets
                        // the loop recheck stop.
                        if (deli != null) {
                            // Listeners run in the order they were added, on this task's thread.
                            for (MQListener l : listeners) {
                                l.onDelivery(deli);
                            }
                        }
                        Thread.yield();
                    } catch(ShutdownSignalException e) {
                        e.printStackTrace();
                        stop();
                    } catch(ConsumerCancelledException e) {
                        e.printStackTrace();
                        stop();
                    } catch(InterruptedException e){
                        stop();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                // Only a failing basicConsume can reach here, since the loop catches every other
                // exception.
                throw new RabbitMQException("Failed to consumer the Queue["+queueName+"].",e);
            } finally {
                try {
                    channel.close();
                } catch (Exception e) {
                }
                // consumerTag stays null when basicConsume failed, so only consumers that started
                // log a stop.
                if(consumerTag!=null) {
                    logger.info("Consumer[%s] for Queue[%s] stopped!", consumerTag ,queueName);
                }
            }
        }

        public void stop(){
            this.stop = true;
        }

        public void addListener(MQListener listener) {
            synchronized (listeners){
                listeners.add(listener);
            }
        }
    }
}
