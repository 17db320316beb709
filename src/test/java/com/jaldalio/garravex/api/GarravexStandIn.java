package com.jaldalio.garravex.api;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;

/**
 * Starts stubs/GarravexServer.java, the server stand-in, on a free loopback port for the tests.
 */
public class GarravexStandIn {
    public static final String EMAIL = "ci.user@example.com";
    public static final String PASSWORD = "secret";

    public final File projectsDir;
    public final String host;
    private final Process process;

    public GarravexStandIn(File projectsDir, long runMs) throws IOException {
        this.projectsDir = projectsDir;
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/GarravexServer.java", String.valueOf(port), EMAIL, PASSWORD, projectsDir.getPath(),
                String.valueOf(runMs)).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null || !line.contains("listening")) {
            process.destroy();
            throw new IOException("The stand-in did not start: " + line);
        }
        host = "http://127.0.0.1:" + port;
    }

    /**
     * Writes a test script of the given text into a project folder, making the folder if needed.
     */
    public static void script(File projectsDir, String project, String script, String text) throws IOException {
        File projectDir = new File(projectsDir, project);
        projectDir.mkdirs();
        PrintWriter writer = new PrintWriter(new File(projectDir, script + ".txt"), "UTF-8");
        writer.println(text);
        writer.close();
    }

    public void stop() {
        process.destroy();
    }
}
