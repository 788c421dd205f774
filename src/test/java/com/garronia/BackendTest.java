package com.garronia;

import com.garronia.stub.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.nio.file.Paths;

/** Starts the stand-in backend (HTTP only) once for a test class. */
public abstract class BackendTest {
    protected static StubServer server;

    @BeforeClass
    public static void startBackend() throws Exception {
        server = StubServer.start(Paths.get("stubs/server/data/shop.json"), false);
    }

    @AfterClass
    public static void stopBackend() {
        server.stop();
    }
}
