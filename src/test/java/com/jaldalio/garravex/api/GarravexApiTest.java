package com.jaldalio.garravex.api;

import com.jaldalio.garravex.api.entities.Run;
import com.jaldalio.garravex.example.BasicExample;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GarravexApiTest {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static GarravexStandIn server;

    @BeforeClass
    public static void startServer() throws Exception {
        GarravexStandIn.script(folder.getRoot(), "Demo", "login", "open page");
        GarravexStandIn.script(folder.getRoot(), "Demo", "cart", "fail");
        GarravexStandIn.script(folder.getRoot(), "Other", "search", "type");
        server = new GarravexStandIn(folder.getRoot(), 60000);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void basicExamplePrintsEveryProjectWithItsScripts() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            BasicExample.main(new String[]{server.host, GarravexStandIn.EMAIL, GarravexStandIn.PASSWORD});
        } finally {
            System.setOut(out);
        }
        String n = System.lineSeparator();
        assertEquals("Found Project: #1 Demo" + n + "\t-cart" + n + "\t-login" + n
                + "Found Project: #2 Other" + n + "\t-search" + n, printed.toString());
    }

    @Test
    public void basicExampleRefusesAWrongPassword() {
        try {
            BasicExample.main(new String[]{server.host, GarravexStandIn.EMAIL, "wrong"});
            throw new AssertionError("signed in with a wrong password");
        } catch (RuntimeException e) {
            assertEquals("Failed to Authorize", e.getMessage());
        }
    }

    @Test
    public void stopProjectReturnsTheRunsItEnded() {
        GarravexApi api = new GarravexApi(server.host);
        assertEquals(Integer.valueOf(200), api.authorize(GarravexStandIn.EMAIL, GarravexStandIn.PASSWORD).getMeta().getCode());
        List<Run> started = api.runProject(2L).getResult();
        assertEquals(1, started.size());

        Result<List<Run>> stopped = api.stopProject(2L);
        assertEquals(Integer.valueOf(200), stopped.getMeta().getCode());
        assertEquals(started.get(0).getId(), stopped.getResult().get(0).getId());
        assertFalse(stopped.getResult().get(0).isSuccessful());
        assertTrue(api.getProjectStatus(2L).getResult().isEmpty());
    }
}
