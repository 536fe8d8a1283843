/*
 * Casts an untyped client to class_310 and reads the session UUID or username through method_1548.
 */
package de.selrenia.opjobtracker.integration;

import java.util.UUID;

import net.minecraft.class_310;

public class DirectAccountBridge {
    public static UUID getSessionUuid(Object client) {
        return ((class_310) client).method_1548().method_44717();
    }

    public static String getSessionUsername(Object client) {
        return ((class_310) client).method_1548().method_1676();
    }
}
