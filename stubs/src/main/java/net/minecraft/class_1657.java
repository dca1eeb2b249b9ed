package net.minecraft;

import java.util.UUID;

/** Stand-in for the game's player: a name, a UUID and a position. */
public class class_1657 {
    private final UUID uuid;
    private final String name;
    private class_243 position;

    public class_1657(UUID uuid, String name, class_243 position) {
        this.uuid = uuid;
        this.name = name;
        this.position = position;
    }

    public class_243 method_19538() {
        return position;
    }

    /** Host side: the player moved. */
    public void setPosition(class_243 position) {
        this.position = position;
    }

    public UUID method_5667() {
        return uuid;
    }

    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }

    /** A message to another player does not reach this client. */
    public void method_7353(class_2561 message, boolean overlay) {
    }
}
