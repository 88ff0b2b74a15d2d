package com.melmelix.siege;

import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastTalk;
import com.melmelix.helicarrier.Helicarrier;
import com.melmelix.quest.StoryMode;
import com.melmelix.waypoint.Waypoints;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/// The Wakanda Siege - Chapter 7, its helicarrier leg: the dark lab, the
/// director's briefing, and each player's jet waiting on its pad.
final class SiegeHub {

    private SiegeHub() {}

    static final String K = "message.melmelix.siege.";
    static final String WP = "siege";

    //region The briefing room

    /// Where each player's jet waits.
    static final Vec3 JET_AT = new Vec3(-118.5, 147.0, 0.5);
    static final float JET_YAW = 90.0f;

    /// The lab waypoint: one step onto the lab floor.
    static final Vec3 LAB_DOOR = new Vec3(11.5, 125.0, 0.5);

    /// Whether the player stands inside the lab box.
    static boolean inLab(ServerPlayer p) {
        // X and Z ranges match the lab props' search box; Y's top bound is exclusive.
        return p.getX() >= 11.0 && p.getX() <= 23.0
                && p.getZ() >= -13.0 && p.getZ() <= 14.0
                && p.getY() >= 124.0 && p.getY() < 132.0;
    }

    /// Tag on the lab props, so they are placed only when missing.
    private static final String LAB_TAG = "ib_siege_lab";

    private static final String JET_TAG = "ib_siege_jet";
    /// Each player's jet, by player id.
    private static final Map<UUID, SiegeJetEntity> JETS =
            new ConcurrentHashMap<>();

    static void tick(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        // Every 100 ticks, put the lab props back if they are missing.
        if (p.tickCount % 100 == 3) labProps(level);

        // Each branch below waits on the marks before it: back, lab, briefed, boarded.
        if (!SiegeQuest.has(p, "ws.back")) return;

        if (!SiegeQuest.has(p, "ws.lab")) {
            Waypoints.set(p, WP, Helicarrier.KEY, LAB_DOOR,
                    K + "wp.lab");
            // mark() is taken as true only the first time, so the sound and lines play once.
            if (inLab(p) && SiegeQuest.mark(p, "ws.lab")) {
                p.playNotifySound(SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 0.6f, 0.6f);
                SiegeQuest.voice(p, K + "speaker.log", K + "lab.1");
                SiegeQuest.voice(p, K + "speaker.log", K + "lab.2");
                SiegeQuest.objective(p, "director");
            }
            return;
        }

        if (!SiegeQuest.has(p, "ws.briefed")) {
            Waypoints.set(p, WP, Helicarrier.KEY, Helicarrier.DIRECTOR_POST,
                    K + "wp.director");
            return;
        }
        if (!SiegeQuest.has(p, "ws.boarded")) {
            Waypoints.set(p, WP, Helicarrier.KEY, JET_AT, K + "wp.jet");
            jet(level, p);
        } else if (SiegeQuest.has(p, "ws.arrived")) {
            jet(level, p);
        }
    }

    /// Dresses the lab with its props, unless they are already there.
    private static void labProps(ServerLevel level) {
        AABB box = new AABB(
                11, 124, -13, 23, 132, 14);
        // Skip while the lab is unloaded, or the missing-props check would always find none and
        // place duplicates.
        if (!level.hasChunksAt(11, -13, 22, 13)) return;
        if (!level.getEntitiesOfClass(SiegePropEntity.class, box,
                e -> e.getTags().contains(LAB_TAG)).isEmpty()) return;

        double y = 125.0;
        prop(level, 5, 1.0f, 0, 15.5, y, -5.5);
        prop(level, 5, 0.8f, 1, 13.0, y, 9.5);
        prop(level, 2, 0.8f, 0, 12.4, y + 2.2, -8.5);
        prop(level, 2, 0.6f, 0, 18.5, y + 2.6, 2.5);
        prop(level, 0, 0.35f, 0, 17.5, y, 0.5);
    }

    private static void prop(ServerLevel level, int kind, float size, int variant,
                             double x, double y, double z) {
        SiegePropEntity e = SiegeRegistry.PROP.get().create(level);
        if (e == null) return;
        e.set(kind, size, variant);
        e.filter = 1;
        // Spreads the yaw by variant: 0 faces 0°, 1 faces 137°.
        e.moveTo(x, y, z, (variant * 137) % 360, 0f);
        e.addTag(LAB_TAG);
        level.addFreshEntity(e);
    }

