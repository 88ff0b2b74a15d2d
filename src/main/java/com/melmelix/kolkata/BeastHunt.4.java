package com.melmelix.kolkata;
import com.melmelix.cinema.Fade;
import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.gamma.client.BruteAction;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "melmelix")
public final class BeastHunt {
    /** Stages of the hunt sequence. */
    enum Phase { IDLE, WAKE, BURST, CHASE, CAUGHT, VAULT, INTRO, HIDE, HUNT, QTE,
                 WIN, DOWN, JOLT, LAB, GAS, BLACKOUT, HANDOFF, DONE, ROOM_DONE,
                 HURL, CORRIDOR, COR_CAUGHT, CLAP, MAZE }

    private static Phase phase = Phase.IDLE;
    private static int clock;
    private static Entity beast;

    private static final Set<UUID> SHOWN = ConcurrentHashMap.newKeySet();
    private static final List<UUID> CARRIED = new ArrayList<>();
    private static UUID engager;
    private static float bar;
    private static boolean qteFull;
    private static final ArrayDeque<Integer> PRESSES = new ArrayDeque<>();
    // Each press fills the bar; at most 12 presses count within any 20-tick window.
    static void qtePress(ServerPlayer p) {
        Room rp = roomFor(p);
        // A press from a player in another room is replayed inside that room's context, so the
        // shared statics below refer to the right room when it runs.
        if (rp != null && rp != cur) { inRoom(rp, () -> qtePress(p)); return; }
        if (phase != Phase.QTE || engager == null || !engager.equals(p.getUUID())) return;
        // Presses during the first 32 ticks of the QTE, the intro before the bar starts draining,
        // are ignored and do not enter the press window.
        if (t() < 32) return;
        while (!PRESSES.isEmpty() && clock - PRESSES.peekFirst() >= 20) PRESSES.pollFirst();
        if (PRESSES.size() >= 12) return;
        PRESSES.addLast(clock);
        // Each press adds 0.034, so 30 presses fill the bar (29 reach 0.986). At 12 per 20 ticks
        // that takes at least about 50 ticks, before counting drain.
        bar = Math.min(1f, bar + 0.034f);
        if (bar >= 0.999f) qteFull = true;
        // Counts presses in the current window, so the flash fires on every third press only while
        // presses keep landing.
        if (PRESSES.size() % 3 == 0) ScreenFx.flash(p, 0x9FD8FF, 3);
    }
    private static float spinFrom;
    private static float spinTo;
    private static int toEyesLater;
    private static Vec3 joltFrom;
    private static Vec3 joltTo;
    private static boolean split;
    private static Room cur;

    private static final class Room {
        final int idx;
        final List<UUID> members = new ArrayList<>();
        Phase phase = Phase.IDLE;
        int at;
        Entity beast;
        int hits;
        int huntAt;
        int glovesAt = -1;
        boolean glovesOpen;
        boolean hiddenMarked;
        boolean won;
        final Set<Integer> usedZones = new HashSet<>();
        final Map<UUID, Integer> caught = new HashMap<>();
        UUID engager;
        float bar;
        boolean qteFull;
        final ArrayDeque<Integer> presses = new ArrayDeque<>();
        float spinFrom;
        float spinTo;
        /**
         * Starts far in the past, so any comparison against the clock reads as long expired.
         */
        int killAt = -1000;
        UUID killVictim;
        List<UUID> killWho = new ArrayList<>();
        /**
         * -1 means no pending camera return.
         */
        int toEyesLater = -1;
        Room(int idx) { this.idx = idx; }
    }

