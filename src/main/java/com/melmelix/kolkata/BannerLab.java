/*
 * Runs the Kolkata lab's scripted sequence as one static state machine that tick advances once per
 * step, keyed to a private clock. Using the monitors starts footage, a camera path with scripted
 * actors and timed captions; when it ends, a roar is scheduled, and a player later stepping onto
 * the stairway triggers a staged collapse that fades everyone to the landing below and then starts
 * the beast hunt. The *At fields hold absolute clock values, with -1 meaning not scheduled, and
 * the flag checks read the chapter flags that every present player shares. begin and end reset
 * this state, and restore and ensureLayout repair the blocks.
 */
package com.melmelix.kolkata;

import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastRole;
import com.melmelix.cinema.Fade;
import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.kolkata.hunt.HuntGround;
import com.melmelix.kolkata.plan.FacilityPlan;
import com.melmelix.story.ChapterProgress;
import com.melmelix.world.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * The Kolkata lab's scripted scenes: the monitor footage, the roar, the stairwell collapse
 * and the landing below, handing over to the beast hunt.
 */
@EventBusSubscriber(modid = "melmelix")
public final class BannerLab {

    /**
     * Prepended to every message key; tell and the device messages in use append only the short
     * suffix.
     */
    private static final String MESSAGE_PREFIX = "message.melmelix.kolkata.lab.";

    /** Number of log entries on the terminal. */
    public static final int LOG_ENTRIES = 7;

    // -------------------------------------------------------------- schedule

    static final int FOOT_LEN = 240;
    /**
     * Offsets in ticks from footageAt; footage matches them exactly in its switch, and FOOT_LEN
     * ends the sequence 50 ticks after the last cue at T_LOST.
     */
    static final int T_PICTURE = 25;
    static final int T_HUM = 60;
    static final int T_STRAIN = 110;
    static final int T_ALARM = 140;
    static final int T_FLASH = 185;
    static final int T_LOST = 190;

    /**
     * Counts tick calls since the last clearState; every scheduled field below is compared against
     * it.
     */
    private static int clock;

    /**
     * Empties ACTORS without discarding the entities, so begin and end call discardActors first or
     * the spawned actors would stay in the world untracked.
     */
    private static void clearState() {
        clock = 0;
        finishAt = -1;
        hintAt = -1;
        wakeAt = -1;
        collapseAt = -1;
        roarAt = -1;
        footageAt = -1;
        fallen = false;
        lightsOut = false;
        roared = false;
        ACTORS.clear();
        subject = null;
        DEBRIS.clear();
        DEBRIS_UNTIL.clear();
    }
    /**
     * Clock value when the footage began; it stays at 0 or more for as long as the footage runs.
     */
    private static int footageAt = -1;
    private static int roarAt = -1;
    /**
     * Set when a player steps onto the stairs and never cleared until clearState, so it also marks
     * that the collapse has happened.
     */
    private static int collapseAt = -1;
    private static int wakeAt = -1;
    private static int hintAt = -1;
    private static int finishAt = -1;

    /**
     * Set once, together with lightsOut, by roar; it gates both the roar's own scheduling and the
     * stair polling.
     */
    private static boolean roared;
    private static boolean lightsOut;
    private static boolean fallen;

    /** The footage's props. */
    private static final List<CastEntity> ACTORS = new ArrayList<>();
    /**
     * Also held in ACTORS; discardActors nulls it so the struggle loop in footage stops.
     */
    private static CastEntity subject;

    /** Falling rubble from the collapse, with the tick at which each piece is broken. */
    private static final List<FallingBlockEntity> DEBRIS = new ArrayList<>();
    /**
     * Index-aligned with DEBRIS: each expiry tick sits at the same index as its entity, so both
     * lists must always be added to and removed from together.
     */
    private static final List<Integer> DEBRIS_UNTIL = new ArrayList<>();

    /**
     * Static members only.
     */
    private BannerLab() {}

    // ----------------------------------------------------- queries for others

    /** Whether the roar has switched the lamps off. */
    static boolean lightsOut() {
        return lightsOut;
    }

    /** Whether a scripted scene is running. */
    static boolean busy() {
        // Stays true through the fade between the floor giving way and land, because fallen is
        // only set when the players arrive.
        return footageAt >= 0 || (collapseAt >= 0 && !fallen) || BeastHunt.active();
    }

    /** Whether the collapse has landed the players below. */
    static boolean fallen() {
        return fallen;
    }

