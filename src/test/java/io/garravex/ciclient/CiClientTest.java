package io.garravex.ciclient;

import com.jaldalio.garravex.api.GarravexStandIn;

import io.garravex.ciclient.common.ApiException;
import io.garravex.ciclient.exceptions.BaseLineException;
import io.garravex.ciclient.exceptions.ProjectInPendingStatusException;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CiClientTest {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static GarravexStandIn server;
    private static File exports;

    @BeforeClass
    public static void startServer() throws Exception {
        File projects = folder.newFolder("projects");
        GarravexStandIn.script(projects, "Demo", "login", "open page");
        GarravexStandIn.script(projects, "Demo", "cart", "open cart\nfail chrome");
        server = new GarravexStandIn(projects, 300);
        exports = folder.newFolder("exports");
        zip("Shop", "checkout.txt", "pay");
        zip("Bad", "flaky.txt", "fail firefox");
        System.setProperty("host", server.host);
        System.setProperty("password", GarravexStandIn.PASSWORD);
        System.setProperty("project.exported.path", exports.getPath() + "/");
        System.setProperty("report.output.path", folder.getRoot().getPath() + "/reports/");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        for (String name : new String[]{"host", "password", "project.exported.path", "report.output.path",
                "delay.first", "retries.count", "retries.delay", "project.import.enabled", "full.file.backup.enabled"}) {
            System.clearProperty(name);
        }
    }

    @Before
    public void shortDelays() {
        System.setProperty("delay.first", "400");
        System.setProperty("retries.count", "20");
        System.setProperty("retries.delay", "100");
        System.setProperty("project.import.enabled", "false");
        System.setProperty("full.file.backup.enabled", "false");
    }

    private static void zip(String project, String script, String text) throws Exception {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(exports, project + ".zip")));
        zip.putNextEntry(new ZipEntry(project + "/" + script));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.close();
    }

    @Test
    public void runnerImportsRunsReportsBacksUpAndFailsOnAFailedTest() throws Exception {
        System.setProperty("project.import.enabled", "true");
        System.setProperty("full.file.backup.enabled", "true");
        try {
            Runner.main(new String[]{"Demo,", "Shop"});
            fail("a failed test passed");
        } catch (AssertionError e) {
            assertEquals("Project: 'Demo', browser: 'Chrome', test: 'cart'", e.getMessage());
        }
        String html = new String(Files.readAllBytes(new File(folder.getRoot(), "reports/CI_Report.html").toPath()), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("<th>Firefox</th>") && html.contains("<th>Chrome</th>"));
        assertTrue(html, html.contains("<h2>Shop</h2>") && html.contains("<td>checkout</td><td>passed</td><td>passed</td>"));
        assertTrue(new File(folder.getRoot(), "projects-backup/Shop/checkout.txt").isFile());
        assertTrue(new File(folder.getRoot(), "projects-backup/Demo/cart.txt").isFile());
    }

    @Test
    public void missingProjectFailsWithoutImportAndItsFailedBaselineStopsTheImport() throws Exception {
        CiConfiguration.setProjects("Bad");
        CiManager manager = new CiManager();
        manager.authorize();
        try {
            manager.importProjectsIfNotExist();
            fail("a missing project was found");
        } catch (ApiException e) {
            assertEquals(404, e.getHttpCode());
        }

        System.setProperty("project.import.enabled", "true");
        try {
            manager.importProjectsIfNotExist();
            fail("a failed baseline passed");
        } catch (BaseLineException e) {
            assertEquals("Baseline for test 'flaky' in 'Bad' for 'Firefox' failed", e.getMessage());
        }
        assertTrue(new File(server.projectsDir, "Bad/flaky.txt").isFile());
    }

    @Test(expected = ProjectInPendingStatusException.class)
    public void runsLongerThanThePollingBudgetTimeOut() throws Exception {
        System.setProperty("delay.first", "0");
        System.setProperty("retries.count", "1");
        System.setProperty("retries.delay", "50");
        CiConfiguration.setProjects("Demo");
        CiManager manager = new CiManager();
        manager.authorize();
        manager.runAutomationTests();
    }
}
