/*
 * Runs one lasso per player as a server-side state machine. release builds a Lasso and stores it
 * in ACTIVE under the wielder's UUID, and onServerTick calls step on every entry each tick until
 * it returns false, which also drops the entry and lifts any remaining root from the target. A
 * throw that finds a target goes OUT_HIT, HOOKED, then PULL; one that misses goes OUT_MISS and, if
 * it struck a solid block, ANCHOR; every path then ends in RETRACT and a NONE packet. A launch
 * flies the wielder through launchStep, anchorStep or beastStep, and arrive hands off into
 * RETRACT; it is requested through launch or yankNow, or started automatically for a beast. Each
 * phase change is broadcast by send, and NO_FALL cancels fall damage for a short window after any
 * flight tick.
 */
package com.melmelix.rider.chain;

import com.melmelix.MelmeLixMod;
import com.melmelix.bossfight.Cutscenes;
import com.melmelix.cinema.SceneCam;
import com.melmelix.rider.Rider;
import com.melmelix.rider.moves.RiderMastery;
import com.melmelix.rider.moves.kit1.SpiritUnleashed;
import com.melmelix.rider.skybeast.SkyBeast;
import com.melmelix.storm.StormArts;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The chain lasso: hooks a target at range, burns and briefly stuns it, then
 * drags it in front of the wielder; a throw that hits a block can anchor for a
 * grapple launch. Server-authoritative, broadcast to the wielder and everyone
 * tracking them over the {@link ChainNet.LassoPayload} channel.
 */
@EventBusSubscriber(modid = "melmelix")
public final class ChainLasso {
    private ChainLasso() {}

    /** True while a cutscene or the scene camera holds the player. */
    static boolean sceneHeld(ServerPlayer player) {
        return Cutscenes.held(player) || SceneCam.playing(player);
    }

    /**
     * Phase codes carried in the payload's phase field. release sets OUT_HIT or OUT_MISS on a new
     * throw, and NONE is only ever sent, by sendNone, when the chain is dropped.
     */
    public static final int NONE = 0, OUT_HIT = 1, OUT_MISS = 2, HOOKED = 3, PULL = 4, RETRACT = 5, ANCHOR = 6;
    /**
     * Bit values of the payload's flags field; send packs launch, used and block into exactly
     * these bits, so the two must change together.
     */
    public static final int F_LAUNCH = 1, F_USED = 2, F_BLOCK = 4;

    /**
     * Mutable state of one throw. t counts ticks since the last phase change and is compared
     * against duration while the chain flies out or retracts, and against stun while hooked; the
     * launch* fields track a flight of the wielder toward the target or anchor.
     */
    private static final class Lasso {
        final ServerPlayer owner;
        int phase;
        LivingEntity target;
        Vec3 end;
        int t, duration;
        /**
         * power lies in [0.35, 1] and comes from the spin; damage is a multiplier applied to hook
         * and burn damage, not an amount.
         */
        float power, damage;
        int stun;
        int pulled;
        /**
         * startDist is the goal distance when the pull began, so startDist minus the current
         * distance is how far the target has been dragged; lastDist and stalled detect a pull that
         * stopped making progress.
         */
        double lastDist = Double.MAX_VALUE, startDist;
        int stalled;
        /**
         * instant makes hook skip the stun and pull at once; queued makes it launch at once
         * instead.
         */
        boolean instant;
        boolean launch;
        /**
         * beast marks a target SkyBeast accepted as mountable at release; such a throw never pulls
         * and always launches the wielder to mount it.
         */
        boolean beast;
        int launchT;
        /**
         * arrived is -1 until the pull settles, then counts the settling ticks.
         */
        int arrived = -1;
        double launchLast = Double.MAX_VALUE;
        Vec3 launchPrev;
        int launchStuck;
        boolean queued;
        /**
         * used is never cleared, so each throw can launch at most once; launch is true while the
         * wielder is being flown.
         */
        boolean used;
        /**
         * block is set only for a miss whose ray hit a block; normal is that face's unit normal
         * and anchorPos the struck block.
         */
        boolean block;
        Vec3 normal = Vec3.ZERO;
        BlockPos anchorPos;
        /**
         * Last velocity given to the wielder in flight; arrive reuses it to keep momentum.
         */
        Vec3 launchVel;

        Lasso(ServerPlayer owner) {
            this.owner = owner;
        }
    }

    /**
     * Keyed by wielder UUID, so a player has at most one lasso; release refuses while an entry
     * exists. onServerTick removes finished throws through this map's iterator.
     */
    private static final Map<UUID, Lasso> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Game-time deadline per player until which onFall cancels fall damage; each flight tick
     * pushes it 60 ticks ahead.
     */
    private static final Map<UUID, Long> NO_FALL = new ConcurrentHashMap<>();
    /**
     * Id of the attribute modifier that roots a hooked target; the fixed id lets unroot remove
     * exactly what root added.
     */
    private static final ResourceLocation ROOT = MelmeLixMod.id("hell_chain_lasso");

    /**
     * Blocks per tick the chain tip travels outward. A 20-block throw takes ceil(20 / 3.3) = 7
     * ticks.
     */
    public static final double SPEED = 3.3;
    private static final int PRESENT = 6;

    /**
     * Client-side answer for gripping, since ACTIVE is filled only by release, which needs a
     * ServerPlayer. It answers false until replaced.
     */
    public static Predicate<Player> clientGrip = p -> false;

    public static boolean busy(Player player) {
        // Always false on the client.
        return !player.level().isClientSide && ACTIVE.containsKey(player.getUUID());
    }

    public static boolean gripping(Player player) {
        if (player.level().isClientSide) return clientGrip.test(player);
        Lasso l = ACTIVE.get(player.getUUID());
        // Gripping means the chain holds something: a live target while flying out, hooked or
        // pulling, a set anchor, or a throw still flying toward a block it will try to anchor on.
        return l != null && (
                l.target != null && (l.phase == HOOKED || l.phase == PULL || l.phase == OUT_HIT)
                        || l.phase == ANCHOR
                        || l.phase == OUT_MISS && l.block
        );
    }

    public static boolean launchReady(ServerPlayer player) {
        Lasso l = ACTIVE.get(player.getUUID());
        if (l == null || l.launch || l.used) return false;
        // A beast target is excluded because hookBeast launches by itself; a throw at a block
        // counts as ready while still flying.
        if (l.target != null && !l.beast && (l.phase == OUT_HIT || l.phase == HOOKED || l.phase == PULL)) return true;
        return l.phase == ANCHOR || l.phase == OUT_MISS && l.block;
    }

    public static LivingEntity target(ServerPlayer player) {
        Lasso l = ACTIVE.get(player.getUUID());
        // Only once the target is hooked or being pulled; while the chain is still flying out this
        // returns null.
        return l != null && l.target != null && (l.phase == HOOKED || l.phase == PULL) ? l.target : null;
    }

