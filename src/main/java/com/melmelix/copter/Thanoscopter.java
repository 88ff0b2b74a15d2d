package com.melmelix.copter;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.bossfight.BossFights;
import com.melmelix.earth10005.Earth10005;
import com.melmelix.flight.Flight;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.registry.ModEntities;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Summons, boards and stores the {@link ThanoscopterEntity}. A press summons one at the player, who
 * boards it immediately; a sneaked press sends it away. An unridden copter is removed once it has
 * been parked for {@link #PARK_LIMIT} ticks.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Thanoscopter {

    /** Ticks an unridden copter may stay parked before it is sent away. */
    static final int PARK_LIMIT = 1200;
    /** The furthest a press will reboard an existing copter from. */
    static final double REBOARD = 24.0D;

    /** One live copter per owner. */
    private static final Map<UUID, ThanoscopterEntity> COPTERS = new ConcurrentHashMap<>();
    /** When each owner last sneaked on an airborne copter - the mount event records it, a press reads it back. */
    private static final Map<UUID, Long> SNEAKED = new ConcurrentHashMap<>();

    private Thanoscopter() {
    }

    public static void register() {
        ServerAbilities.register(GemAbility.THANOSCOPTER, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                return Thanoscopter.press(player);
            }

            @Override
            public int state(ServerPlayer player) {
                // Reports 1 while the owner has a live copter and 0 otherwise.
                return Thanoscopter.of(player.getUUID()) != null ? 1 : 0;
            }
        });
        CopterAttack.register();
    }

    /** The owner's live copter, purging a dead reference on the way. */
    public static ThanoscopterEntity of(UUID owner) {
        ThanoscopterEntity copter = COPTERS.get(owner);
        if (copter != null && copter.isRemoved()) {
            // Two-argument remove only drops the entry if it still maps to this copter, so a newer
            // copter stored meanwhile is kept.
            COPTERS.remove(owner, copter);
            return null;
        }
        return copter;
    }

    private static boolean press(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        ThanoscopterEntity mine = of(player.getUUID());
        // Detect the sneak even after the copter's mount event cancelled the dismount: the live
        // key flag, or a recorded sneak at most 3 ticks old. A sneaked press sends the copter away.
        Long sneaked = SNEAKED.get(player.getUUID());
        // The 3-tick window covers a press that arrives after the mount event has already
        // cancelled the dismount; e.g. a sneak recorded at tick 1000 still counts for a press at
        // tick 1003 but not at 1004.
        boolean crouch = player.isShiftKeyDown()
                || (sneaked != null && level.getGameTime() - sneaked <= 3L);

        if (mine != null && crouch) {
            remove(mine, true, true);
            return false;
        }

        if (mine != null) {
            // Pressing while already aboard does not dismount; the player is only told how to put
            // the copter away.
            if (player.getVehicle() == mine) {
                tell(player, "message.melmelix.thanoscopter.put_away", ChatFormatting.YELLOW);
                return false;
            }
            // Only reboard a copter in the same level and within reach, for a player not refused;
            // otherwise send the old one away and summon anew.
            if (mine.level() != level || mine.distanceTo(player) > REBOARD || refusal(player) != null) {
                remove(mine, true, true);
            } else {
                return board(player, mine);
            }
        }

        String why = refusal(player);
        if (why != null) {
            tell(player, why, ChatFormatting.RED);
            return false;
        }
        if (player.isPassenger()) {
            tell(player, "message.melmelix.thanoscopter.riding", ChatFormatting.RED);
            return false;
        }

        ThanoscopterEntity copter = new ThanoscopterEntity(ModEntities.THANOSCOPTER.get(), level);
        Vec3 at = null;
        // Try heights from the feet up to 2 blocks in half-block steps (0, 0.5, 1, 1.5, 2); the
        // first spot whose bounding box is free of collisions wins, so the copter sits as low as
        // room allows.
        for (double dy = 0.0D; dy <= 2.0D; dy += 0.5D) {
            Vec3 spot = player.position().add(0.0D, dy, 0.0D);
            if (level.noCollision(copter, ModEntities.THANOSCOPTER.get().getDimensions().makeBoundingBox(spot))) {
                at = spot;
                break;
            }
        }
        if (at == null) {
            tell(player, "message.melmelix.thanoscopter.no_room", ChatFormatting.RED);
            return false;
        }

        copter.moveTo(at.x, at.y, at.z, player.getYRot(), 0.0F);
        copter.setOwner(player.getUUID());
        // A copter summoned while the player is off the ground starts hot.
        copter.setHot(!player.onGround());
        // If the level rejects the entity, nothing has been stored yet, so COPTERS stays
        // unchanged.
        if (!level.addFreshEntity(copter)) {
            return false;
        }
        // Store only after the copter is in the level, so of() never returns an entity that was
        // never added.
        COPTERS.put(player.getUUID(), copter);
        puff(level, copter.position(), false);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.PISTON_EXTEND, SoundSource.PLAYERS, 0.8F, 0.7F);
        // Board in the same tick.
        board(player, copter);
        return true;
    }

    /** Puts the player onto the copter, stopping any other flight first. */
    static boolean board(ServerPlayer player, ThanoscopterEntity copter) {
        String why = refusal(player);
        if (why != null) {
            tell(player, why, ChatFormatting.RED);
            return false;
        }
        if (Flight.isFlying(player)) {
            Flight.stop(player);
        }
        if (player.getAbilities().flying) {
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
        }
        // Forced riding bypasses the vehicle's own willingness to accept a rider.
        boolean ok = player.startRiding(copter, true);
        if (ok) {
            player.resetFallDistance();
            tell(player, "message.melmelix.thanoscopter.controls", ChatFormatting.YELLOW);
        }
        return ok;
    }

    /** The reason the copter won't carry {@code player} right now, or null when nothing bars it. */
    static String refusal(ServerPlayer player) {
        if (Flight.grounded(player)) {
            return "message.melmelix.flight.grounded";
        }
        if (Earth10005.isLevel(player.level())) {
            return "message.melmelix.thanoscopter.earth_10005";
        }
        if (inArena(player)) {
            return "message.melmelix.thanoscopter.arena";
        }
        return null;
    }

    /** Whether the player is inside any boss-fight arena. */
    private static boolean inArena(ServerPlayer player) {
        for (String id : BossFights.ids()) {
            BossFights.Fight fight = BossFights.get(id);
            if (fight != null && fight.in(player.level()) && fight.contains(player.position())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Per-tick copter upkeep, run from the entity's own tick: remove a copter whose owner is gone,
     * send away one left unridden too long, and dismount an owner who may no longer ride it.
     */
    static void tickCopter(ThanoscopterEntity copter) {
        UUID id = copter.owner();
        ServerPlayer owner = id == null ? null : copter.getServer().getPlayerList().getPlayer(id);
        // The map check catches a copter that was replaced by a newer one for the same owner; such
        // a stale copter is removed quietly, without telling the owner the ability is off.
        if (owner == null || !owner.isAlive() || owner.level() != copter.level()
                || COPTERS.get(id) != copter) {
            remove(copter, true, false);
            return;
        }

        if (!copter.isVehicle()) {
            // Nothing at the helm to steer the attack, so the toggle can't outlive the ride.
            if (copter.attackMode()) {
                copter.setAttack(false);
            }
            // An unridden copter counts as parked.
            if (++copter.parkedTicks > PARK_LIMIT) {
                remove(copter, true, true);
            }
            return;
        }
        copter.parkedTicks = 0;
        // The refusal check runs only every 10 ticks, and only when the owner is the one aboard; a
        // copter carrying someone else skips it.
        if (copter.tickCount % 10 == 0 && copter.hasPassenger(owner)) {
            String why = refusal(owner);
            if (why != null) {
                tell(owner, why, ChatFormatting.RED);
                remove(copter, true, true);
            }
        }
    }

    /** Despawns {@code copter}, ejecting anyone aboard; safe to call more than once. */
    static void remove(ThanoscopterEntity copter, boolean puff, boolean notify) {
        UUID id = copter.owner();
        // A copter with no owner still gets discarded; only the map cleanup, attack cleanup and
        // sync are skipped.
        if (id != null) {
            COPTERS.remove(id, copter);
        }
        // Set before passengers are ejected so the mount event sees releasing and lets these
        // dismounts through instead of cancelling them as sneaks.
        copter.releasing = true;
        // Let the attack logic drop its state for this owner.
        if (id != null && copter.getServer() != null) {
            CopterAttack.copterGone(copter.getServer(), id);
        }
        // Every passenger is ejected and has its fall distance cleared before the copter is
        // discarded.
        for (Entity passenger : copter.getPassengers()) {
            passenger.stopRiding();
            passenger.resetFallDistance();
        }
        if (puff && copter.level() instanceof ServerLevel level) {
            puff(level, copter.position(), true);
        }
        copter.discard();
        // The sync runs only when the owner is still online, which lets logout and death pass
        // notify false.
        if (notify && id != null && copter.getServer() != null) {
            ServerPlayer owner = copter.getServer().getPlayerList().getPlayer(id);
            if (owner != null) {
                ServerAbilities.sync(owner, GemAbility.THANOSCOPTER, 0);
            }
        }
    }

    private static void puff(ServerLevel level, Vec3 at, boolean away) {
        level.sendParticles(ParticleTypes.POOF, at.x, at.y + 1.0D, at.z, 40, 1.1D, 0.7D, 1.1D, 0.04D);
        level.sendParticles(ParticleTypes.CLOUD, at.x, at.y + 0.6D, at.z, 16, 1.0D, 0.4D, 1.0D, 0.02D);
        if (away) {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.8F, 1.3F);
        }
    }

    private static void tell(ServerPlayer player, String key, ChatFormatting colour) {
        player.displayClientMessage(Component.translatable(key).withStyle(colour), true);
    }

    /**
     * Sneaking doesn't dismount a player from an airborne copter; the sneak is recorded instead so a
     * press can send the copter away. A dismount in mid-air grants a short fall-damage grace.
     */
    @SubscribeEvent
    public static void onMount(EntityMountEvent event) {
        // Only a sneak-dismount of a live, airborne, non-releasing copter on the server is
        // cancelled; landing or removal lets the player off normally.
        if (event.isDismounting()
                && event.getEntityBeingMounted() instanceof ThanoscopterEntity copter
                && !copter.releasing && !copter.isRemoved() && !copter.onGround()
                && event.getEntityMounting() instanceof ServerPlayer player
                && player.isAlive() && player.isShiftKeyDown() && !copter.level().isClientSide) {
            event.setCanceled(true);
            SNEAKED.put(player.getUUID(), player.level().getGameTime());
            // Sneak is held across many ticks, so the hint shows at most once every 40 game ticks
            // rather than every tick it fires.
            if (player.level().getGameTime() % 40L == 0L) {
                tell(player, "message.melmelix.thanoscopter.land_first", ChatFormatting.YELLOW);
            }
            return;
        }

        // Got off in mid-air: a short window in which the landing can't hurt.
        if (event.isDismounting()
                && event.getEntityBeingMounted() instanceof ThanoscopterEntity
                && event.getEntityMounting() instanceof ServerPlayer player
                && !player.onGround()) {
            // Stores an absolute expiry: a dismount at tick 5000 shields falls landing up to tick
            // 5200.
            SAFE_FALL.put(player.getUUID(), player.level().getGameTime() + SAFE_FALL_TICKS);
            player.resetFallDistance();
        }
    }

    /** Fall-damage grace after a mid-air dismount, in ticks. */
    static final int SAFE_FALL_TICKS = 200;
    private static final Map<UUID, Long> SAFE_FALL = new ConcurrentHashMap<>();

    /** Spends a dismount's grace on the next fall that follows it. */
    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The grace is consumed by the first fall whether or not it is still in time, so a
            // later fall after expiry never reuses it.
            Long until = SAFE_FALL.remove(player.getUUID());
            if (until != null && player.level().getGameTime() <= until) {
                event.setCanceled(true);
            }
        }
    }

    /** Riders take no fall or fly-into-wall damage. */
    @SubscribeEvent
    public static void onDamage(LivingIncomingDamageEvent event) {
        // Only riders of a copter are covered; a rider of any other vehicle still takes these
        // damages.
        if (event.getEntity() instanceof ServerPlayer player
                && player.getVehicle() instanceof ThanoscopterEntity
                && (event.getSource().is(DamageTypes.FALL)
                    || event.getSource().is(DamageTypes.FLY_INTO_WALL))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        ThanoscopterEntity copter = of(event.getEntity().getUUID());
        if (copter != null) {
            remove(copter, true, false);
        }
        // Drop per-player sneak and grace records so they don't outlive the session.
        SNEAKED.remove(event.getEntity().getUUID());
        SAFE_FALL.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        ThanoscopterEntity copter = of(event.getEntity().getUUID());
        if (copter != null) {
            // Unlike logout and death, a dimension change notifies the owner, who is still online
            // to receive the sync.
            remove(copter, true, true);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ThanoscopterEntity copter = of(player.getUUID());
            if (copter != null) {
                remove(copter, true, false);
            }
        }
    }

    /** Clears all tracking state when the server stops. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Entities are not removed here, only the references to them.
        COPTERS.clear();
        SNEAKED.clear();
        SAFE_FALL.clear();
    }
}
