package com.melmelix.eye;

import com.melmelix.ability.PlayerFx;
import com.melmelix.registry.ModAttachments;

import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

// Tracks whether a player knows the Book of Vishanti.
public final class Vishanti {

    static {
        // Feed the player effects readout while the book is known.
        PlayerFx.addSource(p -> knows(p) ? 8192 : 0);
    }

    // The client-side lookup used when the player is not a server player.
    public static java.util.function.Predicate<Player> clientCheck = p -> false;

    private Vishanti() {}

    // Calling this forces the class (and its static registration) to load.
    public static void init() {}

    /** True if {@code player} knows the Book of Vishanti: server players read the persisted
     *  attachment, anyone else goes through {@link #clientCheck}. */
    public static boolean knows(Player player) {
        // Server players read the persisted attachment; any other player, such as a client copy,
        // is answered by clientCheck, which says false until replaced.
        if (player instanceof net.minecraft.server.level.ServerPlayer server) return server.getData(ModAttachments.VISHANTI.get());
        // The result on the client depends entirely on whatever predicate has been assigned to
        // clientCheck.
        return clientCheck.test(player);
    }

    /** Marks the player as knowing the Book of Vishanti. */
    public static void learn(net.minecraft.server.level.ServerPlayer player) {
        // Learning is one-way here: nothing in this class ever clears the flag.
        player.setData(ModAttachments.VISHANTI.get(), true);
    }

}
