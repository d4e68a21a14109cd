/*
 * Part of the device runner (see Run): the app's session on the Robolectric device. Prints the
 * screen and the notification whenever they change and the intents meant for other apps; reads
 * lines: a view id name to click, "cancel" for the notification's "Отменить", "quit".
 */
package online.brinedor.device;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Session {
    private static final String END = "\u0000";

    @Test
    public void run() throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line.trim());
            } catch (Exception e) {
                // the end of input ends the session as well
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();

        Device device = new Device();
        device.launch();
        System.out.println("type: playButton, settingsButton, siteButton, checkGame, cfgBack, cancel or quit");
        String screen = "";
        String notification = "(none)";
        int outside = 0;
        while (true) {
            device.step();
            if (!device.screen().equals(screen)) System.out.print("--- screen " + (screen = device.screen()));
            if (!device.notificationText().equals(notification)) System.out.println("--- notification: " + (notification = device.notificationText()));
            for (; outside < device.outside.size(); outside++) {
                Intent intent = device.outside.get(outside);
                System.out.println("--- intent for another app: " + intent.getAction() + " " + intent.getData());
            }
            String line = lines.poll(100, TimeUnit.MILLISECONDS);
            if (line == null || line.isEmpty()) continue;
            if (line.equals(END) || line.equals("quit")) break;
            boolean done = line.equals("cancel") ? device.notificationAction("Отменить") : device.click(line);
            System.out.println(done ? "> " + line : "> " + line + ": not on the screen or not enabled");
        }
    }
}
