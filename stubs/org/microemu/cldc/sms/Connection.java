// Device stand-in for tests and tries: the SMS network, printing each message sent.
package org.microemu.cldc.sms;

import java.io.IOException;
import javax.wireless.messaging.*;
import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    String a;

    public javax.microedition.io.Connection open(String n) {
        Connection c = new Connection();
        c.a = n;
        return c;
    }
    public Message newMessage(String t) { return newMessage(t, a); }
    public Message newMessage(String t, String d) { return new M(d); }
    public int numberOfSegments(Message m) { return Math.max(1, (((M) m).s.length() + 69) / 70); }
    public Message receive() throws IOException { throw new IOException("no network"); }
    /**
     * Only prints "SMS address: text" to standard output, where a real MessageConnection transmits
     * the message.
     */
    public void send(Message m) { System.out.println("SMS " + m.getAddress() + ": " + ((M) m).s); }
    public void setMessageListener(MessageListener l) {}
    public void close() {}

    static class M implements TextMessage {
        String a, s = "";
        M(String d) { a = d; }
        public String getAddress() { return a; }
        public void setAddress(String d) { a = d; }
        public java.util.Date getTimestamp() { return null; }
        public String getPayloadText() { return s; }
        public void setPayloadText(String d) { s = d; }
    }
}