    private static void qte(ServerLevel level, List<ServerPlayer> here, int t) {
        ServerPlayer e = engagerIn(here);
        if (e == null || beast == null) { qteLost(level, here, e); return; }

        // Over the first 6 ticks the beast turns from spinFrom to spinTo. wrapDegrees makes it
        // take the short way, so 350 to 10 is a 20-degree turn, not 340.
        if (t <= 6) {
            float k = smooth(t / 6f);
            HuntLinks.place(beast, beastPos(), spinFrom + Mth.wrapDegrees(spinTo - spinFrom) * k);
        }
        Vec3 h = head();
        float yaw = beastYaw();
        Vec3 l = left(yaw);
        Vec3 f = fwd(yaw);
        if (t == 26) {
            HuntLinks.play(beast, BruteAction.CRUSH_SHOCKED, bar);
            flash(here, 0xCFEAFF, 8);
            shake(here, 20, 1.2f);
            sound(level, h, SoundEvents.LIGHTNING_BOLT_IMPACT, 2.5f, 1.2f);
            sound(level, h, SoundEvents.WARDEN_ROAR, 2.5f, 0.9f);
            level.sendParticles(ParticleTypes.FLASH, h.x, h.y, h.z, 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, h.x, h.y, h.z, 60, 0.6, 0.4, 0.6, 0.6);
            Vec3 c0 = h.add(l.scale(4.2)).add(f.scale(1.5)).add(0, -0.4, 0);
            Vec3 c1 = h.add(l.scale(3.2)).add(f.scale(3.2)).add(0, -0.7, 0);
            Vec3 c2 = h.add(l.scale(-1.0)).add(f.scale(3.6)).add(0, -1.0, 0);
            Vec3 c3 = h.add(l.scale(-2.8)).add(f.scale(2.2)).add(0, -0.6, 0);
            Vec3 look = h.add(f.scale(0.8)).add(0, -0.5, 0);
            // Total camera time is split into three legs: 95, 95 and 96 ticks for 286, so they
            // always sum to len.
            int len = 286,
                    a = len / 3, b = len / 3, c = len - a - b;
            List<ServerPlayer> watchers = new ArrayList<>(here);
            // The engager plays the QTE from their own view, so they get no cinematic. Their
            // camera is stopped and they are turned to face the head.
            watchers.remove(e);
            shot(watchers, key(c0, look, 0), key(c1, look, a), key(c2, look, b), key(c3, look, c));
            SceneCam.stop(e);
            Vec3 eye = e.getEyePosition();
            Vec3 toHead = h.subtract(eye);
            // atan2 gives the angle from +X. Subtracting 90 converts it to Minecraft yaw, where 0
            // faces +Z.
            float lookYaw = (float) (Mth.atan2(toHead.z, toHead.x) * Mth.RAD_TO_DEG) - 90f;
            // Pitch is capped at 30 degrees either way, so a head far above or below never points
            // the player straight up or down.
            float lookPitch = Mth.clamp((float) -(Mth.atan2(toHead.y, toHead.horizontalDistance()) * Mth.RAD_TO_DEG), -30f, 30f);
            e.connection.teleport(e.getX(), e.getY(), e.getZ(), lookYaw, lookPitch);
        }
        if (t < 32) {
            if (t > 6 && t < 26 && t % 6 == 0) {
                sound(level, h, SoundEvents.IRON_GOLEM_DAMAGE, 1.2f, 0.6f);
                ScreenFx.shake(e, 8, 0.6f);
            }
            // The shown countdown runs into the 280-tick live phase, so the timer does not jump at
            // tick 32: at t=0 it reads 312.
            sendQte(here, e, (32 - t) + 280);
            return;
        }

        int live = t - 32;
        // The win is checked before this tick's drain, so a bar filled by the last press cannot be
        // drained back below full.
        if (qteFull || bar >= 0.999f) {
            bar = 1f;
            qteWon(level, here, e);
            return;
        } else {
            // Drain rises from 0.15 to 0.22 bar per second across the 280 live ticks and is
            // applied per tick. At live=140 it is 0.185/20, about 0.0093 per tick.
            float k = live / 280f;
            float drain = 0.15f + 0.07f * k;
            bar -= drain / 20f;
            HuntLinks.play(beast, BruteAction.CRUSH_SHOCKED, bar);
            arcs(level, here, e, bar, live);
            // The QTE is lost when the bar empties or 280 live ticks pass, whichever comes first.
            if (bar <= 0f || live >= 280) { qteLost(level, here, e); return; }
        }

        // After the intro, the HUD is refreshed only every other tick.
        if (t % 2 == 0) sendQte(here, e, 280 - live);
    }

