/*
 * Stand-in for the phone's SMS: the "sms" protocol of WMA (JSR-120), which no registry serves.
 * MicroEmulator's Connector opens it for every sms:// URL. One UDP datagram on loopback is one
 * text SMS: the sender's address on the first line, the text after it.
 * "sms://:PORT" receives on PORT, calls the listener for each SMS and hands them out in order;
 * "sms://+NUMBER:PORT" sends to PORT. The sender's address it writes is the property sms.address.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection, Runnable {
    private String address;
    private DatagramSocket socket;
    private MessageListener listener;
    private final Vector received = new Vector();

    public javax.microedition.io.Connection open(String name) throws IOException {
        address = name;
        if (name.startsWith("sms://:")) {
            socket = new DatagramSocket(port(name), InetAddress.getLoopbackAddress());
            new Thread(this).start();
        } else {
            socket = new DatagramSocket();
        }
        return this;
    }

    public void run() {
        byte[] buffer = new byte[2048];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String sms = new String(buffer, 0, packet.getLength(), "UTF-8");
                int end = sms.indexOf('\n');
                synchronized (received) {
                    received.addElement(new Text(sms.substring(0, end), sms.substring(end + 1)));
                    received.notify();
                }
                if (listener != null) {
                    listener.notifyIncomingMessage(this);
                }
            }
        } catch (IOException closed) {
        }
    }

    /**
     * The type argument is ignored and a text message always comes back, unlike WMA, where
     * newMessage gives a message of the requested type and throws IllegalArgumentException for an
     * unknown one.
     */
    public Message newMessage(String type) {
        return new Text(address, "");
    }

    public void send(Message msg) throws IOException {
        String sms = System.getProperty("sms.address", "") + "\n" + ((TextMessage) msg).getPayloadText();
        byte[] data = sms.getBytes("UTF-8");
        // Only the port of the destination URL is used and the datagram always goes to loopback,
        // unlike WMA, which sends to the number in the address.
        socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port(msg.getAddress())));
    }

    public Message receive() throws IOException {
        synchronized (received) {
            while (received.isEmpty()) {
                try {
                    received.wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            Message sms = (Message) received.elementAt(0);
            received.removeElementAt(0);
            return sms;
        }
    }

    public void setMessageListener(MessageListener listener) {
        this.listener = listener;
    }

    public void close() {
        socket.close();
    }

    static int port(String url) {
        return Integer.parseInt(url.substring(url.lastIndexOf(':') + 1));
    }

    private static final class Text implements TextMessage {
        private String address;
        private String text;

        Text(String address, String text) {
            this.address = address;
            this.text = text;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
