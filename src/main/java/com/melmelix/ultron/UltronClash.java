package com.melmelix.ultron;

import com.melmelix.bossfight.Cutscenes;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.flight.Flight;
import com.melmelix.gamma.GammaForm;
import com.melmelix.ironman.hulkbuster.HulkbusterFlight;
import com.melmelix.ironman.suitfx.flight.SuitFlight;
import com.melmelix.power.PowerBeam;
import com.melmelix.storm.LightningMode;
import com.melmelix.storm.StormArts;
import com.melmelix.storm.Weapon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerTickRateManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Clash minigame between a boss and a single player: mash, deflect, collide, dodge/counter,
 * escape, cage and struggle holds. The boss side is reached only through {@link Clasher},
 * so any boss can host a clash. Other fighters can be kept busy by a {@link PinProvider}
 * while the clash runs.
 */
public final class UltronClash {

    // ===== what kind of hold =====
    public static final int NONE = 0;
    public static final int MASH = 1;      // fill the meter by attacking
    public static final int DEFLECT = 2;   // timed block of her beam
    public static final int COLLIDE = 3;   // flyer intercept
    public static final int DODGE = 4;     // timed sidestep of her charge
    public static final int COUNTER = 5;   // strike back after a dodge
    public static final int ESCAPE = 6;    // break out of her grab
    public static final int CAGE = 7;      // break out of the cage
    public static final int STRUGGLE = 8;  // strength meter vs her grip

    // ===== why the clash opened =====
    public static final int CAUSE_BLOW = 0;    // plain strike
    public static final int CAUSE_CHARGE = 1;  // she charged you
    public static final int CAUSE_BEAM = 2;    // she fired
    public static final int CAUSE_GRAB = 3;    // she grabbed you
    public static final int CAUSE_CAGE = 4;    // she caged you
    public static final int CAUSE_STRUGGLE = 5; // she went for the grapple

    // ===== player category =====
    public static final int CAT_STANDARD = 0;
    public static final int CAT_HULK = 1;
    public static final int CAT_THOR = 2;
    public static final int CAT_FLYER = 3;

    // ===== input keys, client -> server =====
    public static final int KEY_ATTACK = 0;
    public static final int KEY_JUMP = 1;
    public static final int KEY_SNEAK = 2;
    public static final int KEY_USE = 3;

    // ===== outcomes =====
    public static final int WIN = 1;
    public static final int PARTIAL = 2;  // neither side won outright
    public static final int FAIL = 0;     // she won

    // ===== the beat a hold stands on, shared with every client surface =====
    public static final int B_NONE = 0;
    public static final int B_APPROACH = 1;  // closing in
    public static final int B_LOCK = 2;      // the lock flash
    public static final int B_STRUGGLE = 3;  // the hold itself
    public static final int B_SURGE = 4;     // she heaves
    public static final int B_STAGGER = 5;   // the hold ended
    public static final int B_BREAK = 6;     // out - terminal

    static final int APPROACH = 10;  // ticks she spends closing in before the lock
    static final int SURGE = 7;      // ticks a surge lasts
    static final int SURGE_EVERY = 26; // base ticks between surges
    static final float SLOW_RATE = 7.0F; // tick rate during slow-motion

    // slow-motion is a global tick-rate edit, held by one clash at a time
    private static long slowUntil;
    private static boolean slowed;
    // each player can be in at most one clash; this maps them to it
    private static final Map<UUID, UltronClash> BY_PLAYER = new HashMap<>();
    private final Clasher boss;

    /** What a boss provides to host a clash. */
    public interface Clasher {
        Mob clashMob();
        Vec3 clashChest();
        /** called whenever the beat changes or the meter is pushed */
        void clashBeat(int hold, int beat, float meter);
        /** her beam on/off and where it points */
        void clashBeam(boolean on, float yaw, float pitch);
        /** the hold ended with the given result */
        void clashResult(@Nullable ServerPlayer target, int hold, int result);
        /** scales how fast the meter drains in MASH and STRUGGLE */
        default float clashPressure() { return 1.0F; }
        /** every player in the fight; by default all living non-spectators within 48 blocks */
        default List<ServerPlayer> clashFighters() {
            List<ServerPlayer> out = new ArrayList<>();
            Mob m = clashMob();
            // Only the server level has players to list. On another level the list is empty.
            for (ServerPlayer p : m.level() instanceof ServerLevel l ? l.players() : List.<ServerPlayer>of())
                if (p.distanceToSqr(m) < 48 * 48 && p.isAlive() && !p.isSpectator()) out.add(p);
            return out;
        }
        /** the contact point between her and the player */
        default Vec3 clashContact(ServerPlayer p) {
            // The contact point is halfway between her chest and 1.2 blocks above the player's
            // feet.
            return clashChest().lerp(p.position().add(0, 1.2, 0), 0.5);
        }
        /** her size relative to a human; widens the MASH stand-off distance */
        default float clashScale() { return 1f; }
        /** called each tick while an ESCAPE hold has the player */
        default void clashHold(ServerPlayer p) {}
        /** the held player is gone - release the grip */
        default void clashRelease() {}
    }

    // ===== the pin: keeps the other fighters busy while the clash runs =====
    public interface PinProvider {
        /** the clash opened; `others` are the fighters besides the clashing player,
         *  `at` is the contact point */
        void start(ServerLevel level, List<ServerPlayer> others, Vec3 at);
        /** per clash tick; `t` = ticks since start */
        void tick(ServerLevel level, int t);
        /** the clash ended (`resolved`) or was cancelled */
        void end(ServerLevel level, boolean resolved);
    }

