package AlnoLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs MobilDoMidlet from the built JAD in MicroEmulator's Headless (memory RMS), drives it
 * through its own commands, and plays the dispatcher on a UDP socket of its own.
 */
public abstract class PhoneTest {
    static final String CODE = "A1B2C3";

    DatagramSocket dispatcher;

    /** The first test starts the emulator; the others start MobilDo again from its launcher, on an empty store. */
    @Before
    public void start() throws Exception {
        // There is one emulator per JVM. Later tests find it on the launcher, where stop() left
        // it, and start MobilDo again.
        if (MIDletBridge.getMicroEmulator() == null) {
            Headless.main(new String[] {"--quiet", "MobilDo.jad"});
        } else {
            launch();
        }
        // Any free loopback port. The 5 s timeout makes reply() fail rather than hang when MobilDo
        // sends nothing.
        dispatcher = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        dispatcher.setSoTimeout(5000);
    }

    @After
    public void stop() {
        if (!ended()) {
            exit();
        }
        // Empties RMS, so each test starts with no stored tasks or settings.
        MIDletBridge.getRecordStoreManager().deleteStores();
        dispatcher.close();
    }

    static javax.microedition.midlet.MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static Displayable current() {
        return Display.getDisplay(midlet()).getCurrent();
    }

    interface Condition {
        boolean met() throws Exception;
    }

    static void waitUntil(String what, Condition condition) throws InterruptedException {
        // 100 polls of 50 ms make about 5 s. An exception counts as "not yet", since the screen
        // may change between calls.
        for (int i = 0; i < 100; i++) {
            try {
                if (condition.met()) {
                    return;
                }
            } catch (Exception notYet) {
            }
            Thread.sleep(50);
        }
        fail("waited for " + what + "; on screen: " + title() + " " + text());
    }

    static Displayable screen(String title) throws InterruptedException {
        waitUntil(title, () -> title.equals(current().getTitle()));
        return current();
    }

    static String title() {
        Displayable d = current();
        return d == null ? null : d.getTitle();
    }

    /** The text on the screen: an alert's, a form's strings, a list's entries. */
    static String text() {
        Displayable d = current();
        String text = "";
        if (d instanceof Alert) {
            text = ((Alert) d).getString();
        } else if (d instanceof Form) {
            for (int i = 0; i < ((Form) d).size(); i++) {
                if (((Form) d).get(i) instanceof StringItem) {
                    text += ((StringItem) ((Form) d).get(i)).getText();
                }
            }
        } else if (d instanceof List) {
            // Each list entry is followed by "|", so two entries give "A|B|" and an empty list
            // gives "". Form strings are joined without a separator, and a Canvas gives "".
            for (int i = 0; i < ((List) d).size(); i++) {
                text += ((List) d).getString(i) + "|";
            }
        }
        return text;
    }

    static Command command(String label) throws Exception {
        // Displayable has no public getter for its commands, so this reads MicroEmulator's private
        // getCommands. The result is null when no command has the label.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector all = (Vector) commands.invoke(current());
        for (int i = 0; i < all.size(); i++) {
            if (((Command) all.elementAt(i)).getLabel().equals(label)) {
                return (Command) all.elementAt(i);
            }
        }
        return null;
    }

    /** Presses the command label of the screen on display, once it offers it. */
    static void press(String label) throws Exception {
        waitUntil(label, () -> command(label) != null);
        Displayable d = current();
        MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess().commandAction(command(label), d);
    }

    /** Selects the entry of the list on display that starts with item, then presses label. */
    static void choose(String item, String label) throws Exception {
        waitUntil(item, () -> text().contains(item));
        List list = (List) current();
        int i = 0;
        // An entry must start with item; the wait above only checks that item occurs somewhere in
        // the text.
        while (!list.getString(i).startsWith(item)) {
            i++;
        }
        list.setSelectedIndex(i, true);
        press(label);
    }

