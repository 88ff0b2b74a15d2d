package com.melmelix.ability.stone.power;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.ability.stone.StoneLimits;
import com.melmelix.bossfight.BossGriefing;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.power.ModDamage;
import com.melmelix.power.PowerBlast;
import com.melmelix.power.PowerUp;
import com.melmelix.power.Shred;
import com.melmelix.power.Stones;
import com.melmelix.ronan.ShockwaveEntity;
import com.melmelix.world.RealmGuard;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * <b>Power Gem secondary — the ring of power.</b> A ring expands outward from the caster at {@link #SPEED} blocks a
 * tick, striking each living entity or dropped item it reaches once and throwing it up and away from the centre.
 *
 * <p>The ring's radius and damage scale with the wielder's {@linkplain PowerUp Power-Up tier}. When griefing is allowed
 * ({@link BossGriefing}), the loose blocks in a low band above the ground are shredded column by column via
 * {@link Shred#columns}, delayed by each column's distance so they go with the front.
 */
@EventBusSubscriber(modid = "melmelix")
public final class RingOfPower {

    /** The ring's outward speed, blocks a tick. */
    public static final float SPEED = 0.7f;

    /** Ring radius (blocks) per Power-Up tier 0..6. */
    private static final float[] RADIUS = {8f, 10f, 12f, 14f, 16f, 19f, 24f};

    /** Damage per contact at tier 0; each tier adds 1.5. */
    private static final float DAMAGE = 3f;

    /** How many blocks above the ground each column is scanned for blocks to clear. */
    private static final int MAX_BUMP = 3;

    /** How far down from the caster's feet the search looks for the ground. */
    private static final int GROUND_SEARCH = 6;

    public static final ResourceKey<DamageType> DAMAGE_TYPE =
            ResourceKey.create(Registries.DAMAGE_TYPE, MelmeLixMod.id("ring_of_power"));

    /** One ring in flight: an expanding front and the entities it has already struck. */
    private static final class Wave {
        final ServerLevel level;
        final UUID owner;
        final Vec3 centre;
        final float radius;
        final int power;
        final long start;
        final Set<Integer> hit = new HashSet<>();
        /** Where the front reached last tick — the inner edge of the annulus swept this tick. */
        double front;

        Wave(ServerLevel level, UUID owner, Vec3 centre, float radius, int power) {
            this.level = level;
            this.owner = owner;
            this.centre = centre;
            this.radius = radius;
            this.power = power;
            this.start = level.getGameTime();
        }
    }

    /**
     * Shared by all levels and touched only from server-thread events; cleared on unload and
     * server stop so no wave keeps a dead level.
     */
    private static final List<Wave> WAVES = new ArrayList<>();

    private RingOfPower() {}

    public static void register() {
        ServerAbilities.register(GemAbility.RING_OF_POWER, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                return cast(player);
            }
        });
    }

    /** The ring's radius, blocks, for {@code player}'s Power-Up tier. */
    public static float radius(Player player) {
        // Tiers outside 0..6 are clamped, so negative tiers use 8 and tiers above 6 use 24.
        return RADIUS[Mth.clamp(PowerUp.level(player), 0, RADIUS.length - 1)];
    }

    private static boolean cast(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        int power = PowerUp.level(player);
        float radius = radius(player);
        BlockPos ground = groundUnder(level, player.blockPosition());
        // Centre the ring on top of the ground under the caster; with no ground found it starts at his position and
        // no terrain is cleared.
        Vec3 centre = ground != null
                ? new Vec3(player.getX(), ground.getY() + 1.0, player.getZ()) : player.position();

        WAVES.add(new Wave(level, player.getUUID(), centre, radius, power));
        // The wave is queued before the terrain pass; the terrain uses the ground block, while the
        // wave uses the centre one block above it.
        if (ground != null && terrainAllowed(level, player)) level(level, player, ground, radius);

        // Visual and sound effects: a shockwave expanding over the ring's lifetime.
        int life = Math.max(6, Mth.ceil(radius / SPEED));
        ShockwaveEntity.burst(level, centre.add(0, 0.02, 0), 0xA642FF, radius, life,
                Math.min(0.6f, 0.2f + 0.06f * power));
        PowerBlast.fx(level, centre.add(0, 0.3, 0), 2.0f + 0.3f * power, 0, false);
        level.playSound(null, centre.x, centre.y, centre.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.2f, 0.7f);
        level.playSound(null, centre.x, centre.y, centre.z, SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.8f, 0.5f);

        PacketDistributor.sendToPlayersNear(level, null, centre.x, centre.y, centre.z, 64.0 + radius,
                new PowerMasteryFxPayload(3, player.getId(),
                        centre.x, centre.y, centre.z, radius));
        return true;
    }

    /** Whether this caster's ring may break terrain. */
    private static boolean terrainAllowed(ServerLevel level, ServerPlayer player) {
        return BossGriefing.allowed(level)
                && !RealmGuard.modDimension(level.dimension()) && player.mayBuild();
    }

    /**
     * The ground under the caster — the first block with a collision shape below his feet, else the feet block
     * itself. {@code null} over a hole.
     */
    private static BlockPos groundUnder(ServerLevel level, BlockPos feet) {
        for (int i = 1; i <= GROUND_SEARCH; i++) {
            BlockPos p = feet.below(i);
            // Searching downward from one below the feet returns the nearest supporting block
            // within GROUND_SEARCH blocks.
            if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) return p;
        }
        return !level.getBlockState(feet).getCollisionShape(level, feet).isEmpty() ? feet : null;
    }

    /**
     * Clears the terrain inside the ring: for every loaded column within {@code radius}, the breakable blocks in a
     * low band above the ground are collected and handed to {@link Shred#columns}, each column delayed by its
     * distance over {@link #SPEED}.
     */
    private static void level(ServerLevel level, ServerPlayer player, BlockPos ground, float radius) {
        int floor = ground.getY();
        int r = Mth.ceil(radius);
        List<int[]> cols = new ArrayList<>(); // { x, z, top, sink, dist/speed — its wave delay, ≈ front arrival tick }
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d > radius) continue;
            int x = ground.getX() + dx, z = ground.getZ() + dz;
            // Unloaded columns are skipped so the scan never loads chunks.
            if (!level.isLoaded(p.set(x, floor, z))) continue;
            // The block just above the scanned band must be open: not solid and no fluid.
            p.set(x, floor + MAX_BUMP + 1, z);
            BlockState roof = level.getBlockState(p);
            // A solid or fluid-filled block over the band marks a wall or water; the column is
            // left alone.
            if (solid(level, p, roof) || !roof.getFluidState().isEmpty()) continue;
            int top = Integer.MIN_VALUE, sink = Integer.MAX_VALUE;
            // Scans from the top of the band down to one block below the ground; fluid, block
            // entities, unbreakable blocks or protected positions stop the column there.
            for (int y = floor + MAX_BUMP; y >= floor - 1; y--) {
                p.set(x, y, z);
                BlockState s = level.getBlockState(p);
                if (s.isAir()) continue;
                if (!s.getFluidState().isEmpty() || s.hasBlockEntity() || s.getDestroySpeed(level, p) < 0
                        || !level.mayInteract(player, p)) break;
                if (solid(level, p, s)) {
                    // A solid block above the floor ends the column but is cleared with it; a
                    // solid block at or below the floor is left and ends the scan.
                    if (y > floor) { top = Math.max(top, y); sink = y; }
                    break;
                }
                top = Math.max(top, y);
                sink = y;
            }
            // Columns with nothing clearable are skipped entirely.
            if (top == Integer.MIN_VALUE) continue;
            // dist / SPEED: the tick the front reaches this column.
            cols.add(new int[]{ x, z, top, sink, (int)(d / SPEED) });
        }
        if (cols.isEmpty()) return;
        // Nearest columns first, in the order the front reaches them.
        cols.sort((a, b) -> Integer.compare(a[4], b[4]));
        // packed holds x, z, top, sink per column, four ints each; waves holds the matching delays
        // in the same sorted order.
        int[] packed = new int[cols.size() * 4], waves = new int[cols.size()];
        for (int i = 0; i < cols.size(); i++) {
            int[] c = cols.get(i);
            System.arraycopy(c, 0, packed, i * 4, 4);
            waves[i] = c[4];
        }
        // The scope attributes the shredding to the caster and closes even if Shred.columns
        // throws.
        try (Shred.Scope by = Shred.by(player)) {
            Shred.columns(level, packed, waves, true);
        }
    }

    private static boolean solid(ServerLevel level, BlockPos p, BlockState s) {
        return !s.canBeReplaced() && !s.getCollisionShape(level, p).isEmpty();
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (WAVES.isEmpty()) return;
        Iterator<Wave> it = WAVES.iterator();
        while (it.hasNext()) {
            Wave w = it.next();
            // Elapsed ticks plus one, so the first tick already sweeps out to SPEED; capped at the
            // radius so the last sweep ends exactly at the rim. A 16-block ring at 0.7 a tick
            // finishes on its 23rd tick.
            double front = Math.min(w.radius, (w.level.getGameTime() - w.start + 1) * SPEED);
            sweep(w, w.front, front);
            w.front = front;
            // Removed only once the sweep up to the full radius has run, so entities at the rim
            // are still struck.
            if (front >= w.radius) it.remove();
        }
    }

    /** Strike and throw everything the front passed over this tick, the push falling off with distance. */
    private static void sweep(Wave w, double from, double to) {
        ServerPlayer owner = w.level.getServer().getPlayerList().getPlayer(w.owner);
        // Vertical half-height of the ring, growing with radius: 3.0 + 0.15 * 24 = 6.6 blocks at
        // tier 6.
        double band = 3.0 + w.radius * 0.15;
        // The box spans the whole disc out to the front plus one block, not only the annulus; the
        // exact ring and height tests follow per entity.
        AABB box = new AABB(w.centre, w.centre).inflate(to + 1.0, band, to + 1.0);
        List<Entity> caught = w.level.getEntities((Entity) null, box, e -> e.isAlive() && !e.isSpectator()
                && (e instanceof LivingEntity || e instanceof ItemEntity) && !w.hit.contains(e.getId()));
        if (caught.isEmpty()) return;

        // With the owner offline the source carries no attacker, but the ring keeps striking.
        DamageSource src = owner != null
                ? ModDamage.source(w.level, DAMAGE_TYPE, null, owner) : ModDamage.source(w.level, DAMAGE_TYPE);
        // Tier 3 gives 3 + 4.5 = 7.5 before the owner's offense scale; with the owner offline the
        // scale is 1.
        float damage = (DAMAGE + 1.5f * w.power) * (owner != null ? Stones.offenseScale(owner) : 1f);

        for (Entity e : caught) {
            // Spared entities are never added to w.hit, so they are rechecked every tick while
            // still in the box.
            if (owner != null && PowerBlast.spared(e, owner)) continue;
            if (e.getUUID().equals(w.owner)) continue;
            double dx = e.getX() - w.centre.x, dz = e.getZ() - w.centre.z;
            double d = Math.sqrt(dx * dx + dz * dz);
            // The 0.5 slack on both edges catches an entity whose centre sits just past the front;
            // w.hit keeps the overlap from striking it twice on consecutive ticks.
            if (d > to + 0.5 || d < from - 0.5) continue; // outside the annulus swept this tick
            if (Math.abs(e.getY() - w.centre.y) > band) continue; // too far above or below the ring
            w.hit.add(e.getId());

            boolean boss = StoneLimits.limited(e);
            if (e instanceof LivingEntity living) living.hurt(src, damage);
            // Flying creative players are damaged and marked hit but not thrown.
            if (e instanceof Player p && p.isCreative() && p.getAbilities().flying) continue;

            // Throw up and outward from the centre; bosses take a quarter of the push.
            double resist = e instanceof LivingEntity living
                    ? Mth.clamp(living.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0, 1) : 0;
            // Push scale: at the centre it is full, at the rim 0.6; a boss with no resistance at
            // the rim gets 0.25 * 0.6 = 0.15.
            double s = (1.0 - resist) * (boss ? 0.25 : 1.0)
                    * (1.0 - 0.4 * d / Math.max(1.0, w.radius));
            double push = 1.5 + 0.12 * w.power;
            // An entity exactly on the centre has no outward direction, so it is thrown along +x.
            Vec3 out = d < 0.001 ? new Vec3(1, 0, 0) : new Vec3(dx / d, 0, dz / d);
            e.setDeltaMovement(e.getDeltaMovement().add(out.x * push * s, 0.5 * s, out.z * push * s));
            // Flags the motion change so it is sent to clients this tick.
            e.hurtMarked = true;
        }
    }

    @SubscribeEvent
    public static void onUnload(LevelEvent.Unload event) {
        // Waves of the unloading level are dropped mid-flight; they are not resumed.
        WAVES.removeIf(w -> w.level == event.getLevel());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        WAVES.clear();
    }
}
