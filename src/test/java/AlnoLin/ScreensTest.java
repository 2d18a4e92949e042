/*
 * UI tests that drive MobilDo through its lists, dialogs and settings using the PhoneTest helpers.
 * The base class gives each test a fresh app and a UDP socket that plays the dispatcher, and it
 * deletes the record stores afterwards. Tests that need tasks call tasksOnEachList first. That
 * method fills the lists through offer SMS and the replies the app sends back, and the assertions
 * then read the screens and the "mobildb" store.
 */
package AlnoLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class ScreensTest extends PhoneTest {

    /**
     * The main menu is recognised by its first list entry. This helper waits for it rather than
     * asserting at once.
     */
    static void menu() throws Exception {
        waitUntil("main menu", () -> text().startsWith("Tasks On Going|"));
    }

    /** Tasks Available: A1B2C3; Tasks On Going: FFFFFF yellow, EEEEEE green; Tasks Done: DDDDDD. */
    void tasksOnEachList() throws Exception {
        login();
        open("Tasks Available");
        // All four offers arrive while Tasks Available is on screen, so the take calls below can
        // select each code there.
        for (String code : new String[] {CODE, "FFFFFF", "EEEEEE", "DDDDDD"}) {
            offer(code);
        }
        take("FFFFFF");
        take("EEEEEE");
        take("DDDDDD");
        press("Back");
        open("Tasks On Going");
        // DDDDDD has to be confirmed before finish, which acts on a confirmed task. FFFFFF is
        // never confirmed and stays yellow.
        confirm("EEEEEE");
        confirm("DDDDDD");
        finish("DDDDDD");
        press("Back");
    }

    @Test
    public void loginListOpensAboutQuitsAndLogsIn() throws Exception {
        splash();
        choose("About", "Selec");
        screen("About - MobilDo");
        press("Back");
        waitUntil("login list", () -> text().equals("Login|About|"));
        press("Quit");
        // Quit on the login list ends the app without a confirmation. launch then starts it again
        // from the emulator's launcher.
        waitUntil("the app to end", PhoneTest::ended);
        launch();
        login();
    }

    @Test
    public void quitEndsTheAppAlsoWhenItsSmsPortCouldNotOpen() throws Exception {
        // The app is ended first so that this socket can bind port 1123, which the app uses for
        // SMS. The relaunch therefore finds that port taken. The try block closes the socket
        // before @After runs.
        exit();
        try (DatagramSocket taken = new DatagramSocket(1123, InetAddress.getLoopbackAddress())) {
            launch();
            splash();
            press("Quit");
            waitUntil("the app to end", PhoneTest::ended);
        }
    }

    @Test
    public void mainMenuOpensEachScreenAndQuitAsks() throws Exception {
        login();
        for (String entry : new String[] {"Tasks On Going", "Tasks Available", "Tasks Done"}) {
            open(entry);
            press("Back");
            menu();
        }
        choose("About", "Selec");
        screen("About - MobilDo");
        press("Back");
        menu();
        press("Quit");
        // On the main menu, Quit asks for confirmation, unlike on the login list. Answering No
        // must return to the menu.
        screen("Confirm");
        assertEquals("Quit application?", text());
        press("No");
        menu();
        press("Quit");
        press("Yes");
        waitUntil("the app to end", PhoneTest::ended);
    }

    @Test
    public void aboutOffersConfigurationOnlyAfterLogin() throws Exception {
        splash();
        choose("About", "Selec");
        screen("About - MobilDo");
        assertTrue(text(), text().startsWith("MobilDo 1.0.0\nExample Studio\nDeveloped by "));
        // Before login, About has no Configuration command.
        assertNull(command("Configuration"));
        press("Back");
        choose("Login", "Selec");
        menu();
        choose("About", "Selec");
        screen("About - MobilDo");
        assertNotNull(command("Configuration"));
        press("Back");
        menu();
    }

    @Test
    public void settingsAreSavedAndTheLanguageIsInEffectFromTheNextStart() throws Exception {
        login();
        choose("About", "Selec");
        press("Configuration");
        Form settings = (Form) screen("Configuration");
        // Both choice groups start at index 0. The test then selects index 1 in each.
        assertEquals(0, ((ChoiceGroup) settings.get(0)).getSelectedIndex());
        assertEquals(0, ((ChoiceGroup) settings.get(1)).getSelectedIndex());
        ((ChoiceGroup) settings.get(0)).setSelectedIndex(1, true);
        ((ChoiceGroup) settings.get(1)).setSelectedIndex(1, true);
        press("Save");
        alert("Configuration saved.");
        screen("About - MobilDo");
        // restart does not delete the stores, so the saved settings survive. The Portuguese labels
        // after it show that the language takes effect at the next start.
        restart();
        assertEquals("Login|Sobre|", text());
        choose("Login", "Selec");
        choose("Sobre", "Selec");
        press("Configura\u00e7\u00e3o");
        settings = (Form) screen("Configura\u00e7\u00e3o");
        assertEquals("Portugues", ((ChoiceGroup) settings.get(0)).getString(((ChoiceGroup) settings.get(0)).getSelectedIndex()));
        assertEquals("Tim", ((ChoiceGroup) settings.get(1)).getString(((ChoiceGroup) settings.get(1)).getSelectedIndex()));
    }

    @Test
    public void detailOnEachListShowsSenderTimeAndDescription() throws Exception {
        tasksOnEachList();
        String[][] lists = {{"Tasks Available", CODE, "Task Detail "}, {"Tasks On Going", "FFFFFF", "Detalhe Tarefa #"},
                {"Tasks Done", "DDDDDD", "Task Detail "}};
        for (String[] list : lists) {
            open(list[0]);
            choose(list[1], "Detail");
            screen(list[2] + list[1]);
            // Take must be present only on the detail opened from Tasks Available.
            assertEquals("Take only on an offer", list[0].equals("Tasks Available"), command("Take") != null);
            // The sender includes the dispatcher socket's ephemeral port, hence \d+.
            assertTrue(text(), text().matches("De: sms://\\+5511900000000:\\d+\nEm: \\d+\nFix the water pump"));
            press("Back");
            screen(list[0]);
            press("Back");
            menu();
        }
    }

    @Test
    public void deleteRemovesTheTaskFromItsListAndTheStore() throws Exception {
        tasksOnEachList();
        open("Tasks Available");
        choose(CODE, "Delete");
        screen("Confirm");
        assertEquals("Do you really want to delete this task?", text());
        press("Yes");
        // An empty list gives text() the value "".
        waitUntil("an empty list", () -> text().equals(""));
        press("Back");
        open("Tasks On Going");
        choose("FFFFFF", "Delete");
        // Deleting the unconfirmed FFFFFF is refused with this alert, and the task stays in the
        // list.
        alert("Somente tarefas confirmadas (verdes) podem ser apagadas.");
        choose("EEEEEE", "Delete");
        press("Yes");
        waitUntil("the yellow task alone", () -> text().equals("FFFFFF-Fix the water pump|"));
        press("Back");
        open("Tasks Done");
        choose("DDDDDD", "Delete");
        press("Yes");
        waitUntil("an empty list", () -> text().equals(""));
        // Each deleted task leaves no record in the store. FFFFFF keeps its record with status
        // "EC".
        assertNull(stored(CODE));
        assertEquals("EC", stored("FFFFFF"));
        assertNull(stored("EEEEEE"));
        assertNull(stored("DDDDDD"));
    }

    @Test
    public void helpOpensAndBackReturns() throws Exception {
        login();
        open("Help");
        press("Back");
        menu();
    }
}
