package com.melmelix.rider.steed;

import com.melmelix.rider.Rider;
import com.melmelix.rider.zarathos.ZarathosPalette;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Server-side authority for each rider's hellfire steed. Keeps the owner-UUID → steed-entity map, so
 * toggling, death, logout and dimension changes can always find the horse again.
 */
public final class SteedSummon {

    private static final Map<UUID, UUID> ACTIVE = new ConcurrentHashMap<>();

    /** Client-side mirror of whether the local player has a steed summoned. */
    public static volatile boolean clientHas;

    private SteedSummon() {}

    /** Server: summon the steed if absent, otherwise vanish it. Whistles either way. */
    public static boolean toggle(ServerPlayer player) {
        HellfireSteedEntity cur = current(player);
        whistle(player);
        if (cur != null) {
            // The entry is removed before burnAway, so the steed is already invalid while it plays
            // its exit.
            ACTIVE.remove(player.getUUID());
            cur.burnAway();
            return true;
        }
        return summon(player);
    }

    /** True when the player currently has a living steed summoned. */
    public static boolean has(Player player) {
        if (player == null) return false;
        if (player.level().isClientSide) return clientHas;
        return player instanceof ServerPlayer sp && current(sp) != null;
    }

    /**
     * True when the entity is its owner's registered steed and the owner is online, alive, not spectating
     * and in the same level.
     */
    static boolean valid(HellfireSteedEntity steed) {
        UUID owner = steed.getOwnerUUID();
        // Only the steed whose UUID the map holds for its owner is valid; any other steed carrying
        // the same owner fails here.
        if (owner == null || !steed.getUUID().equals(ACTIVE.get(owner)) || steed.getServer() == null) return false;
        var p = steed.getServer().getPlayerList().getPlayer(owner);
        return p != null && p.isAlive() && p.level() == steed.level() && !p.isSpectator();
    }

    /** Drop the map entry for this instance, without burning it away. */
    static void forget(HellfireSteedEntity steed) {
        UUID owner = steed.getOwnerUUID();
        // The two-argument remove clears the entry only while it still points at this steed, so a
        // dead old steed never unregisters a newer one.
        if (owner != null) ACTIVE.remove(owner, steed.getUUID());
    }

    /** Resolve the player's live steed, self-healing the map if it is gone or dead. */
    public static HellfireSteedEntity current(ServerPlayer player) {
        UUID id = ACTIVE.get(player.getUUID());
        if (id == null) return null;
        // Only the player's current level is searched, so a steed left in another dimension reads
        // as gone and its entry is removed.
        Entity e = player.serverLevel().getEntity(id);
        // A steed that is leaving still counts as absent, but its entry stays until the entity is
        // gone, so a second toggle during the burn-away summons a new one.
        if (e instanceof HellfireSteedEntity s && s.isAlive() && !s.leaving()) return s;
        // The entry is dropped only when the entity is missing or dead, not when the id resolves
        // to some other entity type.
        if (e == null || !e.isAlive()) ACTIVE.remove(player.getUUID());
        return null;
    }

