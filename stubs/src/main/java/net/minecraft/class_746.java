package net.minecraft;

import java.util.UUID;

/** Stand-in for the game's local player: a chat message it is sent prints as "[chat] ...". */
public class class_746 extends class_1657 {
    public class_746(UUID uuid, String name, class_243 position) {
        super(uuid, name, position);
    }

    /**
     * The game shows overlay messages above the hotbar, not in chat.
     */
    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        class_310.method_1551().out.println("[chat] " + message.getString());
    }
}
