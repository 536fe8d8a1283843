package de.selrenia.opjobtracker.example;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.awt.image.BufferedImage;
import java.io.File;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.minecraft.class_11909;
import net.minecraft.class_1268;
import net.minecraft.class_1536;
import net.minecraft.class_1661;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_332;
import net.minecraft.class_3965;
import net.minecraft.class_437;
import net.minecraft.class_5894;
import net.minecraft.class_5904;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_7157;
import net.minecraft.class_7439;
import net.minecraft.class_746;
import net.minecraft.class_7471;
import net.minecraft.class_9304;
import net.minecraft.class_9779;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Example host: does the part of Minecraft with Fabric Loader and Fabric API for the mod, and no
 * more. It runs the entrypoints of fabric.mod.json (main, then client), applies the mixins of its
 * mixin configs to the network handler, joins a world (empty, with the player and an empty
 * inventory) and builds the client command dispatcher once as on joining it, then turns each line
 * of standard input into one host input. The thread that builds it is the client thread.
 */
public final class HostExample {
    private final class_310 client;
    private final JsonObject entrypoints;
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private final class_634 networkHandler = new class_634();
    private final List<Injection> injections = new ArrayList<>();
    private final class_9779 tickCounter = new class_9779();
    private class_332 frame = new class_332(new BufferedImage(class_310.WINDOW_WIDTH, class_310.WINDOW_HEIGHT, BufferedImage.TYPE_INT_ARGB));
    private BufferedImage frameImage;
    private double mouseX;
    private double mouseY;
    private int mouseButton;

    /**
     * An @Inject HEAD method of a mixin, with the instance that stands for its target.
     */
    private record Injection(String target, int order, boolean cancellable, Object mixin, Method method) {
    }

    static {
        // Frames are painted on images; no display is needed.
        System.setProperty("java.awt.headless", "true");
    }

    public HostExample(String name, UUID uuid) throws Exception {
        client = new class_310(new class_320(name, uuid));
        JsonObject mod = readJson("fabric.mod.json");
        entrypoints = mod.getAsJsonObject("entrypoints");
        for (JsonElement config : mod.getAsJsonArray("mixins")) {
            applyMixins(readJson(config.getAsString()));
        }
        for (Object entrypoint : entrypoints("main")) {
            ((ModInitializer) entrypoint).onInitialize();
        }
        for (Object entrypoint : entrypoints("client")) {
            ((ClientModInitializer) entrypoint).onInitializeClient();
        }
        client.field_1687 = new class_638();
        client.field_1724 = new class_746();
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
        String trimmed = line.trim();
        int space = trimmed.indexOf(' ');
        String rest = space < 0 ? "" : trimmed.substring(space + 1).trim();
        String[] words = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        switch (space < 0 ? trimmed : trimmed.substring(0, space)) {
            case "", "#" -> {
            }
            case "quit" -> {
                return false;
            }
            case "tick" -> tick(words.length > 0 ? Integer.parseInt(words[0]) : 1);
            case "actionbar" -> deliver("method_34076", new class_5894(class_2561.method_43470(rest)));
            case "title" -> deliver("method_34083", new class_5904(class_2561.method_43470(rest)));
            case "game" -> deliver("method_43596", new class_7439(class_2561.method_43470(rest), false));
            case "overlay" -> deliver("method_43596", new class_7439(class_2561.method_43470(rest), true));
            case "chat" -> chat(words[0], rest.substring(words[0].length()).trim());
            case "account" -> client.setSession(new class_320(words[0], words.length > 1 ? UUID.fromString(words[1]) : null));
            case "key" -> press(words[0]);
            case "say" -> say(rest);
            case "modmenu" -> {
                for (Object entrypoint : entrypoints("modmenu")) {
                    client.method_1507(((ModMenuApi) entrypoint).getModConfigScreenFactory().create(client.field_1755));
                }
            }
            case "click", "drag", "release" -> mouse(trimmed.substring(0, space), Double.parseDouble(words[0]), Double.parseDouble(words[1]),
                    words.length > 2 ? Integer.parseInt(words[2]) : mouseButton);
            case "esc" -> {
                if (client.field_1755 != null) {
                    client.field_1755.method_25419();
                }
            }
            case "screenshot" -> screenshot(rest);
            case "block" -> client.field_1687.setBlock(pos(words), class_2248.of(id(words[3])).method_9564());
            case "look" -> client.field_1765 = words[0].equals("none") ? null : new class_3965(pos(words));
            case "attack" -> attack(words[0].equals("on"));
            case "give" -> inventory().give(class_1792.of(id(words[0])), Integer.parseInt(words[1]), words.length > 2 ? rest.split("\\s+", 3)[2] : null);
            case "take" -> inventory().take(class_1792.of(id(words[0])), Integer.parseInt(words[1]));
            case "hand" -> inventory().setMainHand(new class_1799(class_1792.of(id(words[0])), 1, null,
                    words.length > 1 && words[1].equals("silk") ? new class_9304(Map.of(id("silk_touch"), 1)) : class_9304.NONE));
            case "bobber" -> client.field_1724.field_7513 = words[0].equals("on") ? new class_1536() : null;
            default -> System.out.println("[Host] Unbekannte Eingabe: " + line);
        }
        return true;
    }