    private static void whistle(ServerPlayer player) {
        player.level().playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                SteedRegistry.WHISTLE.get(), SoundSource.PLAYERS,
                0.6F, 0.95F + player.getRandom().nextFloat() * 0.1F);
    }

    private static boolean summon(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        HellfireSteedEntity steed = SteedRegistry.STEED.get().create(level);
        if (steed == null) return false;
        Vec3 at = arrivalPoint(level, player, steed);
        // Yaw is the bearing from the arrival point back to the player, less 90° for Minecraft's
        // yaw convention, so the steed arrives facing its rider.
        float yaw = (float) (Mth.atan2(player.getZ() - at.z, player.getX() - at.x) * (180F / (float) Math.PI)) - 90.0F;
        steed.moveTo(at.x, at.y, at.z, yaw, 0);
        steed.setYHeadRot(yaw);
        steed.yBodyRot = yaw;
        // Setup runs before the entity is added, so it is already owned when it first ticks; the
        // map entry is written only after the add succeeds.
        steed.setup(player);
        if (!level.addFreshEntity(steed)) return false;
        ACTIVE.put(player.getUUID(), steed.getUUID());

        level.playSound(null, at.x, at.y, at.z, SteedRegistry.WHINNY.get(), SoundSource.NEUTRAL,
                1.6F, 1.0F);
        if (Rider.isFlameOn(player)) {
            level.sendParticles(ZarathosPalette.particle(player, ParticleTypes.FLAME), at.x, at.y + 0.9, at.z, 90, 0.7, 0.9, 0.7, 0.12);
            level.sendParticles(ZarathosPalette.particle(player, ParticleTypes.LAVA), at.x, at.y + 0.4, at.z, 24, 0.6, 0.3, 0.6, 0.0);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y + 1.2, at.z, 30, 0.6, 0.8, 0.6, 0.04);
            level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y + 0.8, at.z, 2, 0.3, 0.3, 0.3, 0.0);
            level.playSound(null, at.x, at.y, at.z, SteedRegistry.SUMMON.get(), SoundSource.NEUTRAL, 0.75F, 1.0F);
            level.playSound(null, at.x, at.y, at.z, SteedRegistry.FIRE_ROAR.get(), SoundSource.NEUTRAL, 0.55F, 0.95F);
        } else {
            level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y + 1.0, at.z, 34, 0.7, 0.8, 0.7, 0.03);
            level.sendParticles(ParticleTypes.POOF, at.x, at.y + 0.6, at.z, 22, 0.7, 0.5, 0.7, 0.04);
            level.playSound(null, at.x, at.y, at.z, SteedRegistry.GALLOP.get(), SoundSource.NEUTRAL, 0.9F, 0.9F);
        }
        return true;
    }

    /** Find a spot that fits the steed in rings around the player, visible from the player's eyes. */
    private static Vec3 arrivalPoint(ServerLevel level, ServerPlayer player, HellfireSteedEntity steed) {
        Vec3 base = player.position();
        float look = player.getYRot() * ((float) Math.PI / 180F);
        for (int ring = 0; ring < 3; ring++) {
            // Rings go 9, 6, then 3 blocks out, so the steed arrives from a distance when there is
            // room and closer in when it is cramped.
            double dist = 9.0 - ring * 3.0;
            for (int k = 0; k < 12; k++) {
                // Start at player yaw + 135°, then alternate to either side in 30° steps.
                double angle = look + 3.0 * Math.PI / 4.0 + (k % 2 == 1 ? 1 : -1) * ((k + 1) / 2) * (Math.PI / 6.0);
                double x = base.x - Math.sin(angle) * dist;
                double z = base.z + Math.cos(angle) * dist;
                // Heights are scanned from three blocks above the player's feet down to four
                // below, so the highest fitting spot on each bearing wins.
                for (int dy = 3; dy >= -4; dy--) {
                    Vec3 p = new Vec3(x, Math.floor(base.y) + dy, z);
                    if (!fits(level, steed, p)) continue;
                    // The clip targets one block above the candidate, so a spot whose upper body
                    // is hidden from the player's eyes is skipped even if its feet could be seen.
                    var eye = level.clip(new ClipContext(player.getEyePosition(), p.add(0, 1.0, 0),
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
                    if (eye.getType() == HitResult.Type.MISS) return p;
                }
            }
        }
        // When no ring, bearing or height fits, the steed spawns on the player's own position.
        return base;
    }

    /** Solid or liquid ground below, and a collision-free box without liquid at the spot. */
    private static boolean fits(Level level, HellfireSteedEntity steed, Vec3 p) {
        BlockPos below = BlockPos.containing(p.x, p.y - 0.5, p.z);
        // Unloaded chunks are rejected, so the search never loads terrain.
        if (!level.isLoaded(below)) return false;
        boolean ground = level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)
                || !level.getFluidState(below).isEmpty();
        AABB box = steed.getDimensions(steed.getPose()).makeBoundingBox(p);
        return ground && level.noCollision(steed, box) && !level.containsAnyLiquid(box);
    }

    private static void drop(ServerPlayer player) {
        UUID id = ACTIVE.remove(player.getUUID());
        if (id == null || player.getServer() == null) return;
        // Every level is searched because the steed may sit in a different dimension from the
        // player by the time this runs.
        for (ServerLevel level : player.getServer().getAllLevels()) {
            if (level.getEntity(id) instanceof HellfireSteedEntity s) s.burnAway();
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) drop(p);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            drop(p);
        } else if (event.getEntity() instanceof HellfireSteedEntity s && !s.level().isClientSide) {
            // Purge the dead steed's map entry right away.
            forget(s);
        }
    }

    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // The steed doesn't follow across dimensions; vanish it.
        if (event.getEntity() instanceof ServerPlayer p) drop(p);
    }

    /** Anyone riding a hellfire steed is immune to fire damage. */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Only the rider is shielded; the steed's own fire damage is left to this event's other
        // handlers.
        if (event.getEntity().getVehicle() instanceof HellfireSteedEntity
                && event.getSource().is(DamageTypeTags.IS_FIRE)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Entity UUIDs do not outlive the server session, so the whole map is cleared on stop.
        ACTIVE.clear();
    }
}
