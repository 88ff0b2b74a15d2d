package com.melmelix.kolkata;
import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.gamma.BruteSockets;
import com.melmelix.gamma.client.BruteAction;
import com.melmelix.kolkata.plan.HuntPlan;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;

/**
 * The chase. JOLT is the grab and the carried charge through the lab wall; HURL throws
 * the players into the corridor; CORRIDOR is the run, where lever traps snag the beast
 * until it is stuck short of the lab doors.
 */
@EventBusSubscriber(modid = "melmelix")
public final class BeastHunt {

    enum Phase { IDLE, WAKE, BURST, CHASE, CAUGHT, VAULT, INTRO, HIDE, HUNT, QTE, WIN, DOWN,
        JOLT, LAB, GAS, BLACKOUT, HANDOFF, DONE, ROOM_DONE, HURL, CORRIDOR, COR_CAUGHT, CLAP,
        MAZE }

    /** Corridor speed multiplier by snag count; the last entry is the crawl once every cord holds. */
    static final double[] SNAG_SLOW = {1.00, 1.12, 1.24, 0.3};

    private static Phase phase = Phase.IDLE;
    private static int clock, at;
    private static ServerLevel lvl;
    private static Entity beast;
    private static final Map<UUID, Integer> CAUGHT = new HashMap<>();
    private static final Set<UUID> SHOWN = ConcurrentHashMap.newKeySet();
    private static final List<UUID> CARRIED = new ArrayList<>();
    private static Vec3 joltFrom, joltTo;

