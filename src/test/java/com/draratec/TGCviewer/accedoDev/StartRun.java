package com.draratec.TGCviewer.accedoDev;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): the host creates the application from the manifest and launches
 * the launcher activity against the backend stand-in, then takes the steps given in the system
 * property "steps", separated by ";":
 *   type ID TEXT | click ID | back | wait SECONDS | png FILE
 * After each step it prints the activity in front and the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

    @Test
    public void run() throws Exception {
        AppDriver driver = new AppDriver().start();
        System.out.println("backend: " + AppDriver.backend().getBaseUrl());
        System.out.println("start -> " + driver.describe());
        for (String step : System.getProperty("steps", "").split(";")) {
            String[] words = step.trim().split(" ", 3);
            switch (words[0]) {
                case "type":
                    driver.type(words[1], words.length > 2 ? words[2] : "");
                    break;
                case "click":
                    driver.click(words[1]);
                    break;
                case "back":
                    driver.back();
                    break;
                case "wait":
                    driver.idle((long) (Double.parseDouble(words[1]) * 1000));
                    break;
                case "png":
                    driver.png(words[1]);
                    break;
                case "":
                    continue;
                default:
                    throw new IllegalArgumentException("unknown step: " + step);
            }
            System.out.println(step.trim() + " -> " + driver.describe());
        }
    }
}
