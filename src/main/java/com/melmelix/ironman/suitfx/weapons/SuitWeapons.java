package com.melmelix.ironman.suitfx.weapons;

import com.melmelix.bossfight.BossGriefing;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.design.Attachment;
import com.melmelix.ironman.design.SuitDesignData;
import com.melmelix.ironman.fab.SuitRuntime;
import com.melmelix.ironman.fab.SuitUp;
import com.melmelix.ironman.suitfx.SuitFxHooks;
import com.melmelix.ironman.suitfx.hud.HaloTargeting;
import com.melmelix.power.Aim;
import com.melmelix.power.ModRules;
import com.melmelix.power.PowerBlast;
import com.melmelix.world.StoryProtection;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The worn-suit weapon helper layer. Resolves which attachments are armed, the flight hold,
 * the spare rule, screen-centre aim, the hand/chest geometry the views and hitscans both read, the
 * world-breaking rule, and carries each weapon's dispatch to its own family class
 * ({@code Repulsors / MiniJericho / ShoulderLasers / ...}).
 */
@EventBusSubscriber(modid = "melmelix")
public final class SuitWeapons implements SuitFxHooks.Provider {

    /** Singleton instance registered with {@link SuitFxHooks}. */
    private static final SuitWeapons INSTANCE = new SuitWeapons();

    /** One model pixel in world metres at scale 1.0. */
    public static final double MPX = 0.05859375D;
    public static final int RAISE_TICKS = 4;

    private SuitWeapons() { }

    /** Registers this provider with the suit FX hooks. */
    public static void hook() {
        SuitFxHooks.register(INSTANCE);
    }

    @Override
    public void bar(SuitRuntime.WornSuit suit, List<GemAbility> into) {
        if (suit.has(Attachment.REPULSORS)) into.add(GemAbility.SUIT_REPULSORS);
        if (suit.has(Attachment.UNIBEAM)) into.add(GemAbility.SUIT_UNIBEAM);
        if (suit.has(Attachment.MINI_JERICHO)) into.add(GemAbility.SUIT_JERICHO);
        if (suit.has(Attachment.SHOULDER_LASERS)) into.add(GemAbility.SUIT_LASERS);
        if (suit.has(Attachment.WRIST_LASERS)) into.add(GemAbility.SUIT_WRIST_LASERS);
        if (suit.has(Attachment.MINI_TURRETS)) into.add(GemAbility.SUIT_TURRETS);
        if (suit.has(Attachment.SHOULDER_MISSILES)) into.add(GemAbility.SUIT_SHOULDER_MISSILES);
        if (suit.has(Attachment.WRIST_FLECHETTES)) into.add(GemAbility.SUIT_FLECHETTES);
        if (suit.has(Attachment.HIP_FLARES)) into.add(GemAbility.SUIT_FLARES);
    }

    @Override
    public void book(SuitDesignData design, List<GemAbility> into) {
        // The book reads the design, not a worn suit, so an attachment is listed whenever at least
        // one is active in the design.
        if (design.active(Attachment.REPULSORS) > 0) into.add(GemAbility.SUIT_REPULSORS);
        if (design.active(Attachment.UNIBEAM) > 0) into.add(GemAbility.SUIT_UNIBEAM);
        if (design.active(Attachment.MINI_JERICHO) > 0) into.add(GemAbility.SUIT_JERICHO);
        if (design.active(Attachment.SHOULDER_LASERS) > 0) into.add(GemAbility.SUIT_LASERS);
        if (design.active(Attachment.WRIST_LASERS) > 0) into.add(GemAbility.SUIT_WRIST_LASERS);
        if (design.active(Attachment.MINI_TURRETS) > 0) into.add(GemAbility.SUIT_TURRETS);
        if (design.active(Attachment.SHOULDER_MISSILES) > 0) into.add(GemAbility.SUIT_SHOULDER_MISSILES);
        if (design.active(Attachment.WRIST_FLECHETTES) > 0) into.add(GemAbility.SUIT_FLECHETTES);
        if (design.active(Attachment.HIP_FLARES) > 0) into.add(GemAbility.SUIT_FLARES);
    }