    public static boolean yankNow(ServerPlayer player) {
        Lasso l = ACTIVE.get(player.getUUID());
        if (l == null) return false;
        // An anchor throw has nothing to yank, so a yank becomes a launch; it reports true if a
        // launch already happened, so a repeated press counts as handled.
        if (l.phase == ANCHOR || l.phase == OUT_MISS && l.block) {
            return l.launch || l.used || launch(player);
        }
        if (l.target == null) return false;
        // Already launching or spent: the press is swallowed rather than turned into a pull.
        if (l.launch || l.used) return true;
        switch (l.phase) {
            // Still flying: hook will then burn and pull on arrival instead of waiting out the
            // stun.
            case OUT_HIT -> l.instant = true;
            // Hooked: skip the rest of the stun, burning once as the pull starts.
            case HOOKED -> { burn(l, (float) ChainConfig.get(ChainConfig.BURN_DAMAGE, 3.0)); startPull(l); }
            // Pulling: jump the speed ramp. With t at 4, pullStep's factor 0.6 + 0.35 × 4 = 2.0 is
            // capped at 1.0, so the target moves at full pull speed from the next tick.
            case PULL -> l.t = Math.max(l.t, 4);
            default -> { return false; }
        }
        return true;
    }

    public static boolean launch(ServerPlayer player) {
        Lasso l = ACTIVE.get(player.getUUID());
        if (l == null || l.launch || l.used) return false;
        // While the chain is still in flight the launch is only queued; hook or anchor starts it
        // on arrival. A beast throw is left out since hookBeast launches by itself.
        if ((l.phase == OUT_HIT && l.target != null && !l.beast) || (l.phase == OUT_MISS && l.block)) {
            l.queued = true;
            return true;
        }
        // Otherwise launch needs a set anchor or a target that is hooked or being pulled; an
        // in-flight beast throw falls through to false here.
        if (l.phase != ANCHOR && (l.target == null || l.phase != HOOKED && l.phase != PULL)) return false;
        startLaunch(l);
        return true;
    }

    private static void startLaunch(Lasso l) {
        ServerPlayer player = l.owner;
        // A riding player is not moved by the velocity set in flight, so the wielder dismounts
        // first.
        if (player.isPassenger()) player.stopRiding();
        l.queued = false;
        l.used = true;
        l.launch = true;
        l.launchT = 0;
        // Flight tracking restarts; launchLast at MAX_VALUE makes the first tick count as closing.
        l.launchLast = Double.MAX_VALUE;
        l.launchPrev = null;
        l.launchStuck = 0;
        l.launchVel = null;
        l.arrived = -1;
        // A pull reverts to HOOKED because step dispatches to launchStep only from the HOOKED
        // branch; the target then stays put while the wielder flies. ANCHOR keeps its phase and
        // dispatches to anchorStep.
        if (l.phase == PULL) l.phase = HOOKED;
        l.t = 0;
        send(l);
        ServerLevel level = player.serverLevel();
        level.playSound(null, player.getX(), player.getY() + 1.0, player.getZ(), ChainRegistry.PULL.get(), SoundSource.PLAYERS, 1.0f, 1.25f);
        level.playSound(null, player.getX(), player.getY() + 1.0, player.getZ(), ChainRegistry.LAUNCH.get(), SoundSource.PLAYERS, 0.9f, 0.8f);
        level.playSound(null, player.getX(), player.getY() + 1.0, player.getZ(), ChainRegistry.RATTLE.get(), SoundSource.PLAYERS, 0.9f, 1.1f);
        player.swing(InteractionHand.MAIN_HAND, true);
    }

    static Vec3 front(ServerPlayer player, LivingEntity e) {
        Vec3 look = player.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // Looking almost straight up or down leaves a near-zero horizontal look, so the body's yaw
        // is used; (-sin, cos) of the yaw is the forward direction.
        if (flat.lengthSqr() < 1.0E-4) {
            float yaw = player.getYRot() * Mth.DEG_TO_RAD;
            flat = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        }
        flat = flat.normalize();
        // Horizontal distance from the wielder's centre clears both hitboxes plus 0.85; two
        // 0.6-wide entities give 0.85 + 0.6 = 1.45.
        double arm = 0.85 + (player.getBbWidth() + e.getBbWidth()) * 0.5;
        // Centres the target at 55% of the wielder's height but never below the wielder's feet. A
        // 1.8-tall wielder and a 1.95-tall target give Y + 0.99 − 0.975 = Y + 0.015; a 3-tall
        // target would come out below Y and is held at Y.
        double y = Math.max(player.getY(), player.getY() + player.getBbHeight() * 0.55 - e.getBbHeight() * 0.5);
        return new Vec3(player.getX() + flat.x * arm, y, player.getZ() + flat.z * arm);
    }

    /** Where the chain leaves the wielder: a fixed side offset on the body, independent of view direction. */
    public static Vec3 hand(LivingEntity e) {
        // The offset (−cos, −sin) × 0.38 is perpendicular to the body's forward direction (−sin,
        // cos), so the chain leaves from one side at height 1.45 whichever way the head turns.
        float yaw = e.yBodyRot * Mth.DEG_TO_RAD;
        double sx = -Mth.cos(yaw) * 0.38;
        double sz = -Mth.sin(yaw) * 0.38;
        return e.position().add(sx, 1.45, sz);
    }

    private static Vec3 centre(Entity e) {
        // 55% of hitbox height, just above the middle; used as the hook, aim and drop point.
        return e.position().add(0, e.getBbHeight() * 0.55, 0);
    }

