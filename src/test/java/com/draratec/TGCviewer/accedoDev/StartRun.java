package com.draratec.TGCviewer.accedoDev;

import android.net.ConnectivityManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): the host creates the application from the manifest and launches
 * the launcher activity against the backend stand-in, then takes the steps given in the system
 * property "steps", separated by ";":
 *   type ID TEXT | click ID | back | wait SECONDS | png FILE
 *   | text TEXT (click what shows it) | enter ID (the Enter key) | drag ID DX DY | network wifi|mobile|none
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
                case "text":
                    driver.clickText(step.trim().substring("text ".length()));
                    break;
                case "enter":
                    driver.key(words[1], KeyEvent.KEYCODE_ENTER);
                    break;
                case "drag":
                    String[] by = words[2].split(" ");
                    driver.drag(words[1], Float.parseFloat(by[0]), Float.parseFloat(by[1]));
                    break;
                case "network":
                    driver.networkChange(words[1].equals("wifi") ? ConnectivityManager.TYPE_WIFI
                            : words[1].equals("mobile") ? ConnectivityManager.TYPE_MOBILE : -1);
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
