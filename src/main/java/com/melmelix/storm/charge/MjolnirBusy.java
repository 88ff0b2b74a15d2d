package com.melmelix.storm.charge;

import com.melmelix.storm.LightningFist;
import com.melmelix.storm.ThrownStormbreaker;
import com.melmelix.storm.Weapon;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.world.entity.player.Player;

/** Whether a player's Mjolnir is in use; other code can register extra checks. */
public final class MjolnirBusy {
    private MjolnirBusy() {}

    /** Extra checks used on the server. */
    private static final List<Predicate<Player>> SERVER = new CopyOnWriteArrayList<>();
    /** Extra checks used on the client. */
    private static final List<Predicate<Player>> CLIENT = new CopyOnWriteArrayList<>();

    public static void add(Predicate<Player> test) {
        // The list is copy-on-write, so checks may be added while others are iterating.
        SERVER.add(test);
    }

    public static void addClient(Predicate<Player> test) {
        CLIENT.add(test);
    }

    /** Whether {@code player}'s Mjolnir is busy. */
    public static boolean isBusy(Player player) {
        // The client only knows the registered client checks.
        if (player.level().isClientSide) {
            // On the client only registered client checks answer; the built-in checks read server
            // state.
            for (var test : CLIENT) {
                if (test.test(player)) {
                    return true;
                }
            }
            return false;
        }
        // Any charge, slam or bolt wind-up, fist use, or a thrown weapon in flight for Mjolnir
        // makes the hammer busy before extra checks run.
        if (StormCharge.charging(player) || HammerSlam.winding(player)
                || LightningStrike.winding(player) || LightningFist.busy(player)
                || ThrownStormbreaker.inFlightFor(player, Weapon.MJOLNIR)) {
            return true;
        }
        for (var test : SERVER) {
            if (test.test(player)) {
                return true;
            }
        }
        return false;
    }
}
