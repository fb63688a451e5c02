package com.melvivan.flameboss;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

// The start command (README): starts the stand-ins, then the app as a tap on its icon does, lets it run,
// saves a picture of the screen to target/start.png, prints the texts the screen shows and stops all it started.
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Host.startStandIns();
        try {
            Activity activity = Host.launch();
            Host.run(Long.getLong("start.millis", 5000));
            File picture = new File("target/start.png");
            Host.savePng(activity, picture);
            System.out.println("Screen saved to " + picture + "; it shows:");
            for (String text : Host.texts(activity.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
        } finally {
            Host.stopStandIns();
        }
    }
}
