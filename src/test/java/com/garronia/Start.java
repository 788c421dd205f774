package com.garronia;

import android.app.Activity;
import android.content.Intent;

import com.garronia.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (README): starts the stand-in backend, launches the app from its launcher as Android would,
 * follows it to the screen it reaches, prints that screen's class and visible texts and writes a PNG of it.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        try {
            Activity screen = AppFlow.launch();
            Intent next = AppFlow.awaitNextActivity(30000);
            while (next != null && next.getComponent() != null) {
                screen = AppFlow.open(next);
                next = AppFlow.awaitNextActivity(3000);
            }
            File png = AppFlow.screenshot(screen, new File("target/start.png"));
            System.out.println("Screen: " + screen.getClass().getName());
            System.out.println("Texts:  " + AppFlow.visibleTexts(screen.getWindow().getDecorView()));
            System.out.println("PNG:    " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
