package com.melmelix.ironman.suit;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.PlayerFx;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.flight.Flight;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.story.InsurgentEntity;
import com.melmelix.ironman.suitfx.SuitBreak;
import com.melmelix.power.ModDamage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The Mark I suit's held abilities: the <b>hover</b> and the
 * <b>flamethrower</b>. Both burn fuel from the suit's tank every tick
 * they are held and stop with a message when it runs dry.
 *
 * <p>All logic runs on the server; the client only sees the states as
 * bits published through {@code PlayerFx}.</p>
 */
@EventBusSubscriber(modid = "melmelix")
public final class Mark1Abilities {
    /**
     * Hover tuning values; none of them is read in this class.
     */
    public static final double HOVER_HEIGHT = 1.5;
    public static final double HOVER_BOB = 0.35;
    public static final double HOVER_CLIMB = 0.14;
    public static final double HOVER_SINK = -0.12;
    public static final double HOVER_DRIFT = 0.12;

    /**
     * Not read in this class; the streams' own meeting point is the fixed 4 blocks in stream().
     */
    public static final double FLAME_MERGE = 4.0;

    /**
     * For this many ticks after a hover ends, a landing counts
     * {@link #SOFT_LANDING_BLOCKS} fewer blocks of fall.
     */
    public static final int SOFT_LANDING_TICKS = 60;
    /**
     * Subtracted from the fall distance and floored at zero: a 5-block drop inside the window
     * lands as 2, a 2-block drop as 0.
     */
    public static final float SOFT_LANDING_BLOCKS = 3.0F;

    /** Cone reach and cosine of its half-angle (~22 degrees). */
    public static final double FLAME_RANGE = 6.0;
    /**
     * 0.927 is roughly cos 22 degrees, so a target counts as in the cone when its direction is
     * within about 22 degrees of the stream.
     */
    public static final double FLAME_COS = 0.927;
    /** Damage per bite, and seconds an ignited mob keeps burning. */
    public static final float FLAME_DAMAGE = 3.5F;
    public static final float FLAME_IGNITE_SECONDS = 3.0F;
    /** Damage multiplier against Insurgents. */
    public static final float FLAME_INSURGENT_BONUS = 1.5F;
    /** One bite every this many flame ticks (half a second). */
    public static final int FLAME_HIT_EVERY = 10;

    /** uuid -> server tick of the last hover hold (the auto-off clock). */
    private static final Map<UUID, Integer> HOVERING = new HashMap<>();
    /** Players whose mayfly was granted by the hover and must be taken back. */
    private static final Set<UUID> LENT_FLY = new HashSet<>();
    /** uuid -> game time the hover last ended (the landing cushion's clock). */
    private static final Map<UUID, Long> HOVER_ENDED = new HashMap<>();
    /** uuid -> ticks the flame has been held. */
    private static final Map<UUID, Integer> FLAMING = new HashMap<>();

    private Mark1Abilities() {
    }

    /**
     * Must run once at setup: it registers the missile too, the fx bits and both held-ability
     * handlers.
     */
    public static void register() {
        Mark1Missile.register();

        // The client reads the states off these bits (see PlayerFx).
        PlayerFx.addSource(p ->
                (HOVERING.containsKey(p.getUUID()) ? 67108864 : 0)
                        | (FLAMING.containsKey(p.getUUID()) ? 134217728 : 0));

        ServerAbilities.register(GemAbility.MARK1_HOVER, new AbilityHandler() {
            @Override
            public void hold(ServerPlayer player, boolean started) {
                hover(player);
            }

            @Override
            public void release(ServerPlayer player) {
                stopHover(player, false);
            }

            @Override
            public int state(ServerPlayer player) {
                return HOVERING.containsKey(player.getUUID()) ? 1 : 0;
            }
        });
        ServerAbilities.register(GemAbility.MARK1_FLAMETHROWER, new AbilityHandler() {
            @Override
            public void hold(ServerPlayer player, boolean started) {
                flame(player);
            }

            @Override
            public void release(ServerPlayer player) {
                stopFlame(player, false);
            }

            @Override
            public int state(ServerPlayer player) {
                return FLAMING.containsKey(player.getUUID()) ? 1 : 0;
            }
        });
    }