    /** Standard pin: one minion per other fighter, which shoves them away from the contact
     *  point and periodically grabs and slows them. */
    public static class Pins implements PinProvider {
        /** spawns the minion for a fighter; removal is left to the remover */
        public interface Spawner { @Nullable Mob spawn(ServerLevel level, ServerPlayer target, Vec3 pos); }
        public interface Remover { void remove(ServerLevel level, Mob m, boolean resolved); }

        public static final int HOLD = 12, GAP = 34, PUSH_CD = 20;
        public static final double LEASH = 6.0;
        public static final float MERCY = 0.3F;

        public static void dissolve(ServerLevel level, Mob m, boolean resolved) {
            // Only a live minion gets the effect and is discarded. Dead ones are left as they are.
            if (!m.isAlive()) return;
            UltronFx.send(level, 0, m.position().add(0, m.getBbHeight() * 0.5, 0), new Vec3(0, -1, 0), 0.9F, 10, 0);
            m.discard();
        }

        private final Spawner spawner;
        private final Remover remover;
        private final List<Hold> holds = new ArrayList<>();
        private Vec3 at = Vec3.ZERO;

        public Pins(Spawner spawner, Remover remover) { this.spawner = spawner; this.remover = remover; }

        private static final class Hold {
            final ServerPlayer p; final Mob m; int holdT; int gap = 16; int pushCd;
            Hold(ServerPlayer p, Mob m) { this.p = p; this.m = m; }
        }

        @Override public void start(ServerLevel level, List<ServerPlayer> others, Vec3 at) {
            this.at = at;
            for (ServerPlayer p : others) {
                // spawn the minion between the player and the contact point
                Vec3 toward = at.subtract(p.position()).multiply(1, 0, 1);
                // A player standing on the contact point gets a fixed +x direction instead of a
                // zero-length normalize.
                toward = toward.lengthSqr() < 1e-3 ? new Vec3(1, 0, 0) : toward.normalize();
                Vec3 near = p.position().add(toward.scale(2.5));
                Mob m = spawner.spawn(level, p, near);
                if (m == null) continue;
                holds.add(new Hold(p, m));
                UltronNetwork.send(p, new UltronNetwork.Sys(Component.translatable("message.melmelix.ultron_prime.pinned"), 70, 0xFFB070, false));
                UltronFx.send(level, 1, m.position().add(0, m.getBbHeight() * 0.5, 0), Vec3.ZERO, 1.8F, 10, 0);
                level.playSound(null, m.getX(), m.getY(), m.getZ(), UltronRegistry.PHASE_STRAFE.get(), SoundSource.HOSTILE, 1.6F, 0.8F);
            }
        }

        @Override public void tick(ServerLevel level, int t) {
            for (Hold h : holds) {
                ServerPlayer p = h.p;
                // Entries whose player or minion is gone are skipped but kept, so end() still
                // hands every minion to the remover.
                if (!p.isAlive() || p.level() != level || !h.m.isAlive()) continue;
                h.pushCd = Math.max(0, h.pushCd - 1); h.gap = Math.max(0, h.gap - 1);
                // shove the player back out when they come near the contact point
                Vec3 off = p.position().subtract(at).multiply(1, 0, 1);
                // The shove applies within 6 blocks (36 = 6²) and then waits PUSH_CD ticks before
                // it can apply again.
                if (off.lengthSqr() < 36 && h.pushCd <= 0) {
                    h.pushCd = PUSH_CD;
                    Vec3 d = off.lengthSqr() < 1e-3 ? new Vec3(1, 0, 0) : off.normalize();
                    p.setDeltaMovement(d.x * 0.95, 0.35, d.z * 0.95); p.hurtMarked = true;
                    UltronFx.send(level, 5, p.position().add(0, 1, 0).subtract(d.scale(0.8)), d, 1.3F, 8, 0);
                    level.playSound(null, p.getX(), p.getY(), p.getZ(), UltronRegistry.SHIELD_HIT.get(), SoundSource.HOSTILE, 1.2F, 1.2F);
                }
                // the minion follows the player when it falls behind
                if (h.m.distanceToSqr(p) > 7 * 7) h.m.getNavigation().moveTo(p, 1.3);
                boolean mercy = p.getHealth() < p.getMaxHealth() * MERCY;
                if (h.holdT > 0) {
                    h.holdT--;
                    // the grab breaks when the minion is hit, the player is low or out of reach
                    if (h.m.hurtTime > 0 || mercy || h.m.distanceToSqr(p) > 4.5 * 4.5) {
                        h.holdT = 0; Vec3 back = h.m.position().subtract(p.position()).multiply(1, 0, 1);
                        back = back.lengthSqr() < 1e-3 ? new Vec3(1, 0, 0) : back.normalize();
                        h.m.setDeltaMovement(back.x * 0.8, 0.3, back.z * 0.8); h.m.hurtMarked = true;
                    } else {
                        // While grabbed, the player keeps 15% of their horizontal speed. Vertical
                        // speed is untouched.
                        p.setDeltaMovement(p.getDeltaMovement().multiply(0.15, 1, 0.15));
                        p.hurtMarked = true;
                        if (h.holdT % 4 == 0) UltronFx.send(level, 6, h.m.position().add(0, h.m.getBbHeight() * 0.6, 0), p.position().add(0, 1, 0), 0.12F, 5, 0);
                    }
                    // After any grab ends, GAP ticks pass before the next one. The first grab
                    // waits the initial gap of 16.
                    if (h.holdT == 0) h.gap = GAP;
                } else if (h.gap <= 0 && !mercy && h.m.distanceToSqr(p) < 3.2 * 3.2) {
                    h.holdT = HOLD;
                    level.playSound(null, p.getX(), p.getY(), p.getZ(), UltronRegistry.CAGE.get(), SoundSource.HOSTILE, 1.0F, 1.6F);
                }
            }
        }