    /** Waits for an alert that says text, dismisses it, and waits until MobilDo has done with the SMS behind it. */
    static void alert(String text) throws Exception {
        waitUntil("alert " + text, () -> current() instanceof Alert && text().startsWith(text));
        press("OK");
        waitUntil("the alert to close", () -> !(current() instanceof Alert));
        // MobilDo is idle once the thread running MobilDoMidlet$1.run waits outside processTask.
        // Renaming either makes this wait time out.
        waitUntil("the processor to wait for the next SMS", () -> {
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                String frames = Arrays.toString(thread.getValue());
                if (frames.contains("AlnoLin.MobilDoMidlet$1.run") && !frames.contains("processTask")) {
                    return thread.getKey().getState() == Thread.State.WAITING;
                }
            }
            return false;
        });
    }

    /** Dismisses the splash, if it is still on, with a pointer press and waits for the login list. */
    static void splash() throws Exception {
        waitUntil("a screen", () -> current() != null);
        // A Canvas means the splash is still on, and a press ends it early.
        if (current() instanceof Canvas) {
            MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess().pointerPressed(1, 1);
        }
        waitUntil("login list", () -> current() instanceof List);
    }

    static void login() throws Exception {
        splash();
        choose("Login", "Selec");
        waitUntil("main menu", () -> text().startsWith("Tasks On Going|"));
    }

    static void launch() throws Exception {
        waitUntil("launcher", () -> text().equals("MobilDo|"));
        choose("MobilDo", "Start");
    }

    /** Ends MobilDo as the emulator does: destroyApp, then its launcher. */
    static void exit() {
        MIDletBridge.getMicroEmulator().notifyDestroyed(MIDletBridge.getMIDletContext());
    }

    static void restart() throws Exception {
        exit();
        launch();
        splash();
    }

    static boolean ended() {
        return !midlet().getClass().getName().equals("AlnoLin.MobilDoMidlet");
    }

    /** Opens a list or screen from the main menu. */
    static void open(String entry) throws Exception {
        choose(entry, "Selec");
        screen(entry);
    }

    void offer(String code) throws Exception {
        sms("@@MDo" + code + "001Fix the water pump");
        alert("New task offer received.");
    }

    /** On Tasks Available. */
    void take(String code) throws Exception {
        choose(code, "Take");
        press("Yes");
        assertEquals("MDo" + code + "002", reply());
        alert("Task taken message was sent.");
    }

    /** On Tasks On Going. */
    void confirm(String code) throws Exception {
        sms("@@MDo" + code + "003");
        alert("Task " + code + " Confirmed.");
    }

    /** On Tasks On Going, a confirmed task. */
    void finish(String code) throws Exception {
        choose(code, "Finish");
        press("Yes");
        assertEquals("MDo" + code + "018", reply());
        alert("Task finish message was sent.");
    }

    void sms(String text) throws Exception {
        // The datagram is the sender address line, a newline, then the text. Port 1123 is where
        // MobilDo listens for SMS. The sender port is the dispatcher's own, so replies come back
        // to this socket.
        byte[] data = ("sms://+5511900000000:" + dispatcher.getLocalPort() + "\n" + text).getBytes("UTF-8");
        dispatcher.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 1123));
    }

    String reply() throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        dispatcher.receive(packet);
        String sms = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
        // Drops the sender address line and keeps only the text.
        return sms.substring(sms.indexOf('\n') + 1);
    }

    /** The status stored in RMS for the task code, or null. */
    static String stored(String code) throws Exception {
        // Opening with create true makes an empty "mobildb" if none exists. Each record starts
        // with two UTF strings, code then status: "SR" offered, "EC" taken, "EX" confirmed, "CC"
        // finished, "CO" closed.
        RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore("mobildb", true);
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        while (records.hasNextElement()) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
            if (in.readUTF().equals(code)) {
                return in.readUTF();
            }
        }
        return null;
    }
}
