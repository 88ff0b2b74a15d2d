package com.melmelix.mystic.client;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The client-side interface other Infinity Bound layers use to follow Mystic Arts
 * events without reaching into it directly. Listeners are registered through
 * {@link #add}.
 */
public final class MysticClientHooks {

    // ---------------------------------------------------------------------------
    // Events
    // ---------------------------------------------------------------------------

    /** Implement only the events you care about; all have empty defaults. */
    public interface Listener {

        /** The stance state changed for {@code p} ({@code on == false} means lowered). */
        default void stance(Player p, boolean on) {
        }

        /** A gesture landed in the current combo. */
        default void gesture(Player p, int gesture, int indexInCombo) {
        }

        /** The combo was broken. */
        default void fizzle(Player p) {
        }

        /** A complete combo matched — the spell is ready to release. */
        default void complete(Player p, String spellId) {
        }

        /** A cast was released. */
        default void released(Player p, String spellId, long seed) {
        }

        /** A cast was released at mastery {@code tier}. */
        default void released(Player p, String spellId, long seed, int tier) {
            // With no override, the tier-aware form passes on to the three-argument one and drops
            // the tier, so older listeners still hear of releases.
            released(p, spellId, seed); // tier-blind listeners ignore the tier
        }

        /** A sling portal is traced at {@code centre}, facing {@code yaw}, over {@code castTicks}. */
        default void portalTrace(Player caster, Vec3 centre,
                float yaw, int castTicks, long seed) {
        }

        /** A spell was learned. */
        default void learned(Player p, String spellId) {
        }
    }

    /**
     * Copy-on-write lets a listener be added while fire is looping, without a
     * ConcurrentModificationException.
     */
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    private MysticClientHooks() {
    }

    /** Register a listener. */
    public static void add(Listener listener) {
        LISTENERS.add(listener);
    }

    // ---------------------------------------------------------------------------
    // Dispatch — called from the client runtime.
    // ---------------------------------------------------------------------------

    static void fire(Consumer<Listener> call) {
        // Listeners are called in the order they were added.
        for (Listener l : LISTENERS) {
            try {
                call.accept(l);
            } catch (RuntimeException e) {
                // A failing listener must not stop the others or the caller.
                LogUtils.getLogger()
                        .warn("Infinity Bound: a Mystic Arts listener failed", e);
            }
        }
    }
}
