package AlnoLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.net.SocketTimeoutException;

import org.junit.Before;
import org.junit.Test;

public class TaskFlowTest extends PhoneTest {

    /**
     * Each test starts logged in on Tasks Available, where offers are listed and taken.
     */
    @Before
    public void onTasksAvailable() throws Exception {
        login();
        open("Tasks Available");
    }

    @Test
    public void offerIsStoredAndTheSameCodeUpdatesIt() throws Exception {
        offer(CODE);
        assertEquals(CODE + "-Fix the water pump|", text());
        assertEquals("SR", stored(CODE));
        // Another 001 with the same code replaces the description and alerts "Updated" instead of
        // adding an entry.
        sms("@@MDo" + CODE + "001Fix the valve too");
        alert("Task " + CODE + " Updated. Fix the valve too");
        assertEquals(CODE + "-Fix the valve too|", text());
    }

    @Test
    public void anOfferWhileAnAlertIsOnLeavesTheListUsable() throws Exception {
        // Both SMS arrive before the first alert is dismissed, and the list must still show both
        // afterwards.
        sms("@@MDo" + CODE + "001Fix the water pump");
        sms("@@MDoFFFFFF001Paint the fence");
        waitUntil("both stored", () -> stored("FFFFFF") != null);
        alert("New task offer received.");
        waitUntil("both offers", () -> text().equals(CODE + "-Fix the water pump|FFFFFF-Paint the fence|"));
    }

    @Test
    public void invalidSmsChangeNothing() throws Exception {
        // These are a two-digit operation, a wrong prefix, a G in the code and the unknown
        // operation 009. The valid offer after them marks the point where all four have been
        // handled.
        sms("@@MDo" + CODE + "00");
        sms("##MDo" + CODE + "001Fix the water pump");
        sms("@@MDoA1B2G3001Fix the water pump");
        sms("@@MDo" + CODE + "009Fix the water pump");
        offer("FFFFFF");
        assertEquals("FFFFFF-Fix the water pump|", text());
        assertNull(stored(CODE));
    }

    @Test
    public void takeFromTheList() throws Exception {
        offer(CODE);
        choose(CODE, "Take");
        screen("Confirm");
        assertEquals("Do you really want to take this task?", text());
        press("Yes");
        assertEquals("MDo" + CODE + "002", reply());
        alert("Task taken message was sent.");
        assertEquals("", text());
        assertEquals("EC", stored(CODE));
        press("Back");
        open("Tasks On Going");
        assertEquals(CODE + "-Fix the water pump|", text());
    }

    @Test
    public void takeFromTheDetailScreen() throws Exception {
        offer(CODE);
        choose(CODE, "Detail");
        screen("Task Detail " + CODE);
        press("Take");
        press("Yes");
        assertEquals("MDo" + CODE + "002", reply());
        alert("Task taken message was sent.");
        assertEquals("EC", stored(CODE));
    }

    @Test
    public void confirmTurnsTheTaskGreen() throws Exception {
        offer(CODE);
        take(CODE);
        confirm(CODE);
        assertEquals("EX", stored(CODE));
    }

    @Test
    public void refuseRemovesTheTask() throws Exception {
        offer(CODE);
        take(CODE);
        press("Back");
        open("Tasks On Going");
        sms("@@MDo" + CODE + "004");
        alert("Task " + CODE + " Refused.");
        assertEquals("", text());
        assertNull(stored(CODE));
    }

    @Test
    public void finishSendsAndMovesTheTaskToDone() throws Exception {
        offer(CODE);
        take(CODE);
        press("Back");
        open("Tasks On Going");
        confirm(CODE);
        finish(CODE);
        assertEquals("", text());
        assertEquals("CC", stored(CODE));
        press("Back");
        open("Tasks Done");
        assertEquals(CODE + "-Fix the water pump|", text());
    }

    @Test
    public void finishOnAYellowTaskOnlyHints() throws Exception {
        offer(CODE);
        take(CODE);
        press("Back");
        open("Tasks On Going");
        choose(CODE, "Finish");
        alert("Only confirmed tasks (green) can be finished.");
        // A shorter timeout; a SocketTimeoutException here means no SMS was sent, which is the
        // pass.
        dispatcher.setSoTimeout(500);
        try {
            fail("sent " + reply());
        } catch (SocketTimeoutException nothingSent) {
        }
        assertEquals("EC", stored(CODE));
    }

    @Test
    public void closeTurnsTheTaskBlue() throws Exception {
        offer(CODE);
        take(CODE);
        confirm(CODE);
        press("Back");
        open("Tasks On Going");
        finish(CODE);
        sms("@@MDo" + CODE + "005");
        alert("Task " + CODE + " Finished.");
        assertEquals("CO", stored(CODE));
    }

    @Test
    public void answersForATaskNotInTheirListChangeNothing() throws Exception {
        offer(CODE);
        // Confirm and refuse for a task still offered, and close for one taken but not finished,
        // must all be ignored. The last offer marks that they were handled.
        sms("@@MDo" + CODE + "003");
        sms("@@MDo" + CODE + "004");
        offer("FFFFFF");
        take("FFFFFF");
        sms("@@MDoFFFFFF005");
        offer("EEEEEE");
        assertEquals("SR", stored(CODE));
        assertEquals("EC", stored("FFFFFF"));
    }

    @Test
    public void storedTasksComeBackInTheirListsAfterARestart() throws Exception {
        offer(CODE);
        offer("FFFFFF");
        take("FFFFFF");
        // After the restart the lists are rebuilt from the store.
        restart();
        login();
        open("Tasks Available");
        assertEquals(CODE + "-Fix the water pump|", text());
        press("Back");
        open("Tasks On Going");
        assertEquals("FFFFFF-Fix the water pump|", text());
    }
}
