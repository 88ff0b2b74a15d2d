package com.melmelix.rider.cycle;

import com.melmelix.flashback.hellfire.StuntBikeEntity;
import com.melmelix.rider.Rider;
import com.melmelix.rider.steed.SteedRegistry;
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
 * Summoning and dismissal of the Hell Cycle: at most one live cycle per player, placed beside the player
 * with smoke and embers, and burned away on a second toggle, logout, death or a change of dimension.
 * {@link #has(Player)} is a registry lookup on the server and a synced flag on the client.
 */
public final class CycleSummon {
    private CycleSummon() {
    }

    /** Player UUID → UUID of that player's live cycle. */
    private static final Map<UUID, UUID> ACTIVE = new ConcurrentHashMap<>();

    /** Client-side mirror of whether the local player has a cycle out. */
    public static volatile boolean clientHas;

    /** Registers the flame listener that carries the rider's flame state onto bikes and the cycle. */
    static void bootstrap() {
        Rider.addFlameListener((player, on) -> {
            if (player.getVehicle() instanceof StuntBikeEntity bike) bike.setHell(on);
            // A null cycle skips only the cycle's flame, so a ridden stunt bike still follows the
            // rider's flame state.
            HellCycleEntity cycle = CycleSummon.current(player);
            // Leave a freshly spawned cycle alone for its first second.
            if (cycle != null && cycle.tickCount >= 20) cycle.setHell(on);
        });
    }

    /** Summons the cycle, or burns away the one that is out; whistles either way. */
    public static boolean toggle(ServerPlayer player) {
        // Looked up before the whistle so that a stale entry is cleared before it decides between
        // summon and dismiss.
        HellCycleEntity cycle = current(player);
        whistle(player);
        if (cycle != null) {
            // Removed before burnAway so that current() and valid() stop treating the departing
            // cycle as live at once.
            ACTIVE.remove(player.getUUID());
            cycle.burnAway();
            return true;
        }
        return summon(player);
    }

    /** Summons the cycle without the whistle; does nothing if one is already out. */
    public static boolean summonFor(ServerPlayer player) {
        return current(player) == null && summon(player);
    }

    /** Burns away the player's cycle, if any. */
    public static void dismiss(ServerPlayer player) {
        HellCycleEntity cycle = current(player);
        if (cycle != null) { ACTIVE.remove(player.getUUID()); cycle.burnAway(); }
    }

    /** Whether the player has a cycle out: the registry on the server, the synced flag on the client. */
    public static boolean has(Player player) {
        if (player == null) return false;
        if (player.level().isClientSide) return clientHas;
        return player instanceof ServerPlayer sp && current(sp) != null;
    }

    /** True while this entity is its owner's registered cycle and the owner is alive, present and in the same level. */
    static boolean valid(HellCycleEntity cycle) {
        UUID owner = cycle.getOwnerUUID();
        // Any cycle whose UUID no longer matches the registry counts as invalid, so a replaced or
        // forgotten cycle loses its standing even while its entity still exists.
        if (owner == null || !cycle.getUUID().equals(ACTIVE.get(owner)) || cycle.getServer() == null) return false;
        ServerPlayer p = cycle.getServer().getPlayerList().getPlayer(owner);
        return p != null && p.isAlive() && p.level() == cycle.level() && !p.isSpectator();
    }

    /** Removes the cycle's registry entry if it is still the registered one. */
    static void forget(HellCycleEntity cycle) {
        UUID owner = cycle.getOwnerUUID();
        // The two-argument remove clears the entry only if it still names this cycle, so a newer
        // cycle's entry survives.
        if (owner != null) ACTIVE.remove(owner, cycle.getUUID());
    }

    public static HellCycleEntity current(ServerPlayer player) {
        UUID id = ACTIVE.get(player.getUUID());
        if (id == null) return null;
        Entity e = player.serverLevel().getEntity(id);
        // A cycle that is leaving counts as absent, but its entry stays until the entity is
        // actually gone.
        if (e instanceof HellCycleEntity c && c.isAlive() && !c.leaving()) return c;
        // Only a missing or dead entity clears the entry; a live entity of another type leaves it
        // in place.
        if (e == null || !e.isAlive()) ACTIVE.remove(player.getUUID()); // stale entry
        return null;
    }

    private static void whistle(ServerPlayer player) {
        player.level().playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                SteedRegistry.WHISTLE.get(), SoundSource.PLAYERS,
                0.6F, 0.8F + player.getRandom().nextFloat() * 0.08F);
    }

    private static boolean summon(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        HellCycleEntity cycle = CycleRegistry.CYCLE.get().create(level);
        if (cycle == null) return false;
        Vec3 at = arrivalPoint(level, player, cycle);
        float yaw = player.getYRot();
        cycle.moveTo(at.x, at.y, at.z, yaw, 0.0F);
        cycle.setYHeadRot(yaw);
        cycle.yBodyRot = yaw;
        cycle.setup(player);
        // The registry entry is written only after the spawn succeeds, so a failed spawn leaves
        // nothing to clean up.
        if (!level.addFreshEntity(cycle)) return false;
        ACTIVE.put(player.getUUID(), cycle.getUUID());
        // Smoke and embers where the cycle appears.
        level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y + 0.7, at.z, 34, 0.9, 0.5, 0.9, 0.03);
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, at.x, at.y + 0.4, at.z, 8, 0.7, 0.2, 0.7, 0.01);
        level.sendParticles(ZarathosPalette.particle(player, ParticleTypes.LAVA),
                at.x, at.y + 0.3, at.z, 10, 0.6, 0.2, 0.6, 0);
        level.playSound(null, at.x, at.y, at.z, CycleRegistry.SUMMON.get(), SoundSource.NEUTRAL, 1.3F, 1.0F);
        return true;
    }

    /**
     * Where the cycle appears: the first point on two rings around the player, starting 45 degrees off the
     * look direction and fanning out to both sides, that has solid footing, room for the cycle, no liquid,
     * and a clear line from the player's eyes. Falls back to the player's own position.
     */
    private static Vec3 arrivalPoint(ServerLevel level, ServerPlayer player, HellCycleEntity cycle) {
        Vec3 base = player.position();
        float look = player.getYRot() * Mth.DEG_TO_RAD;
        for (int ring = 0; ring < 2; ring++) {
            // Ring distances are 3.5 then 2.3 blocks, so the nearer ring is only tried if the
            // outer one has no spot.
            double dist = 3.5 - ring * 1.2;
            for (int k = 0; k < 12; k++) {
                // The offsets alternate sides in 30-degree steps: k = 0, 1, 2, 3 gives 0, -0, +30,
                // -30 degrees around the 45-degree start, so the first two tries share an angle.
                double a = look + Math.PI / 4 + (k % 2 == 0 ? 1 : -1) * (k / 2) * 0.5235987755982988;
                double x = base.x - Math.sin(a) * dist, z = base.z + Math.cos(a) * dist;
                // Heights are tried from two above to three below the player's block, so higher
                // footing wins.
                for (int dy = 2; dy >= -3; dy--) {
                    Vec3 p = new Vec3(x, Math.floor(base.y) + dy, z);
                    // The ray ends 0.8 above the spot, so a cycle behind a wall or under a floor
                    // is rejected even when it fits.
                    if (fits(level, cycle, p) && level.clip(new ClipContext(player.getEyePosition(),
                            p.add(0, 0.8, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getType()
                            == HitResult.Type.MISS) return p;
                }
            }
        }
        return base;
    }

    private static boolean fits(Level level, HellCycleEntity cycle, Vec3 p) {
        BlockPos below = BlockPos.containing(p.x, p.y - 0.5, p.z);
        if (!level.isLoaded(below)) return false;
        boolean ground = level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)
                || !level.getFluidState(below).isEmpty();
        // Inflated 0.4 sideways to leave clearance beyond the entity's own 1.1-wide box.
        AABB box = cycle.getDimensions(cycle.getPose()).makeBoundingBox(p).inflate(0.4, 0, 0.4);
        return ground && level.noCollision(cycle, box) && !level.containsAnyLiquid(box);
    }

    /** Forgets the player's cycle and burns it away in whichever level it is in. */
    private static void drop(ServerPlayer player) {
        UUID id = ACTIVE.remove(player.getUUID());
        if (id == null || player.getServer() == null) return;
        // Every level is searched because the cycle can be left behind in another dimension.
        for (ServerLevel level : player.getServer().getAllLevels()) {
            if (level.getEntity(id) instanceof HellCycleEntity c) { c.burnAway(); }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) drop(p);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) drop(p);
    }

    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) drop(p);
    }

    /** Riders of a cycle in hell form take no fire or fall damage. */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity().getVehicle() instanceof HellCycleEntity c && c.hellForm()
                && (event.getSource().is(DamageTypeTags.IS_FIRE)
                || event.getSource().is(DamageTypeTags.IS_FALL))) {
            // Only fire and fall damage is cancelled, and only while the vehicle is in hell form.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Clears all entries so none carry over if the server is started again in the same
        // process.
        ACTIVE.clear();
    }
}
