package de.selrenia.opjobtracker.example;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_7157;

/**
 * Example host: does the part of Minecraft with Fabric Loader and Fabric API for the mod, and no
 * more. It runs the entrypoints of fabric.mod.json (main, then client), builds the client command
 * dispatcher once as on joining a world, then turns each line of standard input into one host
 * input. The thread that builds it is the client thread.
 */
public final class HostExample {
    private final class_310 client;
    private final JsonObject entrypoints;
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();

    public HostExample(String name, UUID uuid) throws Exception {
        client = new class_310(new class_320(name, uuid));
        JsonObject mod = readJson("fabric.mod.json");
        entrypoints = mod.getAsJsonObject("entrypoints");
        for (Object entrypoint : entrypoints("main")) {
            ((ModInitializer) entrypoint).onInitialize();
        }
        for (Object entrypoint : entrypoints("client")) {
            ((ClientModInitializer) entrypoint).onInitializeClient();
        }
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157() {
        });
    }

    /**
     * Arguments: the session's player name and UUID ("offline" for none).
     */
    public static void main(String[] args) throws Exception {
        String name = args.length > 0 ? args[0] : "Spieler";
        UUID uuid = args.length > 1 && !args[1].equals("offline") ? UUID.fromString(args[1]) : null;
        HostExample host = new HostExample(name, uuid);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && host.input(line)) {
        }
        System.exit(0);
    }

    /**
     * Runs one line of input; false on quit.
     */
    public boolean input(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "", "#" -> {
            }
            case "quit" -> {
                return false;
            }
            case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            default -> System.out.println("[Host] Unbekannte Eingabe: " + line);
        }
        return true;
    }

    /**
     * Client ticks, 50 ms apart: the tasks queued for the client thread, then the end-tick
     * listeners.
     */
    private void tick(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            client.runTasks();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
            Thread.sleep(50L);
        }
    }

    private List<Object> entrypoints(String kind) throws Exception {
        List<Object> created = new ArrayList<>();
        JsonArray classes = entrypoints.getAsJsonArray(kind);
        for (JsonElement className : classes) {
            created.add(Class.forName(className.getAsString()).getDeclaredConstructor().newInstance());
        }
        return created;
    }

    private static JsonObject readJson(String resource) throws Exception {
        try (Reader reader = new InputStreamReader(HostExample.class.getClassLoader().getResourceAsStream(resource), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader).getAsJsonObject();
        }
    }
}
