package com.melmelix.ironman.hulkbuster;

import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.hulkbuster.anim.HbPose;
import com.melmelix.ironman.hulkbuster.anim.HbPoses;
import com.melmelix.ironman.hulkbuster.anim.HbRig;
import com.melmelix.ironman.hulkbuster.moves.HulkbusterCombat;
import com.melmelix.ironman.hulkbuster.moves.HulkbusterHits;
import com.melmelix.ironman.hulkbuster.moves.HulkbusterMoveFx;
import com.melmelix.ironman.hulkbuster.moves.HulkbusterMovesConfig;
import com.melmelix.ironman.suitfx.hud.HaloTargeting;
import com.melmelix.ironman.suitfx.weapons.ArcBlastEntity;
import com.melmelix.power.BeamCut;
import com.melmelix.registry.ModSounds;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The Hulkbuster's repulsors.
 *   Tap  (released before {@link #BEAM_AFTER}) -> one blue bolt from an
 *            alternating hand.
 *   Hold (past {@link #BEAM_AFTER})            -> the two-hand beam.
 *
 * Reuses {@link ArcBlastEntity} for the bolt. The beam is a view ray with a
 * swept hit-width, server-authoritative.
 *
 * <p><b>The assist</b> ({@link #assist}) weakens homing with the target's angle
 * off the look line: full within {@link #ASSIST_FULL}, fading to nothing by
 * {@link #ASSIST_FADE}, so a bolt never curves after a target it isn't near.
 */
public final class HbRepulsors {
    private HbRepulsors() {}

    public static final int BEAM_AFTER = 6;       // hold ticks before the beam fires
    public static final int HIT_EVERY = 4;        // beam damage cadence
    public static final int BLAST_GAP = 5;        // tap-fire rate-limit
    public static final float BOLT_SIZE = 2.4F;   // the Hulk-scale volley bolt
    public static final double BLAST_KNOCK = 1.9; // the Hulk-scale volley shove
    public static final double BEAM_RADIUS = 0.7; // the Hulk-scale beam's swept width
    public static final int BEAM_END = 60;        // duration held for the beam-off pose
    // Repulsors reach farther than the configured range.
    public static final double RANGE_BOOST = 1.5;

    /** The assist cone (degrees off the look line). Inside {@link #ASSIST_FULL}
     *  a bolt homes fully; between it and {@link #ASSIST_FADE} the assist tapers. */
    public static final double ASSIST_FULL = 5.0;
    public static final double ASSIST_FADE = 15.0;

    /** Effective cannon range: the configured reach, boosted, capped at 192. */
    public static double range() {
        return Math.min(192.0, HulkbusterMovesConfig.get(HulkbusterMovesConfig.REPULSOR_RANGE) * RANGE_BOOST);
    }

    /** Lock strength by how far the target sits off the look line (degrees) — a
     *  smoothstep that is 1 inside {@link #ASSIST_FULL} and fades to 0 at
     *  {@link #ASSIST_FADE}. Hard-held locks keep full strength within 60 degrees. */
    public static double assist(double off, boolean hard) {
        // A hard-held lock skips the taper entirely. The result is a step of full strength up to
        // 60 degrees, then none.
        if (hard) return off <= 60.0 ? 1.0 : 0.0;
        if (off <= ASSIST_FULL) return 1.0;
        if (off >= ASSIST_FADE) return 0.0;
        // Normalised position inside the taper, 1 at ASSIST_FULL and 0 at ASSIST_FADE. At 10
        // degrees k is 0.5, and the smoothstep k*k*(3-2k) gives 0.5, with zero slope at both
        // edges.
        double k = 1.0 - (off - ASSIST_FULL) / (ASSIST_FADE - ASSIST_FULL);
        return k * k * (3 - 2 * k);
    }

    /**
     * One hold per player, keyed by UUID. start is the server tick the key went down, and beam
     * flips once the hold passes BEAM_AFTER.
     */
    private static final class Hold { int start; boolean beam; }
    private static final Map<UUID, Hold> HOLDING = new HashMap<>();
    /**
     * Game-time tick before which another tap bolt may not be queued. A missing entry counts as 0,
     * so a first tap is always allowed.
     */
    private static final Map<UUID, Long> READY = new HashMap<>();
    /**
     * Present means the next bolt comes from the left hand. Absent, the default, means the right
     * hand.
     */
    private static final Set<UUID> LEFT_NEXT = new HashSet<>();
    /**
     * At most one deferred bolt per player. A new tap overwrites an unfired one.
     */
    private static final Map<UUID, Shot> PENDING = new HashMap<>();
    private record Shot(int at, boolean right) {}

    public static boolean beaming(ServerPlayer p) {
        Hold h = HOLDING.get(p.getUUID());
        return h != null && h.beam;
    }

    /** 0 none, 1 charging, 2 beam. */
    static int state(ServerPlayer p) {
        Hold h = HOLDING.get(p.getUUID());
        return h == null ? 0 : (h.beam ? 2 : 1);
    }

    static void hold(ServerPlayer p, boolean started) {
        // While another move is busy the hold is dropped without firing. Only the power-down sound
        // plays.
        if (HulkbusterCombat.busy(p)) { stop(p, false); return; }
        int now = p.server.getTickCount();
        Hold h = HOLDING.get(p.getUUID());
        if (h == null) {
            h = new Hold();
            h.start = now;
            HOLDING.put(p.getUUID(), h);
            // The charge-up tone — stopped the instant the beam fires or the
            // key lets go.
            Vec3 at = p.position().add(0, 3.4, 0);
            p.serverLevel().playSound(null, at.x, at.y, at.z, ModSounds.SUIT_REPULSOR_CHARGE.get(),
                    SoundSource.PLAYERS, 1.0F, 0.78F + p.getRandom().nextFloat() * 0.05F);
            // This reads the same flag blast() will flip, so the charge glow shows on the hand the
            // tap bolt will leave from.
            boolean right = !LEFT_NEXT.contains(p.getUUID()); // visibly the hand that will fire
            HbAimNet.handFx(p, 30, right ? 2 : 3,
                    palm(p, right, 0), HulkbusterMoveFx.BLUE, 0.35F);
        }
        // Ticks 0 through 5 of a hold only charge. The beam first fires when now - start reaches
        // 6.
        if (now - h.start < BEAM_AFTER) return;       // still charging
        ServerLevel level = p.serverLevel();
        if (!h.beam) {
            h.beam = true;
            cutCharge(p, ModSounds.SUIT_REPULSOR_CHARGE.get()); // the charge-up ends as the beam fires
            // Both-hands-forward beam pose.
            HulkbusterMoves.action(p, HulkbusterAction.REPULSOR_BEAM, 1F);
            level.playSound(null, p.getX(), p.getY() + 3, p.getZ(), ModSounds.SUIT_BEAM_START.get(),
                    SoundSource.PLAYERS, 1.1F, 0.8F);
            HulkbusterNet.sendPilot(p, HulkbusterPilot.data(p));
        }
        // Age counts from 0 on the first beam tick, so the first beam tick already lands a damage
        // pulse.
        beam(p, now - h.start - BEAM_AFTER, level);
    }

    static void released(ServerPlayer p) { stop(p, true); }

    public static void releasedKey(ServerPlayer p) {
        if (HulkbusterPilot.piloting(p)) stop(p, true);
    }

    /**
     * mayFire false turns a release into a plain power-down with no bolt. The remove-first
     * ordering makes a second call a no-op.
     */
    private static void stop(ServerPlayer p, boolean mayFire) {
        Hold h = HOLDING.remove(p.getUUID());
        if (h == null) return;
        cutCharge(p, ModSounds.SUIT_REPULSOR_CHARGE.get());
        ServerLevel level = p.serverLevel();
        if (h.beam) {
            level.playSound(null, p.getX(), p.getY() + 3, p.getZ(), ModSounds.SUIT_BEAM_STOP.get(),
                    SoundSource.PLAYERS, 0.9F, 0.8F);
            // The pose is reset only if no other move has taken the animation meanwhile.
            if (!HulkbusterCombat.busy(p)) HulkbusterMoves.action(p, HulkbusterAction.NONE, 0F);
            HulkbusterNet.sendPilot(p, HulkbusterPilot.data(p));
        } else if (!mayFire || !blast(p)) {
            // Released before the beam: fire a bolt, or power down if none fired.
            level.playSound(null, p.getX(), p.getY() + 3, p.getZ(), ModSounds.SUIT_REPULSOR_OFF.get(),
                    SoundSource.PLAYERS, 0.8F, 0.8F);
        }
    }

    /** Silence a charge-up loop on the clients — the stop packet is broadcast
     *  around the suit. */
    private static void cutCharge(ServerPlayer p, SoundEvent sound) {
        // The stop packet goes to players within 32 blocks in the same dimension. It silences
        // every playing instance of that sound in the PLAYERS source, not just this suit's.
        p.server.getPlayerList().broadcast(null, p.getX(), p.getY(), p.getZ(), 32, p.level().dimension(),
                new ClientboundStopSoundPacket(
                        sound.getLocation(), SoundSource.PLAYERS));
    }

    /** Queues one repulsor bolt from an alternating hand. */
    private static boolean blast(ServerPlayer p) {
        long time = p.serverLevel().getGameTime();
        // This uses level game time, while the hold and pending-shot logic use server tick count.
        // The two clocks are kept separate.
        if (READY.getOrDefault(p.getUUID(), 0L) > time || HulkbusterCombat.busy(p)) return false;
        boolean right = !LEFT_NEXT.contains(p.getUUID());
        if (right) LEFT_NEXT.add(p.getUUID()); else LEFT_NEXT.remove(p.getUUID());
        HulkbusterMoves.action(p, right ? HulkbusterAction.REPULSOR_R
                : HulkbusterAction.REPULSOR_L, 1F);
        // The bolt launches a beat into the punch animation.
        int out = Math.max(1, Math.round(1.5999999F));
        PENDING.put(p.getUUID(), new Shot(p.server.getTickCount() + out, right));
        // With BLAST_GAP 5, taps are limited to one bolt every 5 game ticks.
        READY.put(p.getUUID(), time + BLAST_GAP);
        return true;
    }

    private static void fire(ServerPlayer p, boolean right) {
        ServerLevel level = p.serverLevel();
        // The pose is sampled at the same offset as the launch delay, so the fire point matches
        // the animated palm when the bolt leaves.
        Vec3 from = palm(p, right, 1.5999999F);   // fire from the actual palm, not the chest
        double range = range();
        LivingEntity lock = aimTarget(p, range);
        // Homing strength by how far the target sits off the look line.
        double pull = lock == null ? 0 : assist(HbAim.offLook(p, lock), HbAim.hard(p));
        // On a lock the bolt aims at the target's predicted position
        // ({@link HaloTargeting#intercept}); the assist blends the launch point
        // from the free look toward it.
        Vec3 free = lookPoint(p, range);
        Vec3 at = free;
        if (lock != null && pull > 0) {
            Vec3 lead = HaloTargeting.intercept(from, 4.0, lock);
            // A partial pull moves the aim point linearly from the free look point toward the
            // lead. At pull 0.5 it lands halfway between.
            at = pull >= 0.999 ? lead : free.add(lead.subtract(free).scale(pull));
        }
        // No committed lock: the bolt flies free and never steers.
        if (pull < 0.999) lock = null;
        Vec3 dir = at.subtract(from);
        // If the aim point is within 1 block of the palm, the direction would be near-zero or
        // unstable, so the look vector is used instead.
        if (dir.lengthSqr() < 1) dir = p.getLookAngle();
        float dmg = (float) (HulkbusterMovesConfig.get(HulkbusterMovesConfig.REPULSOR_DAMAGE)
                * HulkbusterMovesConfig.get(HulkbusterMovesConfig.DAMAGE));
        ArcBlastEntity bolt = ArcBlastEntity.hulkbuster(level, p, from, dir,
                lock != null ? Math.max(range, from.distanceTo(at) + 8) : range, dmg,
                BLAST_KNOCK * HulkbusterMovesConfig.knockback(), BOLT_SIZE, lock);
        level.addFreshEntity(bolt);
        level.playSound(null, from.x, from.y, from.z, ModSounds.SUIT_REPULSOR_BLAST.get(),
                SoundSource.PLAYERS, 1.3F, 0.72F + p.getRandom().nextFloat() * 0.06F);
        HulkbusterSounds.play(level, from, HulkbusterSounds.Cue.REPULSOR, 0.5F);
        HbAimNet.handFx(p, 27, right ? 2 : 3, from, dir.normalize(), 0.55F);
    }

    /** Ray from between the palms toward the assisted aim point, clipped at
     *  blocks; swept-width piercing damage every {@link #HIT_EVERY} ticks. A beam
     *  stopped by {@link BeamCut} ends at the cut and does no damage. */
    private static void beam(ServerPlayer p, int age, ServerLevel level) {
        double range = range();
        LivingEntity lock = aimTarget(p, range);
        // The beam's assist: the aim point is blended toward the lock's lead
        // centre by the same angle-based strength as the bolts'.
        double pull = lock == null ? 0 : assist(HbAim.offLook(p, lock), HbAim.hard(p));
        Vec3 aim = lookPoint(p, range);
        if (lock != null && pull > 0) {
            Vec3 imp = HaloTargeting.leadCentre(lock, 1.0F, 1.0);
            aim = pull >= 0.999 ? imp : aim.add(imp.subtract(aim).scale(pull));
        }
        if (pull < 0.999) lock = null;
        // The beam leaves from the midpoint between the hands, not the chest.
        Vec3 mid = palm(p, true, 6F).add(palm(p, false, 6F)).scale(0.5);
        Vec3 end = clip(p, mid, aim);     // towards the aim point, clipped at blocks
        BeamCut.Cut cut = BeamCut.intercept(level, mid, end, p);
        if (cut != null) {
            Vec3 c = cut.point();
            HbAimNet.handFx(p, 60, 4, mid, c, 1F);
            // Even when cut, the sparks keep the same cadence as damage ticks.
            if (Math.floorMod(age, HIT_EVERY) == 0) {
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z, 8, 0.25, 0.25, 0.25, 0.3);
            }
            return;
        }
        HbAimNet.handFx(p, 60, 4, mid, end, 1F);
        if (Math.floorMod(age, HIT_EVERY) != 0) return;
        float dmg = (float) (HulkbusterMovesConfig.get(HulkbusterMovesConfig.REPULSOR_BEAM_DAMAGE)
                * HulkbusterMovesConfig.get(HulkbusterMovesConfig.DAMAGE));
        // Every mob along the corridor takes it — the beam pierces. The locked
        // target is also hit when the beam crosses its lock box and it isn't
        // invulnerable.
        Vec3 dir = end.subtract(mid).normalize();
        for (LivingEntity e : HulkbusterHits.swept(p, mid, end, BEAM_RADIUS, end.y - 0.5)) {
            // The hurt cooldown is cleared so each beam pulse every 4 ticks always lands, despite
            // the vanilla invulnerability window.
            e.invulnerableTime = 0;
            if (e.hurt(HulkbusterHits.source(p, true), dmg))
                HulkbusterHits.push(e, new Vec3(dir.x, 0.05, dir.z).scale(0.35 * HulkbusterMovesConfig.knockback()));
        }
        // This extra check only hits the lock if it wasn't already hit this tick. A lock the sweep
        // damaged still has its invulnerability timer set.
        if (lock != null && HaloTargeting.crosses(HaloTargeting.lockBox(lock, BEAM_RADIUS), mid, end)
                && lock.invulnerableTime == 0) lock.hurt(HulkbusterHits.source(p, true), dmg);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, end.x, end.y, end.z, 6, 0.3, 0.3, 0.3, 0.3);
        // Hunger drains once per 20 beam ticks.
        if (age % 20 == 0) p.causeFoodExhaustion(0.15F);
    }

    /** The aim lock: the suit's target, if within range, roughly ahead and in
     *  line of sight; otherwise null. */
    private static LivingEntity aimTarget(ServerPlayer p, double range) {
        LivingEntity t = HbAim.target(p);
        if (t == null || t.distanceTo(p) > range + 4) return null;
        // A hard lock tolerates 60 degrees. Otherwise the allowance is the aim cone plus 8 degrees
        // of slack.
        if (HbAim.offLook(p, t) > (HbAim.hard(p) ? 60.0 : HbAim.cone() + 8)) return null;
        return HulkbusterHits.lineOfSight(p, p.getEyePosition(), t) ? t : null;
    }

    private static Vec3 lookPoint(ServerPlayer p, double range) {
        Vec3 eye = p.getEyePosition();
        Vec3 end = eye.add(p.getLookAngle().scale(range));
        BlockHitResult block = p.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        if (block.getType() != HitResult.Type.MISS) end = block.getLocation();
        LivingEntity hit = HulkbusterMoves.aimed(p, range);   // the wider melee-style aim
        // A mob caught by the wider aim wins only if it is nearer than the block hit or the range
        // end.
        return hit != null && hit.distanceToSqr(eye) < end.distanceToSqr(eye) ? hit.getBoundingBox().getCenter() : end;
    }

    private static Vec3 clip(ServerPlayer p, Vec3 from, Vec3 to) {
        BlockHitResult b = p.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        return b.getType() == HitResult.Type.MISS ? to : b.getLocation();
    }

    /** World point of a palm with the repulsor animation applied (so the fire
     *  point stays true). */
    static Vec3 palm(ServerPlayer p, boolean right, float ticks) {
        HulkbusterAction a = beaming(p)
                ? HulkbusterAction.REPULSOR_BEAM
                : (right ? HulkbusterAction.REPULSOR_R
                        : HulkbusterAction.REPULSOR_L);
        HbPose pose = HbPoses.sample(
                a, ticks, 1F, Mth.clamp(p.getXRot(), -50F, 50F), new HbPose());
        // If no pose sample is available, a fixed offset is used: forward 1.9, up 3.6, sideways
        // ±1.1.
        float[] loc = pose == null ? new float[]{1.9F, 3.6F, right ? 1.1F : -1.1F} : HbRig.palm(pose, right);
        float yaw = p.yBodyRot * Mth.DEG_TO_RAD;
        Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        // r is fwd rotated 90 degrees about Y. Positive loc[2] points toward the right hand.
        Vec3 r = new Vec3(-fwd.z, 0, fwd.x);
        // The pose offset is rotated by the body yaw into world space.
        return p.position().add(fwd.scale(loc[0])).add(r.scale(loc[2])).add(0, loc[1], 0);
    }

    /** Per-tick service: deferred volley bolts + releasing a hold whose key is no longer down. */
    static void tick(ServerPlayer p) {
        Shot s = PENDING.get(p.getUUID());
        if (s != null && p.server.getTickCount() >= s.at()) {
            PENDING.remove(p.getUUID());
            if (!HulkbusterCombat.busy(p)) fire(p, s.right());
        }
        Hold h = HOLDING.get(p.getUUID());
        if (h != null && !ServerAbilities.isHeld(p, GemAbility.HB_REPULSOR)
                && p.server.getTickCount() - h.start > 5) stop(p, true);
    }

    static void clear(ServerPlayer p) {
        // The charge sound is cut only if a hold existed, so idle clears send no packet.
        if (HOLDING.remove(p.getUUID()) != null) cutCharge(p, ModSounds.SUIT_REPULSOR_CHARGE.get());
        PENDING.remove(p.getUUID());
        READY.remove(p.getUUID());
        LEFT_NEXT.remove(p.getUUID());
    }
}
