package standin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.UUID;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import me.quaneren.sickarch.network.NetworkHandler;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_638;
import net.minecraft.class_746;

/**
 * Stand-in for the game client, which can't be had here: it loads the mod from fabric.mod.json as
 * Fabric does, then plays the game by commands read from standard input, one a line, running one
 * client tick after each. The working folder is the game folder; the window is 427 x 240 scaled
 * pixels and the client starts with no world, as on the title screen.
 */
public class StandInClient {
    private final class_310 client;
    private final PrintStream out;
    private final Path gameDir = Path.of(System.getProperty("user.dir"));
    private double mouseX = -1;
    private double mouseY = -1;

    public StandInClient(PrintStream out) throws Exception {
        this.out = out;
        this.client = new class_310(427, 240, out);
        class_2561.loadTranslations("minecraft");
        try (InputStream in = StandInClient.class.getResourceAsStream("/fabric.mod.json")) {
            JsonObject mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            class_2561.loadTranslations(mod.get("id").getAsString());
            // Only this one mod's client entrypoints run, and each must be a plain class name;
            // Fabric also runs every mod's main entrypoints before the client ones and accepts an
            // entrypoint given as an object with an adapter and a value.
            for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                Class<?> type = Class.forName(entrypoint.getAsString());
                ((ClientModInitializer) type.getDeclaredConstructor().newInstance()).onInitializeClient();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        StandInClient game = new StandInClient(System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        do {
            line = in.readLine();
        } while (game.run(line == null ? "quit" : line));
        System.exit(0);
    }

    /** Runs one command, then one client tick; false after quit, which stops the client. */
    public boolean run(String command) throws Exception {
        String[] words = command.trim().split("\\s+");
        class_437 screen = client.field_1755;
        switch (words[0]) {
            case "quit" -> {
                ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
                return false;
            }
            case "join" -> {
                client.field_1687 = new class_638();
                client.field_1724 = new class_746(uuidOf("Player"), "Player", new class_243(0, 64, 0));
                client.field_1687.addPlayer(client.field_1724);
            }
            case "key" -> KeyBindingHelper.pressKey(Character.toUpperCase(words[1].charAt(0)));
            case "click" -> {
                press(words[1], words[2]);
                release();
            }
            case "drag" -> {
                press(words[1], words[2]);
                double x = Double.parseDouble(words[3]);
                double y = Double.parseDouble(words[4]);
                if (client.field_1755 != null) {
                    client.field_1755.method_25403(x, y, 0, x - mouseX, y - mouseY);
                }
                mouseX = x;
                mouseY = y;
                release();
            }
            case "esc" -> {
                if (screen != null) {
                    screen.method_25419();
                }
            }
            case "screen" -> printScreen(screen);
            case "player" -> {
                class_243 position = new class_243(Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                        Double.parseDouble(words[4]));
                class_1657 player = client.field_1687 == null ? null : client.field_1687.method_18470(uuidOf(words[1]));
                if (client.field_1687 == null) {
                    out.println("[not in a world]");
                } else if (player != null) {
                    player.setPosition(position);
                } else {
                    client.field_1687.addPlayer(new class_1657(uuidOf(words[1]), words[1], position));
                }
            }
            case "share" -> {
                Path file = gameDir.resolve(command.trim().split("\\s+", 3)[2]);
                String name = file.getFileName().toString();
                String trackName = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
                NetworkHandler.getInstance().handleMusicPlaybackUpdate(uuidOf(words[1]), words[1], trackName,
                        file.toString());
            }
            case "leave" -> {
                NetworkHandler.getInstance().handlePlayerDisconnect(uuidOf(words[1]));
                if (client.field_1687 != null) {
                    client.field_1687.removePlayer(uuidOf(words[1]));
                }
            }
            case "wait" -> Thread.sleep(Long.parseLong(words[1]));
            case "" -> { }
            default -> out.println("[unknown command: " + command.trim() + "]");
        }
        client.runTasks();
        // Only the end-of-tick event fires here, while the game also fires
        // ClientTickEvents.START_CLIENT_TICK at the start of each tick.
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        return true;
    }

    /** A player's UUID, made from the name as for a player not signed in. */
    public static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private void press(String x, String y) {
        mouseX = Double.parseDouble(x);
        mouseY = Double.parseDouble(y);
        if (client.field_1755 != null) {
            client.field_1755.method_25402(mouseX, mouseY, 0);
        }
    }

    private void release() {
        if (client.field_1755 != null) {
            client.field_1755.method_25406(mouseX, mouseY, 0);
        }
    }

    /** Prints the screen's class name and each text it draws in one frame, top to bottom. */
    private void printScreen(class_437 screen) {
        if (screen == null) {
            out.println("[screen] none");
            return;
        }
        class_332 context = new class_332();
        screen.method_25394(context, (int) mouseX, (int) mouseY, 0);
        out.println("[screen] " + screen.getClass().getSimpleName());
        context.texts().stream()
                .sorted(Comparator.comparingInt(class_332.DrawnText::y).thenComparingInt(class_332.DrawnText::x))
                .forEach(text -> out.println("  " + text.x() + "," + text.y() + " " + text.text()));
    }
}