    @Override
    public void handlers() {
        Repulsors.register();
        Unibeam.register();
        MiniJericho.register();
        ShoulderLasers.register();
        WristLasers.register();
        MiniTurrets.register();
        HipFlares.register();
        ShoulderMissiles.register();
        WristFlechettes.register();
    }

    /** The tier of {@code attachment} on a ready, worn suit, or 0 when the player cannot fire it. */
    public static int armed(ServerPlayer player, Attachment attachment) {
        // Each gate returns 0 rather than failing, so every caller can treat 0 as "cannot fire"
        // without its own null or state checks.
        if (player == null || player.isSpectator() || !player.isAlive() || SuitUp.inSuitUp(player)) {
            return 0;
        }
        Optional<SuitRuntime.WornSuit> suit = SuitRuntime.worn(player);
        // A worn but inactive suit, or an iced player, also reads as tier 0 even though the
        // attachment exists.
        if (suit.isEmpty() || !suit.get().active() || WeaponGate.iced(player)) {
            return 0;
        }
        return suit.get().tier(attachment);
    }

    /** Bolt-firing chords - repulsors and wrist lasers. */
    public static boolean firing(Player player) {
        return Repulsors.firing(player) || WristLasers.firing(player);
    }

    /** While the wearer is flying, firing marks the hands busy. Server-side. */
    static void holdFlight(ServerPlayer player) {
        if (WeaponGate.flying(player)) {
            WeaponGate.handsBusy(player);
        }
    }

    // -------------------------------------------------------------------------------------
    // The spare rule - the single truth every family's target filter reads.
    // -------------------------------------------------------------------------------------

    /**
     * Is {@code e} spared? Null, the wearer, anything {@link PowerBlast#spared} spares, allies,
     * armor stands, the wearer's own pets and players the wearer may not harm are never struck.
     */
    public static boolean spared(Player owner, Entity e) {
        // The null and self checks come first, so the later calls never see a null entity.
        if (e == null || e == owner || PowerBlast.spared(e, owner)) return true;
        if (e.isAlliedTo(owner) || e instanceof ArmorStand) return true;
        // Pets are spared only when their owner UUID matches the wearer's; unowned pets with a
        // null UUID fail the equals test.
        if (e instanceof OwnableEntity pet && owner.getUUID().equals(pet.getOwnerUUID())) return true;
        // Other players are spared only when the wearer may not harm them. Non-players that reach
        // this line are never spared.
        return e instanceof Player other && !owner.canHarmPlayer(other);
    }

    /** A living, pickable, unspared entity - the aim test every family shares. */
    public static boolean target(Player owner, Entity e) {
        return e instanceof LivingEntity l && l.isAlive() && !l.isSpectator()
                && e.isPickable() && !spared(owner, e);
    }

    // -------------------------------------------------------------------------------------
    // The geometry - one answer for the views and the hitscans.
    // -------------------------------------------------------------------------------------

    /** A world point {@code forward}/{@code side}/{@code down} metres from an eye, scale applied. */
    public static Vec3 offset(Player player, float partial, double forward, double side, double down) {
        Vec3 look = player.getViewVector(partial);
        float yaw = player.getViewYRot(partial) * Mth.DEG_TO_RAD;
        // The right vector is perpendicular to the yaw forward of (-sin, 0, cos). Pitch is
        // ignored, so side offsets stay level when looking up or down.
        Vec3 right = new Vec3(-Mth.cos(yaw), 0.0D, -Mth.sin(yaw));
        double s = player.getScale();
        return player.getEyePosition(partial).add(right.scale(side * s)).add(0.0D, -down * s, 0.0D)
                .add(look.scale(forward * s));
    }

    /** The palm on the given side, ahead of and below the eye on the view frame. */
    public static Vec3 palm(Player player, float partial, int side) {
        // The palm sits 0.72 m ahead, 0.36 m to each side and 0.38 m down before scale, and side
        // must be ±1 to mirror it.
        return offset(player, partial, 0.72D, side * 0.36D, 0.38D);
    }

    /** The Arc Reactor in world space, on the torso frame (yaw follows the body). */
    public static Vec3 core(Player player, float partial) {
        return core(player, partial, Mth.rotLerp(partial, player.yBodyRotO, player.yBodyRot));
    }

