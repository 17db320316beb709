/*
 * Command-line demo that signs in with host, username and password arguments, then lists every
 * project and the script names in each. It throws when the argument count is not three or when
 * authorize returns anything but 200. When a listing fails, it prints the code and error detail.
 */
package com.jaldalio.garravex.example;

import com.jaldalio.garravex.api.Result;
import com.jaldalio.garravex.api.GarravexApi;
import com.jaldalio.garravex.api.entities.Project;
import com.jaldalio.garravex.api.entities.Script;

import java.util.List;

public class BasicExample {

    public static void main(String[] args) {
        if(args.length != 3){
            throw new IllegalArgumentException("Expected to have %screenster_host% %username% %password% in commandline args");
        }

        GarravexApi api = new GarravexApi(args[0]);

        if (api.authorize(args[1], args[2]).getMeta().getCode() != 200) {
            throw new RuntimeException("Failed to Authorize");
        }

        Result<List<Project>> result = api.projectsList();
        if (result.getMeta().getCode() == 200) {
            //print project list
            for (Project project : result.getResult()) {
                System.out.println("Found Project: #" + project.getId() + " " + project.getName());
                Result<List<Script>> scripts = api.getScripts(project.getId());
                // Codes other than 200 and 404 fall to default and print the code with the error
                // detail, which is null whenever the reply was read as a body.
                switch (scripts.getMeta().getCode()) {
                    case 200:
                        for (Script script : scripts.getResult()) {
                            System.out.println("\t-" + script.getName());
                        }
                        break;
                    case 404:
                        System.out.println("\t- Project Not Found");
                        break;
                    default:
                        System.out.println("\t - Unknown: " + scripts.getMeta().getCode() + ": " + scripts.getMeta().getErrorDetail());
                }
            }
        } else {
            System.out.println("Something went wrong: " + result.getMeta().getCode() + ": " + result.getMeta().getErrorDetail());
        }
    }
}
