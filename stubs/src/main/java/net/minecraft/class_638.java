package net.minecraft;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the game's client world: the players in it, by UUID. */
public class class_638 {
    private final Map<UUID, class_1657> players = new ConcurrentHashMap<>();

    public class_1657 method_18470(UUID uuid) {
        return players.get(uuid);
    }

    /** Host side: a player entered the world. */
    public void addPlayer(class_1657 player) {
        players.put(player.method_5667(), player);
    }

    /** Host side: a player left the world. */
    public void removePlayer(UUID uuid) {
        players.remove(uuid);
    }
}
