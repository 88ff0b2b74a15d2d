package com.melmelix.ultron.ascended;

import com.melmelix.power.PowerBeam;
import com.melmelix.ultron.UltronClash;
import com.melmelix.ultron.UltronRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** The Ascended boss's side of Ultron Clash — the shared rhythm in {@code ultron.UltronClash}.
 *  Owns the cooldown, the player lock, the poses and the pins;
 *  {@code UltronClash} owns the rhythm. */
public final class AscClash {
    /** How the bout was entered.
     *  0 = blow, 1 = charge, 2 = player beam. */
    public static final int CAUSE_BLOW = 0, CAUSE_CHARGE = 1, CAUSE_BEAM = 2;

    /**
     * Pin duration in ticks; at 20 ticks per second this is eight seconds.
     */
    static final int PIN_TICKS = 160;

    private final AscendedUltronEntity boss;
    /**
     * Starts at 200, so no clash can open in the first 200 ticks of counting down, and the
     * cooldown only counts down while no clash is held.
     */
    private int cooldown = 200;
    @Nullable private UUID who;
    /** Game time at which each player was last clashed. */
    private final Map<UUID, Long> lastClashed = new HashMap<>();
    /** Last kind and beat seen by {@link #onBeat}, so a repeated bar is skipped. */
    private int lastKind = -1, lastBeat = -1;
    /** Last synced meter, so the contact point tracks the bar. */
    private float meter;
    boolean pinTold;

    AscClash(AscendedUltronEntity boss) { this.boss = boss; }

    public boolean active()    { return who != null && UltronClash.active(boss); }
    public boolean freezes()   { return who != null && UltronClash.freezes(boss); }
    /** The picker's question: may a clash begin right now? */
    public boolean ready()     { return cooldown <= 0 && !UltronClash.active(boss); }
    /** Dev harness (AscCommands): zero the cooldown for a forced clash. */
    void cooldownOff()         { cooldown = 0; }
    @Nullable public UUID who(){ return who; }

    /** The clash's player, or null when the group is empty. Starts from the
     *  target if it is in the group (else the first player); a nearby, non-busy
     *  player clashed more than 200 ticks earlier takes it instead. */
    @Nullable public ServerPlayer pickFor(@Nullable LivingEntity target) {
        List<ServerPlayer> ps = boss.group.players();
        if (ps.isEmpty()) return null;
        // The target is preferred only if it belongs to the group. Otherwise the first player is
        // the starting pick.
        ServerPlayer best = target instanceof ServerPlayer tp && ps.contains(tp)
                ? tp : ps.get(0);
        long oldest = lastClashed.getOrDefault(best.getUUID(), 0L);
        for (ServerPlayer p : ps) {
            long at = lastClashed.getOrDefault(p.getUUID(), 0L);
            // A player replaces the current pick only if their last clash was more than 200 ticks
            // older than the current pick's. Players never clashed count as time 0, so they win
            // against anyone clashed after tick 200.
            if (at < oldest - 200L && p.distanceTo(boss) < 16.0f && !UltronClash.busy(p.getUUID())) {
                oldest = at;
                best = p;
            }
        }
        return best;
    }

    /** Clash kind from the player's category and the cause. */
    static int kindFor(ServerPlayer p, int cause) {
        int cat = UltronClash.category(p);
        if (cause == CAUSE_BEAM)
            return (cat != 2 && !PowerBeam.firing(p)) ? 2 : 8;
        if (cat == 1) return 1;
        // A charge cause becomes kind 3 unless category 1 has already claimed kind 1.
        if (cat == 3 || cause == CAUSE_CHARGE) return 3;
        if (cat == 2) return 8;
        return 4;
    }

    /** Open a clash vs {@code target}. Clears the beam, flag and shield, then
     *  hands the rhythm to {@link UltronClash#begin}. Returns false when the
     *  boss is not ready, the target is not a valid player, or the shared
     *  gates refuse. */
    public boolean begin(ServerLevel level, LivingEntity target, int cause) {
        if (!ready() || !(target instanceof ServerPlayer p) || !AscendedUltronEntity.valid(p)) return false;
        int kind = kindFor(p, cause);
        // The beam, flag and shield are cleared before the rhythm starts so none of them carries
        // into the clash.
        boss.beam(0, 0, 0, 0);
        boss.flag(1, false);
        boss.shield(false, null);
        who = p.getUUID();
        // Resetting lastKind and lastBeat to -1 makes sure the first beat of this bout always
        // counts as a new bar.
        lastKind = -1; lastBeat = -1; meter = 0;
        pinTold = false;
        boolean ok = UltronClash.begin(boss, p, kind,
                new UltronClash.Pins(
                        (lvl, pinned, nearDismount) ->
                                ClashPins.pinner(lvl, boss, p, pinned, nearDismount),
                        (lvl, m, resolved) -> ClashPins.release(lvl, boss, m, resolved)));
        // If the shared gates refuse, who is cleared so that active() and freezes() stay false.
        if (!ok) { who = null; return false; }
        // The clash time is recorded only after a successful begin, so a refused attempt does not
        // age the player for pickFor.
        lastClashed.put(p.getUUID(), level.getGameTime());
        boss.fx(7, boss.brow(), Vec3.ZERO, 1.2f * boss.getScale(), 12, 0);
        return true;
    }

