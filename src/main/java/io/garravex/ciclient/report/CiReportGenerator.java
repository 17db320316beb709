package io.garravex.ciclient.report;

import io.garravex.ciclient.CiConfiguration;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class CiReportGenerator  {
    /**
     * The %s prefix is the configured output path, joined straight on with no separator added.
     */
    private static final String REPORT_NAME_PATTERN = "%sCI_Report.html";
    /**
     * Every date field reuses argument 2, for example "CI_Report_03_07_21_02_05_PM.html".
     */
    private static final String REPORT_NAME_PATTERN_DATE_PATTERN = "%sCI_Report_%2$tm_%2$td_%2$ty_%2$tI_%2$tM_%2$tp.html";

    static {
        // Sets up the singleton Velocity once per class load; this first lookup uses its default
        // file loader.
        Velocity.init();
    }

    public static void generate(CiReport report) throws IOException {
        String htmlReport = generateHtml(report);
        String reportFileName = String.format(REPORT_NAME_PATTERN, CiConfiguration.ciReportOutputPath());
        File reportFile = new File(reportFileName);
        // Keeps an earlier report by renaming it after its modification time; a failed rename is
        // ignored, so the new report replaces it.
        if (reportFile.exists()) {
            Date dateForOldReport = new Date(reportFile.lastModified());
            String reportFileNameWithDate = String.format(REPORT_NAME_PATTERN_DATE_PATTERN, CiConfiguration.ciReportOutputPath(), dateForOldReport);
            File reportFileWithDate = new File(reportFileNameWithDate);
            reportFile.renameTo(reportFileWithDate);
        }
        save(reportFileName, htmlReport);
    }

    private static String generateHtml(CiReport report) {
        VelocityContext context = new VelocityContext();
        context.put("model", report);
        StringWriter writer = new StringWriter();
        Template template;
        try {
            //look for template in path from configuration
            template =  Velocity.getTemplate(CiConfiguration.ciReportSourceTemplatePath());
        } catch (ResourceNotFoundException e) {
            //if written path is incorrect look for template in project resources folder.
            VelocityEngine ve = new VelocityEngine();
            // The fallback engine loads the same path from the classpath as UTF-8.
            ve.setProperty(RuntimeConstants.RESOURCE_LOADER, "classpath");
            ve.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
            ve.init();
            template = ve.getTemplate(CiConfiguration.ciReportSourceTemplatePath(), "UTF-8");
        }

        template.merge(context, writer);
        return writer.toString();
    }

    private static void save(String fileName, String report) throws IOException {
        File file = new File(fileName);
        // A bare file name has no parent of its own; its absolute form names the working directory.
        file.getAbsoluteFile().getParentFile().mkdirs();
        // Overwrites any file still found at this path.
        FileWriter fw = new FileWriter(file);
        try {
            fw.write(report);
        } finally {
            fw.close();
        }
    }
}
