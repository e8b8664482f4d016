/*
 * Default logger that formats with String.format, sending info to standard output and warnings and
 * errors to standard error.
 */
package com.dalrevia.rabbitmq;

public class DefaultLogger implements AbstractLogger{
    @Override
    public void info(String format, Object... args){
        // The level tag is joined to the format with no space between them.
        System.out.println(String.format("[INFO]"+format,args));
    }

    @Override
    public void warn(String format,Object... args){
        System.err.println(String.format("[WARN]"+format,args));
    }

    @Override
    public void error(Throwable e, String format,Object... args){
        System.err.println(String.format("[ERROR]"+format,args));
        e.printStackTrace();
    }
}
