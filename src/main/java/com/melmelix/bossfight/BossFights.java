package com.melmelix.bossfight;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.PlayerFx;
import com.melmelix.flight.Flight;
import com.melmelix.power.HealthGuard;
import com.melmelix.ultron.UltronScaling;
import com.melmelix.worthy.PowerProfile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Boss fight arenas. A fight is a cylinder (optionally limited to a
 * {@link Fight#height height band}) or a {@link Fight#wholeDimension whole dimension}
 * around its bosses. Fighters inside are held in, other players are pushed
 * out, the bosses are scaled to the number of fighters, and fires lit during
 * the fight are put out when it ends.
 *
 * A fight stays up only while it is {@link #keep kept}; a fight not kept for
 * {@link #STALE} ticks is ended.
 */
@EventBusSubscriber(modid = "melmelix")
public final class BossFights {

    private BossFights() {}

    /** Modifier id for the bosses' speed bonus per extra fighter. */
    public static final ResourceLocation SPEED_ID = MelmeLixMod.id("boss_fight_scaling");
    /** Damage dealt per extra fighter. */
    public static final double DAMAGE_PER = 0.10;
    /** Durability per extra fighter. */
    public static final double DURABILITY_PER = 0.08;
    /** Movement speed per extra fighter. */
    public static final double SPEED_PER = 0.05;
    /** Translation key of the warning shown when the arena blocks a player. */
    public static final String BLOCKED = "message.melmelix.arena.blocked";

    /** A fight not kept for this many ticks is ended. */
    private static final int STALE = 40;
    /** Minimum gap between repeat warnings to one player. */
    private static final int WARN_EVERY = 40;

    /** Radius swept around each recorded fire when a fight is doused. */
    private static final int DOUSE_R = 3;

    /** Recorded fires that get the full {@link #DOUSE_R} sweep; the rest are only checked at their own position. */
    private static final int DOUSE_SPREAD_MAX = 256;

    private static final Map<String, Fight> FIGHTS = new ConcurrentHashMap<>();
    private static final Map<UUID, Fight> BY_BOSS = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> WARNED = new ConcurrentHashMap<>();
    private static boolean fxSource;

    /** How far above the fight's centre a fighter may rise before being pulled back down. */
    public static final double CEILING = 100.0;

    /** Translation key of the message sent to a player who fell while the fight went on. */
    public static final String FALLEN = "message.melmelix.arena.fallen";

    /** One arena: its bounds, bosses, fighters and the fires lit in it. */
    public static final class Fight {
        /** Name the fight was kept under. */
        private final String id;
        private ServerLevel level;
        private Vec3 centre;
        private double radius;
        private double minY = Double.NEGATIVE_INFINITY;
        private double maxY = Double.POSITIVE_INFINITY;

        /** Holds the whole dimension rather than a cylinder. */
        private boolean whole;
        /** Scaling is left to the fight itself, so {@link #extra()} does not scale the bosses. */
        private boolean selfScaled;
        /** Bosses' health and damage scale with the live fighter count. */
        private boolean grouped;
        /** Live fighters, read once a tick. */
        private int groupN = 1;
        private Vec3 eject;
        /** Server tick the fight was last kept. */
        private long keptAt;
        /** True until the first tick; players already inside then are admitted as fighters. */
        private boolean fresh = true;
        /** Fighters beyond the first. */
        private int extra;
        /** Bosses and minions registered to this fight. */
        private final Set<UUID> bosses = ConcurrentHashMap.newKeySet();
        /**
         * The minions the bosses summoned. They are scaled alongside a boss, and
         * their deaths never decide whether a boss is still present.
         */
        private final Set<UUID> minions = ConcurrentHashMap.newKeySet();
        /** How hard the fight's bosses strike players. */
        private double offenseBase = OFFENSE;
        private double offenseCap = OFFENSE_MAX;
        /** Each boss's own offense, overriding the fight's. */
        private final Map<UUID, double[]> bossOffense = new ConcurrentHashMap<>();
        private final Set<UUID> fighters = ConcurrentHashMap.newKeySet();
        /** Exempt players seen inside, so they become fighters instead of being pushed out if they stop being exempt there. */
        private final Set<UUID> watching = new HashSet<>();
        /** Packed positions of fires lit during the fight; see {@link #douse}. */
        private final Set<Long> fires = ConcurrentHashMap.newKeySet();

        private Fight(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        /**
         * Records a fire lit during the fight, so it can be put out when the
         * fight ends. At most 4096 are kept.
         */
        public void fireLit(BlockPos pos) {
            // Past 4096 entries further fires are not recorded and will not be doused by position.
            if (fires.size() < 4096) {
                fires.add(pos.asLong());
            }
        }

        /** {@code true} if a fire lit during the fight was recorded here. */
        public boolean fireLitAt(BlockPos pos) {
            // The isEmpty test is a cheap early out before hashing the position.
            return !fires.isEmpty() && fires.contains(pos.asLong());
        }

        /**
         * {@code true} while a player other than {@code without} is still a
         * live, non-exempt fighter in or near the arena.
         */
        public boolean fightsOn(ServerPlayer without) {
            if (level == null || centre == null) return false;
            for (UUID id : fighters) {
                if (without != null && id.equals(without.getUUID())) continue;
                ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
                if (p == null || p == without || !p.isAlive() || p.isRemoved()) continue;
                // Spectators and creative players do not count
                if (BossFights.exempt(p)) continue;
                // An 8-block margin lets fighters just outside the rim, or pushed slightly out,
                // still count.
                if (p.level() != level || !near(p.position(), 8.0)) continue;
                return true;
            }
            return false;
        }

        /** {@code true} if {@code at} is inside the bubble, or within {@code margin} of it. */
        private boolean near(Vec3 at, double margin) {
            if (whole) return true;
            // The height band is checked with the margin too. With no band the infinite bounds
            // always pass.
            if (at.y < minY - margin || at.y > maxY + margin) return false;
            double dx = at.x - centre.x, dz = at.z - centre.z;
            double r = radius + margin;

            // Strict less-than, so a point exactly on the widened rim counts as outside.
            return dx * dx + dz * dz < r * r;
        }

        /** Registers a boss by its UUID. */
        public Fight boss(Entity boss) {
            // A boss already in this fight is skipped. A boss newly added here is repointed in
            // BY_BOSS even if another fight had it.
            if (boss != null && bosses.add(boss.getUUID())) BY_BOSS.put(boss.getUUID(), this);
            return this;
        }

        /** Registers a minion a boss summoned; it is scaled like a boss but is not one. */
        public Fight minion(Entity follower) {
            if (follower != null) {
                minions.add(follower.getUUID());
                // The minion also goes into bosses, so it is scaled and looked up like a boss. The
                // minions set is what excludes it from boss counts.
                boss(follower);
            }
            return this;
        }

        /**
         * Sets how hard the fight's bosses strike players: {@code base}, raised
         * up to {@code cap} for players with more health than their
         * {@link PowerProfile power} gives. {@link #OFFENSE} and
         * {@link #OFFENSE_MAX} by default.
         */
        public Fight offense(double base, double cap) {
            this.offenseBase = base;
            this.offenseCap = cap;
            return this;
        }

        /** As {@link #offense(double, double)}, for this boss's strikes alone. */
        public Fight offense(Entity boss, double base, double cap) {
            if (boss != null) bossOffense.put(boss.getUUID(), new double[]{base, cap});
            return this;
        }

        /** The offense for {@code boss}, falling back to the fight's own. */
        public double[] offenseOf(Entity boss) {
            double[] own = boss == null ? null : bossOffense.get(boss.getUUID());
            // The stored array is cloned so that callers cannot change the boss's rates.
            return own != null ? own.clone() : new double[]{offenseBase, offenseCap};
        }

        /** Limits the arena to this height band instead of the full build height. */
        public Fight height(double minY, double maxY) {
            this.minY = minY;
            this.maxY = maxY;

            return this;
        }

        /**
         * Holds the fight to the whole dimension rather than a cylinder. Players
         * are then kept from travelling into or out of the dimension instead of
         * being held inside a rim.
         */
        public Fight wholeDimension() {
            this.whole = true;

            return this;
        }

        /** Leaves scaling to the fight itself, so the extra fighter count no longer scales the bosses. */
        public Fight selfScaled() {
            this.selfScaled = true;
            return this;
        }

        /**
         * As {@link #selfScaled}, and scales the bosses' health and damage with
         * the number of live fighters through {@link UltronScaling}.
         */
        public Fight groupScaled() {
            this.selfScaled = true;
            this.grouped = true;
            return this;
        }

        /** Live fighters for a grouped fight, else 1. */
        public int groupCount() {
            return grouped ? groupN : 1;
        }

        /** Live, non-exempt fighters in or near the arena, clamped to 1..6. */
        private int liveCount() {
            int n = 0;
            if (level != null) {
                for (UUID id : fighters) {
                    ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
                    if (p != null && p.isAlive() && !p.isRemoved()
                            && !BossFights.exempt(p) && p.level() == level && near(p.position(), 8.0)) n++;
                }
            }

            // Clamped to 1..6, so the group scaling always sees at least one fighter and never
            // more than six, even with nobody present.
            return Mth.clamp(n, 1, 6);
        }

        /** The extra fighters the bosses are scaled by; none when the fight scales itself. */
        private int scaleExtra() {
            return selfScaled ? 0 : extra;
        }

        /** Where to drop a player pushed out of the arena, instead of just behind the rim. */
        public Fight ejectTo(Vec3 at) {
            this.eject = at;

            return this;
        }

        /** Fighters beyond the first. */
        public int extra() {
            return extra;
        }

        /** {@code true} if this player is a fighter in this fight. */
        public boolean isFighter(ServerPlayer player) {
            return fighters.contains(player.getUUID());
        }

        /** {@code true} once anyone has stood in the fight, even if they have all gone since. */
        public boolean hasFighters() {
            return !fighters.isEmpty();
        }

        /** {@code true} while at least one boss still stands in the fight. */
        public boolean bossPresent() {
            boolean any = false;
            for (UUID id : bosses) {
                // Minions do not count as bosses
                if (minions.contains(id)) continue;
                // any becomes true only for non-minion bosses. A fight whose only registrants are
                // minions counts as having a boss.
                any = true;
                if (level != null && level.getEntity(id) instanceof LivingEntity l && l.isAlive()) return true;
            }
            // With no boss registered the fight counts as having one.
            return !any;
        }

        /** Bosses, not minions, alive in this fight right now. */
        public List<Entity> liveBosses() {
            List<Entity> out = new ArrayList<>();
            if (level == null) return out;
            for (UUID id : bosses) {
                if (minions.contains(id)) continue;
                if (level.getEntity(id) instanceof LivingEntity l && l.isAlive()) out.add(l);
            }
            return out;
        }

        /** {@code true} if this entity is a minion a boss summoned. */
        public boolean isMinion(Entity e) {
            return e != null && minions.contains(e.getUUID());
        }

        public ServerLevel level() {
            return level;
        }

        /** {@code true} if the point is inside the bubble's cylinder. */
        public boolean contains(Vec3 at) {
            if (whole) return true;
            double dx = at.x - centre.x, dz = at.z - centre.z;
            // Unlike near, this has no margin. The y bounds are inclusive and the rim is
            // exclusive.
            return at.y >= minY && at.y <= maxY && dx * dx + dz * dz < radius * radius;
        }

        /** {@code true} if this fight is in {@code level} at all. */
        public boolean in(Level level) {
            // Compared by dimension key, so a fight still matches after its level object is
            // replaced.
            return this.level != null && level.dimension() == this.level.dimension();
        }
    }

    // --- registry ---------------------------------------------------------

    /**
     * Keeps the fight named {@code id} up for another {@link #STALE} ticks,
     * creating it if needed. A fight moved to another level is ended and
     * started afresh.
     */
    public static Fight keep(String id, ServerLevel level, Vec3 centre, double radius) {
        if (!fxSource) {
            // Flags players for PlayerFx while they are a fighter in any fight.
            fxSource = true;
            // The source is registered once for the whole server run and reads FIGHTS live, so it
            // reflects later fights too.
            PlayerFx.addSource(p -> {
                for (Fight fight : FIGHTS.values()) {
                    if (fight.fighters.contains(p.getUUID())) return 33554432;
                }
                return 0;
            });
        }

        // end removes the fight from the map, so the second computeIfAbsent creates a fresh fight
        // with no bosses, fighters or fires.
        Fight f = FIGHTS.computeIfAbsent(id, Fight::new);
        // This compares level objects, not dimensions. A fight kept in another level is reset
        // rather than moved.
        if (f.level != null && f.level != level) {
            end(id);
            f = FIGHTS.computeIfAbsent(id, Fight::new);
        }

        f.level = level;
        f.centre = centre;
        f.radius = radius;
        // keptAt uses the server tick count, the same clock the tick handler compares against
        // STALE.
        f.keptAt = level.getServer().getTickCount();

        return f;
    }

    /**
     * Ends a fight: its fires are put out, its bosses lose their scaling and
     * are unregistered, and its fighters are released.
     */
    public static void end(String id) {
        Fight f = FIGHTS.remove(id);
        if (f == null) return;

        douse(f);
        for (UUID boss : f.bosses) {
            // Removes the mapping only if it still points at this fight. A boss already registered
            // to another fight keeps that registration.
            BY_BOSS.remove(boss, f);
            if (f.level != null && f.level.getEntity(boss) instanceof LivingEntity l) {
                speed(l, 0);
                // Group health goes back to normal when the fight ends.
                if (f.grouped) groupHealth(l, 1f);
            }
        }
        f.bosses.clear();
        f.minions.clear();
        f.bossOffense.clear();
        f.fighters.clear();
        f.extra = 0;
    }

    /** The fight kept under this id, if any. */
    public static Fight get(String id) {
        return FIGHTS.get(id);
    }

    /** Whether anyone other than {@code without} still fights in that fight. */
    public static boolean fightsOn(String id, ServerPlayer without) {
        Fight f = FIGHTS.get(id);
        return f != null && f.fightsOn(without);
    }

    /** The fight, if any, whose arena contains {@code pos}. */
    public static Fight arenaAt(Level level, BlockPos pos) {
        if (FIGHTS.isEmpty() || level == null || pos == null) return null;
        Vec3 at = Vec3.atCenterOf(pos);
        for (Fight f : FIGHTS.values()) {
            if (!f.in(level) || f.centre == null) continue;
            if (f.contains(at)) return f;
        }
        return null;
    }

    /** {@code true} if the block is a fire. */
    public static boolean isFire(BlockState state) {
        return state != null && state.getBlock() instanceof BaseFireBlock;
    }

    /** Tells {@code p} that they fell while the fight goes on. */
    public static void fellFightingOn(ServerPlayer p) {
        p.sendSystemMessage(Component.translatable(FALLEN).withStyle(ChatFormatting.GRAY));
    }

    /**
     * Puts out the fight's recorded fires. For the first {@link #DOUSE_SPREAD_MAX}
     * recorded fires, loaded fire within {@link #DOUSE_R} blocks is removed as well,
     * as long as it lies within a block of the arena; the rest are only checked
     * at their own position.
     */
    private static void douse(Fight f) {
        ServerLevel level = f.level;
        // With no level, recorded fires cannot be reached, so they are just forgotten.
        if (level == null || f.fires.isEmpty()) {
            f.fires.clear();
            return;
        }

        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        int swept = 0;
        for (long l : f.fires) {
            BlockPos lit = BlockPos.of(l);
            // swept counts every recorded fire. The first DOUSE_SPREAD_MAX get a radius-3 cube,
            // which is 7×7×7 = 343 blocks each. The rest check only their own block, which bounds
            // the work for large fire counts.
            int r = swept++ < DOUSE_SPREAD_MAX ? DOUSE_R : 0;

            for (int x = -r; x <= r; x++) {
                for (int y = -r; y <= r; y++) {
                    for (int z = -r; z <= r; z++) {
                        at.set(lit.getX() + x, lit.getY() + y, lit.getZ() + z);
                        // Fire around a recorded one is only removed near the arena
                        if (level.isLoaded(at)
                                && isFire(level.getBlockState(at))
                                && (r == 0 || f.centre == null || f.near(Vec3.atCenterOf(at), 1.0))) {
                            // Flag 3 updates neighbours and sends the change to clients.
                            level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
                        }
                    }
                }
            }
        }

        f.fires.clear();
    }

    /** Removes a player from every fight. */
    public static void leave(ServerPlayer player) {
        for (Fight f : FIGHTS.values()) {
            f.fighters.remove(player.getUUID());
            f.watching.remove(player.getUUID());
        }
    }

    /** Makes a non-exempt player a fighter in every fight whose arena contains {@code at}. */
    public static void admit(ServerPlayer player, Level level, Vec3 at) {
        if (player == null || exempt(player)) return;
        for (Fight f : FIGHTS.values()) {
            if (f.in(level) && f.contains(at)) {
                f.fighters.add(player.getUUID());
                // An admitted player is no longer treated as an exempt sighting.
                f.watching.remove(player.getUUID());
            }
        }
    }

    // --- boss registry ----------------------------------------------------

    /** Ids of the fights currently kept. */
    public static Set<String> ids() {
        // Returns a copy, so callers can end fights while iterating it.
        return Set.copyOf(FIGHTS.keySet());
    }

    /** The fight this boss is registered to, if any. */
    public static Fight of(Entity boss) {
        return boss == null ? null : BY_BOSS.get(boss.getUUID());
    }

    /** The fight a player is a fighter in, if any. */
    public static Fight fightOf(ServerPlayer player) {
        for (Fight f : FIGHTS.values()) {
            // If a player fights in several fights, the first found in map order is returned.
            if (f.isFighter(player)) return f;
        }
        return null;
    }

    // --- exemptions ---------------------------------------------------------

    /** Spectators and creative players pass freely. */
    public static boolean exempt(ServerPlayer player) {
        return player.isCreative() || player.isSpectator();
    }

    // --- durability ---------------------------------------------------------

    /** Reduces damage to a boss by its fight's extra fighters. */
    public static float toughen(Entity boss, float amount) {
        Fight f = of(boss);
        // Divides by 1 plus 0.08 per extra fighter. With 2 extra the divisor is 1.16, so 10 damage
        // becomes about 8.62.
        return f != null && f.scaleExtra() > 0 ? (float) (amount / (1.0 + DURABILITY_PER * f.scaleExtra())) : amount;
    }

    // --- tick -------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (FIGHTS.isEmpty()) return;

        MinecraftServer server = event.getServer();
        int now = server.getTickCount();

        for (Fight f : FIGHTS.values()) {
            // A fight not kept recently, or whose level is no longer loaded as it was, ends.
            if (now - f.keptAt > STALE || f.level == null || server.getLevel(f.level.dimension()) != f.level) {
                // end removes the fight from the map during this loop. The concurrent map
                // tolerates that, so iteration goes on.
                end(f.id);
                continue;
            }

            for (ServerPlayer p : f.level.players()) {
                tickPlayer(f, p);
            }
            // This is cleared only after the first full player pass. Everyone standing inside on
            // that first tick is admitted, and later arrivals are pushed out.
            f.fresh = false;

            // The fighters set keeps players who have left or died, so extra counts everyone ever
            // admitted minus one. It is never negative, so an empty fight gives 0.
            f.extra = Math.max(0, f.fighters.size() - 1);
            // groupN counts only live fighters near the arena, unlike extra. It is refreshed after
            // the player pass so that this tick's admissions count.
            if (f.grouped) f.groupN = f.liveCount();

            for (UUID boss : f.bosses) {
                if (f.level.getEntity(boss) instanceof LivingEntity l) {
                    speed(l, f.scaleExtra());
                    if (!f.grouped) continue;
                    // Minions scale by their own curve.
                    groupHealth(l, f.minions.contains(boss)
                            ? UltronScaling.unitHealth(f.groupN)
                            : UltronScaling.health(f.groupN));
                }
            }
        }
    }

    /** Applies the arena's bounds to one player in its level. */
    private static void tickPlayer(Fight f, ServerPlayer p) {
        UUID id = p.getUUID();

        if (f.fighters.contains(id) && !exempt(p) && !f.whole) {
            // A boosting fighter heading out past the rim loses the boost and the outward speed,
            // and is put back inside if already at the rim.
            if (Flight.state(p) != null && Flight.state(p).boost()) {
                double dx = p.getX() - f.centre.x, dz = p.getZ() - f.centre.z;
                double d = Math.hypot(dx, dz);
                Vec3 v = p.getDeltaMovement();
                // Speed along the outward direction from the centre: the dot product of the
                // horizontal velocity with the unit vector (dx, dz)/d. It is positive when moving
                // away from the centre. Right at the centre the direction is undefined, so it
                // counts as zero there.
                double out = d < 1e-3 ? 0 : (v.x * dx + v.z * dz) / d;
                // This only applies within 4 blocks of the rim, and only while moving outward. A
                // fighter boosting inward or across the middle keeps the boost.
                if (d > f.radius - 4 && out > 0) {
                    Flight.setBoost(p, false);
                    // Subtracts 1.6 times the outward component, so the outward speed becomes -0.6
                    // of what it was. For example, 1.0 outward turns into 0.6 inward. Sideways and
                    // vertical speed are kept.
                    p.setDeltaMovement(new Vec3(v.x - out * dx / d * 1.6, v.y, v.z - out * dz / d * 1.6));
                    // Without this mark the changed velocity is not sent to the client, and the
                    // client keeps moving the player outward.
                    p.hurtMarked = true;
                }

                // This check is nested under the boost test, so only boosting fighters are snapped
                // back here. Non-boosting fighters are not held by the rim in this method.
                if (d > f.radius - 0.5) {
                    // Scales the offset so the player lands 2 blocks inside the rim on the same
                    // bearing. For example, with radius 30 and d = 30, k = 28/30 and the new
                    // distance is 28.
                    double k = (f.radius - 2) / d;
                    p.teleportTo(f.level, f.centre.x + dx * k, p.getY(), f.centre.z + dz * k, Set.of(), p.getYRot(), p.getXRot());
                    warn(p, false);
                }
            }
        }

        // Fighters above the ceiling are dropped back below it.
        if (f.fighters.contains(id) && !exempt(p) && p.getY() > f.centre.y + CEILING) {
            // The player lands 4 blocks below the ceiling, so the next tick does not catch them
            // again right away.
            p.teleportTo(f.level, p.getX(), f.centre.y + CEILING - 4, p.getZ(), Set.of(), p.getYRot(), p.getXRot());
            // Horizontal speed is kept, and vertical speed is replaced with a downward 0.6.
            p.setDeltaMovement(p.getDeltaMovement().multiply(1, 0, 1).add(0, -0.6, 0));
            p.hurtMarked = true;
            warn(p, false);
        }

        // Leaving the arena forgets the exempt sighting, so coming back later after switching mode
        // gets the player pushed out.
        if (!f.contains(p.position())) {
            f.watching.remove(id);
            return;
        }
        // Exempt players inside are remembered rather than pushed out.
        if (exempt(p)) {
            f.watching.add(id);
            return;
        }
        // Dead players and existing fighters inside need nothing more.
        if (!p.isAlive() || f.fighters.contains(id)) return;

        // Whole-dimension fights admit every non-exempt player found in the level. Otherwise a
        // player is admitted on the first tick, or when they were exempt inside and then stopped
        // being exempt there.
        if (f.whole || f.fresh || f.watching.remove(id)) {
            f.fighters.add(id);
            return;
        }

        // Anyone else inside is pushed out.
        pushOut(f, p);
    }

    // --- group health -------------------------------------------------------

    /** Modifier id for the grouped fight's health multiplier. */
    public static final ResourceLocation GROUP_HEALTH_ID
            = MelmeLixMod.id("boss_group_health");

    /**
     * Sets {@code boss}'s max health multiplier to {@code k}, keeping its
     * health fraction. Does nothing if the multiplier is already there.
     */
    private static void groupHealth(LivingEntity boss, float k) {
        AttributeInstance inst = boss.getAttribute(Attributes.MAX_HEALTH);
        if (inst == null || !boss.isAlive() || boss.isDeadOrDying()) return;

        double amount = k - 1;
        AttributeModifier have = inst.getModifier(GROUP_HEALTH_ID);
        double now = have == null ? 0 : have.amount();
        // When the wanted multiplier is already on, this returns early. That keeps the health from
        // being reset every tick.
        if (Math.abs(now - amount) < 1e-4) return;

        // The health fraction is read before the modifier changes, so the new max health can be
        // filled to the same fraction. Using at least 1 as the divisor avoids dividing by zero.
        float frac = boss.getHealth() / Math.max(1f, boss.getMaxHealth());
        // A multiplier of 1 or less removes the modifier. Group health never lowers max health.
        if (amount <= 1e-4) inst.removeModifier(GROUP_HEALTH_ID);
        else inst.addOrUpdateTransientModifier(new AttributeModifier(
                GROUP_HEALTH_ID, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        // Health is kept at 1 or more, so rescaling never kills the boss.
        boss.setHealth(Math.max(1f, frac * boss.getMaxHealth()));
    }

    /** The group health multiplier currently on {@code boss}. */
    public static float groupHealth(Entity boss) {
        if (!(boss instanceof LivingEntity l)) return 1f;
        AttributeInstance inst = l.getAttribute(Attributes.MAX_HEALTH);
        var m = inst == null ? null : inst.getModifier(GROUP_HEALTH_ID);
        return m == null ? 1f : (float) (1 + m.amount());
    }

    private static void speed(LivingEntity boss, int extra) {
        speed(boss, Attributes.MOVEMENT_SPEED, extra);
        speed(boss, Attributes.FLYING_SPEED, extra);
    }

    private static void speed(LivingEntity boss, Holder<Attribute> attribute, int extra) {
        AttributeInstance inst = boss.getAttribute(attribute);
        if (inst == null) return;

        if (extra <= 0) {
            // With no extra fighters the modifier is removed rather than set to zero.
            if (inst.getModifier(SPEED_ID) != null) inst.removeModifier(SPEED_ID);
            return;
        }
        double amount = SPEED_PER * extra;
        AttributeModifier have = inst.getModifier(SPEED_ID);
        // An exact comparison is enough here, because the amount is always computed the same way
        // from extra.
        if (have == null || have.amount() != amount) {
            // ADD_MULTIPLIED_BASE adds 5% of the base speed per extra fighter. With 2 extra, that
            // is +10% of base.
            inst.addOrUpdateTransientModifier(new AttributeModifier(SPEED_ID, amount, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }

    // --- escape prevention --------------------------------------------------

    /**
     * Puts a player who is not a fighter outside the arena: at the eject point
     * if one is set, else on safe ground just past the rim, pushed outward.
     */
    private static void pushOut(Fight f, ServerPlayer p) {
        ServerLevel level = f.level;
        double dx = p.getX() - f.centre.x, dz = p.getZ() - f.centre.z;
        double d = Math.hypot(dx, dz);
        // A player exactly at the centre has no direction, so they are pushed along +z.
        if (d < 1e-3) {
            dx = 0;
            dz = 1;
            d = 1;
        }
        Vec3 to;
        if (f.eject != null) {
            to = f.eject;
        } else {
            // The target is 1.5 blocks past the rim on the player's bearing. standing then looks
            // for ground near there.
            double k = (f.radius + 1.5) / d;
            to = standing(level, f.centre.x + dx * k, p.getY(), f.centre.z + dz * k);
        }
        // Flight is stopped before the teleport so that the player does not fly straight back in.
        Flight.stop(p);
        p.teleportTo(level, to.x, to.y, to.z, Set.of(), p.getYRot(), p.getXRot());
        // A small outward and upward nudge of 0.4 horizontally and 0.1 up keeps the player moving
        // away from the rim.
        p.setDeltaMovement(dx / d * 0.4, 0.1, dz / d * 0.4);
        p.hurtMarked = true;
        // Fall distance is cleared so that the drop to the chosen spot does no fall damage.
        p.fallDistance = 0f;
        warn(p, false);
    }

    /**
     * A place to stand near the given point: dry ground in growing rings
     * around it, else the top of the column, else the point itself.
     */
    private static Vec3 standing(ServerLevel level, double x, double y, double z) {
        int cx = Mth.floor(x);
        int cz = Mth.floor(z);
        for (int ring = 0; ring <= 6; ring++) {
            for (int ox = -ring; ox <= ring; ox++) {
                for (int oz = -ring; oz <= ring; oz++) {
                    // Only the cells on the ring's border are tried, so each column is checked
                    // once. Ring 0 is the target column itself, and rings grow out to 6, which is
                    // 13×13 columns at most.
                    if (Math.max(Math.abs(ox), Math.abs(oz)) == ring) {
                        Vec3 at = dryGround(level, cx + ox, y, cz + oz);
                        if (at != null) return at;
                    }
                }
            }
        }
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cx, cz);
        // A heightmap at or below the minimum build height means the column is empty, such as the
        // void. The player is then put back at the original point.
        if (top > level.getMinBuildHeight()) return new Vec3(cx + 0.5, top, cz + 0.5);
        return new Vec3(x, y, z);
    }

    /**
     * The nearest height within 24 blocks of {@code y} in this column with a
     * full block below and two free, dry blocks to stand in; null if none.
     */
    private static Vec3 dryGround(ServerLevel level, int bx, double y, int bz) {
        int by = Mth.floor(y);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i <= 24; i++) {
            // At each distance, above is tried before below. At i = 0 both are the same height and
            // it is checked twice.
            for (int yy : new int[]{by + i, by - i}) {
                // Keeps the block below, the feet block and the head block all inside the build
                // height.
                if (yy > level.getMinBuildHeight() && yy + 2 < level.getMaxBuildHeight()) {
                    pos.set(bx, yy - 1, bz);
                    if (level.getBlockState(pos).isCollisionShapeFullBlock(level, pos)
                            && level.getBlockState(pos.set(bx, yy, bz)).getCollisionShape(level, pos).isEmpty()
                            && level.getFluidState(pos).isEmpty()
                            && level.getBlockState(pos.set(bx, yy + 1, bz)).getCollisionShape(level, pos).isEmpty()
                            && level.getFluidState(pos).isEmpty()) {
                        return new Vec3(bx + 0.5, yy, bz + 0.5);
                    }
                }
            }
        }
        return null;
    }

    /** Shows the blocked message, at most once every {@link #WARN_EVERY} ticks unless {@code always}. */
    private static void warn(ServerPlayer p, boolean always) {
        long now = p.serverLevel().getGameTime();
        Long last = WARNED.get(p.getUUID());
        // A game time below the stored one, such as after the time was reset, also warns. Without
        // this the player would never be warned again.
        if (always || last == null || now - last >= WARN_EVERY || now < last) {
            WARNED.put(p.getUUID(), now);
            p.displayClientMessage(Component.translatable(BLOCKED).withStyle(ChatFormatting.DARK_PURPLE), true);
        }
    }

    /**
     * The cylinder fight whose arena contains the position and that the player
     * is not a fighter in, if any.
     */
    public static Fight barring(ServerPlayer player, Level level, Vec3 at) {
        if (exempt(player)) return null;
        for (Fight f : FIGHTS.values()) {
            // Whole-dimension fights are skipped here. They block by dimension travel instead.
            if (f.in(level) && !f.whole && !f.isFighter(player) && f.contains(at)) return f;
        }
        return null;
    }

    /** The whole-dimension fight in {@code dimension}, if any. */
    private static Fight sealing(ResourceKey<Level> dimension) {
        for (Fight f : FIGHTS.values()) {
            if (f.whole && f.level != null && f.level.dimension() == dimension) return f;
        }
        return null;
    }

    /** Cancels teleports of players into an arena they are not fighting in. */
    @SubscribeEvent
    public static void onTeleport(EntityTeleportEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || FIGHTS.isEmpty()) return;

        Vec3 to = new Vec3(event.getTargetX(), event.getTargetY(), event.getTargetZ());
        if (barring(p, p.level(), to) != null) {
            event.setCanceled(true);
            // Cancelled teleports always warn, since the player explicitly tried to move.
            warn(p, true);
        }
    }

    /**
     * {@code true} if {@code p} travelling to {@code to} would enter or leave a
     * dimension held by a whole-dimension fight.
     */
    public static boolean blocksTravel(ServerPlayer p, ResourceKey<Level> to) {
        if (FIGHTS.isEmpty() || exempt(p) || !p.isAlive()) return false;
        // Travel within the same dimension is never blocked here.
        if (to == p.level().dimension()) return false;
        // Travel is blocked both into and out of a sealed dimension, including for players who are
        // not fighters.
        return sealing(to) != null || sealing(p.level().dimension()) != null;
    }

    /** As {@link #blocksTravel}, warning the player when travel is blocked. */
    public static boolean denyTravel(ServerPlayer p, ResourceKey<Level> to) {
        if (!blocksTravel(p, to)) return false;
        warn(p, false);
        return true;
    }

    /** Cancels dimension travel into or out of a dimension held by a whole-dimension fight. */
    @SubscribeEvent
    public static void onTravel(EntityTravelToDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || FIGHTS.isEmpty() || exempt(p) || !p.isAlive()) return;

        if (sealing(event.getDimension()) != null || sealing(p.level().dimension()) != null) {
            event.setCanceled(true);
            warn(p, true);
        }
    }

    // -- fighter vs fight exchanges ----------------------------------------

    /** Scales damage dealt by and to registered bosses. */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (BY_BOSS.isEmpty() || event.getEntity().level().isClientSide()) return;

        float amount = event.getAmount();

        Fight by = of(event.getSource().getEntity());
        if (by != null) {
            Entity attacker = event.getSource().getEntity();
            // Minions strike without the offense multiplier.
            if (!by.minions.contains(attacker.getUUID())) {
                // The order is offense, then group scaling, then extra fighters. All are
                // multiplications, so the order does not change the result.
                amount *= offense(by, attacker, event.getEntity());
            }

            // Grouped fights scale damage by the live fighter count.
            if (by.grouped && by.groupN > 1) {
                amount *= by.minions.contains(attacker.getUUID())
                        ? UltronScaling.unitPower(by.groupN)
                        : UltronScaling.damage(by.groupN);
            }

            // Multiplies by 1 plus 0.10 per extra fighter. With 3 extra, 10 damage becomes 13.
            // This is applied after the offense and group factors.
            if (by.scaleExtra() > 0) amount *= (float) (1.0 + DAMAGE_PER * by.scaleExtra());
        }

        // Damage taken by a boss is reduced by its fight's extra fighters.
        Fight to = of(event.getEntity());
        // This applies when the victim is itself a registered boss. A boss hitting another boss
        // gets both the attack and the durability factors.
        if (to != null && to.scaleExtra() > 0) amount /= (float) (1.0 + DURABILITY_PER * to.scaleExtra());

        // The scaled amount passes through HealthGuard before it is written back.
        amount = HealthGuard.sane(amount);

        // The amount is written back only if it changed, so unscaled events are left untouched.
        if (amount != event.getAmount()) event.setAmount(amount);
    }

    /** Default offense multiplier of a boss's strikes. */
    public static final double OFFENSE = 1.75;

    /** Default cap on the health-based part of the offense multiplier. */
    public static final double OFFENSE_MAX = 9.0;

    /** The offense multiplier with the default rates. */
    public static float offense(LivingEntity victim) {
        return offense(null, victim);
    }

    /** As {@link #offense(Fight, Entity, LivingEntity)}, with the fight's own rates. */
    public static float offense(Fight fight, LivingEntity victim) {
        return offense(fight, null, victim);
    }

    /**
     * The offense multiplier of a strike on {@code victim}: the base rate of the
     * boss or fight, raised for players by the square root of their health above
     * what their {@link PowerProfile} gives, up to the cap.
     */
    public static float offense(Fight fight, Entity boss, LivingEntity victim) {
        double base = fight == null ? OFFENSE : fight.offenseBase;
        double cap = fight == null ? OFFENSE_MAX : fight.offenseCap;
        // A boss's own rates override the fight's.
        double[] own = fight == null || boss == null ? null : fight.bossOffense.get(boss.getUUID());
        if (own != null) {
            base = own[0];
            cap = own[1];
        }
        double k = base;
        if (victim instanceof Player p) {
            // On the client side the excess is taken as 0, so the multiplier there is just the
            // base.
            float excess = p.level().isClientSide ? 0f
                    : Math.max(0f, p.getMaxHealth() - PowerProfile.of(p).maxHealth());
            // Health above the power profile's amount raises the multiplier by sqrt((20 +
            // excess)/20), clamped to 1..cap. For example, 60 extra health gives sqrt(4) = 2, so
            // the default 1.75 becomes 3.5.
            k *= Mth.clamp(Math.sqrt((20.0 + excess) / 20.0), 1.0, cap);
        }

        return (float) k;
    }

    // -- housekeeping -----------------------------------------------------

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Keeps the warning throttle from growing with every player who ever logged in.
        WARNED.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The maps are static, so they are cleared to keep fights from one server run out of the
        // next in the same process.
        FIGHTS.clear();
        BY_BOSS.clear();
        WARNED.clear();
    }
}