    private static void sendQte(List<ServerPlayer> here, ServerPlayer e, int left) {
        String name = e == null ? "" : e.getName().getString();
        for (ServerPlayer p : here) {
            HuntNetwork.qte(p, true, p == e, Mth.clamp(bar, 0f, 1f), Mth.clamp(bar, 0f, 1f), left, name);
        }
    }

    private static void arcs(ServerLevel level, List<ServerPlayer> here, ServerPlayer e, float k, int live) {
        Vec3 h = head();
        float yaw = beastYaw();
        Vec3 l = left(yaw);
        Vec3 gl = h.add(l.scale(0.75));
        Vec3 gr = h.add(l.scale(-0.75));

        // The spark count scales with the bar, from 2 when empty to 12 when full.
        int n = 2 + Math.round(10 * k);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, gl.x, gl.y, gl.z, n, 0.15, 0.2, 0.15, 0.4 + k);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, gr.x, gr.y, gr.z, n, 0.15, 0.2, 0.15, 0.4 + k);
        for (int i = 0; i <= 6; i++) {
            Vec3 a = gl.lerp(gr, i / 6.0)
                    .add((level.getRandom().nextDouble() - 0.5) * 0.3,
                            (level.getRandom().nextDouble() - 0.5) * 0.3,
                            (level.getRandom().nextDouble() - 0.5) * 0.3);
            level.sendParticles(new DustParticleOptions(new Vector3f(0.55f, 0.85f, 1.0f), 0.9f),
                    a.x, a.y, a.z, 1, 0, 0, 0, 0);
        }
        // Extra effects are layered in at a third and two thirds of the bar, so a fuller bar looks
        // more violent.
        if (k > 0.33f) {
            Vec3 sh = inFrame(0, 3.1f, 0);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, sh.x, sh.y, sh.z, Math.round(14 * k), 1.0, 0.4, 0.6, 0.7);
        }
        if (k > 0.66f) {
            Vec3 mid = inFrame(0, 1.9f, 0);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, mid.x, mid.y, mid.z, Math.round(22 * k), 0.9, 1.4, 0.8, 0.9);
            if (live % 4 == 0) level.sendParticles(ParticleTypes.GLOW, mid.x, mid.y, mid.z, 6, 1.0, 1.5, 1.0, 0.2);
        }
        if (live % 5 == 0) shake(here, 8, 0.2f + 0.9f * k);
        if (live % 6 == 0) sound(level, h, SoundEvents.BEACON_AMBIENT, 1.5f, 1.4f + k);
        if (live % 9 == 0) sound(level, h, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.6f + 1.2f * k, 1.6f - 0.5f * k);
        if (live % 24 == 0) sound(level, h, SoundEvents.WARDEN_ROAR, 1.5f + k, 0.8f + 0.4f * k);

        if (k > 0.75f && live % 10 == 0)
            for (ServerPlayer p : here) if (p != e) ScreenFx.flash(p, 0xBFE6FF, 3);
        // A nearly empty bar warns the engager with a dark red flash every 8 ticks.
        if (k < 0.2f && live % 8 == 0) {
            sound(level, h, SoundEvents.IRON_GOLEM_DAMAGE, 1.4f, 0.5f);
            ScreenFx.flash(e, 0x700000, 4);
        }
    }

    private static void qteOff(List<ServerPlayer> here) {
        for (ServerPlayer p : here) HuntNetwork.qte(p, false, false, 0, 0, 0, "");
    }

    private static void qteLost(ServerLevel level, List<ServerPlayer> here, ServerPlayer e) {
        qteOff(here);
        stopCams(here);
        HuntLinks.takeGauntlets(here);
        HuntLinks.resetGloves(level);
        go(Phase.HUNT);
        if (beast != null) HuntLinks.play(beast, BruteAction.ENRAGED_ROAR, 1f);
        // With no engager there is no one to punish. The beast simply resumes hunting.
        if (e == null) {
            if (beast != null) { HuntLinks.release(beast); HuntLinks.hunt(beast, BeastHunt::caught, BeastHunt::hazardReported); }
            return;
        }

        sound(level, head(), SoundEvents.IRON_GOLEM_DAMAGE, 2f, 0.4f);
        sound(level, head(), SoundEvents.ANVIL_LAND, 1.4f, 0.4f);
        ScreenFx.flash(e, 0x8A0000, 12);
        ScreenFx.shake(e, 20, 2.0f);
        tell(here, "crushed", ChatFormatting.DARK_RED, e.getDisplayName());

        // The UUID and room are captured because the callback runs after the fade. The player is
        // looked up again then and may have left or changed level.
        UUID id = e.getUUID();
        Room rm = cur;
        Fade.fade(List.of(e), 8, 25, 25,
                0, () -> inRoom(rm, () -> {
                    ServerPlayer q = level.getServer().getPlayerList().getPlayer(id);
                    SHOWN.remove(id);
                    if (beast != null) {
                        HuntLinks.release(beast);
                        HuntLinks.hunt(beast, BeastHunt::caught, BeastHunt::hazardReported);
                        // The returned player gets 200 ticks of grace so the beast does not catch
                        // them on arrival.
                        if (q != null) HuntLinks.grace(beast, q, 200);
                    }
                    if (q != null && Kolkata.isLevel(q.level())) {
                        q.setHealth(q.getMaxHealth());
                        KolkataTrip.put(q, level, HuntLinks.huntRespawn(), HuntLinks.huntRespawnYaw());
                        q.displayClientMessage(Component.translatable("message.melmelix.kolkata.hunt.gloves_back")
                                .withStyle(ChatFormatting.GRAY), true);
                    }
                }));
        // The engager is cleared now, before the fade finishes. The callback relies only on the
        // captured id.
        engager = null;
    }

    private static void qteWon(ServerLevel level, List<ServerPlayer> here, ServerPlayer e) {
        go(Phase.WIN);
        qteOff(here);
        Vec3 h = head();
        Vec3 b = beastPos();
        flash(here, 0xF0FAFF, 18);
        shake(here, 40, 2.2f);
        sound(level, h, SoundEvents.LIGHTNING_BOLT_THUNDER, 3.0f, 0.9f);
        sound(level, h, SoundEvents.GENERIC_EXPLODE.value(), 2.5f, 1.1f);
        sound(level, h, SoundEvents.WARDEN_DEATH, 2.0f, 0.6f);
        level.sendParticles(ParticleTypes.FLASH, h.x, h.y, h.z, 3, 0.2, 0.2, 0.2, 0);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, b.x, b.y + 2, b.z, 300, 1.4, 2.0, 1.4, 1.6);
        level.sendParticles(ParticleTypes.EXPLOSION, h.x, h.y, h.z, 3, 0.4, 0.4, 0.4, 0);

        HuntLinks.release(beast);
        SHOWN.remove(e.getUUID());
        Vec3 f = fwd(beastYaw());
        KolkataTrip.put(e, level,
                HuntLinks.floor(level, b.add(f.scale(3.6))),
                beastYaw() + 180f, -10f);
        e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 2, false, false));
        HuntLinks.takeGauntlets(here);
        HuntLinks.play(beast, BruteAction.COLLAPSE, 1f);

        Vec3 l = left(beastYaw());
        Vec3 from = b.add(l.scale(7.0)).add(f.scale(4.0)).add(0, 0.7, 0);
        Vec3 to = b.add(l.scale(6.0)).add(f.scale(5.0)).add(0, 1.1, 0);
        shot(here,
                key(from, b.add(0, 2.4, 0), 0),
                key(to, b.add(f.scale(2.0)).add(0, 0.6, 0), 67));
        // 67 ticks matches the shot's last key. toEyes then takes 25 ticks and ends at 92, the
        // same tick win() moves on.
        toEyesLater = clock + 92 - 25;
    }

    private static void win(ServerLevel level, List<ServerPlayer> here, int t) {
        Vec3 b = beastPos();
        if (t == ticksOf(BruteAction.COLLAPSE, 34) - 4) {
            sound(level, b, SoundEvents.ANVIL_LAND, 3.0f, 0.3f);
            sound(level, b, SoundEvents.GENERIC_EXPLODE.value(), 1.5f, 0.5f);
            level.sendParticles(ParticleTypes.CLOUD, b.x, b.y + 0.3, b.z, 50, 2.5, 0.2, 2.5, 0.1);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, b.x, b.y + 0.6, b.z, 60, 2.0, 0.4, 2.0, 0.5);
            shake(here, 26, 1.4f);
        }
        if (t > 20 && t % 9 == 0 && t < 92)
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, b.x, b.y + 0.8, b.z, 8, 1.2, 0.4, 1.2, 0.3);
        // An exact match fires once. toEyesLater is absolute clock time, not time in the phase.
        if (clock == toEyesLater) {
            Vec3 l = left(beastYaw());
            toEyes(here, b.add(l.scale(6.0)).add(fwd(beastYaw()).scale(5.0)).add(0, 1.1, 0), b.add(0, 0.6, 0), 25);
        }

        if (t >= 92) {
            // In split rooms a win ends only this room. Otherwise every player is marked and the
            // beast goes down.
            if (split) { roomWon(level, here); return; }
            KolkataTrip.markAll(281474976710656L);
            startDown(level, here, false);
        }
    }

    private static void startDown(ServerLevel level, List<ServerPlayer> here, boolean resumed) {
        go(Phase.DOWN);
        // A resumed down state, or one with no beast, resets the hunt and spawns a fresh beast at
        // the down spot before it is posed.
        if (resumed || beast == null) {
            HuntLinks.resetHunt(level);
            if (beast != null) beast.discard();
            Vec3 spot = HuntLinks.downSpot();
            spawnBeast(level, spot, 0f);
        }
        HuntLinks.down(beast);
        HuntLinks.hidingOff(level);
        HuntLinks.play(beast, BruteAction.DOWN, 0f);
        hud(here, 0, 0, 0);
        tell(here, "down", ChatFormatting.DARK_AQUA);
    }

    private static void down(ServerLevel level, List<ServerPlayer> here) {
        if (beast == null) { startDown(level, here, true); return; }
        if (clock % 30 == 0) {
            Vec3 b = beastPos();
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, b.x, b.y + 0.6, b.z, 3, 1.0, 0.3, 1.0, 0.2);
            if (level.getRandom().nextInt(3) == 0)
                sound(level, b, (SoundEvent) KolkataRegistry.GROWL.get(), 0.6f, 0.6f);
        }
        // The proximity check runs only every 10 ticks. The approach hint runs only every 40.
        if (clock % 10 != 0) return;
        int near = 0;
        for (ServerPlayer p : here)
            if (p.position().distanceToSqr(beastPos()) < 20.25) near++;
        // All players must be near to trigger. Any player outside the radius blocks the jolt.
        if (near >= here.size()) startJolt(level, here);
        else if (near > 0 && clock % 40 == 0) tell(here, "approach", ChatFormatting.GRAY, near, here.size());
    }

    private static void startJolt(ServerLevel level, List<ServerPlayer> here) {
        go(Phase.JOLT);
        showAll(here);
        CARRIED.clear();
        // CARRIED is a snapshot of who was present when the jolt started.
        for (ServerPlayer p : here) CARRIED.add(p.getUUID());
        joltFrom = beastPos();
        Vec3 wall = HuntLinks.labWall();
        joltTo = wall;
        HuntLinks.cinematic(beast);
        HuntLinks.resetCorridor(level);
        Vec3 g = centre(here);
        Vec3 b = beastPos();
        Vec3 toG = flat(g.subtract(b));
        // This is toG rotated 90 degrees on the horizontal plane, used to offset the camera
        // sideways from the group's line to the beast.
        Vec3 side = new Vec3(-toG.z, 0, toG.x);
        Vec3 from = g.add(toG.scale(2.5)).add(side.scale(1.5)).add(0, 1.8, 0);
        Vec3 to = g.add(toG.scale(1.2)).add(side.scale(1.0)).add(0, 1.4, 0);
        shot(here,
                key(from, b.add(0, 0.6, 0), 0),
                key(to, b.add(0, 0.8, 0), 26));
        hud(here, 0, 0, 0);
    }

}
