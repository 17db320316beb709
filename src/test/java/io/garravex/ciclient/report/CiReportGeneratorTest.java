package io.garravex.ciclient.report;

import com.syveza.garravex.apiclient.common.BrowserType;

import io.garravex.api.model.runs.RunResult;
import io.garravex.ciclient.CiConfiguration;
import io.garravex.ciclient.ProjectRunResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CiReportGeneratorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void clearOutputPath() {
        System.clearProperty("report.output.path");
    }

    @Test
    public void reportShowsEachTestOnceWithItsOutcomeInEachBrowser() throws Exception {
        System.setProperty("report.output.path", folder.getRoot().getPath() + "/");
        ProjectRunResult projectRunResult = new ProjectRunResult("Demo");
        projectRunResult.addRunResults(BrowserType.firefox, Arrays.asList(new RunResult("login", true)));
        projectRunResult.addRunResults(BrowserType.chrome, Arrays.asList(new RunResult("login", false)));
        CiReport report = new CiReport();
        report.addProjectRunResult(projectRunResult);

        CiReportGenerator.generate(report);
        File reportFile = new File(folder.getRoot(), "CI_Report.html");
        String html = new String(Files.readAllBytes(reportFile.toPath()), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("<h2>Demo</h2>"));
        assertEquals(html, 1, html.split("<td>login</td>", -1).length - 1);
        int firefox = html.indexOf("<th>Firefox</th>");
        int chrome = html.indexOf("<th>Chrome</th>");
        String cells = firefox < chrome ? "<td>passed</td><td>failed</td>" : "<td>failed</td><td>passed</td>";
        assertTrue(html, firefox > 0 && chrome > 0 && html.contains("<td>login</td>" + cells));

        CiReportGenerator.generate(report);
        String[] files = folder.getRoot().list();
        Arrays.sort(files);
        assertEquals(2, files.length);
        assertEquals("CI_Report.html", files[0]);
        assertTrue(files[1], files[1].matches("CI_Report_\\d\\d_\\d\\d_\\d\\d_\\d\\d_\\d\\d_[ap]m\\.html"));
    }

    @Test
    public void emptyOutputPathWritesTheReportInTheWorkingDirectory() throws Exception {
        Map<String, String> outputPath = new HashMap<String, String>();
        outputPath.put("report.output.path", "");
        CiConfiguration.addProperties(outputPath);
        File reportFile = new File("CI_Report.html");
        try {
            CiReportGenerator.generate(new CiReport());
            assertTrue(reportFile.isFile());
        } finally {
            reportFile.delete();
            outputPath.put("report.output.path", "reports/");
            CiConfiguration.addProperties(outputPath);
        }
    }
}
