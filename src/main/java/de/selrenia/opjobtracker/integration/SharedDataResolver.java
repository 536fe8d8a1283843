/*
 * Builds the .minecraft/config path under APPDATA when that variable is set and non-blank.
 * Otherwise it uses user.home, falling back to the working directory. The path is returned
 * absolute and normalized.
 */
package de.selrenia.opjobtracker.integration;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class SharedDataResolver {
    private SharedDataResolver() {}

    public static Path resolve() {
        String appData = System.getenv("APPDATA");
        Path config = appData == null || appData.isBlank()
                ? Paths.get(System.getProperty(
                "user.home",
                "."), ".minecraft", "config")
                : Paths.get(appData, ".minecraft", "config");
        return config.toAbsolutePath().normalize();
    }
}