    /** Is this player hovering on the rig? */
    public static boolean hovering(Player player) {
        return HOVERING.containsKey(player.getUUID());
    }

    /**
     * Called once per tick while the key is held; the first call after a gap is what counts as
     * "starting".
     */
    private static void hover(ServerPlayer player) {
        // Other flight, grounded mode, riding, spectating, elytra gliding
        // and a broken suit all cancel the hover.
        if (Flight.isFlying(player) || Flight.grounded(player)
                || (player.getAbilities().flying && !LENT_FLY.contains(player.getUUID()))
                || player.isPassenger() || player.isSpectator() || player.isFallFlying()
                || SuitBreak.broken(player)) {
            stopHover(player, false);
            return;
        }

        // Fuel is checked before any state changes, so a dry tank never begins a hover.
        if (!Mark1Fuel.draw(player, 2)) {
            stopHover(player, true);
            return;
        }
        ServerLevel level = player.serverLevel();

        boolean starting = !HOVERING.containsKey(player.getUUID());
        // Stores the server tick of this hold; onPlayerTick ends the hover once no hold has
        // arrived for more than 5 ticks.
        HOVERING.put(player.getUUID(), player.server.getTickCount());

        // Mayfly is only lent when the player lacks it, and recorded in LENT_FLY so that only lent
        // flight is later revoked.
        if (!player.getAbilities().mayfly && !player.isCreative()) {
            player.getAbilities().mayfly = true;
            player.onUpdateAbilities();
            LENT_FLY.add(player.getUUID());
        }

        // Cleared every held tick so no fall damage builds up while hovering.
        player.resetFallDistance();

        // Ignition whoosh on start, then a throttle note every six ticks,
        // pitched lower when the tank runs low.
        if (starting) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.8f, 0.6f);
            // Smoke at lift-off only.
            level.sendParticles(ParticleTypes.LARGE_SMOKE, player.getX(),
                    player.getY() + 0.1, player.getZ(), 10, 0.3, 0.05, 0.3, 0.02);
        } else if (player.tickCount % 6 == 0) {
            boolean low = Mark1Fuel.get(player) < 80;
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS,
                    0.35f, (low ? 0.45f : 0.6f) + player.getRandom().nextFloat() * 0.15f);
        }
    }

    private static void stopHover(ServerPlayer player, boolean outOfFuel) {
        // A no-op unless a hover was actually active, so release, auto-off and cancels can all
        // call it freely.
        if (HOVERING.remove(player.getUUID()) == null) {
            return;
        }
        // Starts the soft-landing window read by onFall.
        HOVER_ENDED.put(player.getUUID(), player.level().getGameTime());
        returnFly(player);
        player.resetFallDistance();

        // Only a fuel cut-out gets the puff and the message; a normal
        // release stays silent.
        if (outOfFuel) {
            ServerLevel level = player.serverLevel();
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.7f, 0.8f);
            level.sendParticles(ParticleTypes.SMOKE, player.getX(),
                    player.getY(), player.getZ(), 12, 0.25, 0.05, 0.25, 0.02);
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.mark1.out_of_fuel").withStyle(ChatFormatting.GOLD), true);
        }
    }

    private static void returnFly(ServerPlayer player) {
        // Only mayfly we granted is revoked; a player who already had it keeps it.
        if (!LENT_FLY.remove(player.getUUID())) {
            return;
        }
        // Creative, spectator and other mod flight keep their own flight even if we had lent it.
        if (player.isCreative() || player.isSpectator() || Flight.isFlying(player)) {
            return;
        }
        player.getAbilities().mayfly = false;
        player.getAbilities().flying = false;
        player.onUpdateAbilities();
    }

    // ------------------------------------------------------------------
    // Flamethrower: fuel every tick, a bite every half-second, and a cone.
    // ------------------------------------------------------------------

    private static void flame(ServerPlayer player) {
        if (player.isSpectator()) {
            return;
        }
        if (!Mark1Fuel.draw(player, 2)) {
            stopFlame(player, true);
            return;
        }
        ServerLevel level = player.serverLevel();

        // Counts held ticks from 1; t drives the first-tick click, the roar every 5 ticks and the
        // bite every FLAME_HIT_EVERY ticks.
        int t = FLAMING.merge(player.getUUID(), 1, Integer::sum);

        // Under water the fuel still burns, but only a hiss comes out.
        Vec3 origin = player.getEyePosition().add(0, -0.42 * player.getScale(), 0);
        // Water is tested at the nozzle height, not the feet, so a player wading shallow still
        // burns.
        boolean wet = level.getFluidState(BlockPos.containing(origin)).is(FluidTags.WATER);

        // First tick: the ignition click.
        if (t == 1) {
            level.playSound(null, origin.x, origin.y, origin.z,
                    SoundEvents.FLINTANDSTEEL_USE, SoundSource.PLAYERS, 0.9f, 0.8f);
        }
        // The roar, re-struck every quarter second.
        if (t % 5 == 1) {
            level.playSound(null, origin.x, origin.y, origin.z,
                    wet ? SoundEvents.FIRE_EXTINGUISH : SoundEvents.FIRECHARGE_USE,
                    SoundSource.PLAYERS, wet ? 0.4f : 0.55f,
                    0.55f + player.getRandom().nextFloat() * 0.2f);
        }
        if (wet) {
            return;
        }

        // Both wrist nozzles and the direction of each stream.
        Vec3[] wrists = {wrist(player, 1.0f, 1), wrist(player, 1.0f, -1)};
        Vec3[] sweep = {stream(player, wrists[0], 1.0f), stream(player, wrists[1], 1.0f)};

        // Reach: every living thing under the cone, line of sight to the wrist.
        boolean tick = t % FLAME_HIT_EVERY == 1;
        // The box is grown by range plus one so wide targets whose edge is inside the cone are
        // still gathered.
        level.getEntitiesOfClass(LivingEntity.class,
                        player.getBoundingBox().inflate(FLAME_RANGE + 1),
                        e -> e != player && e.isAlive() && !e.isSpectator()
                                && !spared(player, e))
                .forEach(e -> {
                    Vec3 center = e.getBoundingBox().getCenter();
                    // Caught if either nozzle's cone reaches it unobstructed.
                    boolean hit = false;
                    for (int i = 0; i < 2 && !hit; i++) {
                        Vec3 to = center.subtract(wrists[i]);
                        double dist = to.length();
                        // Range allows half the target's width; distances under 1e-4 are skipped
                        // to avoid dividing by zero when normalising.
                        boolean in = dist <= FLAME_RANGE + e.getBbWidth() * 0.5
                                && dist > 1.0e-4
                                && (to.scale(1.0 / dist).dot(sweep[i]) >= FLAME_COS
                                || dist <= e.getBbWidth()); // point-blank counts wide
                        // Only a clear block line from that nozzle to the target's centre counts;
                        // fluids do not block.
                        hit = in && level.clip(new ClipContext(
                                wrists[i], center, ClipContext.Block.COLLIDER,
                                ClipContext.Fluid.NONE, player)).getType()
                                == HitResult.Type.MISS;
                    }
                    // Fire-immune mobs are neither ignited nor damaged.
                    if (!hit || e.fireImmune()) {
                        return;
                    }
                    // Set alight every tick; damage only on the bite ticks.
                    e.igniteForSeconds(FLAME_IGNITE_SECONDS);
                    if (tick) {
                        DamageSource src = ModDamage.source(level, DamageTypes.IN_FIRE, player, player);
                        e.hurt(src, e instanceof InsurgentEntity
                                ? FLAME_DAMAGE * FLAME_INSURGENT_BONUS : FLAME_DAMAGE);
                    }
                });
    }

    /** Targets the flame leaves alone: allies, armor stands, own pets, protected players. */
    static boolean spared(ServerPlayer player, LivingEntity e) {
        // Armor stands are never burned.
        if (e.isAlliedTo(player)
                || e instanceof ArmorStand) {
            return true;
        }
        // Only pets owned by this player are spared; other players' pets can be hit.
        if (e instanceof OwnableEntity pet
                && player.getUUID().equals(pet.getOwnerUUID())) {
            return true;
        }
        // Other players only when PvP allows it.
        return e instanceof Player other && !player.canHarmPlayer(other);
    }

    private static void stopFlame(ServerPlayer player, boolean outOfFuel) {
        // A no-op when not flaming, so repeated releases do no harm.
        if (FLAMING.remove(player.getUUID()) == null) {
            return;
        }
        if (outOfFuel) {
            player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.6f, 1.2f);
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.mark1.out_of_fuel").withStyle(ChatFormatting.GOLD), true);
        }
    }

    // ------------------------------------------------------------------
    // Nozzle geometry, also usable by client renderers: the streams
    // follow the eyes' look.
    // ------------------------------------------------------------------

    /** The nozzle's world position; {@code side} 1 = right wrist,
        -1 = left wrist. */
    public static Vec3 wrist(Player player, float partial, int side) {
        // Right vector from view yaw: at yaw 0 it points toward -x.
        Vec3 look = player.getViewVector(partial);
        float bodyYaw = player.getViewYRot(partial) * Mth.DEG_TO_RAD;
        Vec3 rightW = new Vec3(-Mth.cos(bodyYaw), 0.0,
                -Mth.sin(bodyYaw));
        double s = player.getScale();
        // Offsets scale with the player's size so the nozzles stay on the wrists of scaled
        // players.
        return player.getEyePosition(partial)
                .add(rightW.scale(side * 0.38 * s))
                .add(0.0, -0.42 * s, 0.0)
                .add(look.scale(0.55 * s));
    }

    /** A stream's unit direction from {@code wrist}: both streams
        converge on the look point 4 blocks out. */
    public static Vec3 stream(Player player, Vec3 wrist, float partial) {
        // At 4 blocks the two streams cross, so close targets get two cones side by side and far
        // ones get crossed cones.
        Vec3 meet = player.getEyePosition(partial).add(player.getViewVector(partial).scale(4.0));
        return meet.subtract(wrist).normalize();
    }

    // ------------------------------------------------------------------
    // Housekeeping
    // ------------------------------------------------------------------

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        UUID id = player.getUUID();

        // The hover turns itself off once the hold stops arriving.
        Integer last = HOVERING.get(id);
        // More than 5 ticks without a hold means the key was released without a release call, so
        // the hover is ended here.
        if (last != null && player.server.getTickCount() - last > 5) {
            stopHover(player, false);
        }

        // Lent flight goes back once the hover is over.
        if (LENT_FLY.contains(id)) {
            // Lent flight is taken back on the tick after the hover ends, even if stopHover missed
            // it.
            if (!HOVERING.containsKey(id)) {
                returnFly(player);
            } else if (player.getAbilities().flying) {
                // The lent mayfly never allows real flying.
                player.getAbilities().flying = false;
                // The hover moves the player itself; mayfly is lent only to stop fall handling, so
                // real flying is switched off again.
                player.onUpdateAbilities();
            }
        }
    }

    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            if (HOVERING.containsKey(player.getUUID())) {
                event.setDistance(0);
                return;
            }
            // Soft landing: shortly after a hover ends, the fall counts
            // a few blocks shorter.
            Long ended = HOVER_ENDED.get(player.getUUID());
            // Within 60 game ticks of a hover's end, inclusive.
            if (ended != null && player.level().getGameTime() - ended <= SOFT_LANDING_TICKS) {
                event.setDistance(Math.max(0f, event.getDistance() - SOFT_LANDING_BLOCKS));
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Cleared without stopHover so no message or landing window is kept for an offline
            // player.
            HOVERING.remove(player.getUUID());
            FLAMING.remove(player.getUUID());
            returnFly(player);
            HOVER_ENDED.remove(player.getUUID());
        }
    }
}