    /**
     * A packet reaches the network handler: the injected HEAD methods run first, in their order,
     * and a cancelled call skips the handler's own body.
     */
    public void deliver(String method, Object packet) throws Exception {
        CallbackInfo callback = null;
        for (Injection injection : injections) {
            if (injection.target().equals(method)) {
                callback = callback != null ? callback : new CallbackInfo(method, injection.cancellable());
                injection.method().invoke(injection.mixin(), packet, callback);
            }
        }
        if (callback == null || !callback.isCancelled()) {
            class_634.class.getMethod(method, packet.getClass()).invoke(networkHandler, packet);
        }
    }

    /**
     * Player chat: shown unless a listener refuses it.
     */
    private void chat(String sender, String text) {
        class_2561 message = class_2561.method_43470(text);
        UUID senderId = UUID.nameUUIDFromBytes(sender.getBytes(StandardCharsets.UTF_8));
        class_7471 signed = new class_7471(senderId, message);
        GameProfile profile = new GameProfile(senderId, sender);
        class_2556.class_7602 params = new class_2556.class_7602(class_2561.method_43470(sender));
        Instant receivedAt = Instant.now();
        if (ClientReceiveMessageEvents.ALLOW_CHAT.invoker().allowReceiveChatMessage(message, signed, profile, params, receivedAt)) {
            ClientReceiveMessageEvents.CHAT.invoker().onReceiveChatMessage(message, signed, profile, params, receivedAt);
        }
    }