    /** Stream pressure: higher in the finale form and with each phase,
     *  clamped to 0.6..2.0. */
    float pressure() {
        boolean finale = boss.form() == AscendedUltronEntity.FORM_FINALE;
        // Worked example: the finale at phase 2 gives 1.25 + 0.4 = 1.65. Outside the finale at
        // phase 0 it gives 0.8.
        return Mth.clamp((finale ? 1.25f : 0.8f) + 0.2f * boss.phase(), 0.6f, 2.0f);
    }

    /** Where the clash meets a player. Kinds 8 and 2 meet between the brow and
     *  the chest, moving toward the brow as the meter rises; every other kind
     *  meets halfway between the palm and the chest. */
    public Vec3 contact(ServerPlayer p) {
        Vec3 chest = p.position().add(0, 1.2, 0);
        int k = boss.clashKind();
        if (k == 8 || k == 2) {
            // Worked example: a meter of 0 gives 0.75 and a meter of 1 gives 0.15. The result is
            // clamped to 0.1..0.95, so the point never sits exactly on the brow or the chest.
            double conv = Mth.clamp(0.75 - 0.6 * meter, 0.1, 0.95);
            return boss.brow().lerp(chest, conv);
        }
        return boss.palm().lerp(chest, 0.5);
    }

    /** UltronClash's beat callback: sync the shared state, then on a new bar
     *  pose the boss for the beat and play its sound. */
    void onBeat(int kind, int beat, float m) {
        meter = m;
        ServerPlayer p = player();
        // The sync runs on every beat, including repeats, so the meter keeps updating between
        // bars.
        boss.clashSync(kind, beat, p == null ? 0 : p.getId(), Mth.clamp(m, 0, 1));
        // Only the pose and sound below are limited to a new bar. The sync above has already run.
        if (beat == lastBeat && kind == lastKind) return; // same bar
        int wasKind = lastKind;
        lastBeat = beat; lastKind = kind;
        int act = switch (beat) {
            case 1 -> kind == 8 ? AscendedUltronEntity.A_CLASH_BEAM : AscendedUltronEntity.A_CLASH_WIND;
            case 2 -> kind == 8 ? AscendedUltronEntity.A_CLASH_BEAM : AscendedUltronEntity.A_CLASH_LOCK;
            case 3 -> switch (kind) {
                case 1    -> AscendedUltronEntity.A_CLASH_LOCK;
                case 2, 8 -> AscendedUltronEntity.A_CLASH_BEAM;
                case 3    -> AscendedUltronEntity.A_CLASH_RUSH;
                case 5    -> AscendedUltronEntity.A_CLASH_SLIP;
                default   -> AscendedUltronEntity.A_CLASH_WIND;
            };
            case 4 -> AscendedUltronEntity.A_CLASH_SURGE;
            default -> -1;
        };
        // A pose is applied only when it differs from the current action, so the animation does
        // not restart each bar.
        if (act >= 0 && act != boss.action()) boss.act(act);
        if (beat == 4) {
            boss.sound(AscendedRegistry.TK_LIFT, 1.6f, 0.6f);
            if (p != null) boss.fx(10, contact(p), Vec3.ZERO,
                    1.6f * boss.getScale(), 8, 0);
        } else if (kind == 5 && wasKind == 4) {
            boss.sound(AscendedRegistry.SWIPE, 1.4f, 0.7f);
        }
    }

    /** UltronClash's beam callback: during a kind-2 clash the boss answers
     *  with his own beam along the given aim; otherwise it is switched off. */
    void onBeam(boolean on, float yaw, float pitch) {
        if (on && boss.clashKind() == 2) {
            // one charge sting as he winds up, not a per-tick buzz
            if (boss.beam() != 1) boss.sound(AscendedRegistry.MIND_BEAM, 2.0f, 1.1f);
            boss.beam(1, 1, yaw, pitch);
        } else if (!on && boss.beam() != 0) {
            boss.beam(0, 0, 0, 0);
        }
    }

