/*
 * Stand-in for the dispatcher, the server that sends task offers to the phones.
 * Dispatcher OWN_ADDRESS PHONE_ADDRESS [TEXT ...]: sends each TEXT to the phone from its own
 * address sms://+NUMBER:PORT, then prints every SMS that comes back to PORT until it is stopped.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class Dispatcher {
    public static void main(String[] args) throws IOException {
        System.setProperty("sms.address", args[0]);
        MessageConnection in = (MessageConnection) new Connection().open("sms://:" + Connection.port(args[0]));
        MessageConnection out = (MessageConnection) new Connection().open(args[1]);
        for (int i = 2; i < args.length; i++) {
            TextMessage sms = (TextMessage) out.newMessage("text");
            sms.setPayloadText(args[i]);
            out.send(sms);
        }
        while (true) {
            TextMessage sms = (TextMessage) in.receive();
            System.out.println(sms.getAddress() + " " + sms.getPayloadText());
        }
    }
}
