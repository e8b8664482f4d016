/*
 * Message whose body is the set string encoded in the platform default charset.
 */
package com.dalrevia.rabbitmq;

public class StringMessage extends AbstractMessage{
    String string;
    public void setString(String string) {
        this.string = string;
    }

    @Override
    public byte[] getBody(){
        return string.getBytes();
    }
}
