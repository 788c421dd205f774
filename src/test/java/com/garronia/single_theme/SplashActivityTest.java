package com.garronia.single_theme;

import android.content.Intent;

import com.garronia.AppFlow;
import com.garronia.menulayout.DashboardMenuLayoutActivity;
import com.garronia.stub.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private static StubServer server;

    @BeforeClass
    public static void startBackend() throws Exception {
        server = StubServer.start(Paths.get("stubs/server/data/shop.json"), false);
    }

    @AfterClass
    public static void stopBackend() {
        server.stop();
    }

    @Test
    public void startDownloadsShopAndThemeThenOpensTheMenu() throws Exception {
        AppFlow.launch();
        Intent next = AppFlow.awaitNextActivity(30000);
        assertNotNull("the splash opened no screen", next);
        System.out.println("NEXT " + next + " " + next.getExtras());
        assertEquals(DashboardMenuLayoutActivity.class.getName(), next.getComponent().getClassName());
        DashboardMenuLayoutActivity menu = AppFlow.open(next);
        List<String> texts = AppFlow.visibleTexts(menu.getWindow().getDecorView());
        System.out.println(texts);
        assertTrue(texts.toString(), texts.contains("News"));
    }
}
