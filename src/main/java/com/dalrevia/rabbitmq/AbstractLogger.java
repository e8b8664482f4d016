/*
 * Logging callback that MQ uses, taking printf-style format strings and arguments.
 */
package com.dalrevia.rabbitmq;

public interface AbstractLogger {

    void info(String format, Object... args);

    void warn(String format, Object... args);

    void error(Throwable e,String format, Object... args);

}