    /**
     * The release cast. {@code spun} is the spin-up count; too short a spin,
     * an active lasso, flame off or a held cutscene cancels the throw. Power,
     * range and damage scale with the spin and the wielder's power tier.
     */
    static void release(ServerPlayer player, int spun) {
        // The raw spin is scaled first, so the minimum-spin check applies to the scaled count.
        spun = Math.round(spun * SpiritUnleashed.lassoSpin(player));
        if (spun < ChainConfig.get(ChainConfig.MIN_SPIN, 8)) return;
        // A release while a lasso is active does nothing and costs no cooldown.
        if (ACTIVE.containsKey(player.getUUID())) return;
        if (!Rider.isFlameOn(player)) return;
        if (sceneHeld(player)) return;

        int full = Math.max(1, ChainConfig.get(ChainConfig.FULL_SPIN, 30));
        // Spin as a fraction of a full spin, floored at 0.35. With a full spin of 30, 15 gives 0.5
        // and anything under 10.5 gives the floor.
        float power = Mth.clamp((float) spun / full, 0.35f, 1.0f);
        // Tiers up to 2 add nothing; each tier above that adds range and damage.
        int tier = Math.max(0, RiderMastery.powerTier(player) - 2);
        // At tier 0 a full-power throw reaches 27 blocks and a half-power throw 27 × (0.6 + 0.2) =
        // 21.6 blocks.
        double range = (ChainConfig.get(ChainConfig.RANGE, 27.0) + tier * ChainConfig.get(ChainConfig.TIER_RANGE, 3.4)) * (0.6 + 0.4 * power);

        Lasso l = new Lasso(player);
        l.power = power;
        // Damage multiplier: 1.0 at tier 0 and full power, 0.75 + 0.25 × 0.35 = 0.8375 at the
        // power floor.
        l.damage = (float) (1.0 + tier * ChainConfig.get(ChainConfig.TIER_DAMAGE, 0.15)) * (0.75f + 0.25f * power);

        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();

        LivingEntity target = aim(player, eye, look, range);
        // Far beast aim is tried only when no ordinary target lies in the cone.
        if (target == null) target = SkyBeast.farAim(player, eye, look);
        Vec3 from = hand(player);
        if (target != null) {
            l.phase = OUT_HIT;
            l.target = target;
            // Mountability at release decides whether the hook will launch the wielder to mount
            // instead of pulling.
            l.beast = SkyBeast.mountable(player, target) != null;
            l.end = grip(l);
        } else {
            Vec3 far = eye.add(look.scale(range));
            // With no target the throw follows the look ray to the first collision shape, ignoring
            // fluids.
            BlockHitResult hit = level.clip(new ClipContext(eye, far, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            l.phase = OUT_MISS;
            l.block = hit.getType() == HitResult.Type.BLOCK;
            // A clean miss ends at full range; only a block hit can later anchor.
            l.end = hit.getType() == HitResult.Type.MISS ? far : hit.getLocation();
            if (l.block) {
                // The face normal later places the grapple goal just off that face.
                l.normal = Vec3.atLowerCornerOf(hit.getDirection().getNormal());
                l.anchorPos = hit.getBlockPos();
            }
        }
        // Outbound flight time in ticks, at least 2, fixed from the grip point at release even
        // though tip keeps tracking a moving target.
        l.duration = Math.max(2, Mth.ceil(from.distanceTo(l.end) / SPEED));

        // The entry is stored before send, and the cooldown starts only after every check has
        // passed.
        ACTIVE.put(player.getUUID(), l);
        send(l);

        player.getCooldowns().addCooldown(ChainRegistry.HELL_CHAIN.get(), ChainConfig.get(ChainConfig.COOLDOWN, 60));
        level.playSound(null, from.x, from.y, from.z, ChainRegistry.LAUNCH.get(), SoundSource.PLAYERS, 1.0f, 0.9f + 0.2f * power);
        level.playSound(null, from.x, from.y, from.z, ChainRegistry.ROAR.get(), SoundSource.PLAYERS, 0.7f, 1.1f);
        player.swing(InteractionHand.MAIN_HAND, true);
    }

    /**
     * Aim assist: the best-aligned living entity inside a cone along the look
     * ray, line-of-sight checked. Alignment decides; distance only breaks
     * near-ties.
     */
    private static LivingEntity aim(ServerPlayer player, Vec3 eye, Vec3 look, double range) {
        // Cosine of the assist half-angle, 9 degrees unless configured.
        double cos = Math.cos(Math.toRadians(ChainConfig.get(ChainConfig.AIM_ASSIST, 9.0)));
        // Box spans the look ray out to range, widened by a quarter of range plus one on every
        // side, which at the default 9° exceeds the cone's radius at full range (about 0.16 ×
        // range).
        AABB box = player.getBoundingBox().expandTowards(look.scale(range)).inflate(range * 0.25 + 1.0);
        LivingEntity best = null;
        double bestScore = -1;
        for (LivingEntity e : player.level().getEntitiesOfClass(LivingEntity.class, box, e -> valid(player, e))) {
            Vec3 to = centre(e).subtract(eye);
            double d = to.length();
            // Skips targets beyond range plus their width, or within half a block of the eye.
            if (d > range + e.getBbWidth() || d < 0.5) continue;
            // angular slack for the target's width, shrinking with distance
            double c = to.dot(look) / d;
            // A 0.6-wide target 10 blocks away gets atan2(0.36, 10) ≈ 0.036 rad ≈ 2.1° of slack,
            // so with a 9° assist it is accepted up to about 11° off the look ray.
            double slack = Math.atan2(e.getBbWidth() * 0.6, d);
            if (Math.acos(Mth.clamp(c, -1, 1)) - slack > Math.acos(cos)) continue;
            // Any block between the eye and the target's centre disqualifies it.
            if (player.level().clip(new ClipContext(eye, centre(e), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getType() != HitResult.Type.MISS) continue;
            // prefer on-axis and closer: angular dominates, range breaks near-ties
            double score = c - d * 0.002;
            // Tie-break scale: 10 blocks of distance cost 0.02, the same as the cosine drop from
            // dead-on to about 11.5° off axis.
            if (score > bestScore) { bestScore = score; best = e; }
        }
        return best;
    }

    private static boolean valid(ServerPlayer player, LivingEntity e) {
        // Excludes the wielder, dead or spectating entities, armor stands and allies.
        if (e == player || !e.isAlive() || e.isSpectator() || e instanceof ArmorStand || e.isAlliedTo(player)) return false;
        // Also the wielder's own tamed entities.
        if (e instanceof OwnableEntity own && player.getUUID().equals(own.getOwnerUUID())) return false;
        // And the wielder's vehicle or passenger.
        if (e == player.getVehicle() || e.getVehicle() == player) return false;
        // Players are skipped when in creative or when the wielder may not harm them.
        return !(e instanceof ServerPlayer p && (p.isCreative() || !player.canHarmPlayer(p)));
    }

    // ----- flight simulation -------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (ACTIVE.isEmpty()) return;
        var it = ACTIVE.values().iterator();
        while (it.hasNext()) {
            Lasso l = it.next();
            // A false step ends the throw; any target still attached is unrooted before the entry
            // is dropped.
            if (!step(l)) {
                unroot(l.target);
                it.remove();
            }
        }
    }

    private static boolean step(Lasso l) {
        ServerPlayer owner = l.owner;
        // The owner leaving, dying or losing the manifested chain ends the throw outright, without
        // a retract.
        if (owner.isRemoved() || !owner.isAlive() || !ChainManifest.has(owner)) {
            sendNone(l);
            return false;
        }
        ServerLevel level = owner.serverLevel();
        // Incremented before any phase logic, so a phase reset to 0 sees 1 on its first tick.
        l.t++;

        // Letting go of the chain retracts it; the cooldown is not refunded.
        if (l.phase != RETRACT && !ChainManifest.held(owner)) {
            // Checked before every phase, launches included. The chain retracts from its current
            // tip if still flying, otherwise from its hooked or anchored end.
            retract(l, l.phase == OUT_HIT || l.phase == OUT_MISS ? tip(l) : l.end);
            return true;
        }
        // A cutscene starting mid-throw retracts the chain.
        if ((l.phase == OUT_HIT || l.phase == HOOKED || l.phase == PULL || l.phase == ANCHOR) && sceneHeld(owner)) {
            retract(l, l.phase == OUT_HIT ? tip(l) : l.end);
            return true;
        }

        switch (l.phase) {
            case OUT_HIT -> {
                // A target that dies, leaves or moves out of range mid-flight retracts the chain
                // from its current tip.
                if (!targetOk(l)) {
                    retract(l, tip(l));
                    return true;
                }
                // hook may also start a queued launch or an instant pull on this same tick.
                if (l.t >= l.duration) hook(l);
            }
            case OUT_MISS -> {
                if (l.t >= l.duration) {
                    // The struck block is rechecked on arrival; if it lost its collision in flight
                    // the throw rattles and retracts like a miss.
                    if (l.block && anchorOk(l)) {
                        anchor(l);
                        return true;
                    }
                    level.playSound(null, l.end.x, l.end.y, l.end.z, ChainRegistry.RATTLE.get(), SoundSource.PLAYERS, 0.8f, 1.1f);
                    retract(l, l.end);
                }
            }
            case HOOKED -> {
                if (!targetOk(l)) {
                    retract(l, l.end);
                    return true;
                }
                LivingEntity e = l.target;
                // The grip point follows the moving target each tick.
                l.end = grip(l);
                hold(e);
                // During a launch the target is neither burned nor pulled; launchStep takes over.
                if (l.launch) return launchStep(l);
                int every = Math.max(1, ChainConfig.get(ChainConfig.BURN_INTERVAL, 10));
                // With the default interval of 10, burns land on hooked ticks 10 and 20 of a
                // 24-tick stun.
                if (l.t % every == 0) burn(l, (float) ChainConfig.get(ChainConfig.BURN_DAMAGE, 3.0));
                if (!(e instanceof ServerPlayer)) {
                    Vec3 v = e.getDeltaMovement();
                    // Non-players lose horizontal and upward motion, so a hooked mob can fall but
                    // not walk or jump away; players are left to the root modifier.
                    e.setDeltaMovement(0, Math.min(0, v.y), 0);
                }
                if (l.t % 3 == 0) {
                    level.sendParticles(ParticleTypes.FLAME, l.end.x, l.end.y, l.end.z, 3,
                            e.getBbWidth() * 0.4, e.getBbHeight() * 0.25, e.getBbWidth() * 0.4, 0.01);
                }
                // After the stun, 24 ticks or 8 for a boss by default, the pull begins.
                if (l.t >= l.stun) startPull(l);
            }
            case ANCHOR -> {
                // The anchor drops if its block loses its collision shape or the wielder is over
                // 90 blocks away, compared as squares.
                if (!anchorOk(l) || l.end.distanceToSqr(owner.position()) > 90 * 90) {
                    retract(l, l.end);
                    return true;
                }
                if (l.launch) return anchorStep(l);
                // Without a launch an anchor holds GRAPPLE_HOLD ticks, 40 by default, then
                // retracts.
                if (l.t > ChainConfig.get(ChainConfig.GRAPPLE_HOLD, 40)) {
                    retract(l, l.end);
                    return true;
                }
                if (l.t % 5 == 0) {
                    level.sendParticles(ParticleTypes.SMALL_FLAME, l.end.x, l.end.y, l.end.z, 2, 0.08, 0.08, 0.08, 0.01);
                }
            }
            case PULL -> {
                if (!targetOk(l)) {
                    retract(l, l.end);
                    return true;
                }
                return pullStep(l);
            }
            case RETRACT -> {
                // Retract only plays out its flight time, then sends NONE and returns false so the
                // entry is removed.
                if (l.t >= l.duration) {
                    sendNone(l);
                    return false;
                }
            }
            default -> {
                // Any other phase value ends the throw.
                sendNone(l);
                return false;
            }
        }
        return true;
    }

    private static boolean targetOk(Lasso l) {
        LivingEntity e = l.target;
        // A beast may be up to 150 blocks away, anything else 80; compared squared.
        double far = l.beast ? 150.0 : 80.0;
        return e != null && e.isAlive() && !e.isRemoved() && e.level() == l.owner.level()
                && e.distanceToSqr(l.owner) < far * far
                && (!l.beast || SkyBeast.mountable(l.owner, e) != null);
    }

    private static Vec3 tip(Lasso l) {
        // Fraction of outbound flight done, clamped to [0, 1]; t = 3 of duration 7 puts the tip
        // 3/7 of the way from the hand to the target's current grip point or the miss end.
        float k = Mth.clamp((float) l.t / l.duration, 0f, 1f);
        Vec3 to = l.target != null ? grip(l) : l.end;
        return hand(l.owner).lerp(to, k);
    }

    // ----- transitions -------------------------------------------------------

    private static void hook(Lasso l) {
        LivingEntity e = l.target;
        ServerLevel level = l.owner.serverLevel();
        // Beasts are never damaged or stunned by the hook.
        if (l.beast) {
            hookBeast(l);
            return;
        }
        boolean boss = StormArts.boss(e);

        l.phase = HOOKED;
        l.t = 0;
        l.end = centre(e);
        // Stun ticks before the pull, at least 1.
        l.stun = Math.max(1, boss ? ChainConfig.get(ChainConfig.BOSS_STUN_TICKS, 8) : ChainConfig.get(ChainConfig.STUN_TICKS, 24));
        send(l);

        // Clearing invulnerability ticks lets the hook damage land even just after another hit.
        e.invulnerableTime = 0;
        // Configured 7.5 scaled by the throw's multiplier, e.g. 7.5 × 0.8375 ≈ 6.3 at the power
        // floor.
        e.hurt(l.owner.damageSources().playerAttack(l.owner), (float) ChainConfig.get(ChainConfig.HOOK_DAMAGE, 7.5) * l.damage);
        e.igniteForSeconds(ChainConfig.get(ChainConfig.FIRE_SECONDS, 4));
        // root zeroes the target's movement, jump and flying speed until unroot.
        root(e);

        level.playSound(null, e.getX(), e.getY() + 1.0, e.getZ(), ChainRegistry.HOOK.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
        level.playSound(null, e.getX(), e.getY() + 1.0, e.getZ(), ChainRegistry.ROAR.get(), SoundSource.PLAYERS, 0.8f, 0.85f);
        level.sendParticles(ParticleTypes.FLAME, l.end.x, l.end.y, l.end.z, 18,
                e.getBbWidth() * 0.45, e.getBbHeight() * 0.3, e.getBbWidth() * 0.45, 0.04);
        level.sendParticles(ParticleTypes.LAVA, l.end.x, l.end.y, l.end.z, 4, 0.2, 0.2, 0.2, 0.0);

        // A launch queued during flight wins over an instant pull.
        if (l.queued) startLaunch(l);
        else if (l.instant) {
            burn(l, (float) ChainConfig.get(ChainConfig.BURN_DAMAGE, 3.0));
            startPull(l);
        }
    }

    private static boolean anchorOk(Lasso l) {
        if (l.anchorPos == null) return false;
        ServerLevel level = l.owner.serverLevel();
        // An unloaded anchor counts as lost, and the check stops before reading its block state.
        return level.isLoaded(l.anchorPos) && !level.getBlockState(l.anchorPos).getCollisionShape(level, l.anchorPos).isEmpty();
    }

    private static void anchor(Lasso l) {
        ServerLevel level = l.owner.serverLevel();
        l.phase = ANCHOR;
        l.t = 0;
        // A duration of 1 is what the ANCHOR packet reports.
        l.duration = 1;
        send(l);

        level.playSound(null, l.end.x, l.end.y, l.end.z, ChainRegistry.HOOK.get(), SoundSource.PLAYERS, 0.9f, 1.25f);
        level.playSound(null, l.end.x, l.end.y, l.end.z, ChainRegistry.RATTLE.get(), SoundSource.PLAYERS, 0.7f, 1.2f);
        level.sendParticles(ParticleTypes.FLAME, l.end.x, l.end.y, l.end.z, 6, 0.1, 0.1, 0.1, 0.03);
        level.sendParticles(ParticleTypes.LAVA, l.end.x, l.end.y, l.end.z, 1, 0.05, 0.05, 0.05, 0.0);

        // A launch pressed while the chain was still flying starts here.
        if (l.queued) startLaunch(l);
    }

    private static Vec3 anchorGoal(Lasso l) {
        // Goal sits 0.42 off the struck face, at the wielder's body centre: 0.95 above a top-face
        // hit, putting a 1.8-tall player's feet 0.05 above the surface, 1.0 below a bottom-face
        // hit, and 0.45 below a side hit.
        Vec3 off = l.normal.scale(0.42);
        double up = l.normal.y > 0.5 ? 0.95 : l.normal.y < -0.5 ? -1.0 : -0.45;
        return l.end.add(off).add(0, up, 0);
    }

    private static boolean ledge(Lasso l) {
        // A top face always counts as a ledge and a bottom face never does.
        if (l.normal.y > 0.5) return true;
        if (l.normal.y < -0.5 || l.anchorPos == null) return false;
        ServerLevel level = l.owner.serverLevel();
        BlockPos above = l.anchorPos.above();
        // A side hit counts only when the space above the block is open and the hit point is more
        // than 0.35 above the block's base.
        return level.getBlockState(above).getCollisionShape(level, above).isEmpty() && l.end.y > l.anchorPos.getY() + 0.35;
    }

    private static boolean anchorStep(Lasso l) {
        ServerPlayer owner = l.owner;
        l.launchT++;
        // Compared at the wielder's body centre, matching anchorGoal.
        Vec3 me = owner.position().add(0, owner.getBbHeight() * 0.5, 0);
        Vec3 goal = anchorGoal(l);
        Vec3 to = goal.subtract(me);
        double dist = to.length();
        Vec3 prev = l.launchPrev == null ? me : l.launchPrev;
        double reach = ChainConfig.get(ChainConfig.GRAPPLE_REACH, 1.25);
        // Closing needs 0.08 blocks gained on last tick's distance; after the first two ticks,
        // each tick without it adds to launchStuck and any closing tick resets it.
        boolean closing = dist < l.launchLast - 0.08;
        l.launchStuck = l.launchT > 2 && !closing ? l.launchStuck + 1 : 0;
        // Refreshed each flight tick, so fall damage stays cancelled until 60 ticks after the last
        // one.
        NO_FALL.put(owner.getUUID(), owner.serverLevel().getGameTime() + 60);

        // The swept test catches a fast tick that passed the goal between the previous and current
        // positions; being stuck 3 ticks within reach + 2 also counts as arrived.
        if (dist <= reach || segmentDistance(prev, me, goal) <= reach
                || l.launchStuck >= 3 && dist <= reach + 2.0) {
            arrive(l, to.lengthSqr() > 1.0E-6 ? to.normalize() : owner.getLookAngle(), ledge(l), l.end);
            return true;
        }
        // Gives up after 60 ticks or 8 stuck ticks, retracting without an exit boost.
        if (l.launchT > 60 || l.launchStuck >= 8) {
            retract(l, l.end);
            return true;
        }
        l.launchLast = dist;
        l.launchPrev = me;

        // Speed ramps over the first ticks: with the default 2.6 it is 1.82, 2.21, then 2.6 from
        // tick 3 on.
        double speed = ChainConfig.get(ChainConfig.LAUNCH_SPEED, 2.6) * Math.min(1.0, 0.55 + l.launchT * 0.15);
        // The step is capped at the remaining distance plus 0.3, so the last tick carries slightly
        // past the goal; dist is guarded against zero.
        Vec3 v = to.scale(Math.min(speed, dist + 0.3) / Math.max(1.0E-4, dist));
        // A grounded wielder gets 0.2 extra upward speed unless the goal is more than 0.5 below.
        if (owner.onGround() && to.y > -0.5) v = v.add(0, 0.2, 0);
        l.launchVel = v;
        owner.setDeltaMovement(v);
        // hurtMarked sends the new velocity to the player's client.
        owner.hurtMarked = true;
        owner.hasImpulse = true;
        owner.resetFallDistance();
        if (l.launchT % 2 == 0) {
            owner.serverLevel().sendParticles(ParticleTypes.FLAME, owner.getX(), owner.getY() + 1.0, owner.getZ(),
                    3, 0.3, 0.4, 0.3, 0.02);
        }
        return true;
    }

    private static void arrive(Lasso l, Vec3 dir, boolean pop, Vec3 from) {
        ServerPlayer owner = l.owner;
        ServerLevel level = owner.serverLevel();
        // Exit momentum follows the last flight velocity, capped at LAUNCH_CARRY; a 2.6 flight
        // leaves at 1.05 in the same direction.
        Vec3 along = l.launchVel != null && l.launchVel.lengthSqr() > 1.0E-4 ? l.launchVel : dir;
        double carry = Math.min(along.length(), ChainConfig.get(ChainConfig.LAUNCH_CARRY, 1.05));
        // With no flight velocity yet, as when arriving on the first tick, the exit speed is the
        // full carry along dir.
        if (l.launchVel == null) carry = ChainConfig.get(ChainConfig.LAUNCH_CARRY, 1.05);
        Vec3 v = along.normalize().scale(carry);
        double lift = pop ? ChainConfig.get(ChainConfig.GRAPPLE_POP, 0.62) : 0.32;
        // Vertical speed is raised to at least 0.62 for a ledge pop or 0.32 otherwise, never
        // lowered.
        v = new Vec3(v.x, Math.max(v.y, lift), v.z);
        owner.setDeltaMovement(v);
        owner.hurtMarked = true;
        owner.hasImpulse = true;
        owner.resetFallDistance();
        NO_FALL.put(owner.getUUID(), level.getGameTime() + 60);

        level.playSound(null, owner.getX(), owner.getY() + 1.0, owner.getZ(), ChainRegistry.RATTLE.get(), SoundSource.PLAYERS, 0.8f, 1.35f);
        // The chain retracts from the given point: the anchor or the target's centre.
        retract(l, from);
    }

    private static void hookBeast(Lasso l) {
        LivingEntity e = l.target;
        ServerPlayer owner = l.owner;
        ServerLevel level = owner.serverLevel();
        l.phase = HOOKED;
        l.t = 0;
        l.end = grip(l);
        // A beast stun never expires, so the HOOKED branch never starts a pull for it.
        l.stun = Integer.MAX_VALUE;
        SkyBeast.hooked(owner, e);

        if (owner.isPassenger()) owner.stopRiding();

        // The beast hook launches at once without any input and marks the throw used.
        l.launch = true;
        l.used = true;
        l.launchT = 0;
        l.launchLast = Double.MAX_VALUE;
        l.launchPrev = null;
        l.launchStuck = 0;
        l.arrived = -1;

        send(l);

        level.playSound(null, l.end.x, l.end.y, l.end.z, ChainRegistry.HOOK.get(), SoundSource.PLAYERS, 3.0f, 0.8f);
        level.playSound(null, owner.getX(), owner.getY() + 1.0, owner.getZ(), ChainRegistry.PULL.get(), SoundSource.PLAYERS, 1.0f, 1.1f);
        level.playSound(null, owner.getX(), owner.getY() + 1.0, owner.getZ(), ChainRegistry.RATTLE.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
        level.sendParticles(ParticleTypes.FLAME, l.end.x, l.end.y, l.end.z, 24, 0.8, 0.4, 0.8, 0.05);
        level.sendParticles(ParticleTypes.LAVA, l.end.x, l.end.y, l.end.z, 5, 0.3, 0.2, 0.3, 0.0);
    }

    private static Vec3 grip(Lasso l) {
        // Beasts are gripped at the point SkyBeast gives, which beastStep treats as the seat;
        // everything else at centre.
        return l.beast ? SkyBeast.grip(l.target) : centre(l.target);
    }

    private static void startPull(Lasso l) {
        ServerPlayer owner = l.owner;
        LivingEntity e = l.target;
        ServerLevel level = owner.serverLevel();
        l.phase = PULL;
        l.t = 0;
        l.arrived = -1;
        l.stalled = 0;
        // Measured to the target's feet position, the same point pullStep measures progress from.
        l.startDist = front(owner, e).distanceTo(e.position());
        l.lastDist = l.startDist;
        send(l);

        level.playSound(null, owner.getX(), owner.getY() + 1.0, owner.getZ(), ChainRegistry.PULL.get(), SoundSource.PLAYERS, 1.0f, 0.9f);
        level.playSound(null, e.getX(), e.getY() + 1.0, e.getZ(), ChainRegistry.RATTLE.get(), SoundSource.PLAYERS, 1.0f, 0.75f);
        level.playSound(null, e.getX(), e.getY() + 1.0, e.getZ(), ChainRegistry.ROAR.get(), SoundSource.PLAYERS, 0.6f, 1.2f);
        level.sendParticles(ParticleTypes.FLAME, l.end.x, l.end.y, l.end.z, 10,
                e.getBbWidth() * 0.4, e.getBbHeight() * 0.3, e.getBbWidth() * 0.4, 0.06);
    }

    private static boolean pullStep(Lasso l) {
        ServerPlayer owner = l.owner;
        LivingEntity e = l.target;
        ServerLevel level = owner.serverLevel();
        boolean boss = StormArts.boss(e);

        // landing on the wielder's front face, never on top of them.
        Vec3 goal = front(owner, e);
        Vec3 to = goal.subtract(e.position());
        double dist = to.length();
        // Only bosses have a drag cap, 9 blocks by default.
        double cap = boss ? ChainConfig.get(ChainConfig.BOSS_PULL, 9.0) : Double.MAX_VALUE;
        // A boss that started 15 blocks from the goal and is now 6 away has been dragged 9 and
        // hits the cap.
        double dragged = l.startDist - dist;

        // The pull settles when the target is within 0.35 of the goal, a boss hits its cap, 50
        // ticks pass or 6 stalled ticks accumulate; arrived latches at 0 so this runs once.
        if (l.arrived < 0 && (dist < 0.35 || dragged >= cap || l.t > 50 || l.stalled >= 6)) {
            l.arrived = 0;
            level.playSound(null, e.getX(), e.getY() + 1.0, e.getZ(), ChainRegistry.RATTLE.get(), SoundSource.PLAYERS, 0.9f, 1.3f);
            level.playSound(null, e.getX(), e.getY() + 1.0, e.getZ(), ChainRegistry.IMPACT.get(), SoundSource.PLAYERS, 0.5f, 1.4f);
        }

        if (l.arrived >= 0) {
            // The settling tick always drags up to 1.5 blocks more; later ticks drag only while
            // under the cap, which non-bosses never reach.
            if (l.arrived == 0 || dragged < cap) drag(e, to, Math.min(dist, 1.5));
            if (!(e instanceof ServerPlayer)) {
                e.setDeltaMovement(Vec3.ZERO);
                e.hurtMarked = true;
            }
            e.resetFallDistance();
            // arrived runs 1 to 7 over the following ticks, so the target is held seven ticks, the
            // settling one included, before the chain retracts.
            if (++l.arrived > 6) {
                // retract clears l.target, so the local reference is unrooted here; the step still
                // returns true and the entry lives on as RETRACT.
                retract(l, centre(e));
                unroot(e);
            }
            l.end = centre(e);
            return true;
        }

        // Speed ramps from 3.6 × 0.95 = 3.42 on tick 1 to the full 3.6 from tick 2; bosses move at
        // 0.55 of that, 1.98.
        double speed = ChainConfig.get(ChainConfig.PULL_SPEED, 3.6) * Math.min(1.0, 0.6 + l.t * 0.35);
        if (boss) speed *= 0.55;
        Vec3 before = e.position();
        drag(e, to, Math.min(speed, dist));
        hold(e);
        e.resetFallDistance();

        double moved = e.position().distanceTo(before);
        double now = goal.distanceTo(e.position());
        // A tick is stalled when the target barely moved and got no closer by 0.05; any real
        // progress resets the count.
        l.stalled = moved < 0.05 && now > l.lastDist - 0.05 ? l.stalled + 1 : 0;
        l.lastDist = now;
        l.end = centre(e);

        if (l.t % 2 == 0) {
            level.sendParticles(ParticleTypes.FLAME, l.end.x, l.end.y, l.end.z, 3, 0.2, 0.3, 0.2, 0.02);
        }
        return true;
    }

    /** Moves the target up to {@code step} along {@code to}. Players get velocity; other entities are moved directly and re-synced. */
    private static void drag(LivingEntity e, Vec3 to, double step) {
        double len = to.length();
        if (len < 1.0E-4) return;
        // v is at most step long; a shorter to is covered in one move.
        Vec3 v = to.scale(Math.min(1.0, step / len));
        if (e instanceof ServerPlayer) {
            // hurtMarked sends the new velocity to the player's client.
            e.setDeltaMovement(v);
            e.hurtMarked = true;
            return;
        }
        if (e instanceof Mob mob) {
            // Navigation, move control and movement inputs are cleared so the mob's AI does not
            // steer against the drag.
            mob.getNavigation().stop();
            mob.getMoveControl().setWantedPosition(mob.getX(), mob.getY(), mob.getZ(), 0.0);
            mob.setZza(0);
            mob.setXxa(0);
            mob.setYya(0);
        }
        // MoverType.SELF moves with collision, so walls stop the drag; velocity is then zeroed so
        // the mob does not drift afterwards.
        e.move(MoverType.SELF, v);
        e.setDeltaMovement(Vec3.ZERO);
        e.hurtMarked = true;
        if (e.level() instanceof ServerLevel sl) {
            // The teleport packet goes to every player tracking the entity.
            sl.getChunkSource().broadcast(e, new ClientboundTeleportEntityPacket(e));
        }
    }

    private static boolean launchStep(Lasso l) {
        ServerPlayer owner = l.owner;
        LivingEntity e = l.target;
        // launchT times the flight, separately from t.
        l.launchT++;

        if (l.beast) {
            // Beasts are held through SkyBeast; non-player mobs lose horizontal motion and fall at
            // half speed; players are not restrained here.
            SkyBeast.held(e);
        } else if (!(e instanceof ServerPlayer)) {
            Vec3 v = e.getDeltaMovement();
            e.setDeltaMovement(0, Math.min(0, v.y) * 0.5, 0);
            e.hurtMarked = true;
        }

        Vec3 me = owner.position().add(0, owner.getBbHeight() * 0.5, 0);
        Vec3 to = grip(l).subtract(me);
        double dist = to.length();
        // Half of both widths plus 0.9 plus 15% of target height: 0.3 + 0.3 + 0.9 + 0.29 ≈ 1.79
        // for a player reaching a 0.6-wide, 1.95-tall target; a beast uses 2.2.
        double contact = l.beast ? 2.2 : (owner.getBbWidth() + e.getBbWidth()) * 0.5 + 0.9 + e.getBbHeight() * 0.15;

        NO_FALL.put(owner.getUUID(), owner.serverLevel().getGameTime() + 60);

        if (l.beast) return beastStep(l, owner, e, me, to, dist, contact);

        Vec3 prev = l.launchPrev == null ? me : l.launchPrev;
        boolean closing = dist < l.launchLast - 0.08;
        l.launchStuck = l.launchT > 2 && !closing ? l.launchStuck + 1 : 0;
        // Overshoot means the distance grew by over 0.05 after the first two ticks, as when
        // passing beside the target.
        boolean overshot = l.launchT > 2 && dist > l.launchLast + 0.05;
        if (dist <= contact || segmentDistance(prev, me, grip(l)) <= contact
                || (overshot || l.launchStuck >= 3) && dist <= contact + 2.5) {
            arrive(l, to.lengthSqr() > 1.0E-6 ? to.normalize() : owner.getLookAngle(), false, centre(e));
            return true;
        }
        // Times out after 40 ticks or 6 stuck ticks, shorter than the anchor's 60 and 8.
        if (l.launchT > 40 || l.launchStuck >= 6) {
            retract(l, grip(l));
            return true;
        }
        l.launchLast = dist;
        l.launchPrev = me;

        double speed = ChainConfig.get(ChainConfig.LAUNCH_SPEED, 2.6) * Math.min(1.0, 0.55 + l.launchT * 0.15);
        // dist exceeds contact here, so it is not zero; the step may carry up to 0.5 past the
        // target.
        Vec3 v = to.scale(Math.min(speed, dist + 0.5) / dist);
        // Grounded hop of 0.15 unless the target is more than 0.5 below.
        if (owner.onGround() && to.y > -0.5) v = v.add(0, 0.15, 0);

        l.launchVel = v;
        owner.setDeltaMovement(v);
        owner.hurtMarked = true;
        owner.hasImpulse = true;
        owner.resetFallDistance();

        if (l.launchT % 2 == 0) {
            ServerLevel level = owner.serverLevel();
            level.sendParticles(ParticleTypes.FLAME, owner.getX(), owner.getY() + 1.0, owner.getZ(),
                    4, 0.3, 0.4, 0.3, 0.02);
        }
        return true;
    }

    /**
     * Beast launch: flies the wielder at the beast's seat. Mounts on contact,
     * or when overshooting or stalled within range, or late in a long leap;
     * a failed mount, a stall or a timed-out leap retracts the chain.
     */
    private static boolean beastStep(Lasso l, ServerPlayer owner, LivingEntity e, Vec3 me, Vec3 to, double dist, double contact) {
        Vec3 seat = grip(l);
        Vec3 prev = l.launchPrev == null ? me : l.launchPrev;
        double swept = segmentDistance(prev, me, seat);
        // Closing here needs 0.10 blocks of progress, a little stricter than the other flights.
        boolean closing = dist < l.launchLast - 0.10;
        l.launchStuck = l.launchT > 2 && !closing ? l.launchStuck + 1 : 0;
        boolean overshot = l.launchT > 2 && dist > l.launchLast + 0.05;

        // With the beast contact of 2.2, reach is 3.8 blocks.
        double reach = contact + 1.6;
        // Mounting is tried within reach, when a tick's path swept within reach, when overshooting
        // or stuck within 10 blocks, or after 90 ticks within 14 blocks.
        boolean take = dist <= reach || swept <= reach
                || (overshot || l.launchStuck >= 3) && dist <= 10.0
                || l.launchT > 90 && dist <= 14.0;
        if (take) {
            // A successful mount ends the throw at once with a NONE packet; a refused mount
            // retracts from the seat.
            if (SkyBeast.mount(owner, e)) {
                owner.serverLevel().playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                        ChainRegistry.IMPACT.get(), SoundSource.PLAYERS, 1.0f, 0.6f);
                sendNone(l);
                return false;
            }
            retract(l, seat);
            return true;
        }
        if (l.launchT > 90 || l.launchStuck >= 8) {
            retract(l, seat);
            return true;
        }

        l.launchLast = dist;
        l.launchPrev = me;
        double speed = ChainConfig.get(ChainConfig.LAUNCH_SPEED, 2.6) * Math.min(1.0, 0.55 + l.launchT * 0.15) * 1.25;
        // Near the seat the step shrinks to 60% of the gap beyond contact plus 0.3, never below
        // 0.3. Full speed 2.6 × 1.25 = 3.25 caps a 10-block approach, while at 4 blocks the step
        // is (4 − 2.2) × 0.6 + 0.3 = 1.38.
        double step = Math.min(speed, Math.max(0.3, (dist - contact) * 0.6 + 0.3));
        Vec3 v = to.scale(step / Math.max(1.0E-4, dist));
        // An extra 0.45 upward when grounded, against a wall, or after any stuck tick.
        if (owner.onGround() || owner.horizontalCollision || l.launchStuck > 0) v = v.add(0, 0.45, 0);
        owner.setDeltaMovement(v);
        owner.hurtMarked = true;
        owner.hasImpulse = true;
        owner.resetFallDistance();
        if (l.launchT % 2 == 0) {
            owner.serverLevel().sendParticles(ParticleTypes.FLAME, owner.getX(), owner.getY() + 1.0, owner.getZ(),
                    4, 0.3, 0.4, 0.3, 0.02);
        }
        return true;
    }

    private static double segmentDistance(Vec3 a, Vec3 b, Vec3 c) {
        // Shortest distance from c to segment a→b. With a (0,0,0), b (4,0,0) and c (2,1,0), t =
        // 0.5 and the distance is 1.
        Vec3 ab = b.subtract(a);
        double len2 = ab.lengthSqr();
        // A zero-length segment, as on the first flight tick when prev equals me, reduces to the
        // distance from a.
        double t = len2 < 1.0E-8 ? 0 : Mth.clamp(c.subtract(a).dot(ab) / len2, 0, 1);
        return a.add(ab.scale(t)).distanceTo(c);
    }

    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        // Only server players are protected.
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Long until = NO_FALL.get(p.getUUID());
        if (until == null) return;
        // Expired windows are removed lazily, on the player's first fall after the deadline.
        if (p.serverLevel().getGameTime() <= until) event.setCanceled(true);
        else NO_FALL.remove(p.getUUID());
    }

    private static void burn(Lasso l, float amount) {
        LivingEntity e = l.target;
        if (amount <= 0) return;
        // Invulnerability is cleared so each burn lands; the damage is the amount times the
        // throw's multiplier, and each burn re-ignites for FIRE_SECONDS.
        e.invulnerableTime = 0;
        e.hurt(l.owner.damageSources().playerAttack(l.owner), amount * l.damage);
        e.igniteForSeconds(ChainConfig.get(ChainConfig.FIRE_SECONDS, 4));
    }

    private static void hold(LivingEntity e) {
        // Stopping navigation keeps a hooked mob from resuming its path.
        if (e instanceof Mob mob) mob.getNavigation().stop();
    }

    private static void root(LivingEntity e) {
        // ADD_MULTIPLIED_TOTAL with −1 multiplies each total by 1 + (−1) = 0, stopping walking,
        // jumping and flying while hooked.
        modifier(e.getAttribute(Attributes.MOVEMENT_SPEED), true);
        modifier(e.getAttribute(Attributes.JUMP_STRENGTH), true);
        modifier(e.getAttribute(Attributes.FLYING_SPEED), true);
        // Non-players also lose current horizontal and upward motion; players only get the
        // attribute change.
        if (!(e instanceof ServerPlayer)) {
            Vec3 v = e.getDeltaMovement();
            e.setDeltaMovement(0, Math.min(0, v.y), 0);
            e.hurtMarked = true;
        }
    }

    private static void unroot(LivingEntity e) {
        // Null when the throw had no target or retract already cleared it.
        if (e == null) return;
        modifier(e.getAttribute(Attributes.MOVEMENT_SPEED), false);
        modifier(e.getAttribute(Attributes.JUMP_STRENGTH), false);
        modifier(e.getAttribute(Attributes.FLYING_SPEED), false);
    }

    private static void modifier(AttributeInstance attr, boolean on) {
        if (attr == null) return;
        // Removing first lets root run again on an already rooted entity without two modifiers
        // under the same id; with on false this is all that runs.
        attr.removeModifier(ROOT);
        // Transient modifiers are not saved with the entity.
        if (on) attr.addTransientModifier(new AttributeModifier(ROOT, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    private static void retract(Lasso l, Vec3 from) {
        l.phase = RETRACT;
        l.t = 0;
        l.end = from;
        // Retract travels 4.29 blocks per tick, at least 3 ticks: a 20-block chain returns in
        // ceil(4.66) = 5 ticks.
        l.duration = Math.max(3, Mth.ceil(hand(l.owner).distanceTo(from) / 4.29));
        unroot(l.target);
        // The target is unrooted and dropped here, so later steps no longer touch it and the
        // packet carries target id −1.
        l.target = null;
        send(l);
    }

    public static void end(ServerPlayer player) {
        // Removes the throw at once, skipping retract, and tells clients to drop the chain; does
        // nothing if the player has no lasso.
        Lasso l = ACTIVE.remove(player.getUUID());
        if (l != null) {
            unroot(l.target);
            sendNone(l);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Roots are lifted from every attached target before state is cleared.
        for (Lasso l : ACTIVE.values()) unroot(l.target);
        ACTIVE.clear();
        NO_FALL.clear();
    }

    // ----- packets -----------------------------------------------------------

    private static void send(Lasso l) {
        // Bits match F_LAUNCH, F_USED and F_BLOCK.
        int flags = (l.launch ? 1 : 0) | (l.used ? 2 : 0) | (l.block ? 4 : 0);
        // Carries the phase, target id, current end point, duration and power to the wielder and
        // everyone tracking them.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(l.owner, new ChainNet.LassoPayload(
                l.owner.getId(), l.phase, l.target == null ? -1 : l.target.getId(),
                l.end.x, l.end.y, l.end.z, l.duration, l.power, flags
        ));
    }

    private static void sendNone(Lasso l) {
        // A NONE payload with zeroed fields and target −1 tells receivers the chain is gone.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(l.owner, new ChainNet.LassoPayload(
                l.owner.getId(), NONE, -1, 0, 0, 0, 0, 0f, 0
        ));
    }
}