    // -------------------------------------------------------------- mapping

    private static Vec3 plan(double px, double y, double z) {
        // Plan coordinates are world coordinates shifted only on x; for example plan(82.5, 41,
        // 0.5) gives the world point (6226.5, 41, 0.5).
        return new Vec3(6144.0 + px, y, z);
    }

    private static BlockPos planPos(int px, int y, int z) {
        // Block form of plan, with the same x shift.
        return new BlockPos(6144 + px, y, z);
    }

    /** x in the plan's terms. */
    private static double labX(Entity e) {
        // Inverse of plan on x, so the box tests below can use plan numbers.
        return e.getX() - 6144.0;
    }

    /** Whether the player stands in the office. */
    static boolean inOffice(ServerPlayer p) {
        double x = labX(p);
        // The office box spans plan x 118.5 to 130 and z -6 to 6, both bounds exclusive, within 3
        // blocks of y 36.
        return x > 118.5 && x < 130 && p.getZ() > -6 && p.getZ() < 6
                && Math.abs(p.getY() - 36.0) < 3;
    }

    /** On the stairway that collapses. */
    private static boolean onStairs(ServerPlayer p) {
        double x = labX(p);
        // Covers plan x 80 to 86.5, within 2.6 of the stair's z centre 0.5, at or above y 35.5;
        // tick polls this every 5 steps after the roar.
        return x >= 80 && x <= 86.5 && Math.abs(p.getZ() - 0.5) <= 2.6 && p.getY() >= 35.5;
    }

    /**
     * Respawn point: the hunt's if it has one, else the first landing spot once the collapse
     * has begun; null before that.
     */
    static Vec3 respawnSpot() {
        // The hunt's spot takes priority over anything the lab offers.
        Vec3 beast = BeastHunt.respawnSpot();
        if (beast != null) {
            return beast;
        }
        // Applies from the first tick of the collapse, before anyone has landed; each LANDING row
        // is read as x, z and yaw, with y fixed at 9 just as land uses.
        if (fallen || collapseAt >= 0) {
            double[] l = FacilityPlan.LANDING[0];
            return plan(l[0], 9.0, l[1]);
        }
        return null;
    }

    /**
     * Picks the hunt's yaw under the same test respawnSpot uses, otherwise the first landing's
     * yaw, even when respawnSpot itself would return null.
     */
    static float respawnYaw() {
        if (BeastHunt.respawnSpot() != null) {
            return BeastHunt.respawnYaw();
        }
        return (float) FacilityPlan.LANDING[0][2];
    }

    // ----------------------------------------------------------- flag checks

    /** The chapter flags every present player has in common. */
    private static long group(List<ServerPlayer> here) {
        // With nobody present no flag is shared; has then fails for every non-zero flag.
        if (here.isEmpty()) {
            return 0L;
        }
        // Starts with all bits set so the AND keeps only the bits every player has; for example
        // 0b110 and 0b011 leave 0b010.
        long f = -1L;
        for (ServerPlayer p : here) {
            f &= ChapterProgress.flags(p);
        }
        return f;
    }

    private static boolean has(long flags, long flag) {
        // True only if every bit of flag is set, so a multi-bit value needs all of its bits.
        return (flags & flag) == flag;
    }

    private static void tell(List<ServerPlayer> who, String key, ChatFormatting colour) {
        for (ServerPlayer p : who) {
            // The true argument shows the text on the action bar rather than in chat.
            p.displayClientMessage(Component.translatable(MESSAGE_PREFIX + key).withStyle(colour), true);
        }
    }

    private static void sound(ServerLevel level, Vec3 at, SoundEvent s, float volume, float pitch) {
        // A null player makes the level broadcast the sound at a fixed spot to everyone near it.
        level.playSound(null, at.x, at.y, at.z, s, SoundSource.AMBIENT, volume, pitch);
    }

    private static void hear(List<ServerPlayer> who, Holder<SoundEvent> s,
                             float volume, float pitch) {
        for (ServerPlayer p : who) {
            // Sent straight to each listed player at their own eye position, so only they hear it
            // and it stays with them wherever they stand; each packet gets its own random seed.
            p.connection.send(new ClientboundSoundPacket(s, SoundSource.AMBIENT, p.getX(), p.getEyeY(),
                    p.getZ(), volume, pitch, p.getRandom().nextLong()));
        }
    }

    // --------------------------------------------------- scene kit lifecycle