    /**
     * Client ticks, 50 ms apart: the tasks queued for the client thread, the end-tick listeners,
     * then one frame.
     */
    private void tick(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            client.runTasks();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
            render();
            Thread.sleep(50L);
        }
    }

    /**
     * One frame: the world is not drawn here, then the HUD elements, then the open screen with the
     * mouse.
     */
    private void render() {
        frameImage = new BufferedImage(class_310.WINDOW_WIDTH, class_310.WINDOW_HEIGHT, BufferedImage.TYPE_INT_ARGB);
        frame = new class_332(frameImage);
        frame.method_25294(0, 0, class_310.WINDOW_WIDTH, class_310.WINDOW_HEIGHT, 0xFF5A6470);
        HudElementRegistry.render(frame, tickCounter);
        if (client.field_1755 != null) {
            client.field_1755.method_25394(frame, (int) mouseX, (int) mouseY, 0f);
        }
    }

    /**
     * Writes the last frame and prints every text drawn in it with its position.
     */
    private void screenshot(String file) throws Exception {
        if (frameImage != null) {
            ImageIO.write(frameImage, "png", new File(file));
        }
        for (String text : frame.texts()) {
            System.out.println("[Host] " + text);
        }
    }

    /**
     * One press of a registered key binding; the next tick sees it.
     */
    private void press(String translationKey) {
        class_304 binding = KeyBindingHelper.registered(translationKey);
        if (binding == null) {
            System.out.println("[Host] Keine Taste registriert: " + translationKey);
            return;
        }
        binding.setPressed(true);
        binding.setPressed(false);
    }

    /**
     * A typed command runs on the client if the dispatcher knows it; otherwise it would go to the
     * server unless a listener holds it back.
     */
    private void say(String typed) {
        if (!typed.startsWith("/")) {
            System.out.println("[Host] An den Server gesendet: " + typed);
            return;
        }
        String command = typed.substring(1);
        try {
            dispatcher.execute(command, new FabricClientCommandSource() {
            });
        } catch (CommandSyntaxException unknown) {
            if (ClientSendMessageEvents.ALLOW_COMMAND.invoker().allowSendCommandMessage(command)) {
                System.out.println("[Host] An den Server gesendet: /" + command);
            }
        }
    }

    /**
     * A click, drag or release on the open screen; the position stays the mouse's.
     */
    private void mouse(String action, double x, double y, int button) {
        double deltaX = x - mouseX;
        double deltaY = y - mouseY;
        mouseX = x;
        mouseY = y;
        mouseButton = button;
        class_437 screen = client.field_1755;
        if (screen == null) {
            return;
        }
        class_11909 click = new class_11909(x, y, button);
        switch (action) {
            case "click" -> screen.method_25402(click, false);
            case "drag" -> screen.method_25403(click, deltaX, deltaY);
            default -> screen.method_25406(click);
        }
    }

    /**
     * The attack key goes down or up. Going down with the crosshair on a block starts an attack on
     * it, which Fabric's AttackBlockCallback hears of.
     */
    private void attack(boolean down) {
        class_304 key = client.field_1690.field_1886;
        boolean starts = down && !key.method_1434();
        key.setPressed(down);
        if (starts && client.field_1765 instanceof class_3965 hit) {
            AttackBlockCallback.EVENT.invoker().interact(client.field_1724, client.field_1687, class_1268.field_5808, hit.method_17777(), class_2350.field_11036);
        }
    }

    private class_1661 inventory() {
        return client.field_1724.method_31548();
    }

    /** X Y Z from the first three words. */
    private static class_2338 pos(String[] words) {
        return new class_2338(Integer.parseInt(words[0]), Integer.parseInt(words[1]), Integer.parseInt(words[2]));
    }

    /** An id, "minecraft:" when it names no namespace. */
    private static class_2960 id(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? class_2960.method_60655("minecraft", text) : class_2960.method_60655(text.substring(0, colon), text.substring(colon + 1));
    }

    private List<Object> entrypoints(String kind) throws Exception {
        List<Object> created = new ArrayList<>();
        JsonArray classes = entrypoints.getAsJsonArray(kind);
        for (JsonElement className : classes) {
            created.add(Class.forName(className.getAsString()).getDeclaredConstructor().newInstance());
        }
        return created;
    }

    /**
     * Collects the @Inject methods of the config's client mixins. Mixin would merge each class into
     * its target; here an instance of a subclass stands for the target, so the methods have a
     * receiver.
     */
    private void applyMixins(JsonObject config) throws Exception {
        for (JsonElement name : config.getAsJsonArray("client")) {
            Class<?> mixinClass = Class.forName(config.get("package").getAsString() + "." + name.getAsString());
            Object mixin = instantiate(mixinClass);
            for (Method method : mixinClass.getDeclaredMethods()) {
                Inject inject = method.getAnnotation(Inject.class);
                if (inject != null) {
                    method.setAccessible(true);
                    injections.add(new Injection(inject.method()[0], inject.order(), inject.cancellable(), mixin, method));
                }
            }
        }
        injections.sort(Comparator.comparingInt(Injection::order));
    }

    private static Object instantiate(Class<?> mixinClass) throws Exception {
        String superName = Type.getInternalName(mixinClass);
        ClassWriter writer = new ClassWriter(0);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, superName + "$Applied", null, superName, null);
        MethodVisitor init = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "<init>", "()V", false);
        init.visitInsn(Opcodes.RETURN);
        init.visitMaxs(1, 1);
        init.visitEnd();
        writer.visitEnd();
        Class<?> applied = MethodHandles.privateLookupIn(mixinClass, MethodHandles.lookup()).defineClass(writer.toByteArray());
        return applied.getDeclaredConstructor().newInstance();
    }

    private static JsonObject readJson(String resource) throws Exception {
        try (Reader reader = new InputStreamReader(HostExample.class.getClassLoader().getResourceAsStream(resource), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader).getAsJsonObject();
        }
    }
}