    /// The player's jet on the pad, spawned if missing. Returns it, or null
    /// when the pad's chunk is not loaded.
    static SiegeJetEntity jet(ServerLevel level, ServerPlayer p) {
        SiegeJetEntity j = JETS.get(p.getUUID());
        // A parked jet is reused only in this level; in another level a fresh one is made.
        if (j != null && j.isAlive() && j.level() == level && j.state() == 0) return j;
        // A jet that has left state 0 is kept wherever it is, so a flight isn't replaced.
        if (j != null && j.isAlive() && j.state() != 0) return j;
        if (!level.hasChunkAt(BlockPos.containing(JET_AT))) return null;
        // Clear any stray jet and pad of this player first, by their tag.
        String tag = "ib_siege_jet_" + p.getUUID();
        // Removes a leftover jet or pad in a 40-block box around the pad, so one player never has
        // two.
        for (Entity e : level.getEntities((Entity) null,
                new AABB(JET_AT, JET_AT).inflate(40),
                x -> x.getTags().contains(tag))) e.discard();
        j = SiegeRegistry.JET.get().create(level);
        if (j == null) return null;
        j.place(JET_AT, JET_YAW);
        j.owner = p.getUUID();
        j.filter = 2;
        j.ramp(true);
        j.addTag(tag);
        j.addTag(JET_TAG);
        level.addFreshEntity(j);
        // The jet's pad, just under it.
        SiegePropEntity pad = SiegeRegistry.PROP.get().create(level);
        if (pad != null) {
            pad.set(6, 9.0f, 0);
            pad.owner = p.getUUID();
            // Raised 0.02 above the jet's base so the pad doesn't z-fight the floor.
            pad.moveTo(JET_AT.x, JET_AT.y + 0.02, JET_AT.z, JET_YAW, 0f);
            pad.addTag(tag);
            pad.addTag(JET_TAG);
            level.addFreshEntity(pad);
        }
        JETS.put(p.getUUID(), j);
        return j;
    }

    /// Forgets the player's jet and, unless it is flying, removes it with its
    /// pad.
    static void dropJet(ServerPlayer p) {
        SiegeJetEntity j = JETS.remove(p.getUUID());
        // A flying jet is kept in the world, but the map still forgets it.
        if (j != null && j.isAlive() && !j.flying()) {
            ServerLevel level = (ServerLevel) j.level();
            String tag = "ib_siege_jet_" + p.getUUID();
            for (Entity e : level.getEntities((Entity) null,
                    j.getBoundingBox().inflate(30),
                    x -> x.getTags().contains(tag))) e.discard();
        }
    }

    /// Forgets a player's jet without removing it.
    static void forget(UUID who) {
        JETS.remove(who);
    }

    /// Forgets every tracked Chapter 7 jet.
    static void clearAll() {
        JETS.clear();
    }

    // -- Dialogue ------------------------------------------------------------

    /// Plays the director's lines for the player's current beat. True when
    /// he spoke.
    static boolean director(ServerPlayer p, CastEntity who) {
        // Off in story-off mode or before the chapter opens, leaving other dialogue to run.
        if (!SiegeQuest.open(p) || StoryMode.off(p.server)) return false;
        if (!SiegeQuest.has(p, "ws.back")) return false;
        if (!SiegeQuest.has(p, "ws.lab")) {
            who.setPoseKey("point");
            CastTalk.play(p, who, lines("director.lab_first", 2), () -> who.setPoseKey(""));
            return true;
        }
        if (!SiegeQuest.has(p, "ws.briefed")) {
            who.setPoseKey("crossed");
            List<CastTalk.Line> l = lines("director.brief", 14);
            // Orders follow the briefing, and the mark is set only after both end, so a cut-off
            // talk can be heard again.
            CastTalk.play(p, who, l, () -> {
                who.setPoseKey("point");
                CastTalk.play(p, who, lines("director.orders", 4), () -> {
                    who.setPoseKey("");
                    if (SiegeQuest.mark(p, "ws.briefed")) {
                        SiegeQuest.objective(p, "board");
                        Waypoints.set(p, WP, Helicarrier.KEY, JET_AT, K + "wp.jet");
                    }
                });
            });
            return true;
        }
        if (!SiegeQuest.has(p, "ws.boarded")) {
            CastTalk.play(p, who, lines("director.go", 1), null);
            return true;
        }
        if (!SiegeQuest.done(p)) {
            CastTalk.play(p, who, lines("director.waiting", 2), null);
            return true;
        }
        return false;
    }

    /**
     * Builds n translated lines named K + part + ".1" to ".n".
     */
    static List<CastTalk.Line> lines(String part, int n) {
        List<CastTalk.Line> out = new ArrayList<>(n);
        // Keys count from 1, e.g. lines("director.go", 1) gives one key ending "director.go.1".
        for (int i = 1; i <= n; i++) {
            out.add(CastTalk.Line.of(Component.translatable(K + part + "." + i)));
        }
        return out;
    }
}