    /** Arriving in (or coming back to) Kolkata: fresh cast, fresh cameras, a whole lab. */
    static void begin(ServerLevel level) {
        // The order matters: the old cast is discarded before clearState drops the list, and
        // ensureLayout may rebuild the whole facility before restore repaints the collapse area.
        FacilityDread.end(level);
        discardActors();
        clearState();
        ensureLayout(level);
        restore(level);
        BeastHunt.begin(level);
    }

    /** Leaving: the lab is rebuilt and the players' screens are reset. */
    static void end(ServerLevel level) {
        // Feed mode 0 with an empty key clears each player's monitor overlay.
        FacilityDread.end(level);
        BeastHunt.end(level);
        discardActors();
        if (level != null) {
            for (ServerPlayer p : level.players()) {
                LabNetwork.feed(p, 0, "");
                // Read before clearState at the end of this method resets footageAt, so greyscale
                // is only undone for footage that was actually playing.
                if (footageAt >= 0) {
                    ScreenFx.greyscale(p, false);
                }
            }
            restore(level);
        }
        clearState();
    }

    // ----------------------------------------------------------- main timeline

    /** Schedules the office hint. */
    static void reachedDeep() {
        // Fires 70 steps later; tick shows it only on that exact clock value and only if the group
        // has not yet reached the office.
        hintAt = clock + 70;
    }

    /** Advances the lab's schedule by one step. */
    static void tick(ServerLevel level, List<ServerPlayer> here) {
        // The clock and the debris timers run even with nobody present, so rubble still expires on
        // schedule.
        clock++;
        tendDebris(level);
        if (here.isEmpty()) {
            return;
        }
        // Each group gate below passes only when every present player carries the flag.
        long g = group(here);

        if (clock == hintAt && !has(g, 2199023255552L)) {
            tell(here, "hint_office", ChatFormatting.GRAY);
        }
        // Checked every 10 steps; the first player found in the office marks the flag for
        // everyone, and the break keeps the message to once.
        if (clock % 10 == 0 && has(g, 72057594037927936L)
                && !has(g, 2199023255552L)) {
            for (ServerPlayer p : here) {
                if (inOffice(p)) {
                    KolkataTrip.markAll(2199023255552L);
                    tell(here, "office", ChatFormatting.DARK_AQUA);
                    break;
                }
            }
        }

        // Drive the footage: the camera's rail, the cast's cues, the captions.
        if (footageAt >= 0) {
            // t is the number of steps since the footage began; the first call after use sees t =
            // 1.
            footage(level, here, clock - footageAt);
        }
        // After the footage: the roar, and the collapse that follows it.
        if (!roared && roarAt < 0 && footageAt < 0
                && has(g, 8796093022208L)
                && !has(g, 35184372088832L)) {
            // Schedules the roar 60 steps out for a group whose shared flags show the footage done
            // while no roar is pending; when the footage ends this session it sets roarAt itself,
            // so this branch stays idle.
            roarAt = clock + 60;
        }
        // Exact match, so the roar fires only on the scheduled step.
        if (clock == roarAt) {
            roar(level, here);
        }
        if (roared && collapseAt < 0 && !fallen && clock % 5 == 0) {
            for (ServerPlayer p : here) {
                if (onStairs(p)) {
                    collapseAt = clock; // one step and the whole stair goes
                    break;
                }
            }
        }
        // Runs every step from t = 0 on the same step the stairs were hit; land sets fallen and
        // stops these calls.
        if (collapseAt >= 0 && !fallen) {
            collapse(level, here, clock - collapseAt);
        }
        // Exact match on the step land scheduled.
        if (clock == wakeAt) {
            wake(level, here);
        }
        if (clock == finishAt) {
            KolkataTrip.finishSoon(150);
        }

        // The hunt is advanced after the lab's own schedule on each step.
        BeastHunt.tick(level, here);
    }

    // ----------------------------------------------------------- terminals