    /** The grab and the charge: the beast seizes the players, carries them across the lab
     * and breaks through the wall, then hands over to the hurl. */
    private static void jolt(ServerLevel level, List<ServerPlayer> here, int t) {
        Vec3 b = beastPos();
        // -- the wind-up: a growl and a close shot on the head --------------------------
        if (t == 26) {
            sound(level, b, KolkataRegistry.GROWL.get(), 2.5F, 0.6F);
            // a near, low shot drifting around the head
            Vec3 hd = b.add(fwd(beastYaw()).scale(2.2)).add(0, 0.6, 0);
            Vec3 from = hd.add(left(beastYaw()).scale(2.2)).add(0, 0.5, 0);
            shot(here, key(from, hd, 0),
                key(hd.add(left(beastYaw()).scale(1.2)).add(0, 0.3, 0), hd, 14));
        }
        if (t == 40) {
            float yaw = KolkataTrip.yaw(b, centre(here));
            HuntLinks.place(beast, b, yaw);
            HuntLinks.play(beast, BruteAction.JOLT_GRAB, 1f);
            flash(here, 0xFFFFFF, 4);
            shake(here, 20, 1.5F);
            sound(level, b, SoundEvents.WARDEN_ROAR, 3.0F, 0.75F);
            hear(here, LabSounds.ROAR, 1.6F, 1f);
            // the second shot: the seizure, from in front of the beast looking up at it
            Vec3 f = fwd(yaw);
            Vec3 from = b.add(f.scale(4.0)).add(0, 0.5, 0);
            shot(here, key(from, b.add(0, 3.0, 0), 0),
                key(b.add(f.scale(2.6)).add(0, 0.9, 0), b.add(0, 3.4, 0), 26));
        }
        // The grip is caught 17 ticks after the grab starts (40 + round(17.2) = 57); from here on
        // the carried players are pinned to the beast's hands each tick.
        int seize = 40 + Math.round(17.2F);
        if (t == seize) {
            for (ServerPlayer p : here) { SHOWN.add(p.getUUID()); ScreenFx.shake(p, 10, 1.4F); }
            sound(level, b, SoundEvents.PLAYER_HURT, 1.5F, 0.6F);
        }
        if (t >= seize) {
            // Before tick 66 the grip follows the grab clip; from 66 on it follows the charge
            // clip, and the tick passed is counted from the seize, so both clips are sampled from
            // their own time.
            carry(level, here, t >= 66 ? BruteAction.CHARGE_CARRY : BruteAction.JOLT_GRAB,
                t - seize);
        }
        // -- the carry: the charge toward the wall, the camera riding beside it ---------
        if (t == 66) {
            // the charge always starts from the same point, wherever the catch happened
            joltFrom = HuntLinks.chargeFrom();
            float yaw = KolkataTrip.yaw(joltFrom, joltTo);
            HuntLinks.place(beast, joltFrom, yaw);
            HuntLinks.ghost(beast, true);
            HuntLinks.play(beast, BruteAction.CHARGE_CARRY, 1f);
            hear(here, LabSounds.ROAR, 1.2F, 0.8F);
            Vec3 l = left(yaw), f = fwd(yaw);
            // the camera follows the beast from its side for the length of the charge
            follow(here, beast,
                new SceneCam.Key(l.scale(5.5).add(f.scale(2.0)).add(0, 2.0, 0), 0, 0, 0),
                new SceneCam.Key(l.scale(4.5).add(f.scale(4.0)).add(0, 1.6, 0), 0, 0, chargeTicks()));
        }
        // Nothing past the wind-up runs until the charge has begun, and without a target there is
        // no path to run along.
        if (t <= 66 || joltTo == null) return;
        int run = t - 66, len = chargeTicks();
        // The direction is flattened so the charge stays level even when the two points differ in
        // height.
        Vec3 dir = flat(joltTo.subtract(joltFrom));
        if (run <= len) {
            // The run covers 0.62 blocks per tick and is capped at the full distance, so the beast
            // never overshoots the wall; the height stays at the start so the charge is level.
            Vec3 p = joltFrom.add(dir.scale(Math.min(joltFrom.distanceTo(joltTo), run * 0.62)));
            HuntLinks.place(beast, new Vec3(p.x, joltFrom.y, p.z), KolkataTrip.yaw(joltFrom, joltTo));
            if (run % 7 == 0) {                          // heavy footfalls
                sound(level, p, SoundEvents.IRON_GOLEM_STEP, 3.0F, 0.35F);
                sound(level, p, SoundEvents.ANVIL_LAND, 0.6F, 0.3F);
                shake(here, 8, 0.7F);
            }
            // Five ticks before the impact, so the cut lands just before the wall goes.
            if (run == len - 5) {
                // cut to a shot from the corridor side, so the wall breaks in frame
                Vec3 cam = HuntLinks.corAt(118).add(0, 1.2, 0.6);
                shot(here, key(cam, joltTo.add(0, 2.0, 0), 0),
                    key(cam.add(dir.scale(1.5)).add(0, 0.4, 0),
                        joltTo.add(dir.scale(3.0)).add(0, 2.2, 0), 22));
            }
        }
        // Run equals len exactly once, so the wall is smashed and the rubble thrown on a single
        // tick.
        if (run == len) {                                // the wall breaks
            HuntLinks.smash(level, HuntLinks.labWallId());
            sound(level, joltTo, SoundEvents.GENERIC_EXPLODE.value(), 3.0F, 0.6F);
            sound(level, joltTo, LabSounds.CRUMBLE.get(), 3.0F, 0.7F);
            sound(level, joltTo, SoundEvents.GLASS_BREAK, 2.0F, 0.6F);
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, joltTo.x, joltTo.y + 2, joltTo.z, 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, joltTo.x, joltTo.y + 2, joltTo.z, 60, 2, 2, 2, 0.05);
            flash(here, 0xFFF4E0, 6);
            shake(here, 30, 1.8F);
            // rubble thrown through the breach, into free air only
            Vec3 side = new Vec3(-dir.z, 0, dir.x);
            for (int k = 0; k < 16; k++) {
                BlockPos bp = BlockPos.containing(joltTo.add(dir.scale(1.5))
                    .add(side.scale((level.getRandom().nextDouble() - 0.5) * 4))
                    .add(0, 0.5 + level.getRandom().nextDouble() * 3.5, 0));
                // Rubble is only flung into air blocks, so none spawns inside the wall or the
                // floor.
                if (level.getBlockState(bp).isAir())
                    fling(level, bp, rubble(level),
                        dir.scale(0.6 + level.getRandom().nextDouble() * 0.5).add(0, .3, 0),
                        16 + level.getRandom().nextInt(12));
            }
        }
        // ease the beast on through the breach, turning it toward the corridor
        if (run > len && run < len + 12) {
            // The push tapers from 0.4 to nothing over 12 ticks, e.g. 0.2 blocks at the sixth tick
            // past the breach.
            Vec3 p = beastPos().add(dir.scale(0.4 * (1 - (run - len) / 12.0)));
            // The yaw closes 30% of the remaining gap to the corridor each tick, and wrapDegrees
            // makes it turn the short way round.
            float yaw = beastYaw() + Mth.wrapDegrees(HuntLinks.corYaw() - beastYaw()) * 0.3F;
            // Each tick the z moves 30% of the way toward 29.5, the same corridor line startHurl
            // places the beast on.
            HuntLinks.place(beast, new Vec3(p.x, p.y, p.z + (29.5 - p.z) * 0.3), yaw);
        }
        // The hurl takes over 12 ticks after the wall breaks, when the easing ends.
        if (run == len + 12) startHurl(level, here);
    }

    private static int chargeTicks() {
        // With no charge points it falls back to 40 ticks; otherwise it is the distance at 0.62
        // per tick rounded up, e.g. 10 blocks gives 17 ticks, matching the cap in the run.
        return joltTo == null || joltFrom == null
            ? 40 : (int) Math.ceil(joltFrom.distanceTo(joltTo) / 0.62);
    }

    /**
     * Holds the carried players at the beast's grip point for the given clip and tick.
     * Several carried players are spread sideways so they do not stack; a single one
     * stays centred. Falls back to a fixed grip when the clip gives none.
     */
    private static void carry(ServerLevel level, List<ServerPlayer> here, BruteAction action, int ticks) {
        float[] grip = BruteSockets.grip(action.ordinal(), ticks);
        if (grip == null) grip = new float[]{0f, 2.6f, 1.1f};
        int i = 0, count = 0;
        // Counted first so the sideways spread can be worked out before anyone is placed.
        for (ServerPlayer p : here) if (CARRIED.contains(p.getUUID())) count++;
        for (ServerPlayer p : here) {
            if (!CARRIED.contains(p.getUUID())) continue;
            // Spread runs from -0.7 to +0.7: with three carried players they sit at -0.7, 0 and
            // +0.7.
            float spread = count <= 1 ? 0f : (i / (float) (count - 1) - 0.5f) * 1.4f;
            // Lowered one block so the player's feet, not the grip point, meet the beast's hand.
            Vec3 at = inFrame(grip[0] + spread, grip[1] - 1.0f, grip[2]);
            KolkataTrip.put(p, level, at, beastYaw() + 180f, 10f);
            i++;
        }
    }

    // -- the hurl and the corridor ----------------------------------------------------

    /**
     * The hurl: the beast is set at the corridor mouth facing down it and winds up the
     * throw, while the camera looks back at it from inside the corridor.
     */
    private static void startHurl(ServerLevel level, List<ServerPlayer> here) {
        go(Phase.HURL);
        hurlAt = clock;
        HuntLinks.place(beast, new Vec3(beastPos().x, 9.0, 29.5),
            HuntLinks.corYaw());
        HuntLinks.play(beast, BruteAction.HURL_PLAYERS, 1f);
        // the camera inside the corridor, looking back at the beast until the throw lands
        Vec3 b = beastPos();
        Vec3 from = HuntLinks.corAt(133).add(0, 1.0, -0.8);
        Vec3 to = HuntLinks.corAt(129).add(0, 1.5, -0.5);
        // The release tick, 21, must match the one in hurl so the shot ends 16 ticks after the
        // throw, when each view swings back.
        int release = Math.round(21.0F);
        shot(here, key(from, b.add(0, 3.0, 0), 0),
            key(to, b.add(0, 2.6, 0), release + 16));
        sound(level, b, SoundEvents.WARDEN_ROAR, 2.5F, 0.8F);
        shake(here, 14, 0.9F);
    }

    /** The players are carried until the release tick, thrown, shown the beast from their
     * landing, and then the corridor run begins. */
    private static void hurl(ServerLevel level, List<ServerPlayer> here, int t) {
        int release = Math.round(21.0F);
        if (t < release) {
            carry(level, here, BruteAction.HURL_PLAYERS, t);
            if (t == release - 6) sound(level, beastPos(), SoundEvents.RAVAGER_ROAR, 2.5F, 0.6F);
            return;
        }
        // The throw happens on exactly one tick; fling clears the carried list, so the grip stops
        // holding anyone.
        if (t == release) fling(level, here);
        // after the landing: each player's view swings back to the beast
        if (t == release + 16) {
            Vec3 b = beastPos();
            for (ServerPlayer p : here) {
                Vec3 from = p.getEyePosition().add(-3, 0.8, 0);
                toEyes(List.of(p), from, b.add(0, 2.4, 0), 10);
            }
        }
        // Ten ticks after the view swings back, the corridor run begins; this is not a restart, so
        // the beast keeps its place.
        if (t >= release + 26) startCorridor(level, here, false);
    }

    /**
     * The throw: each player is launched along the corridor toward their own start slot.
     * Each is marked flung so the landing does no fall damage.
     */
    private static void fling(ServerLevel level, List<ServerPlayer> here) {
        CARRIED.clear();
        HuntLinks.release(beast);
        Vec3 b = beastPos();
        int i = 0;
        for (ServerPlayer p : here) {
            // Each fourth player reaches 2.4 blocks further, plus up to one random block, so
            // players land strung out rather than together.
            double reach = 12.0 + 2.4 * (i % 4) + level.getRandom().nextDouble();   // strung out, not one heap
            double tz = HuntLinks.corStart(i).z;
            // Dividing by 8.5 spreads the move over the flight, so each player drifts across
            // toward their own start slot's z.
            Vec3 v = new Vec3(reach / 8.5, 0.32, (tz - p.getZ()) / 8.5);     // out along x, across to the start slot
            p.setDeltaMovement(v);
            // Marks the velocity to be sent, so the client takes up the launch.
            p.hurtMarked = true;
            p.resetFallDistance();
            // Falls are forgiven for 50 clock ticks after the throw.
            FLUNG.put(p.getUUID(), clock + 50);
            p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 1, false, false));
            ScreenFx.shake(p, 16, 1.2F);
            i++;
        }
        sound(level, b, SoundEvents.WARDEN_ATTACK_IMPACT, 2.5F, 0.6F);
        sound(level, b, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 2.0F, 0.6F);
        shake(here, 10, 0.8F);
    }

    /** Flung players and the clock tick until which their falls are forgiven. */
    private static final Map<UUID, Integer> FLUNG;

    private static void tendFlung(List<ServerPlayer> here) {
        if (FLUNG.isEmpty()) return;
        // Expired entries are dropped first so players past their time can take fall damage again.
        FLUNG.entrySet().removeIf(e -> clock > e.getValue());
        for (ServerPlayer p : here) if (FLUNG.containsKey(p.getUUID())) p.resetFallDistance();
    }

    /** Flung players take no fall damage. */
    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        // Clearing both distance and multiplier makes the landing harmless even if fall distance
        // built up after the last reset.
        if (event.getEntity() instanceof ServerPlayer p && FLUNG.containsKey(p.getUUID())) {
            event.setDistance(0f);
            event.setDamageMultiplier(0f);
        }
    }

    /**
     * Starts the corridor run. The beast starts near the head of the corridor (a new one
     * is spawned if there is none); on a restart the corridor is reset, the players are
     * put back at their start slots and shown the beast before control returns.
     */
    private static void startCorridor(ServerLevel level, List<ServerPlayer> here, boolean restart) {
        go(Phase.CORRIDOR);
        SHOWN.clear();
        CARRIED.clear();
        // On a restart or with no beast the start falls to the head; otherwise the beast's current
        // plan x is kept for the clamp below.
        double was = beast == null || restart ? 0 : HuntLinks.planX(beastPos());
        clearCorridor();
        // The beast starts between the corridor head and two blocks past it, so it never starts
        // far down the corridor.
        corX = Math.max(HuntPlan.COR_HEAD[0], Math.min(was, HuntPlan.COR_HEAD[0] + 2));
        Vec3 at = HuntLinks.corAt(corX);
        if (beast == null) spawnBeast(level, at, HuntLinks.corYaw());
        HuntLinks.release(beast);
        HuntLinks.cinematic(beast);
        HuntLinks.ghost(beast, true);
        HuntLinks.place(beast, at, HuntLinks.corYaw());
        HuntLinks.play(beast, BruteAction.ROAR, 1f);
        // On a restart the run waits 58 ticks instead of 44, leaving room for the 46-tick camera
        // push before control returns.
        corFrom = clock + (restart ? 58 : 44);

        if (restart) {
            HuntLinks.resetCorridor(level);
            int i = 0;
            for (ServerPlayer p : here) {
                KolkataTrip.put(p, level, HuntLinks.corStart(i++), HuntLinks.corYaw());
            }
            // a short push in on the beast's face, then back to each player's own eyes
            Vec3 face = at.add(0, 3.6, 0);
            SceneCam.Key a = key(at.add(9, 1.2, -0.9), face, 0);
            SceneCam.Key b = key(at.add(7.5, 1.4, -0.6), face, 26);
            for (ServerPlayer p : here)
                SceneCam.play(List.of(p),
                    new SceneCam.Path(List.of(a, b,
                        new SceneCam.Key(p.getEyePosition(), p.getYRot(), p.getXRot(), 20)), -1, true, false));
        }
        hear(here, LabSounds.ROAR, 1.5F, 0.85F);
        shake(here, 26, 0.7F);
        tell(here, restart ? "corridor_again" : "corridor_run", ChatFormatting.RED);
        hud(here, 5, 0, HuntLinks.traps());
        sendCords(here);
    }

    /** The beast's position along the corridor, in plan x. */
    private static double corX;
    /** How many traps have snagged the beast. */
    private static int snags;
    /** Clock tick until which the last snag holds the beast. */
    private static int strainUntil;
    /** Clock tick at which the beast starts running down the corridor. */
    private static int corFrom;
    /** Clock tick at which the hurl began. */
    private static int hurlAt;
    /** Game time each trap fired at, for the cords; negative while unfired. */
    private static final int[] TRAP_FIRED = new int[HuntPlan.TRAP_X.length];

    private static void corridor(ServerLevel level, List<ServerPlayer> here, int t) {
        if (beast == null) {
            spawnBeast(level, HuntLinks.corAt(corX), HuntLinks.corYaw());
            HuntLinks.cinematic(beast);
            HuntLinks.ghost(beast, true);
        }
        if (clock % 10 == 0) hud(here, 5, snags, HuntLinks.traps());
        if (clock % 40 == 0) sendCords(here);

        // An armed trap fires once, only while the beast is from 4 blocks before it to 16 past it;
        // TRAP_FIRED stays negative until it fires.
        for (int i = 0; i < HuntLinks.traps(); i++)
            if (TRAP_ARMED[i] && TRAP_FIRED[i] < 0
                    && corX >= HuntLinks.trapX(i) - 4 && corX <= HuntLinks.trapX(i) + 16)
                snag(level, here, i);

        Vec3 b = beastPos();
        if (snags >= HuntLinks.traps()) {
            // every trap has caught it: the beast strains against the cords
            int stuck = clock - strainUntil;
            // The strain grows from half strength to full over 100 ticks.
            HuntLinks.play(beast, BruteAction.CORD_STRAIN, Mth.clamp(0.5f + stuck / 200f, 0, 1));
            if (stuck % 18 == 0) {
                sound(level, b, SoundEvents.CHAIN_PLACE, 1.6F, 0.4F + level.getRandom().nextFloat() * 0.2F);
                sound(level, b, SoundEvents.WARDEN_AGITATED, 2.0F, 0.6F);
                shake(here, 8, 0.35F);
            }
            // the clap starts once everyone is near the lab doors, or after a long wait
            boolean near = true;
            // Everyone must be within 18 blocks of the lab doors; with no players present, near
            // stays true.
            for (ServerPlayer p : here) near &= HuntLinks.labDoorX() - HuntLinks.planX(p.position()) < 18;
            // The clap waits at least 60 ticks, then starts when all are near or after 320 ticks
            // at the latest.
            if (stuck >= 60 && (near || stuck >= 320)) { startClap(level, here); return; }
            if (stuck == 60)
                tell(here, "door_jammed", ChatFormatting.GOLD);
            // a slow crawl forward, stopping short of the doors
            double stop = HuntLinks.labDoorX() - 14;
            if (stuck > 0 && corX < stop) {
                // The crawl uses the last slow entry, 0.27 * 0.3 = 0.081 blocks a tick, and stops
                // 14 blocks short of the doors.
                corX = Math.min(corX + 0.27 * SNAG_SLOW[SNAG_SLOW.length - 1], stop);
                HuntLinks.place(beast, HuntLinks.corAt(corX), HuntLinks.corYaw());
            }
            corridorReach(level, here, HuntLinks.corAt(corX));
            return;
        }

        // The beast holds still until the run starts and while a snag still holds it.
        if (clock < corFrom || clock < strainUntil) return;
        if (clock == corFrom || clock == strainUntil) HuntLinks.play(beast, BruteAction.CHARGE, 1f);
        // Snag counts past the table use its last entry.
        double speed = 0.27 * SNAG_SLOW[Math.min(snags, SNAG_SLOW.length - 1)];
        // catch-up: when the nearest player ahead of the beast is far off, it runs faster
        ServerPlayer lead = null;
        double ahead = Double.MAX_VALUE;
        for (ServerPlayer p : here) {
            double g = HuntLinks.planX(p.position()) - corX;
            if (g > 0 && g < ahead) { ahead = g; lead = p; }
        }
        // Catch-up applies only when someone is ahead; the gap threshold drops from 16 to 12 and
        // the boost rises from 1.25 to 1.35 once a snag has held.
        if (lead != null && ahead > (snags == 0 ? 16 : 12)) speed *= snags == 0 ? 1.25 : 1.35;
        // The run ends at plan x 184.
        corX = Math.min(corX + speed, 184.0);
        // The restart is checked only every 20 ticks, and only when no player is ahead of the
        // beast.
        if (corX >= 184.0 && t % 20 == 0 && lead == null) {
            // the beast reached the end with nobody ahead of it: restart the run
            go(Phase.COR_CAUGHT);
            fadeRestart(level, here);
            return;
        }
        Vec3 at = HuntLinks.corAt(corX);
        HuntLinks.place(beast, at, HuntLinks.corYaw());
        if (t % 8 == 0)
            for (ServerPlayer p : here) {
                double d = p.position().distanceTo(at);
                // The shake grows as the beast nears, from 0.15 at 24 blocks up to 0.65 at
                // contact.
                if (d < 24) ScreenFx.shake(p, 6, (float) (0.15 + 0.5 * (1 - d / 24)));
            }
        corridorReach(level, here, at);
    }

    private static boolean corridorReach(ServerLevel level, List<ServerPlayer> here, Vec3 at) {
        for (ServerPlayer p : here) {
            // Spectators and players already caught are passed over, so the same player is not
            // caught twice.
            if (p.isSpectator() || CAUGHT.containsKey(p.getUUID())) continue;
            Vec3 d = p.position().subtract(at);
            // The reach is a box 2.6 blocks either way in x and z, from 1.5 below to 3.5 above the
            // beast's feet.
            if (Math.abs(d.x) < 2.6 && Math.abs(d.z) < 2.6 && d.y < 3.5 && d.y > -1.5) {
                corridorCatch(level, here, p);
                // Only one player is caught per tick.
                return true;
            }
        }
        return false;
    }

    // -- the corridor traps: lever-pulled by the players -------------------------------

    /**
     * A player pulls the lever of trap {@code idx}. Outside the corridor run the lever is
     * dead; otherwise the trap is armed and fires when the beast comes into its range.
     */
    static void trapLever(ServerPlayer p, Integer idx) {
        ServerLevel level = lvl;
        // Out-of-range or missing indices and non-members are ignored without a message.
        if (level == null || !KolkataTrip.member(p) || idx == null || idx < 0 || idx >= TRAP_ARMED.length) return;
        if (phase != Phase.CORRIDOR) {
            p.displayClientMessage(Component.translatable("message.melmelix.kolkata.hunt.trap_dead")
                .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // A lever pulled twice does nothing more.
        if (TRAP_ARMED[idx]) return;
        List<ServerPlayer> here = KolkataTrip.present();
        TRAP_ARMED[idx] = true;
        HuntLinks.pullTrap(level, idx);
        if (corX > HuntLinks.trapX(idx) + 16)   // the beast is already past this trap
            tell(here, "trap_late", ChatFormatting.GRAY);
        else
            tell(here, "trap_armed", ChatFormatting.GOLD, p.getDisplayName());
    }

    // -- the snags ---------------------------------------------------------------------

    private static final boolean[] TRAP_ARMED = new boolean[HuntPlan.TRAP_X.length];
    private static int stuckAt = -1, brokeAt = -1;

    private static void snag(ServerLevel level, List<ServerPlayer> here, int i) {
        // Game time rather than the clock, since it is sent to the clients for the cords.
        TRAP_FIRED[i] = (int) level.getGameTime();
        snags++;
        Vec3 b = beastPos();
        HuntLinks.fireTrap(level, i, b.add(0, 2, 0));
        sound(level, b, SoundEvents.WARDEN_ROAR, 2.5F, 0.9F + 0.1F * snags);
        shake(here, 16, 0.5F + 0.2F * snags);
        if (snags >= HuntLinks.traps()) {
            // The last snag holds 14 ticks, a normal one 8, before the beast moves again.
            strainUntil = clock + 14;
            stuckAt = (int) level.getGameTime();
            HuntLinks.play(beast, BruteAction.CORD_STRAIN, 0.5F);
            tell(here, "stuck", ChatFormatting.GOLD);
        } else {
            strainUntil = clock + 8;
            HuntLinks.play(beast, BruteAction.ROAR, 1f);
            sound(level, b, LabSounds.ROAR.get(), 2.4F, 0.8F);
            tell(here, "snagged", ChatFormatting.GOLD, snags, HuntLinks.traps());
        }
        hud(here, 5, snags, HuntLinks.traps());
        sendCords(here);
    }

    /** Sends the cord state (beast, trap fire times, stuck and broken times) to each player. */
    private static void sendCords(List<ServerPlayer> here) {
        int id = beast == null ? -1 : beast.getId();
        for (ServerPlayer p : here)
            HuntNetwork.cords(p, id, TRAP_FIRED, stuckAt, brokeAt);
    }

    private static void cordsOff(List<ServerPlayer> here) {
        // A beast id of -1 and no fire times turn the cords off on the client.
        for (ServerPlayer p : here) HuntNetwork.cords(p, -1, new int[0], -1, -1);
    }

}