        @Override public void end(ServerLevel level, boolean resolved) {
            for (Hold h : holds) remover.remove(level, h.m, resolved);
            holds.clear();
        }
    }

    // ===== instance state =====
    private int kind, ticks, total, open, close;
    private float meter;
    private UUID who;
    static final int LOCK = 7; // ticks the lock holds before the MASH struggle opens
    private int pinT;
    private Vec3 pin = Vec3.ZERO, from = Vec3.ZERO, meet = Vec3.ZERO;
    @Nullable private PinProvider pins;
    private int beat, beatT, intro, surgeAt;

    public UltronClash(Clasher boss) { this.boss = boss; }

    public boolean active() { return kind != NONE; }
    /** bodies freeze during every hold except the cage */
    public boolean freezes() { return kind != NONE && kind != CAGE; }
    public int kind() { return kind; }
    public int beat() { return beat; }
    public float meter() { return meter; }

    public static boolean busy(UUID player) { return BY_PLAYER.containsKey(player); }
    /** routes a client key press to the clash the player is in */
    public static void route(ServerPlayer p, int key) {
        UltronClash c = BY_PLAYER.get(p.getUUID());
        if (c != null) c.input(p, key);
    }
    public static int category(@Nullable Entity e) {
        if (e instanceof Player p) {
            if (GammaForm.active(p)) return CAT_HULK;
            if (StormArts.holds(p, Weapon.MJOLNIR) || StormArts.holds(p, Weapon.STORMBREAKER)
                    || LightningMode.isOn(p)) return CAT_THOR;
            // any kind of flight counts as a flyer
            if (Flight.isFlying(p)
                    || SuitFlight.flying(p)
                    || HulkbusterFlight.flying(p)
                    || p.getAbilities().flying || p.isFallFlying()) return CAT_FLYER;
        }
        return CAT_STANDARD;
    }

    @Nullable
    private ServerPlayer player(ServerLevel level) {
        return who == null ? null : level.getServer().getPlayerList().getPlayer(who);
    }

    private Mob mob() { return boss.clashMob(); }

    private void sound(SoundEvent s, float vol, float pitch) {
        Mob m = mob();
        m.level().playSound(null, m.getX(), m.getY() + 1.5, m.getZ(), s,
                SoundSource.HOSTILE, vol, pitch);
    }

    private void face(Vec3 at, float max) {
        Mob m = mob();
        // Yaw follows the game's convention, where atan2 of z and x is offset by −90°. Turning is
        // limited to max degrees per call.
        float want = (float) (Mth.atan2(at.z - m.getZ(), at.x - m.getX()) * Mth.RAD_TO_DEG) - 90.0F;
        float yaw = Mth.approachDegrees(m.getYRot(), want, max);
        m.setYRot(yaw); m.yBodyRot = yaw; m.yHeadRot = yaw;
    }

    /** Start a hold against a player; the cause and the player's category pick the kind. */
    boolean begin(ServerLevel level, LivingEntity intruder, int cause, @Nullable PinProvider pins) {
        if (!(intruder instanceof ServerPlayer p)) return false;
        int cat = category(p);
        int k;
        switch (cause) {
            case CAUSE_CHARGE -> k = cat == CAT_HULK ? MASH : cat == CAT_FLYER ? COLLIDE : DODGE;
            case CAUSE_BEAM -> k = DEFLECT;
            case CAUSE_GRAB -> k = ESCAPE;
            case CAUSE_STRUGGLE -> k = STRUGGLE;
            case CAUSE_CAGE -> k = CAGE;
            default -> k = cat == CAT_HULK ? MASH : DODGE;
        }
        return start(level, p, k, pins);
    }