    /**
     * Handles a lab device being used: kind 75 is the terminal with the logs, anything else
     * is the monitor array that plays the footage.
     */
    static void use(ServerPlayer p, int kind) {
        ServerLevel level = p.serverLevel();
        // Outside the Kolkata level, for non-members, or outside the facility stage, every device
        // shows only a dead screen.
        if (!Kolkata.isLevel(level) || !KolkataTrip.member(p) || !KolkataTrip.inFacilityStage()) {
            p.displayClientMessage(Component.translatable(MESSAGE_PREFIX + "dead_screen")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // Using any working device counts as reaching the office, for the whole group.
        if (!ChapterProgress.has(p, 2199023255552L)) {
            KolkataTrip.markAll(2199023255552L);
        }
        if (kind == 75) {
            // The terminal: open the log entries.
            level.playSound(null, p.getX(), p.getY(), p.getZ(),
                    LabSounds.TERMINAL.get(), SoundSource.BLOCKS, 0.7F, 1.0F);
            // The terminal works even during scenes, because the scene check below comes after it.
            LabNetwork.openLogs(p, LOG_ENTRIES);
            return;
        }
        // Since collapseAt stays set after the collapse, the monitors stay silent from then on.
        if (footageAt >= 0 || collapseAt >= 0) {
            return; // nothing to show while a scene runs
        }
        if (ChapterProgress.has(p, 8796093022208L)) {
            p.displayClientMessage(Component.translatable(MESSAGE_PREFIX + "monitors_static")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // The monitors stay locked until logsRead has marked the group.
        if (!ChapterProgress.has(p, 4398046511104L)) {
            p.displayClientMessage(Component.translatable(MESSAGE_PREFIX + "monitors_locked")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // The footage plays for every present player, not just the one who used the monitors.
        startFootage(level, KolkataTrip.present());
    }

    /** Reading all log entries unlocks the monitors for the whole group. */
    static void logsRead(ServerPlayer p, int entries) {
        // Only a complete read of all LOG_ENTRIES counts, and only for a member, in the level, who
        // lacks the flag tested here.
        if (entries < LOG_ENTRIES || !KolkataTrip.member(p) || !Kolkata.isLevel(p.level())
                || ChapterProgress.has(p, 4398046511104L)) {
            return;
        }
        // Marks every member at once and tells all present players.
        KolkataTrip.markAll(6597069766656L);
        tell(KolkataTrip.present(), "logs_read", ChatFormatting.DARK_AQUA);
    }

    // ------------------------------------------------------------ the footage

    private static Vec3 cam() {
        return plan(130.4, 41.2, 23.4); // high in the storage corner
    }

    private static Vec3 subjectAt() {
        return plan(125.5, 36.0, 18.5); // the table, seen from the camera
    }

    private static void startFootage(ServerLevel level, List<ServerPlayer> here) {
        if (here.isEmpty()) {
            return;
        }
        // Setting footageAt here makes tick call footage from the next step on, and it makes busy
        // true.
        footageAt = clock;
        discardActors();
        Vec3 s = subjectAt();
        Vec3 c = cam();
        // The subject is turned to face the camera.
        float toCam = KolkataTrip.yaw(s, c);

        // The test subject on the table.
        subject = actor(level, CastRole.KOLKATA_BANNER, 0, s, toCam, "");
        // The lab staff work on around him.
        int v = 0;
        // Each DOCTORS row is read as x, y, z and yaw; scientists facing exactly yaw 90 get the
        // typing pose, and variants count up from 0.
        for (double[] d : FacilityPlan.DOCTORS) {
            actor(level, CastRole.KOLKATA_SCIENTIST, v++,
                    plan(d[0], d[1], d[2]), (float) d[3], d[3] == 90.0 ? "typing" : "");
        }

        // The camera aims 1.3 blocks above the subject, and the push-in point lies 1.8 blocks from
        // the camera toward that aim.
        Vec3 look = s.add(0, 1.3, 0);
        Vec3 in = c.add(look.subtract(c).normalize().scale(1.8));
        float yaw = KolkataTrip.yaw(c, look);
        float pitch = KolkataTrip.pitch(c, look);
        // The last numbers of the keys add to 0 + 110 + 55 + 20 + 55 = 240, matching FOOT_LEN; the
        // yaw swings from -4 to +3, settles at +0.5, then moves in and holds.
        SceneCam.Path path = new SceneCam.Path(List.of(
                new SceneCam.Key(c, yaw - 4, pitch, 0),
                new SceneCam.Key(c, yaw + 3, pitch + 1, 110),
                new SceneCam.Key(c, yaw + 0.5F, pitch, 55),
                new SceneCam.Key(in, KolkataTrip.yaw(in, look), KolkataTrip.pitch(in, look), 20),
                new SceneCam.Key(in, KolkataTrip.yaw(in, look), KolkataTrip.pitch(in, look), 55)
        ), -1, false, false);
        SceneCam.play(here, path);
        for (ServerPlayer p : here) {
            ScreenFx.greyscale(p, true);
            LabNetwork.feed(p, 1, "");
        }
        hear(here, LabSounds.STATIC, 0.7F, 1.0F);
    }

    private static CastEntity actor(ServerLevel level, CastRole role, int variant, Vec3 at,
                                    float yaw, String pose) {
        // The entity is tracked both by KolkataTrip and in ACTORS, and tagged so it can be picked
        // out as footage cast.
        CastEntity e = CastEntity.spawn(level, role, variant, at.x, at.y, at.z, yaw);
        e.addTag(KolkataTrip.tag());
        e.addTag("melmelix_kolkata_footage");
        e.setActor(true);
        e.setPoseKey(pose);
        level.addFreshEntity(e);
        KolkataTrip.track(e);
        ACTORS.add(e);
        return e;
    }

    /**
     * All three rotations are set so the head and body do not lag the turn.
     */
    private static void face(CastEntity e, float yaw) {
        e.setYRot(yaw);
        e.setYHeadRot(yaw);
        e.setYBodyRot(yaw);
    }

    private static void footage(ServerLevel level, List<ServerPlayer> here, int t) {
        Vec3 s = subjectAt();
        // Cues fire on exact values of t, so each happens once.
        switch (t) {
            case T_PICTURE -> caption(here, "1");
            case 40 -> {
                if (subject != null) {
                    subject.setPoseKey("clamped");
                }
            }
            case T_HUM -> {
                caption(here, "2");
                hear(here, LabSounds.HUM, 0.6F, 1.0F);
            }
            case T_STRAIN -> {
                caption(here, "3");
            }
            case T_ALARM -> {
                caption(here, "4");
                hear(here, LabSounds.ALARM, 0.55F, 1.0F);
                // The staff stop what they are doing and turn to the subject.
                for (CastEntity e : ACTORS) {
                    if (e != subject && !e.isRemoved()) {
                        e.setPoseKey("");
                        face(e, KolkataTrip.yaw(e.position(), s));
                    }
                }
            }
            case T_FLASH -> {
                for (ServerPlayer p : here) {
                    ScreenFx.flash(p, 0xC8FFB0, 14);
                    ScreenFx.shake(p, 16, 0.5F);
                }
                level.sendParticles(ParticleTypes.FLASH, s.x, s.y + 1.2, s.z, 2, 0.10, 0.3, 0.10, 0.0);
                level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, s.x, s.y + 1.0, s.z, 1, 0, 0, 0, 0);
                level.sendParticles(ParticleTypes.GLOW, s.x, s.y + 1.0, s.z, 60, 1.6, 1.2, 1.6, 0.25);
                BlockState glass = Blocks.GLASS.defaultBlockState();
                // Only break particles over plan x 123 to 127, on z 16 and 20 and y 36 to 39,
                // which makes 40 events; no block is changed.
                for (int x = 123; x <= 127; x++) {
                    for (int z = 16; z <= 20; z += 4) {
                        for (int y = 0; y <= 3; y++) {
                            // 2001: block-break particles
                            level.levelEvent(2001, planPos(x, 36 + y, z),
                                    Block.getId(glass));
                        }
                    }
                }
                hear(here, LabSounds.BLAST, 0.9F, 1.0F);
            }
            case T_LOST -> {
                for (ServerPlayer p : here) {
                    LabNetwork.feed(p, 2, "");
                }
                hear(here, LabSounds.STATIC, 0.8F, 0.9F);
                // The cast goes 50 steps before the end; subject becomes null, which ends the
                // struggle loop.
                discardActors();
            }
        }
        // The subject struggles, faster once the alarm sounds.
        if (subject != null && !subject.isRemoved() && t > T_STRAIN && t < T_FLASH) {
            int every = t > T_ALARM ? 3 : 6;
            if (t % every == 0) {
                subject.setPoseKey("clamped".equals(subject.poseKey()) ? "" : "clamped");
                face(subject, KolkataTrip.yaw(s, cam()) + (t % (2 * every) == 0 ? 25 : -25));
            }
        }
        // Resetting footageAt ends both the footage calls and busy's footage test; because roarAt
        // is set here, tick's own roar scheduling does not fire a second time.
        if (t >= FOOT_LEN) {
            footageAt = -1;
            discardActors();
            for (ServerPlayer p : here) {
                ScreenFx.greyscale(p, false);
                LabNetwork.feed(p, 0, "");
            }
            KolkataTrip.markAll(15393162788864L);
            roarAt = clock + 30; // a breath, then the roar
        }
    }

    /**
     * Mode 1 keeps the monitor view and swaps in caption n.
     */
    private static void caption(List<ServerPlayer> here, String n) {
        for (ServerPlayer p : here) {
            LabNetwork.feed(p, 1, "feed.melmelix.banner." + n);
        }
    }

    /**
     * Skips null and already-removed entries, then clears the list so that no entity is discarded
     * twice.
     */
    private static void discardActors() {
        for (CastEntity e : ACTORS) {
            if (e != null && !e.isRemoved()) {
                e.discard();
            }
        }
        ACTORS.clear();
        subject = null;
    }

    // -------------------------------------------------------------- the roar

    private static void roar(ServerLevel level, List<ServerPlayer> here) {
        // lightsOut is exposed to other classes through lightsOut(), and roared enables tick's
        // polling of the stairs.
        roared = true;
        lightsOut = true;
        KolkataTrip.lampsOff(level);
        FacilityDread.escape(level, here);
        for (ServerPlayer p : here) {
            // The roar comes from a fixed point, played 20 blocks off in its direction.
            Vec3 dir = plan(60.0, 41.0, -10.0).subtract(p.position()).normalize().scale(20);
            // Only the horizontal part of dir is used and y is fixed 2 above the player, so a
            // player well below or above the point hears it less than 20 blocks to the side.
            p.connection.send(new ClientboundSoundPacket(LabSounds.ROAR, SoundSource.HOSTILE,
                    p.getX() + dir.x, p.getY() + 2, p.getZ() + dir.z, 1.4F, 0.9F, p.getRandom().nextLong()));
            ScreenFx.shake(p, 60, 0.45F);
        }
        tell(here, "roar", ChatFormatting.RED);
    }

    // ---------------------------------------------------------- the collapse

    private static void collapse(ServerLevel level, List<ServerPlayer> here, int t) {
        // In world terms this is x 6226.5, the top of the stairway.
        Vec3 stair = plan(82.5, 41.0, 0.5);
        if (t == 0) {
            KolkataTrip.markAll(17592186044416L);
            sound(level, stair, LabSounds.RUMBLE.get(), 2.0F, 1.0F);
            for (ServerPlayer p : here) {
                ScreenFx.shake(p, 40, 0.35F);
            }
            level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, stair.x - 3, 44.8,
                    stair.z, 12, 1.5, 0.1, 1.2, 0.01);
            tell(here, "rumble", ChatFormatting.GOLD);
        }
        // Roof blocks over plan x 77 to 80 fall with 80% chance each; pieces over x up to 79 with
        // no player below live 200 steps, while the rest are broken after 14.
        if (t == 12) {
            // Ceiling first: the stairwell roof turns to falling rubble.
            for (int x = 77; x <= 80; x++) {
                for (int z = -2; z <= 2; z++) {
                    BlockPos top = planPos(x, 45, z);
                    BlockState s = level.getBlockState(top);
                    if (!s.isAir() && !s.is(Blocks.LIGHT) && level.getRandom().nextFloat() < 0.8F) {
                        drop(level, top, s, x <= 79 && !occupied(level, x, z) ? -1 : 14);
                    }
                }
            }
            sound(level, plan(78.5, 43.0, 0.5), LabSounds.CRUMBLE.get(), 2.0F, 0.9F);
            for (ServerPlayer p : here) {
                ScreenFx.shake(p, 30, 0.7F);
            }
        }
        // Columns where a player stands are skipped so nobody is sealed in; only air and
        // decorative or light blocks become rubble, and only clients are updated.
        if (t == 30) {
            // Fill the stairwell mouth with rubble where nobody stands.
            for (int x = 77; x <= 79; x++) {
                for (int z = -2; z <= 2; z++) {
                    if (occupied(level, x, z)) {
                        continue;
                    }
                    for (int y = 41; y <= 45; y++) {
                        BlockPos pos = planPos(x, y, z);
                        BlockState s = level.getBlockState(pos);
                        if (s.isAir() || s.getBlock() instanceof KolkataPropBlock
                                || s.getBlock() instanceof GhostBlock || s.getBlock() instanceof StripLampBlock
                                || s.is(Blocks.LIGHT) || s.getBlock() instanceof DecalBlock) {
                            level.setBlock(pos, rubble(level), Block.UPDATE_CLIENTS);
                        }
                    }
                }
            }
        }
        // The stair surface drops one block per x from 39 at x 81 to 35 at x 85, then stays at 35
        // up to x 90; for example at x 83 the surface is 37, props are cleared from 38 to 44, y 20
        // to 36 become air, and the block at 37 falls.
        if (t == 40) {
            // The stair and the floor below it give way: props are cleared, everything under
            // the surface is carved out and the surface block falls.
            for (int x = 81; x <= 90; x++) {
                for (int z = -2; z <= 2; z++) {
                    int surf = x <= 85 ? 40 - (x - 80) : 35;
                    for (int y = surf + 1; y <= 44; y++) {
                        BlockPos pos = planPos(x, y, z);
                        Block b = level.getBlockState(pos).getBlock();
                        if (b instanceof KolkataPropBlock || b instanceof GhostBlock
                                || b instanceof DecalBlock || b == Blocks.LIGHT) {
                            level.setBlock(pos, Blocks.AIR.defaultBlockState(),
                                    Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                        }
                    }
                    for (int y = 20; y < surf; y++) {
                        level.setBlock(planPos(x, y, z), Blocks.AIR.defaultBlockState(),
                                Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                    }
                    BlockPos top = planPos(x, surf, z);
                    BlockState s = level.getBlockState(top);
                    if (!s.isAir() && !s.is(Blocks.LIGHT)) {
                        drop(level, top, s, -1);
                    }
                }
            }
            sound(level, stair, SoundEvents.GENERIC_EXPLODE.value(), 2.5F, 0.5F);
            sound(level, stair, LabSounds.CRUMBLE.get(), 2.5F, 0.7F);
            for (ServerPlayer p : here) {
                ScreenFx.shake(p, 30, 1.0F);
            }
            tell(here, "floor", ChatFormatting.RED);
        }
        // The list is copied so the fade's callback lands exactly the players present on this
        // step.
        if (t == 52) {
            // Fade out, then move everyone to the landing below.
            List<ServerPlayer> group = new ArrayList<>(here);
            ServerLevel lvl = level;
            Fade.fade(group, 6, 50, 70, 0, () -> land(lvl, group));
        }
    }

    private static void land(ServerLevel level, List<ServerPlayer> group) {
        // Set first, so collapse is no longer called from tick.
        fallen = true;
        FacilityDread.escapeOver(group);
        int i = 0;
        for (ServerPlayer p : group) {
            // Skipped players do not use up a landing spot, since i only counts players actually
            // placed.
            if (p.hasDisconnected() || !Kolkata.isLevel(p.level())) {
                continue;
            }
            // Spots are handed out in turn and wrap around when there are more players than rows.
            double[] l = FacilityPlan.LANDING[i++ % FacilityPlan.LANDING.length];
            KolkataTrip.put(p, level, plan(l[0], 9.0, l[1]), (float) l[2], -35);
            // The fall leaves them blinded, dizzy and slowed.
            p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 70, 0, false, false));
            p.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 180, 0, false, false));
            p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 160, 1, false, false));
        }
        hear(group, LabSounds.RING, 0.8F, 1.0F);
        Fade.holdThrough(group, 40);
        // Measured from the clock at the moment the fade's callback runs.
        wakeAt = clock + 45;
    }

