/*
 * Checks startup. The splash canvas must stay up for about three seconds before the login list
 * appears. An offer SMS sent after login must then appear on Tasks Available.
 */
package AlnoLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest extends PhoneTest {

    @Test
    public void splashThenLoginListAndListensForSms() throws Exception {
        waitUntil("the splash", () -> current() instanceof Canvas);
        // Seeing the canvas still on screen after 2.5 s shows that the splash outlasts that span.
        Thread.sleep(2500);
        assertTrue("the splash stays 3 s", current() instanceof Canvas);
        waitUntil("login list after 3 s", () -> text().equals("Login|About|"));
        assertEquals("MobilDo 1.0.0", title());
        login();
        open("Tasks Available");
        sms("@@MDo" + CODE + "001Fix the water pump");
        waitUntil("the offer", () -> text().equals(CODE + "-Fix the water pump|"));
    }
}