    public boolean start(ServerLevel level, ServerPlayer p, int kind, @Nullable PinProvider pins) {
        // one hold per boss and one per player
        if (active() || busy(p.getUUID()) || !p.isAlive() || p.isSpectator() || p.isCreative()
                || Cutscenes.isHeld(p)) return false;
        this.who = p.getUUID();
        // The player is mapped before the kind is set, so a failed start has to remove them again
        // (see default).
        BY_PLAYER.put(this.who, this);
        this.ticks = 0; this.meter = 0; this.pin = p.position(); this.from = mob().position(); this.intro = 0; this.beat = 0;
        switch (kind) {
            case MASH -> { set(MASH, 80, 0, 80, 0.40F);
                // she stops just short of the player, on her own side
                Vec3 d2 = from.subtract(p.position()).multiply(1, 0, 1);
                // If she starts on top of the player, her own side is taken from the player's
                // flattened look direction instead.
                d2 = d2.lengthSqr() < 1e-3 ? Vec3.directionFromRotation(0, p.getYRot()) : d2.normalize();
                // the stand-off distance grows with her scale
                meet = p.position().add(d2.scale(2.4 * Math.max(0.6F, boss.clashScale())));
                intro = LOCK + APPROACH; }
            case DEFLECT -> set(DEFLECT, 40, 22, 32, 0);
            case COLLIDE -> set(COLLIDE, 36, 18, 28, 0);
            // A COUNTER requested directly starts as a DODGE, because a counter only opens after a
            // successful sidestep.
            case DODGE, COUNTER -> set(DODGE, 30, 12, 24, 0);
            case ESCAPE -> set(ESCAPE, 38, 0, 38, 0.25F);
            case CAGE -> set(CAGE, 110, 0, 110, 0.0F);
            case STRUGGLE -> { set(STRUGGLE, 90, 0, 90, 0.45F);
                intro = 11;
                sound(UltronRegistry.STRUGGLE.get(), 2.6F, 1.0F); }
            // Unknown kinds undo the map entry made above, so the player is not left busy. The
            // fields reset above stay reset.
            default -> { BY_PLAYER.remove(who); who = null; return false; }
        }
        surgeAt = 36; // tick of the first surge
        // Every fighter learns about the cage and its length. Other holds give only the clashing
        // player the start shake.
        if (kind == CAGE) {
            for (ServerPlayer q : boss.clashFighters())
                UltronNetwork.send(q, new UltronNetwork.Cage(p.getId(), total));
            sound(UltronRegistry.CAGE.get(), 2.0F, 1.0F);
        } else if (kind != ESCAPE) {
            sound(UltronRegistry.CLASH_START.get(), 2.6F, 1.0F);
            ScreenFx.shake(p, 10, 0.5F);
        }
        // holds with an intro open on the approach beat, the rest straight on the hold
        beat(level, p, kind == MASH ? B_APPROACH : kind == STRUGGLE ? B_APPROACH : B_STRUGGLE);
        // CAGE never pins others. A provider with no other fighters in range is also dropped and
        // never started.
        this.pins = kind == CAGE ? null : pins;
        this.pinT = 0;
        if (this.pins != null) {
            // the pin only opens if there is someone else to pin
            List<ServerPlayer> others = new ArrayList<>();
            for (ServerPlayer q : boss.clashFighters())
                if (q != p && q.isAlive() && !q.isSpectator() && !q.isCreative()
                        && q.distanceToSqr(mob()) < 40.0 * 40.0) others.add(q);
            if (others.isEmpty()) this.pins = null;
            else this.pins.start(level, others, contact(p));
        }
        send(p);
        return true;
    }

    private void set(int k, int total, int open, int close, float meter) {
        this.kind = k; this.total = total; this.open = open; this.close = close; this.meter = meter;
    }

    private void send(ServerPlayer p) {
        UltronNetwork.send(p, new UltronNetwork.Clash(kind, mob().getId(), total, open, close, meter, ticks));
    }

    /** Sets the beat, tells the boss and broadcasts it. */
    private void beat(ServerLevel level, @Nullable ServerPlayer p, int nb) {
        this.beat = nb; this.beatT = 0;
        boss.clashBeat(kind, nb, meter);
        broadcast(level, p);
    }

    private void broadcast(ServerLevel level, @Nullable ServerPlayer p) {
        UltronNetwork.ClashBeat bm = new UltronNetwork.ClashBeat(mob().getId(),
                p == null ? -1 : p.getId(), kind, beat, meter);
        for (ServerPlayer q : level.players())
            if (q.distanceToSqr(mob()) < 96 * 96) UltronNetwork.send(q, bm);
    }

    private void pinPlayer(ServerPlayer p) {
        p.setDeltaMovement(Vec3.ZERO);
        p.fallDistance = 0;
        // A player is only teleported once they drift more than 0.6 blocks from the pin (0.36 =
        // 0.6²), which avoids a teleport every tick.
        if (p.position().distanceToSqr(pin) > 0.36)
            p.connection.teleport(pin.x, pin.y, pin.z, p.getYRot(), p.getXRot());
    }

    private Vec3 contact(ServerPlayer p) {
        return boss.clashContact(p);
    }