    /** The Arc Reactor in world space, on the view frame (yaw follows the gaze), for the Unibeam. */
    public static Vec3 unibeamCore(Player player, float partial) {
        return core(player, partial, player.getViewYRot(partial));
    }

    /**
     * Shared by both public core overloads, which differ only in the yaw used: body yaw keeps the
     * reactor on the torso, while view yaw lets the Unibeam leave the chest toward the gaze.
     * Crouching lowers the point from 1.28 to 1.05 and pushes it from 0.22 to 0.34 forward, both
     * in metres times scale.
     */
    private static Vec3 core(Player player, float partial, float yawDeg) {
        float yaw = yawDeg * Mth.DEG_TO_RAD;
        Vec3 forward = new Vec3(-Mth.sin(yaw), 0.0D, Mth.cos(yaw));
        double s = player.getScale();
        Vec3 feet = player.getPosition(partial);
        boolean low = player.isCrouching();
        return feet.add(0.0D, (low ? 1.05D : 1.28D) * s, 0.0D)
                .add(forward.scale((low ? 0.34D : 0.22D) * s));
    }

    /** Mini-Jericho muzzle, model px in the arm frame. */
    public static final float[] JERICHO_MUZZLE = {0.0F, 7.4F, -4.4F};
    /** Wrist Laser firing point, model px in the arm frame. */
    public static final float[] WRIST_MUZZLE = {0.0F, 8.3F, -3.9F};
    /** Flechette rack seat height and radius, px. */
    public static final float FLECH_Y = 6.0F;
    public static final float FLECH_R = 3.4F;
    /** Shoulder Laser housing radius, px. */
    public static final float LASER_RISE_PX = 3.0F;
    /** Shoulder Laser barrel radius, px. */
    public static final float RACK_RISE_PX = 1.6F;
    public static final float TURRET_RISE_PX = 3.0F;
    public static final float HOUSING_SEAT_PX = 0.4F;
    /** Three model pixels in world metres. */
    public static final double EMITTER_RISE = 0.17578125D;

    /**
     * A model-space point (px; +x the wearer's left, y down from the model top at 24, +z behind)
     * in world space on the body yaw, scale applied; crouching lowers the whole model.
     */
    public static Vec3 modelToWorld(Player p, float partial, double mx, double my, double mz) {
        double s = p.getScale();
        Vec3 r = bodyRight(p, partial);
        Vec3 f = bodyForward(p, partial);
        // The crouch drop of 0.125 m times scale moves every model point, so all derived points
        // (arms, legs, torso, racks) sink together.
        Vec3 feet = p.getPosition(partial).add(0.0D, p.isCrouching() ? -0.125D * s : 0.0D, 0.0D);
        // Model +x is the wearer's left, so mx is negated along the body's right, and +z is
        // behind, so mz is negated along forward. Height counts up from the model top at 24 px, so
        // my = 12 sits 12 * MPX = 0.703125 m above the feet at scale 1.
        return feet.add(r.scale(-mx * MPX * s)).add(f.scale(-mz * MPX * s))
                .add(0.0D, (24.0D - my) * MPX * s, 0.0D);
    }

    /** A torso point in world space; crouching tilts it forward with the body. */
    public static Vec3 bodyPoint(Player p, float partial, double x, double y, double z) {
        // The torso tilts by a fixed 0.5 rad about the model x axis, then drops 3.2 px. A point at
        // y = 0, z = -2.5 becomes y ≈ 1.20 + 3.2, z ≈ -2.19.
        if (p.isCrouching()) {
            // Rotate about the model x axis by the crouch lean and drop to the crouched torso.
            double c = Math.cos(0.5D), sn = Math.sin(0.5D);
            double ny = y * c - z * sn;
            double nz = y * sn + z * c;
            return modelToWorld(p, partial, x, ny + 3.2D, nz);
        }
        return modelToWorld(p, partial, x, y, z);
    }

    /** A leg point in world space, relative to the hip on the given side. */
    public static Vec3 legPoint(Player p, float partial, int side, double x, double y, double z) {
        // Crouching moves the hip back and slightly down.
        boolean low = p.isCrouching();
        return modelToWorld(p, partial, -side * 1.9D + x, (low ? 12.2D : 12.0D) + y, (low ? 4.0D : 0.0D) + z);
    }