    /** The players come to below, and the beast hunt starts. */
    private static void wake(ServerLevel level, List<ServerPlayer> here) {
        // Marks the whole group before the hunt is told the players are awake.
        KolkataTrip.markAll(52776558133248L);
        tell(here, "woke", ChatFormatting.DARK_GREEN);
        BeastHunt.woke(level);
    }

    // ---------------------------------------------------------------- debris

    private static void drop(ServerLevel level, BlockPos pos, BlockState s, int life) {
        // The falling entity replaces the block; disableDrop stops it leaving an item when it
        // breaks, and its sideways drift is random within ±0.04 per step.
        FallingBlockEntity f = FallingBlockEntity.fall(level, pos, s);
        f.disableDrop();
        f.setDeltaMovement((level.getRandom().nextDouble() - 0.5) * 0.08, -0.05,
                (level.getRandom().nextDouble() - 0.5) * 0.08);
        // Forces the new velocity to be sent to clients.
        f.hurtMarked = true;
        DEBRIS.add(f);
        // A life of 0 or less means the default of 200 steps.
        DEBRIS_UNTIL.add(life > 0 ? clock + life : clock + 200);
    }

    /** Forgets landed debris and breaks falling pieces whose time is up. */
    private static void tendDebris(ServerLevel level) {
        // Walking backwards lets entries be removed by index without skipping the next one.
        for (int i = DEBRIS.size() - 1; i >= 0; i--) {
            FallingBlockEntity f = DEBRIS.get(i);
            // Landed or otherwise gone pieces are simply forgotten, with no effect.
            if (!f.isAlive()) {
                DEBRIS.remove(i);
                DEBRIS_UNTIL.remove(i);
            } else if (clock >= DEBRIS_UNTIL.get(i)) {
                // 2001: block-break particles
                level.levelEvent(2001, f.blockPosition(), Block.getId(f.getBlockState()));
                f.discard();
                DEBRIS.remove(i);
                DEBRIS_UNTIL.remove(i);
            }
        }
    }

