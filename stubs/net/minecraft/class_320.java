package net.minecraft;

import java.util.UUID;

/**
 * Stand-in for Minecraft's session (class_320): the player's name and UUID, null for an offline
 * account.
 */
public class class_320 {
    private final String username;
    private final UUID uuid;

    public class_320(String username, UUID uuid) {
        this.username = username;
        this.uuid = uuid;
    }

    public UUID method_44717() {
        return uuid;
    }

    public String method_1676() {
        return username;
    }
}