    /** The arm rotation as one quaternion: pitch follows the view, yaw the view relative to the body. */
    private static Quaternionf armTurn(Player p, float partial, int side) {
        float pitch = p.getViewXRot(partial) * Mth.DEG_TO_RAD;
        float yaw = Mth.wrapDegrees(p.getViewYRot(partial)
                - Mth.rotLerp(partial, p.yBodyRotO, p.yBodyRot)) * Mth.DEG_TO_RAD;
        // Subtracting PI/2 from the pitch swings a hanging arm up to the view line. The 0.08 rad
        // term splays the two arms apart in opposite directions by side. Yaw is the view relative
        // to the wrapped body yaw, so it stays within ±180 degrees.
        return new Quaternionf().rotationZYX(0.0F, yaw - 0.08F * side, pitch - (float) Math.PI / 2.0F);
    }

    /** An arm-frame point in world space, rotated with the raised arm about its shoulder pivot. */
    public static Vec3 armPoint(Player p, float partial, int side, double x, double y, double z) {
        // Shifting x by -side before rotating puts the arm-frame origin on the shoulder pivot, so
        // the rotation swings the muzzle about the shoulder and not about the model centre.
        Vector3f v = new Vector3f((float) (x - side), (float) y, (float) z);
        armTurn(p, partial, side).transform(v);
        // The pivot height follows the crouch: 2.0 px standing, 5.2 px crouched, matching the
        // torso's 3.2 px crouch drop.
        double py = p.isCrouching() ? 5.2D : 2.0D; // the arms ride the crouch drop
        return modelToWorld(p, partial, -side * 5.0D + v.x, py + v.y, v.z);
    }

    /** An arm-frame direction in world space (falls back to the view vector when degenerate). */
    public static Vec3 armDir(Player p, float partial, int side, double x, double y, double z) {
        Vector3f v = new Vector3f((float) x, (float) y, (float) z);
        armTurn(p, partial, side).transform(v);
        Vec3 r = bodyRight(p, partial);
        Vec3 f = bodyForward(p, partial);
        // The signs mirror modelToWorld: +x is left, +z is behind and +y is down, so all three are
        // negated.
        Vec3 d = r.scale(-v.x).add(f.scale(-v.z)).add(0.0D, -v.y, 0.0D);
        // A near-zero vector can't be normalized, so the view vector stands in. Callers always get
        // a unit direction.
        return d.lengthSqr() < 1.0E-8D ? p.getViewVector(partial) : d.normalize();
    }

    /** The shoulder on the given side in world space. */
    public static Vec3 shoulder(Player player, float partial, int side) {
        return bodyPoint(player, partial, -side * 6.0D, -1.0D, 0.0D);
    }

    /** Nozzle {@code k}'s muzzle on the shoulder rack of the given side, in world space. */
    public static Vec3 shoulderNozzle(Player player, float partial, int side, int k) {
        return bodyPoint(player, partial, -side * 6.0D + k * 1.0D, -3.1D, -2.5D);
    }