    /**
     * Tests one block column in plan coordinates from y 41 to 46 for any player.
     */
    private static boolean occupied(ServerLevel level, int x, int z) {
        AABB box = new AABB(6144 + x, 41.0, z,
                6144 + x + 1, 46.0, z + 1);
        return !level.getEntitiesOfClass(ServerPlayer.class, box).isEmpty();
    }

    private static BlockState rubble(ServerLevel level) {
        float r = level.getRandom().nextFloat();
        // The weights are 45% cobbled deepslate, 25% gravel, 20% cracked bricks and 10% grey
        // concrete.
        return r < 0.45F ? Blocks.COBBLED_DEEPSLATE.defaultBlockState()
                : r < 0.70F ? Blocks.GRAVEL.defaultBlockState()
                : r < 0.90F ? Blocks.CRACKED_DEEPSLATE_BRICKS.defaultBlockState()
                : Blocks.GRAY_CONCRETE.defaultBlockState();
    }

    // --------------------------------------------------------------- restore

    /** Rebuild the collapse area - debris swept first, then the plan painted back over the ruin. */
    static void restore(ServerLevel level) {
        // Does nothing if the Kolkata realm is not registered, so the DEBRIS lists are kept too.
        Realm realm = Realm.of(Kolkata.KEY);
        if (realm == null) {
            return;
        }
        // Sweep the debris field (stair column + landing below).
        final int x0 = 6218, x1 = 6236, z = 4;
        AABB box = new AABB(x0, 8.0, -z, x1 + 1, 47.0, z + 1);
        for (Entity e : level.getEntitiesOfClass(Entity.class,
                box, e -> e instanceof FallingBlockEntity || e instanceof ItemEntity)) {
            // Every falling block and item in the box is removed, including debris not yet
            // expired, so the lists are cleared to match.
            e.discard();
        }
        DEBRIS.clear();
        DEBRIS_UNTIL.clear();
        realm.rebuild(level, x0, 8, -z, x1, 46, z, false);
    }