    /** Result router. Result 1: the player won — the boss recoils, opens,
     *  loses health (never below his floor) and is knocked back. Result 0: the
     *  boss won — the player is punished. Anything else ends it quietly. */
    void onResult(@Nullable ServerPlayer p, int kind, int result) {
        who = null;
        lastBeat = -1; lastKind = -1;
        // The cooldown scales with tempo. Worked example: a tempo of 0.5 gives 220 ticks.
        cooldown = (int) (440.0f * boss.tempo());
        boss.clashSync(0, 0, 0, 0);
        boss.beam(0, 0, 0, 0);
        if (!(boss.level() instanceof ServerLevel lvl)) return;
        ClashPins.releaseAll(lvl, boss);
        boolean finale = boss.form() == AscendedUltronEntity.FORM_FINALE;
        if (p == null) { boss.act(AscendedUltronEntity.A_IDLE); return; }
        Vec3 c = contact(p);
        boss.fx(7, c, Vec3.ZERO, 2.0f * boss.getScale(), 14, 0);
        if (result == 1) {
            boss.sound(UltronRegistry.CLASH_WIN.get(), 2.8f, 0.8f);
            boss.act(AscendedUltronEntity.A_CLASH_REEL);
            boss.open(60);
            // With no brain the floor is 0. The health loss is 4% of max health, and health never
            // drops below the floor plus 1.
            float floor = boss.getMaxHealth() * (boss.brain() != null ? boss.brain().floor() : 0f);
            boss.setHealthScripted(Math.max(floor + 1f,
                    boss.getHealth() - boss.getMaxHealth() * 0.04f));
            Vec3 back = boss.position().subtract(p.position()).multiply(1, 0, 1);
            // If the two stand almost on the same spot, the boss is pushed opposite his facing to
            // avoid normalizing a zero vector.
            back = back.lengthSqr() < 1.0e-4 ? boss.forward().scale(-1) : back.normalize();
            boss.setDeltaMovement(back.scale(1.2).add(0, 0.3, 0));
        } else if (result == 0) {
            boss.sound(UltronRegistry.CLASH_FAIL.get(), 2.8f, 0.8f);
            boss.act(AscendedUltronEntity.A_CLASH_WIN);
            UltronClash.punish(p, boss, boss.weigh(p, finale ? 20 : 13), p.position().subtract(boss.position()));
        } else {
            boss.sound(AscendedRegistry.PHASE, 2.0f, 1.2f);
            boss.act(AscendedUltronEntity.A_IDLE);
        }
    }

    private @Nullable ServerPlayer player() {
        return who != null && boss.level() instanceof ServerLevel lvl
                ? lvl.getServer().getPlayerList().getPlayer(who) : null;
    }

    /** If {@code by} is the clashing player during an active clash, passes the
     *  hit to UltronClash. Returns whether it consumed the hit. */
    public boolean struck(@Nullable Entity by) {
        if (!active() || !(by instanceof ServerPlayer p) || !p.getUUID().equals(who)) return false;
        UltronClash.struck(boss, by);
        return true;
    }

    /** Keep the staging state coherent with UltronClash's finish. */
    public void tick(ServerLevel lvl) {
        // This catches bouts that UltronClash ended without onResult clearing who, and releases
        // the pins.
        if (who != null && !UltronClash.active(boss)) {
            who = null;
            boss.clashSync(0, 0, 0, 0);
            ClashPins.releaseAll(lvl, boss);
        }
        // The cooldown only counts down between clashes.
        if (cooldown > 0 && who == null) cooldown--;
    }

    /** Teardown: cancel the rhythm, clear the clash state and any clash pose,
     *  and release the pins. Idempotent. */
    public void cancel(ServerLevel lvl) {
        if (UltronClash.active(boss)) UltronClash.cancel(boss);
        if (who != null) {
            who = null; boss.clashSync(0, 0, 0, 0); boss.beam(0, 0, 0, 0);
            // Actions 60..67 are the clash poses set in onBeat and onResult. Only those are reset,
            // so any unrelated action is left running.
            if (boss.action() >= AscendedUltronEntity.A_CLASH_WIND
                    && boss.action() <= AscendedUltronEntity.A_CLASH_SLIP) {
                boss.act(AscendedUltronEntity.A_IDLE);
            }
        }
        // The pins are released even when no clash is held, so cancel can be called repeatedly.
        ClashPins.releaseAll(lvl, boss);
    }

    static void dissolve(ServerLevel level, Mob m, boolean resolved) {
        UltronClash.Pins.dissolve(level, m, resolved);
    }
}