    /** A key press from the clashing player; ignored during the intro. */
    public void input(ServerPlayer p, int key) {
        if (!active() || !p.getUUID().equals(who) || !(mob().level() instanceof ServerLevel level)) return;
        if (intro > 0) return;
        // The timing window includes both ends, open ≤ ticks ≤ close. Windows with open 0 accept
        // input from the first tick.
        boolean inWin = ticks >= open && ticks <= close;
        switch (kind) {
            case MASH -> {
                if (key == KEY_ATTACK) {
                    // A MASH that starts at 0.40 needs 8 normal hits to reach 1 (0.40 + 8 × 0.075
                    // = 1.00) if there were no drain. Drain makes the real number higher.
                    meter += (beat == B_SURGE ? 0.090F : 0.075F); // hits during a surge count for more
                    Vec3 c = contact(p);
                    level.sendParticles(ParticleTypes.CRIT, c.x, c.y, c.z, 3, 0.2, 0.2, 0.2, 0.2);
                    if (meter >= 1) end(level, WIN);
                }
            }
            case DEFLECT -> { if (key == KEY_USE || key == KEY_ATTACK) end(level, inWin ? WIN : FAIL); }
            case COLLIDE -> {
                if (key == KEY_JUMP) end(level, inWin ? WIN : FAIL);
                else if (key == KEY_SNEAK && ticks <= close) end(level, PARTIAL); // ducking under only half works
            }
            case DODGE -> {
                if (key == KEY_SNEAK || key == KEY_JUMP) {
                    if (inWin) {
                        // sidestep across her line of approach, then open the counter window
                        Mob m = mob();
                        // This is the horizontal perpendicular to the line from the player to her,
                        // 1.6 blocks long. If the two stand at the same x and z, the result is
                        // NaN.
                        Vec3 side = new Vec3(-(m.getZ() - p.getZ()), 0, m.getX() - p.getX()).normalize().scale(1.6);
                        pin = pin.add(side);
                        p.connection.teleport(pin.x, pin.y, pin.z, p.getYRot(), p.getXRot());
                        sound(UltronRegistry.BLADE_SWING.get(), 1.6F, 1.3F);
                        set(COUNTER, 22, 2, 20, 0);
                        ticks = 0;
                        beat(level, p, B_STRUGGLE);
                        send(p);
                    } else end(level, FAIL);
                }
            }
            case COUNTER -> {
                if (key == KEY_ATTACK && inWin) end(level, WIN);
            }
            case ESCAPE -> {
                if (key == KEY_JUMP) {
                    meter += 0.11F;
                    if (meter >= 1) end(level, WIN);
                }
            }
            case CAGE -> {
                if (key == KEY_ATTACK) {
                    meter += 0.10F;
                    level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                            p.getX(), p.getY() + 1, p.getZ(), 4, 0.8, 0.8, 0.8, 0.1);
                    if (meter >= 1) end(level, WIN);
                }
            }
            case STRUGGLE -> {
                if (key != KEY_ATTACK && key != KEY_USE) break;
                meter += (beat == B_SURGE ? 0.075F : 0.060F); // pushes during a surge count for more
                if (meter >= 1) end(level, WIN);
            }
        }
    }

    /** A player hitting the boss counts as an attack key press. */
    public void struck(@Nullable Entity by) {
        if (by instanceof ServerPlayer sp) input(sp, KEY_ATTACK);
    }

    /** Advances a running hold by one tick. */
    public void tick(ServerLevel level) {
        ServerPlayer p = player(level);
        if (p == null || !p.isAlive() || p.level() != level) {
            // The kind is captured before cancel() clears it, so the boss still learns which hold
            // was dropped. The player is gone, so the target is null.
            int was = kind; cancel(); boss.clashRelease(); boss.clashResult(null, was, PARTIAL); return; // player gone - abort
        }
        if (pins != null) pins.tick(level, ++pinT);
        beatT++;
        Mob m = mob();
        // intro: the player is held while she closes in and locks
        if (intro > 0) {
            intro--; pinPlayer(p); face(p.position(), 60);
            if (kind == MASH && beat == B_APPROACH) {
                // She glides from her start to the meet point over 10 ticks. At beatT 10 the lock
                // fires, and the intro (LOCK + APPROACH = 17) still holds the player for the
                // remaining lock ticks.
                Vec3 at = from.lerp(meet, Mth.clamp(beatT / (float) APPROACH, 0, 1));
                m.setPos(at.x, at.y, at.z);
                m.setDeltaMovement(Vec3.ZERO);
                if (beatT >= 10) lock(level, p);
            } else if (kind == STRUGGLE) {
                aimBeam(p);
                // STRUGGLE locks after 4 intro ticks and spends the rest of its 11-tick intro on
                // the lock beat.
                if (beat == B_APPROACH && beatT >= 4) lock(level, p);
            }
            // This runs only on the tick the intro runs out. Input stays ignored until then.
            if (intro == 0) beat(level, p, B_STRUGGLE);
            return;
        }
        ticks++;
        // Progress is measured against close, not total, so the flight arrives right as the window
        // shuts. Math.max guards against dividing by a close of 0.
        float t = Mth.clamp((float) ticks / Math.max(1, close), 0, 1);
        switch (kind) {
            case MASH, STRUGGLE -> { // the meter drains over time, faster during surges
                pinPlayer(p); face(p.position(), 60);
                if (kind == STRUGGLE) {
                    aimBeam(p);
                    if (PowerBeam.firing(p)) meter += 0.0045F; // firing a power beam back pushes the meter
                }
                float p2 = boss.clashPressure();
                // Drain per tick is a base plus a share of the boss pressure. At pressure 1, MASH
                // loses 0.017 and STRUGGLE loses 0.013. A surge adds another 1.6 times that.
                float cf = kind == MASH ? (0.013F + 0.0040F * p2) : (0.010F + 0.0030F * p2); meter -= cf;
                // she surges at randomised intervals
                if (beat == B_STRUGGLE && ticks >= surgeAt) {
                    // The next surge comes 26 to 35 ticks after this one, since nextInt(10) gives
                    // 0 to 9.
                    surgeAt = ticks + SURGE_EVERY + mob().getRandom().nextInt(10);
                    beat(level, p, B_SURGE);
                    sound(UltronRegistry.CLASH_SURGE.get(), 2.6F, 0.9F + mob().getRandom().nextFloat() * 0.2F);
                    UltronFx.send(level, 4, contact(p), Vec3.ZERO, 1.6F, 10, 0);
                    ScreenFx.shake(p, 10, 0.45F);
                }
                if (beat == B_SURGE) meter -= cf * 1.6F; // extra drain while she surges
                // A surge lasts SURGE beat ticks, then the hold returns to the plain struggle beat.
                if (beat == B_SURGE) { if (beatT >= SURGE) beat(level, p, B_STRUGGLE); }
                if (ticks % 3 == 0) {
                    // During STRUGGLE the effect point slides from near her chest toward the
                    // player as the meter rises: meter 0 gives lerp 0.75, meter 0.5 gives 0.45,
                    // and meter 1 gives 0.15. The lerp is clamped to 0.10..0.95.
                    Vec3 atUp = kind == STRUGGLE ? boss.clashChest().lerp(p.position().add(0, 1.2, 0), Mth.clamp(0.75 - 0.60 * meter, 0.10, 0.95)) : contact(p);
                    UltronFx.send(level, 4, atUp, Vec3.ZERO, beat == B_SURGE ? 1.4F : 0.9F, 6, 0);
                    send(p);
                    boss.clashBeat(kind, beat, meter);
                    if (ticks % 9 == 0) broadcast(level, p);
                }
                if (ticks % 12 == 0) {
                    ScreenFx.shake(p, 8, 0.25F);
                    if (kind == STRUGGLE) sound(UltronRegistry.STRUGGLE.get(), 1.6F, 0.9F + meter * 0.3F);
                }
                if (meter <= 0) end(level, FAIL);
                else if (ticks >= total) end(level, meter >= (kind == STRUGGLE ? 0.50F : 0.60F) ? PARTIAL : FAIL);
            }
            case DEFLECT -> { // she fires after a short charge
                pinPlayer(p); face(p.position(), 60);
                if (ticks == 6) sound(UltronRegistry.LASER.get(), 2.6F, 1.1F);
                if (ticks >= 6) aimBeam(p); else boss.clashBeam(false, 0, 0);
                if (ticks > close) end(level, FAIL);
            }
            case COLLIDE, DODGE -> { // she flies at the pinned player
                Vec3 to = pin.add(0, kind == COLLIDE ? 0.2 : 0, 0);
                // She eases in quadratically (t²) to a point 1.2 blocks short of the pin on her
                // side. If she starts exactly at the pin, normalize() of a zero vector gives zero
                // and she stops on the pin.
                Vec3 at = from.lerp(to.add(from.subtract(to).normalize().scale(1.2)), t * t);
                // A DODGE stops moving her at close, so on the failing tick she does not land on
                // the player. A COLLIDE keeps her going.
                if (kind == COLLIDE || ticks < close) { m.setPos(at.x, at.y, at.z); m.setDeltaMovement(Vec3.ZERO); }
                face(pin, 60);
                if (ticks == 2) sound(UltronRegistry.FLIGHT.get(), 2.4F, 1.1F);
                pinPlayer(p);
                if (ticks > close) end(level, FAIL);
            }
            case COUNTER -> {
                pinPlayer(p);
                if (ticks > close) end(level, PARTIAL);
            }
            case ESCAPE -> {
                boss.clashHold(p);
                meter -= 0.008F; // the grip tightens every tick
                if (ticks % 4 == 0) { send(p); broadcast(level, p); }
                if (ticks >= total) end(level, FAIL);
            }
        }
    }

    /** Aim her beam at the player's chest. */
    private void aimBeam(ServerPlayer player) {
        Vec3 c = boss.clashChest();
        Vec3 d = player.position().add(0, 1.1, 0).subtract(c);
        float yaw = (float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90.0F;
        // Pitch is negated because positive pitch in the game looks down.
        float pitch = (float) (-Mth.atan2(d.y, Math.hypot(d.x, d.z)) * Mth.RAD_TO_DEG);
        boss.clashBeam(true, yaw, pitch);
    }

    /** The lock: beat, sound, effects, flash and shake for every fighter. */
    private void lock(ServerLevel level, ServerPlayer p) {
        beat(level, p, B_LOCK);
        Vec3 c = contact(p);
        Vec3 d = p.position().subtract(mob().position());
        sound(UltronRegistry.CLASH_LOCK.get(), 3.0F, kind == STRUGGLE ? 1.15F : 1.0F);
        UltronFx.send(level, 5, c, d, 1.5F, 12, 0);
        UltronFx.send(level, 4, c, Vec3.ZERO, 2.2F, 12, 0);
        UltronFx.send(level, 2,
                new Vec3(c.x, Math.min(mob().getY(), p.getY()) + 0.05, c.z), Vec3.ZERO, 5.0F, 14, 0);
        // The flash goes only to the clashing player. The shake reaches every fighter, at half
        // strength for the others.
        ScreenFx.flash(p, 0xFFE0D0, 3);
        for (ServerPlayer q : boss.clashFighters()) ScreenFx.shake(q, 12, q == p ? 0.7F : 0.35F);
    }

    /** CAGE tick: keeps the player inside the cage until they break out or time runs out. */
    public void cageTick(ServerLevel level) {
        if (kind != CAGE) return;
        ServerPlayer p = player(level);
        // Losing the caged player ends the hold as PARTIAL through end(), unlike tick(), which
        // cancels.
        if (p == null || !p.isAlive() || p.level() != level) { end(level, PARTIAL); return; }
        ticks++;
        p.fallDistance = 0; // no fall damage while caged
        Vec3 off = p.position().subtract(pin);
        // The cage allows 1.2 blocks horizontally (1.44 = 1.2²) and 2 blocks vertically before
        // pulling the player back.
        if (off.horizontalDistanceSqr() > 1.44 || Math.abs(off.y) > 2.0) { // pull back inside
            p.connection.teleport(pin.x, pin.y, pin.z, p.getYRot(), p.getXRot());
            p.setDeltaMovement(Vec3.ZERO);
            level.sendParticles(UltronPrimeEntity.BLUE, p.getX(), p.getY() + 1.0, p.getZ(), 6, 0.6, 0.8, 0.6, 0.0);
        }
        if (ticks % 5 == 0) send(p);
        if (ticks >= total) end(level, PARTIAL);
    }

    /** Settles the hold with a result: clears state, tells the player and the boss,
     *  plays the impact and broadcasts the stagger and break beats. */
    private void end(ServerLevel level, int result) {
        int was = kind;
        ServerPlayer p = player(level);
        // Clearing the kind and the player map first means active() is already false by the time
        // the boss callbacks run.
        kind = NONE;
        BY_PLAYER.remove(who);
        boss.clashBeam(false, 0, 0);
        // Pins are ended as resolved here. cancel() ends them as unresolved, so the remover can
        // tell the two apart.
        if (pins != null) { pins.end(level, true); pins = null; }
        if (p != null) UltronNetwork.send(p, new UltronNetwork.Clash(0, mob().getId(), result, 0, 0, 0, 0));
        if (was == CAGE) {
            for (ServerPlayer q : boss.clashFighters()) UltronNetwork.send(q, new UltronNetwork.Cage(0, 0));
            if (p != null) {
                level.playSound(null, p.getX(), p.getY(), p.getZ(), UltronRegistry.CAGE_BREAK.get(),
                        SoundSource.HOSTILE, 1.6F, result == WIN ? 1.0F : 0.7F);
                level.sendParticles(UltronPrimeEntity.BLUE, p.getX(), p.getY() + 1.0, p.getZ(), 30, 1.0, 1.0, 1.0, 0.1);
            }
            boss.clashResult(p, was, result);
            return;
        }
        // ESCAPE ends quietly with no impact effects and no slow-motion.
        if (p != null && was != ESCAPE) impact(level, p, was, result);
        // briefly restore the kind so the stagger beat is reported for this hold
        kind = was;
        beat(level, p, B_STAGGER);
        // This meter is only what the stagger and break beats carry: 1 on a win, 0 on a fail, 0.5
        // on a partial.
        meter = result == WIN ? 1.0F : result == FAIL ? 0.0F : 0.5F;
        broadcast(level, p);
        kind = NONE;
        boss.clashResult(p, was, result);
        UltronNetwork.ClashBeat brk = new UltronNetwork.ClashBeat(mob().getId(),
                p == null ? -1 : p.getId(), was, B_BREAK, meter);
        for (ServerPlayer q : level.players())
            if (q.distanceToSqr(mob()) < 96 * 96) UltronNetwork.send(q, brk);
    }

    /** Impact effects at the end of a hold; wins, MASH and STRUGGLE also get slow-motion. */
    private void impact(ServerLevel level, ServerPlayer p, int Kind, int Result) {
        Vec3 mid = contact(p);
        Vec3 d = p.position().subtract(mob().position());
        UltronFx.send(level, 5, mid, d, Result == WIN ? 2.0F : 1.6F, 14, 0);
        UltronFx.send(level, 4, mid, Vec3.ZERO, 2.2F, 12, 0);
        UltronFx.send(level, 2,
                new Vec3(mid.x, Math.min(mob().getY(), p.getY()) + 0.05, mid.z), Vec3.ZERO, 7.0F, 16, 0);
        sound(UltronRegistry.CLASH_IMPACT.get(), 3.0F, Result == WIN ? 1.0F : 0.85F);
        ScreenFx.flash(p, Result == WIN ? 0xFFFFFF : 0xFF9A80, 5);
        if (Result == WIN || Kind == STRUGGLE || Kind == MASH) {
            level.playSound(null, p.getX(), p.getY(), p.getZ(), UltronRegistry.CLASH_SLOW.get(),
                    SoundSource.HOSTILE, 1.6F, 1.0F);
            // 650,000,000 ns is a 0.65 s real-time window. unslow() ends it.
            slowMo(level.getServer(), 650_000_000L);
        }
    }

    /** Hurts and knocks back a player; a single hit never takes more than about a third of
     *  their max health, and a low player takes at most 2 damage. */
    public static void punish(ServerPlayer p, Mob by, float dmg, Vec3 dir) {
        float before = p.getHealth();
        // A player below 35% health takes at most 2 damage from this hit.
        if (before < p.getMaxHealth() * 0.35F) dmg = Math.min(dmg, 2.0F);
        // A player above 34% health takes at most 34% of max from this hit.
        if (before - p.getMaxHealth() * 0.34F > 0) dmg = Math.min(dmg, p.getMaxHealth() * 0.34F);
        if (p.hurt(by.damageSources().mobAttack(by), dmg)) {
            // Health is floored at its value before the hit minus 34% of max. For example, with
            // max 20 and 18 before, health is never set below 11.2. The floor applies only when it
            // is positive, so a low player can still be killed.
            float least = before - p.getMaxHealth() * 0.34F;
            if (p.isAlive() && p.getHealth() < least && least > 0) p.setHealth(least);
        }
        // A near-zero direction gives a purely vertical knockback instead of dividing by zero in
        // normalize().
        Vec3 d = dir.lengthSqr() < 1e-4 ? Vec3.ZERO : dir.multiply(1, 0, 1).normalize();
        p.setDeltaMovement(d.x * 2.0, 0.6, d.z * 2.0); p.hurtMarked = true;
        ScreenFx.shake(p, 16, 0.8F);
    }

    /** Aborts the hold without a result: no impact and no clashResult. */
    public void cancel() {
        if (!active()) return;
        int was = kind;
        kind = NONE;
        BY_PLAYER.remove(who);
        boss.clashBeam(false, 0, 0);
        // Without a server level, the kind and player map are still cleared, but pins are not
        // ended and nothing is sent.
        if (!(mob().level() instanceof ServerLevel level)) return;
        if (pins != null) { pins.end(level, false); pins = null; }
        ServerPlayer p = player(level);
        if (p != null) UltronNetwork.send(p, new UltronNetwork.Clash(0, mob().getId(), PARTIAL, 0, 0, 0, 0));
        UltronNetwork.ClashBeat bm = new UltronNetwork.ClashBeat(mob().getId(),
                p == null ? -1 : p.getId(), was, B_BREAK, 0.5F);
        for (ServerPlayer q : level.players())
            if (q.distanceToSqr(mob()) < 96 * 96) UltronNetwork.send(q, bm);
        if (was == CAGE) for (ServerPlayer q : boss.clashFighters()) UltronNetwork.send(q, new UltronNetwork.Cage(0, 0));
    }

    // ===== slow-motion: one window at a time, single-player only =====

    /** Starts a slow-motion window of `nanos` if only one player is online, no window is
     *  open and the tick rate is the normal, running 20. */
    static void slowMo(MinecraftServer server, long nanos) {
        ServerTickRateManager rate = server.tickRateManager();
        // Slow-motion changes the global tick rate, so it only starts with at most one player
        // online, at the normal 20 rate, not frozen or sprinting, and with no window already open.
        if (server.getPlayerCount() > 1 || slowed || Math.abs(rate.tickrate() - 20.0F) >= 0.01F
                || !rate.runsNormally() || rate.isSprinting()) return;
        slowed = true; slowUntil = System.nanoTime() + nanos;
        rate.setTickRate(SLOW_RATE);
    }

    /** Ends the slow-motion window once it has expired, or at once with `now`; the tick rate
     *  is only reset if it is still the slow rate. */
    static void unslow(MinecraftServer server, boolean now) {
        if (!slowed || (!now && System.nanoTime() < slowUntil)) return;
        slowed = false;
        ServerTickRateManager rate = server.tickRateManager();
        // The rate is reset only if it still reads 7. A rate someone else changed in the meantime
        // is left alone.
        if (Math.abs(rate.tickrate() - SLOW_RATE) < 0.01F) rate.setTickRate(20.0F);
    }

    /** Clears the player and mob maps; the slow-motion state is left to unslow(). */
    static void clearAll() { BY_PLAYER.clear(); MANAGED.clear(); }

    // ===== managed clashes: one instance per boss mob =====

    /** clash instances keyed weakly by their boss mob */
    private static final Map<Mob, UltronClash> MANAGED = new WeakHashMap<>();

    public static void struck(Mob boss, @Nullable Entity by) {
        UltronClash c = MANAGED.get(boss);
        if (c != null && c.active()) c.struck(by);
    }
    public static boolean active(Mob boss) { UltronClash c = MANAGED.get(boss); return c != null && c.active(); }
    public static boolean freezes(Mob boss) { UltronClash c = MANAGED.get(boss); return c != null && c.freezes(); }
    public static void cancel(Mob boss) { UltronClash c = MANAGED.get(boss); if (c != null) c.cancel(); }

    /** Ticks every managed clash and drops those whose boss is gone. */
    static void tickManaged() {
        if (MANAGED.isEmpty()) return;
        // Iteration runs over a copy so that remove() and clashes started from callbacks do not
        // break it.
        for (Map.Entry<Mob, UltronClash> en : new ArrayList<>(MANAGED.entrySet())) {
            Mob m = en.getKey(); UltronClash c = en.getValue();
            // A dead or removed boss cancels its hold, with no result, before the entry is
            // dropped.
            if (m == null || m.isRemoved() || !m.isAlive()) {
                if (c.active()) c.cancel();
                MANAGED.remove(m);
                continue;
            }
            if (c.active() && m.level() instanceof ServerLevel level) {
                // A CAGE hold has its own tick. The regular tick() has no CAGE branch.
                if (c.kind() == CAGE) c.cageTick(level);
                else c.tick(level);
            }
        }
    }

    /** Starts a hold of the given kind on the boss's managed clash, creating it if needed. */
    public static boolean begin(Clasher boss, ServerPlayer target, int kind, @Nullable PinProvider pins) {
        Mob m = boss.clashMob();
        if (!(m.level() instanceof ServerLevel level)) return false;
        // There is one clash per boss mob. A second begin while a hold runs is refused by start().
        UltronClash c = MANAGED.computeIfAbsent(m, k -> new UltronClash(boss));
        return c.start(level, target, kind, pins);
    }
}