    /** The torso's facing, world XZ. */
    public static Vec3 bodyForward(Player player, float partial) {
        float yaw = Mth.rotLerp(partial, player.yBodyRotO, player.yBodyRot) * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.sin(yaw), 0.0D, Mth.cos(yaw));
    }

    /** The torso's right, world XZ. */
    public static Vec3 bodyRight(Player player, float partial) {
        float yaw = Mth.rotLerp(partial, player.yBodyRotO, player.yBodyRot) * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.cos(yaw), 0.0D, -Mth.sin(yaw));
    }

    /** The Mini-Jericho wrist pod muzzle in world space. */
    public static Vec3 wristPod(Player player, float partial, int side) {
        return armPoint(player, partial, side, JERICHO_MUZZLE[0], JERICHO_MUZZLE[1], JERICHO_MUZZLE[2]);
    }

    /** The wrist laser emitter in world space. */
    public static Vec3 wristEmitter(Player player, float partial, int side) {
        return armPoint(player, partial, side, WRIST_MUZZLE[0], WRIST_MUZZLE[1], WRIST_MUZZLE[2]);
    }

    /** Where the wearer's view casts: a HUD-locked halo target, else an entity or terrain hit,
     * else the open sky. */
    public static Vec3 aim(Player player, double range) {
        // Halo lock first, straight to its aim point - the gaze need not be on the target.
        Vec3 locked = lockedAim(player, range);
        // A valid lock wins even when the crosshair is on something else or on terrain.
        if (locked != null) return locked;
        EntityHitResult e = Aim.entity(player, range, x -> target(player, x), 0.2D);
        if (e != null) return e.getLocation();
        BlockHitResult b = Aim.block(player, range);
        // On a miss the far point is the full range along the look, so callers always get a point.
        return b.getType() == HitResult.Type.MISS
                ? player.getEyePosition().add(player.getLookAngle().scale(range))
                : b.getLocation();
    }

    /** The halo-locked target if it is still a valid target, else the entity under the crosshair. */
    public static LivingEntity aimedAt(Player player, double range) {
        LivingEntity locked = lockedTarget(player);
        if (locked != null && target(player, locked)) {
            return locked;
        }
        EntityHitResult e = Aim.entity(player, range, x -> target(player, x), 0.2D);
        return e == null ? null : (LivingEntity) e.getEntity();
    }

    /**
     * Client-side source of the halo lock, since {@code HaloTargeting.lockedTarget} is
     * server-only; answers null until replaced.
     */
    public static Function<Player, LivingEntity> clientLock = p -> null;

    public static LivingEntity lockedTarget(Player player) {
        if (player instanceof ServerPlayer sp) return HaloTargeting.lockedTarget(sp);
        if (player.level().isClientSide) {
            LivingEntity l = clientLock.apply(player);
            // The client copy is re-checked for liveness, since the supplier may hold a stale
            // entity.
            return l != null && l.isAlive() ? l : null;
        }
        return null;
    }

    public static Vec3 lockedAim(Player player, double range) {
        LivingEntity l = lockedTarget(player);
        // A lock that is no longer a valid target falls through to the crosshair.
        return l != null && target(player, l) ? HaloTargeting.aimPoint(player, l, 1F, range) : null;
    }

    public record AimHit(Vec3 point, LivingEntity target) { }

    /** The impact point and struck target of a solid shot from the view. */
    public static AimHit aimHit(Player player, float partial, double range, double radius) {
        // The halo lock: aim at its point, the line extended just past the target.
        LivingEntity lockOn = lockedTarget(player);
        if (lockOn != null && target(player, lockOn)) {
            Vec3 eye = player.getEyePosition(partial);
            Vec3 at = HaloTargeting.aimPoint(player, lockOn, partial, range);
            Vec3 d = at.subtract(eye);
            double len = d.length();
            // The 1e-3 guard avoids dividing by an almost-zero length when the eye sits on the aim
            // point. Otherwise the line is stretched past the target by its width plus 2 m, so the
            // box test sees the whole crossing.
            Vec3 past = len < 1.0E-3D ? at
                    : eye.add(d.scale((len + lockOn.getBbWidth() + 2.0D) / len));
            // Struck only if the aim line crosses the lock's box.
            boolean hits = HaloTargeting.crosses(HaloTargeting.lockBox(lockOn, radius), eye, past);
            // The point is the lock's aim point even on a miss, so the shot still flies toward the
            // lock and only the struck target is withheld.
            return new AimHit(at, hits ? lockOn : null);
        }
        Vec3 eye = player.getEyePosition(partial);
        Vec3 look = player.getViewVector(partial);
        Vec3 far = eye.add(look.scale(range));
        BlockHitResult block = player.level().clip(new ClipContext(eye, far,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        // Terrain caps the search: no entity farther than the first collider hit can win. A clean
        // miss leaves the full range.
        double best = block.getType() == HitResult.Type.MISS ? range : block.getLocation().distanceTo(eye);
        LivingEntity found = null;
        // The box is inflated by the shot radius plus 4 m so entities whose bodies poke into the
        // line from outside its tight bounds are still gathered.
        AABB search = new AABB(eye, eye.add(look.scale(best))).inflate(radius + 4.0D);
        for (LivingEntity e : player.level().getEntitiesOfClass(LivingEntity.class, search, x -> target(player, x))) {
            Optional<Vec3> hit =
                    HaloTargeting.clipBody(e, radius + e.getPickRadius(), eye, far);
            if (hit.isPresent()) {
                double d = hit.get().distanceTo(eye);
                if (d < best) {
                    best = d;
                    found = e;
                }
            }
        }
        if (found != null) {
            Vec3 c = found.getBoundingBox().getCenter();
            // The reported point is clamped between the first contact and the far side of the
            // body, so effects land on the target instead of at its front face or beyond it.
            double along = Mth.clamp(c.subtract(eye).dot(look), best, best + found.getBbWidth());
            return new AimHit(eye.add(look.scale(along)), found);
        }
        return new AimHit(eye.add(look.scale(best)), null);
    }

    /** Every target a beam from {@code from} to {@code to} of the given radius touches, the aimed
     * target first. */
    public static List<LivingEntity> beamHits(Player player, Vec3 from, Vec3 to, double radius,
                                              LivingEntity aimed) {
        List<LivingEntity> out = new ArrayList<>();
        // The aimed target is added first and skipped in the loop below, so it leads the list and
        // is never listed twice. It is still re-checked with target() in case it died or became
        // spared.
        if (aimed != null && target(player, aimed)) out.add(aimed);
        AABB sweep = new AABB(from, to).inflate(radius + 4.0D);
        for (LivingEntity e : player.level().getEntitiesOfClass(LivingEntity.class, sweep, x -> target(player, x))) {
            // Containing the end point catches beams that stop inside a body, where a clip along
            // the segment may find no crossing.
            if (e != aimed && (e.getBoundingBox().inflate(radius).contains(to)
                    || HaloTargeting.clipBody(e, radius, from, to).isPresent())) {
                out.add(e);
            }
        }
        return out;
    }

    public static Vec3 clip(Player player, Vec3 from, Vec3 to) {
        BlockHitResult hit = player.level().clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        return hit.getType() == HitResult.Type.MISS ? to : hit.getLocation();
    }

    /** True when the world's rules let this blast break the block at {@code at}. */
    public static boolean mayBreak(ServerLevel level, ServerPlayer player, Vec3 at) {
        return ModRules.destructive(level) && BossGriefing.allowed(level)
                && mayBreakBlock(level, player, BlockPos.containing(at));
    }

    /** Whether story protection lets an effect by this player break the block at {@code pos}. */
    public static boolean mayBreakBlock(ServerLevel level, ServerPlayer player, BlockPos pos) {
        return StoryProtection.canBreakByEffect(level, pos, player);
    }

    /** Shows a translated, coloured line on the wearer's action bar. */
    static void tell(ServerPlayer player, String key, ChatFormatting colour) {
        player.displayClientMessage(Component.translatable(key).withStyle(colour), true);
    }

    // -------------------------------------------------------------------------------------
    // Events. Each family's tick runs on the server.
    // -------------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Client ticks are ignored, so family ticks only ever run on the server.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Repulsors.tick(player);
        Unibeam.tick(player);
        MiniJericho.tick(player);
        ShoulderLasers.tick(player);
        WristLasers.tick(player);
        MiniTurrets.tick(player);
        HipFlares.tick(player);
        ShoulderMissiles.tick(player);
        WristFlechettes.tick(player);
        // WeaponFxState ticks after every family, so it sees state they changed this tick.
        WeaponFxState.tick(player);
    }

    /** Brings a player who starts tracking another player up to date on that player's weapon FX. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getTarget() instanceof ServerPlayer target && event.getEntity() instanceof ServerPlayer viewer) {
            WeaponFxState.startTracking(target, viewer);
        }
    }

    /** Drops every family's per-player state on logout. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        // Every family with a tick has a matching forget here, so per-player state does not
        // outlive the session. A new family needs both.
        Repulsors.forget(id);
        Unibeam.forget(id);
        MiniJericho.forget(id);
        ShoulderLasers.forget(id);
        WristLasers.forget(id);
        MiniTurrets.forget(id);
        HipFlares.forget(id);
        ShoulderMissiles.forget(id);
        WristFlechettes.forget(id);
        WeaponFxState.forget(id);
    }
}