    // ----------------------------------------------------------------- seed

    /**
     * Makes sure the hunt ground and facility details are in place, and rebuilds the whole
     * facility when a sample block no longer matches the plan.
     */
    static void ensureLayout(ServerLevel level) {
        // The sub-areas are checked first; the full rebuild below happens only when the sample
        // block differs.
        HuntGround.ensureLayout(level);
        FacilityMood.ensure(level);
        FacilityHeights.ensure(level);
        // The sample sits at plan (129, 36, -1), world x 6273.
        BlockPos marker = planPos(129, 36, -1);
        BlockState want = KolkataPalette.state(FacilityPlan.at(marker.getX(), marker.getY(), marker.getZ()));
        // Loads the chunk so the block read below is the real one.
        level.getChunk(marker);
        // Block states are shared instances in Minecraft, so comparing references with != is
        // enough; when the plan has no state there, no check is made.
        if (want != null && level.getBlockState(marker) != want) {
            Realm realm = Realm.of(Kolkata.KEY);
            if (realm == null) {
                return;
            }
            KolkataTrip.LOG.info("Infinity Bound: Kolkata's facility predates round 70; rebuilding it");
            // Rebuilds world x 6141 to 6278, y 4 to 72 and z -38 to 38, without the quiet-return
            // path of restore beyond the realm check.
            realm.rebuild(level, 6141, 4, -38, 6278, 72, 38, false);
        }
    }

    /**
     * Static state outlives a stopped server within the same JVM, so it is dropped here; entities
     * are not discarded because their world has stopped.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        ACTORS.clear();
        clearState();
    }
}
