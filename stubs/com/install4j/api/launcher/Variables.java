// Stand-in for the install4j runtime API (com.install4j.api), which only the vendor's repository serves.
// The program never runs from an install4j installation here: the installation directory is the working directory,
// no other variable is set.

package com.install4j.api.launcher;

public final class Variables {

    private Variables() {
    }

    public static String getCompilerVariable(String name) {
        return null;
    }

    public static Object getInstallerVariable(String name) {
        return "sys.installationDir".equals(name) ? System.getProperty("user.dir") : null;
    }
}
