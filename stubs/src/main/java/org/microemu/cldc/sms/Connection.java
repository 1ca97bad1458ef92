/*
 * Stand-in for the SMS billing service: MicroEmulator opens "sms://..." through this class.
 * Messages are built in memory; every send is refused, so every purchase stays unpaid.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class Connection implements org.microemu.cldc.ClosedConnection, MessageConnection {
    private String name;

    public javax.microedition.io.Connection open(String name) {
        this.name = name;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, name);
    }

    public Message newMessage(String type, String address) {
        final String[] fields = {address, null};
        return new TextMessage() {
            public String getAddress() { return fields[0]; }
            public void setAddress(String a) { fields[0] = a; }
            public Date getTimestamp() { return null; }
            public String getPayloadText() { return fields[1]; }
            public void setPayloadText(String t) { fields[1] = t; }
        };
    }

    public void send(Message message) throws IOException {
        throw new IOException("SMS billing unavailable (stub): refused");
    }

    public void close() {
    }
}
