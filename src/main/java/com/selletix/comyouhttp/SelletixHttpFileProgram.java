/*
 * Collects named files for postFile; the map stays null until the first add, and a repeated name
 * replaces its file.
 */
package com.selletix.comyouhttp;

import java.io.File;
import java.util.HashMap;

public class SelletixHttpFileProgram {

    private HashMap<String, File> programs;

    public void add(String name, File file) {
        if (programs == null) {
            programs = new HashMap<>();
        }

        programs.put(name, file);
    }

    public HashMap<String, File> getPrograms() {
        return programs;
    }
}
