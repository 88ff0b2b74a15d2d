package com.melmelix.ironman.suitfx.weapons.client;

import com.melmelix.registry.ModSounds;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * The looping hum of a charged wrist laser. It is driven from synced player state
 * rather than a packet: a player with the laser-charged state gets a hum that
 * follows them; losing the state (or the entity leaving) ends it.
 */
public final class LaserLoopSound extends AbstractTickableSoundInstance {

    /** Ticks a loop may go inactive before it counts as lost. */
    private static final int GRACE = 3;
    /** Ticks to wait after starting a loop before replacing it again. */
    private static final int RETRY = 10;
    /**
     * Loop volume at the PLAYERS source before the player's own volume settings scale it.
     */
    private static final float VOLUME = 0.7f;

    /** What the loop follows. */
    enum Kind {
        WRIST;

        boolean wanted(Player p) {
            return !p.isRemoved() && p.isAlive()
                    && WeaponsClient.has(p, 16);
        }
    }

    /**
     * One map per kind, keyed by entity id; entries are added and removed only by manage and
     * clear.
     */
    private static final Map<Kind, Map<Integer, LaserLoopSound>> LOOPS = new EnumMap<>(Kind.class);
    /**
     * Counts unpaused client ticks with a level; loop ages and back-off are measured against it.
     */
    private static int clock;

    private final Kind kind;
    private final Player player;
    private final int playedAt;
    /** Set when we stop ourselves, so a late {@link #tick()} cannot resurrect us. */
    private boolean retired;

    private LaserLoopSound(Kind kind, Player player) {
        super(ModSounds.SUIT_LASER_LOOP.get(), SoundSource.PLAYERS,
                SoundInstance.createUnseededRandom());
        this.kind = kind;
        this.player = player;
        this.playedAt = clock;
        this.looping = true;
        this.delay = 0;
        this.volume = VOLUME;
        this.pitch = 1.0f;
        this.attenuation = Attenuation.LINEAR;
        this.x = player.getX();
        this.y = player.getY() + 1.2;
        this.z = player.getZ();
    }

    /** Keep every player's wrist loop in step with their state; driven from the client tick. */
    static void manage(Minecraft mc) {
        // With no level there are no players to follow, so every loop is stopped and forgotten.
        if (mc.level == null) { clear(mc); return; }
        // Pause: skip a frame rather than tearing the loops down and rebuilding them.
        if (mc.isPaused()) return;
        clock++;
        for (Kind kind : Kind.values()) {
            manage(mc, kind, LOOPS.computeIfAbsent(kind, k -> new HashMap<>()));
        }
    }

    /** Stop the loops that should not play any more, and restart (or retry) the rest. */
    private static void manage(Minecraft mc, Kind kind, Map<Integer, LaserLoopSound> loops) {
        SoundManager sm = mc.getSoundManager();

        // Stop every loop whose player no longer wants it, or has left.
        loops.entrySet().removeIf(e -> {
            LaserLoopSound sound = e.getValue();
            Entity ent = mc.level.getEntity(e.getKey());
            // The id must still resolve to the same Player object; a reused id for a new entity
            // ends the old loop.
            boolean keep = ent instanceof Player p && p == sound.player && kind.wanted(p);
            // Marking it retired first stops its own tick from acting on a player it no longer
            // follows.
            if (!keep) { sound.retired = true; sm.stop(sound); }
            return !keep;
        });

        // Total mute: nothing may start. Checked after the cleanup so that still runs.
        if (mc.options.getSoundSourceVolume(SoundSource.MASTER) <= 0.0f
                || mc.options.getSoundSourceVolume(SoundSource.PLAYERS) <= 0.0f) {
            return;
        }

        // Start one for each player that has entered the state but has none (or only
        // one that has since stopped or failed to come up).
        for (Player p : mc.level.players()) {
            if (!kind.wanted(p)) continue;
            LaserLoopSound had = loops.get(p.getId());
            // A fresh loop gets GRACE ticks to become active before not being active counts as
            // lost.
            boolean lost = had == null || had.isStopped()
                    || (clock - had.playedAt > GRACE && !sm.isActive(had));
            if (!lost) continue;
            // A lost loop younger than RETRY ticks is left in place, so a sound that will not
            // start is retried every 10 ticks, not every tick.
            if (had != null && clock - had.playedAt < RETRY) continue; // backing off
            // The old instance is stopped before its replacement is put under the same id.
            if (had != null) { had.retired = true; sm.stop(had); }
            LaserLoopSound s = new LaserLoopSound(kind, p);
            sm.play(s);
            loops.put(p.getId(), s);
        }
    }

    /** Cut every looping sound. */
    static void clear(Minecraft mc) {
        // An empty map means nothing was ever started, so the sound manager is not touched.
        if (LOOPS.isEmpty()) return;
        SoundManager sm = mc.getSoundManager();
        for (Map<Integer, LaserLoopSound> loops : LOOPS.values()) {
            for (LaserLoopSound s : loops.values()) { s.retired = true; sm.stop(s); }
        }
        LOOPS.clear();
    }

    @Override
    public void tick() {
        // This also ends the hum on the same tick the state drops, before manage notices it.
        if (retired || !kind.wanted(player)) {
            stop();
            return;
        }
        // The position is refreshed every tick so the hum follows the player, 1.2 above their
        // feet.
        this.x = player.getX();
        this.y = player.getY() + 1.2;
        this.z = player.getZ();
    }
}
