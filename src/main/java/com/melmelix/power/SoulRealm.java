/*
 * Runs a server-side dimension that players enter and leave through the Soul Gem ability and that
 * creatures can be sent into. NeoForge event handlers keep everything inside it unharmed and
 * contained. Entry methods record where the entity came from in the Returns saved data, which is
 * kept on the overworld. They build the pavilion on first use, then teleport inside permitted(),
 * whose static flag lets the onTeleport and onTravel guards pass the move. Exit methods consume
 * the recorded spot, fall back to the overworld spawn, and restore the spot if the teleport did
 * not land. Creatures not loaded at return are recreated from saved NBT, and their leftover realm
 * copy is cancelled on load through the gone set.
 */
package com.melmelix.power;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.bossfight.ArenaBuilding;
import com.melmelix.bossfight.BossFights;
import com.melmelix.gauntlet.GauntletItem;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.soulstone.SoulStoneFight;
import com.melmelix.world.TeleportLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * The Soul Realm: a dimension with a pavilion at its centre. Entities inside are protected from harm,
 * healed and kept fed, cannot leave by ordinary teleports or portals, and cannot change the world.
 */
@EventBusSubscriber(modid = "melmelix")
public final class SoulRealm {

    /**
     * Both isSoulRealm overloads compare against this key, one by its whole level key and one by
     * its location only.
     */
    public static final ResourceKey<Level> KEY =
            ResourceKey.create(Registries.DIMENSION, MelmeLixMod.id("soul"));

    /**
     * Arrival height; the pavilion's floor planks are laid one below it at Y 3 and its column
     * footings sit at Y 4.
     */
    private static final int FLOOR_Y = 4;

    private SoulRealm() {
    }

    public static boolean isSoulRealm(Level level) {
        return level.dimension().equals(KEY);
    }

    public static boolean isSoulRealm(ResourceLocation dimension) {
        return KEY.location().equals(dimension);
    }

    public static void register() {
        // press delegates to travel, and state reports 1 while the player is in the realm and 0
        // anywhere else.
        ServerAbilities.register(GemAbility.SOUL_DIMENSION, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                return travel(player);
            }

            @Override
            public int state(ServerPlayer player) {
                return isSoulRealm(player.level()) ? 1 : 0;
            }
        });
    }

    /** The Soul Gem toggle: an outsider enters the Soul Realm; anyone already within departs. */
    private static boolean travel(ServerPlayer player) {
        MinecraftServer server = player.server;
        ServerLevel soul = server.getLevel(KEY);
        // If the dimension is not loaded the press does nothing and reports false.
        if (soul == null) return false;
        Returns returns = Returns.get(server);

        if (isSoulRealm(player.level())) {
            // The spot is taken out of the map before teleporting so it is consumed; it is put
            // back below if the move does not land.
            Returns.Spot back = returns.spots.remove(player.getUUID());
            returns.setDirty();
            ServerLevel to = back == null ? null : server.getLevel(back.dimension());
            // With no recorded spot, or one whose dimension no longer exists, the player goes to
            // the bottom centre of the overworld's shared spawn block, keeping their current
            // facing.
            if (to == null) {
                to = server.overworld();
                BlockPos spawn = to.getSharedSpawnPos();
                back = new Returns.Spot(to.dimension(), Vec3.atBottomCenterOf(spawn), player.getYRot(), player.getXRot());
            }
            // Played before the move, while position() is still the departure point.
            effects(player.serverLevel(), player.position());
            // Copied into effectively final locals so the lambda below can capture them.
            ServerLevel dest = to;
            Returns.Spot spot = back;
            permitted(() -> player.teleportTo(dest, spot.pos().x, spot.pos().y, spot.pos().z, Set.of(), spot.yaw(), spot.pitch()));
            // A cancelled or failed teleport leaves the player in the realm; comparing level
            // instances detects that, and the spot is re-stored so a later press retries the same
            // destination.
            if (player.level() != dest) {
                returns.spots.put(player.getUUID(), spot);
                returns.setDirty();
                return true;
            }
            effects(to, back.pos());
            return true;
        }

        // The realm was found loaded and the player is outside it, so banish always goes through
        // here.
        banish(player);
        player.displayClientMessage(Component.translatable("message.melmelix.soul.enter"), true);
        return true;
    }

    /** Sends a player into the Soul Realm, remembering where they came from. */
    public static void banish(ServerPlayer player) {
        MinecraftServer server = player.server;
        ServerLevel soul = server.getLevel(KEY);
        if (soul == null) return;
        if (isSoulRealm(player.level())) {
            return; // already there
        }
        Returns returns = Returns.get(server);
        // Overwrites any earlier spot for this player, so only the most recent origin is kept.
        returns.spots.put(player.getUUID(), new Returns.Spot(
                player.level().dimension(), player.position(), player.getYRot(), player.getXRot()));
        returns.setDirty();
        // The pavilion is built once, on first use.
        buildPavilion(soul, returns);
        effects(player.serverLevel(), player.position());
        // x is spread over [-2.5, 3.5); for example a random 0.9 gives 0.5 + 0.4 * 6 = 2.9. z
        // stays 18.5, south of the pavilion, and yaw 180 faces north toward it.
        double x = 0.5 + (player.getRandom().nextDouble() - 0.5) * 6.0;
        permitted(() -> player.teleportTo(soul, x, FLOOR_Y, 18.5, Set.of(), 180.0f, 0.0f));
        // Effects play at the intended arrival point whether or not the teleport landed.
        effects(soul, new Vec3(x, FLOOR_Y, 18.5));
    }

    /** Takes a player out of the realm back to where they stood; returns true if they were moved. */
    public static boolean bringBack(ServerPlayer player) {
        // Reports false both when the player is not in the realm and when the teleport fails to
        // land.
        if (!isSoulRealm(player.level())) return false;
        MinecraftServer server = player.server;
        Returns returns = Returns.get(server);
        Returns.Spot back = returns.spots.remove(player.getUUID());
        returns.setDirty();
        ServerLevel to = back == null ? null : server.getLevel(back.dimension());
        if (to == null) {
            to = server.overworld();
            back = new Returns.Spot(to.dimension(), Vec3.atBottomCenterOf(to.getSharedSpawnPos()),
                    player.getYRot(), player.getXRot());
        }
        effects(player.serverLevel(), player.position());
        ServerLevel dest = to;
        Returns.Spot spot = back;
        permitted(() -> player.teleportTo(dest, spot.pos().x, spot.pos().y, spot.pos().z, Set.of(), spot.yaw(), spot.pitch()));
        if (player.level() != dest) {
            returns.spots.put(player.getUUID(), spot);
            returns.setDirty();
            return false;
        }
        effects(to, back.pos());
        return true;
    }

    /** Sends a living creature into the realm, remembering where it stood and saving its data so it
     *  can be recreated on return. */
    public static void banishCreature(LivingEntity mob) {
        // Client-side entities are ignored.
        if (!(mob.level() instanceof ServerLevel from)) return;
        MinecraftServer server = from.getServer();
        ServerLevel soul = server.getLevel(KEY);
        // A creature already inside is not sent again, so its first recorded origin is not
        // overwritten.
        if (soul == null || isSoulRealm(from)) return;
        Returns returns = Returns.get(server);
        returns.spots.put(mob.getUUID(), new Returns.Spot(from.dimension(), mob.position(), mob.getYRot(), mob.getXRot()));
        CompoundTag body = new CompoundTag();
        // When save returns false no body is stored, and the creature can then only be returned
        // while it is loaded in the realm.
        if (mob.save(body)) {
            returns.bodies.put(mob.getUUID(), body);
        }
        // Clears a gone mark left from an earlier return, so this new realm copy is not cancelled
        // when it loads.
        returns.gone.remove(mob.getUUID());
        returns.setDirty();
        buildPavilion(soul, returns);
        // Creatures land over a wider, more distant area than players: x in [-7.5, 8.5) and z in
        // [22.5, 30.5). A random 0.25 gives x = 0.5 - 0.25 * 16 = -3.5.
        double x = 0.5 + (mob.getRandom().nextDouble() - 0.5) * 16.0;
        double z = 22.5 + mob.getRandom().nextDouble() * 8.0;
        permitted(() -> mob.teleportTo(soul, x, FLOOR_Y, z, Set.of(), mob.getYRot(), 0.0f));
    }

    /** True for a named entity or a pet with an owner. */
    public static boolean keeps(LivingEntity entity) {
        // The owner check uses the pet's stored owner id only, so it holds even when the owner is
        // offline.
        return entity.hasCustomName()
                || (entity instanceof OwnableEntity pet && pet.getOwnerUUID() != null);
    }

    /** Brings every player and banished creature back out of the realm; returns how many were returned. */
    public static int returnAll(MinecraftServer server) {
        ServerLevel soul = server.getLevel(KEY);
        if (soul == null) return 0;
        int n = 0;
        // Copied because each successful bringBack removes that player from soul.players() during
        // the loop.
        for (ServerPlayer p : new ArrayList<>(soul.players())) {
            if (bringBack(p)) {
                p.displayClientMessage(Component.translatable("message.melmelix.reverse_snap.returned"), true);
                n++;
            }
        }
        // Creatures: those with a saved body plus any loaded non-player that has a return spot.
        Returns returns = Returns.get(server);
        // A set, so an id found both in bodies and among the loaded entities is returned once.
        java.util.Set<java.util.UUID> creatures = new java.util.HashSet<>(returns.bodies.keySet());
        for (var e : soul.getAllEntities()) {
            // Players are skipped because they were handled above; a spot kept for an offline
            // player never enters this set, since players have no saved bodies.
            if (e instanceof LivingEntity l && !(l instanceof Player) && returns.spots.containsKey(l.getUUID())) {
                creatures.add(l.getUUID());
            }
        }
        for (var id : creatures) {
            if (returnCreature(server, id)) n++;
        }
        return n;
    }

    /** Whether a non-player entity is in the realm and has a recorded return spot. */
    public static boolean snapped(Entity entity) {
        // Client-side entities and players always report false.
        if (!(entity.level() instanceof ServerLevel level) || entity instanceof Player) return false;
        return isSoulRealm(level) && Returns.get(level.getServer()).spots.containsKey(entity.getUUID());
    }

    /**
     * Returns one banished creature to its spot. A loaded, living creature is teleported; otherwise it
     * is recreated from its saved body, and its id is marked {@code gone} so the copy left in the realm
     * is dropped if it is ever loaded there again.
     */
    public static boolean returnCreature(MinecraftServer server, java.util.UUID id) {
        // Spot and body are removed before any check, so whatever happens next the id is no longer
        // tracked.
        Returns returns = Returns.get(server);
        Returns.Spot back = returns.spots.remove(id);
        CompoundTag body = returns.bodies.remove(id);
        returns.setDirty();
        ServerLevel soul = server.getLevel(KEY);
        if (back == null || soul == null) return false;
        ServerLevel to = server.getLevel(back.dimension());
        if (to == null) return false;
        // Finds the creature only if it is loaded in the realm right now.
        Entity live = soul.getEntity(id);
        // A dead creature falls through to the recreate path, as does an unloaded one.
        if (live instanceof LivingEntity l && l.isAlive()) {
            effects(soul, l.position());
            permitted(() -> l.teleportTo(to, back.pos().x, back.pos().y, back.pos().z, Set.of(), back.yaw(), back.pitch()));
            effects(to, back.pos());
            return true;
        }
        if (body == null) return false;
        // Marked before creating the copy, so the original's realm copy is cancelled in onJoin
        // whenever it next loads there.
        returns.gone.add(id);
        // Builds a fresh entity of the saved type from the stored NBT, including its saved UUID.
        var made = net.minecraft.world.entity.EntityType.create(body, to);
        if (made.isEmpty()) return false;
        var revived = made.get();
        // moveTo sets position and rotation together, and zeroing the motion keeps the velocity
        // stored at banish time from carrying it away.
        revived.moveTo(back.pos().x, back.pos().y, back.pos().z, back.yaw(), back.pitch());
        revived.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        if (revived instanceof LivingEntity l) {
            // The saved body's Slowness is stripped before the copy enters the world.
            l.removeEffect(net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN);
        }
        to.addFreshEntity(revived);
        effects(to, back.pos());
        return true;
    }

    /** Drops a creature joining the realm whose body has already been recreated elsewhere. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!isSoulRealm(level) || event.getEntity() instanceof Player) return;
        Returns returns = Returns.get(level.getServer());
        // remove returns true only when the id was marked, so each mark cancels one join and is
        // then used up.
        if (returns.gone.remove(event.getEntity().getUUID())) {
            returns.setDirty();
            event.setCanceled(true);
        }
    }

    /**
     * Static and shared by every call. permitted saves and restores it, so a nested permitted call
     * leaves the outer one still allowed.
     */
    private static boolean allowed;

    /** Runs a teleport past the realm's containment guard. */
    public static void permitted(Runnable teleport) {
        boolean was = allowed;
        allowed = true;
        try {
            // The finally block resets the flag even if the teleport throws, so the guards are
            // never left switched off.
            teleport.run();
        } finally {
            allowed = was;
        }
    }

    /** Inside the realm only commands may teleport an entity; the moved entity is remembered so its
     *  following dimension change is let through. */
    @SubscribeEvent
    public static void onTeleport(EntityTeleportEvent event) {
        // Entities outside the realm, and any move made through permitted, are never restricted.
        if (allowed || !(event.getEntity().level() instanceof ServerLevel level) || !isSoulRealm(level)) return;
        if (TeleportLock.exempt(event.getEntity())) return;
        // Command teleports go through, and the entity's id is noted so onTravel also passes the
        // dimension change that follows.
        if (event instanceof EntityTeleportEvent.TeleportCommand
                || event instanceof EntityTeleportEvent.SpreadPlayersCommand) {
            commandMoving = event.getEntity().getUUID();
            return;
        }
        // Every other kind of EntityTeleportEvent, such as ender pearl or chorus fruit teleports,
        // is cancelled for entities in the realm.
        event.setCanceled(true);
        if (event.getEntity() instanceof ServerPlayer p) {
            p.displayClientMessage(Component.translatable("message.melmelix.soul.no_escape"), true);
        }
    }

    @SubscribeEvent
    public static void onTravel(net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent event) {
        // Covers portals and any other dimension change started from inside the realm.
        if (allowed || !isSoulRealm(event.getEntity().level())) return;
        if (TeleportLock.exempt(event.getEntity())) return;
        // commandMoving holds one id at a time and is cleared once its dimension change has
        // passed.
        if (event.getEntity().getUUID().equals(commandMoving)) {
            commandMoving = null;
            return; // moved by a command
        }
        event.setCanceled(true);
        if (event.getEntity() instanceof ServerPlayer p) {
            p.displayClientMessage(Component.translatable("message.melmelix.soul.no_escape"), true);
        }
    }

    /** The entity a command is currently moving out of the realm. */
    private static UUID commandMoving;

    /** Each player's last known spot, and the one before their last large move. */
    private record Place(net.minecraft.resources.ResourceKey<Level> dimension, Vec3 pos, float yaw, float pitch) {}
    /**
     * Kept in memory only, not in saved data, so both maps start empty after a restart.
     */
    private static final Map<UUID, Place> LAST = new HashMap<>();
    private static final Map<UUID, Place> BEFORE = new HashMap<>();

    @SubscribeEvent
    public static void onPlayerTick(net.neoforged.neoforge.event.tick.PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Recorded after every server-side player tick.
        Place now = new Place(player.level().dimension(), player.position(), player.getYRot(), player.getXRot());
        Place last = LAST.put(player.getUUID(), now);
        // Only a dimension change or a jump of more than 8 blocks in one tick counts.
        if (last != null && (!last.dimension().equals(now.dimension()) || last.pos().distanceToSqr(now.pos()) > 8.0 * 8.0)) {
            BEFORE.put(player.getUUID(), last);
        }
    }

    /** Sends a player back out of the realm, or otherwise to where they stood before their last large move. */
    public static boolean sendBack(ServerPlayer target) {
        // Inside the realm the recorded return spot is used, and BEFORE is ignored.
        if (isSoulRealm(target.level())) {
            return bringBack(target);
        }
        Place before = BEFORE.get(target.getUUID());
        ServerLevel to = before == null ? null : target.server.getLevel(before.dimension());
        // A remembered place inside the realm is refused, so sendBack never moves anyone into it.
        if (to == null || isSoulRealm(to)) {
            return false;
        }
        effects(target.serverLevel(), target.position());
        permitted(() -> target.teleportTo(to, before.pos().x, before.pos().y, before.pos().z, java.util.Set.of(), before.yaw(), before.pitch()));
        effects(to, before.pos());
        return true;
    }

    @SubscribeEvent
    public static void onLogout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping LAST means the first tick after rejoining has nothing to compare against, so a
        // login far away does not count as a large move.
        LAST.remove(event.getEntity().getUUID());
    }

    private static void effects(ServerLevel level, Vec3 at) {
        // Thirty soul particles a block above the point; passing a null player to playSound lets
        // every nearby player hear both sounds.
        level.sendParticles(ParticleTypes.SOUL, at.x, at.y + 1.0, at.z, 30, 0.4, 0.8, 0.4, 0.02);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.SOUL_ESCAPE.value(),
                SoundSource.PLAYERS, 1.5f, 0.8f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 1.0f, 0.5f);
    }

    private static void buildPavilion(ServerLevel level, Returns returns) {
        // The flag lives in saved data, so the pavilion is not rebuilt after a restart. It is set
        // before any block is placed.
        if (returns.built) return;
        returns.built = true;
        returns.setDirty();
        BlockState log = Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState();
        BlockState footing = Blocks.POLISHED_BLACKSTONE.defaultBlockState();
        BlockState beam = Blocks.DARK_OAK_PLANKS.defaultBlockState();
        BlockState roof = Blocks.DEEPSLATE_TILES.defaultBlockState();
        BlockState floor = Blocks.DARK_OAK_PLANKS.defaultBlockState();

        // top is 11: columns run from Y 5 to 10, the eave ring sits at 11, and the roof fills 12
        // to 16.
        int y0 = FLOOR_Y, top = y0 + 7;
        // Eight columns, one at each pairing of these x and z values.
        int[] xs = {-5, -2, 2, 5}, zs = {-3, 3};
        for (int x = -5; x <= 5; x++) {
            for (int z = -3; z <= 3; z++) {
                // Flag 2 sends the change to clients without neighbour block updates; the floor is
                // an 11 by 7 platform at Y 3.
                level.setBlock(new BlockPos(x, y0 - 1, z), floor, 2); // the floor
            }
        }
        for (int x : xs) {
            for (int z : zs) {
                level.setBlock(new BlockPos(x, y0, z), footing, 2); // the footing under the column
                for (int y = y0 + 1; y < top; y++) {
                    level.setBlock(new BlockPos(x, y, z), log, 2); // the column
                }
            }
        }
        for (int x = -6; x <= 6; x++) {
            for (int z = -4; z <= 4; z++) {
                // Only the rim of the 13 by 9 rectangle, one block outside the column grid,
                // becomes the eave beam.
                if (Math.abs(x) == 6 || Math.abs(z) == 4) {
                    level.setBlock(new BlockPos(x, top, z), beam, 2); // the eave ring
                }
            }
        }
        // two stepped roof tiers and a ridge of slabs
        roofTier(level, top + 1, 8, 6, roof);
        roofTier(level, top + 3, 5, 3, roof);
        for (int x = -2; x <= 2; x++) {
            level.setBlock(new BlockPos(x, top + 5, 0), Blocks.DEEPSLATE_TILE_SLAB.defaultBlockState(), 2);
        }
    }

    /** A rectangular roof tier: a flat cap inside, a ring of tile stairs on the eave. */
    private static void roofTier(ServerLevel level, int y, int hx, int hz, BlockState tile) {
        // Covers a (2hx+1) by (2hz+1) rectangle centred on x 0, z 0.
        for (int x = -hx; x <= hx; x++) {
            for (int z = -hz; z <= hz; z++) {
                boolean edgeX = Math.abs(x) == hx, edgeZ = Math.abs(z) == hz;
                BlockPos pos = new BlockPos(x, y, z);
                if (edgeX || edgeZ) {
                    // Edge stairs face the centre; on corners the z edge decides, so a corner at
                    // negative z faces SOUTH.
                    Direction facing = edgeZ ? (z < 0 ? Direction.SOUTH : Direction.NORTH)
                            : (x < 0 ? Direction.EAST : Direction.WEST);
                    BlockState stair = Blocks.DEEPSLATE_TILE_STAIRS.defaultBlockState()
                            .setValue(net.minecraft.world.level.block.StairBlock.FACING, facing)
                            .setValue(net.minecraft.world.level.block.StairBlock.HALF, net.minecraft.world.level.block.state.properties.Half.BOTTOM);
                    level.setBlock(pos, stair, 2);
                    if (edgeX && edgeZ) {
                        level.setBlock(pos.above(), Blocks.DEEPSLATE_TILE_SLAB.defaultBlockState(), 2); // finial
                    }
                } else {
                    level.setBlock(pos, tile, 2);
                    // The layer above is full tile only more than one block in from both edges,
                    // otherwise a slab. With hx 8 and hz 6, x 6, z 0 gets a tile while x 7, z 0
                    // gets a slab.
                    level.setBlock(pos.above(), Math.abs(x) < hx - 1 && Math.abs(z) < hz - 1
                            ? tile : Blocks.DEEPSLATE_TILE_SLAB.defaultBlockState(), 2);
                }
            }
        }
    }

    private static boolean inside(LivingEntity entity) {
        // The protections are lifted while SoulStoneFight.active reports true for this level.
        return !entity.level().isClientSide && isSoulRealm(entity.level()) && !SoulStoneFight.active(entity.level());
    }

    @SubscribeEvent
    public static void onDamage(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event) {
        // Damage tagged as bypassing invulnerability still lands in the realm.
        if (inside(event.getEntity()) && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onEffect(net.neoforged.neoforge.event.entity.living.MobEffectEvent.Applicable event) {
        // The null check guards the category lookup.
        if (inside(event.getEntity()) && event.getEffectInstance() != null
                && event.getEffectInstance().getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    /** Every 10 ticks: heal, keep players fed, and clear harmful effects. */
    @SubscribeEvent
    public static void onEntityTick(net.neoforged.neoforge.event.tick.EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity living)) return;
        // Runs on every tenth tick of the entity's own age. heal adds 2 health each time, 4 per
        // second at 20 ticks per second, and is skipped at full health.
        if (inside(living) && living.tickCount % 10 == 0) {
            if (living.getHealth() < living.getMaxHealth()) {
                living.heal(2.0f);
            }
            if (living instanceof Player player) {
                // Food and saturation both go to 20, the full bar.
                player.getFoodData().setFoodLevel(20);
                player.getFoodData().setSaturation(20.0f);
            }
            // Iterates a copy because removeEffect changes the live effect map.
            for (MobEffectInstance effect : new ArrayList<>(living.getActiveEffects())) {
                if (effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
                    living.removeEffect(effect.getEffect());
                }
            }
        }
    }

    private static boolean locked(Player player) {
        // Break events with no player, and creative players, are never locked.
        return player != null && isSoulRealm(player.level()) && !player.isCreative();
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (locked(event.getPlayer())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // A player is blocked only outside creative mode, but any other placer, or an event with
        // no entity, is always blocked inside the realm.
        boolean close = event.getEntity() instanceof Player player ? locked(player)
                : (event.getLevel() instanceof Level at && isSoulRealm(at));
        if (close) {
            // A player may still light fire inside a boss arena.
            if (event.getEntity() instanceof Player
                    && event.getLevel() instanceof ServerLevel inside
                    && BossFights.arenaAt(inside, event.getPos()) != null
                    && ArenaBuilding.fireOnly(inside, event)) {
                return;
            }
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onUseOnBlock(PlayerInteractEvent.RightClickBlock event) {
        // Held items can't be used on blocks, except the Gauntlet and fire lit inside an arena.
        if (locked(event.getEntity()) && !event.getItemStack().isEmpty()
                && !(event.getItemStack().getItem() instanceof GauntletItem)
                && !arenaFire(event)) {
            event.setUseItem(TriState.FALSE);
        }
    }

    /** Flint-and-steel or a fire charge used on a block face that opens into a boss arena. */
    private static boolean arenaFire(PlayerInteractEvent.RightClickBlock event) {
        net.minecraft.world.item.Item held = event.getItemStack().getItem();
        net.minecraft.core.Direction face = event.getFace();
        // The arena is looked up at the neighbouring position the face opens onto, and a missing
        // face never counts.
        return (held instanceof net.minecraft.world.item.FlintAndSteelItem
                || held instanceof net.minecraft.world.item.FireChargeItem)
                && face != null
                && BossFights.arenaAt(event.getLevel(), event.getPos().relative(face)) != null;
    }

    @SubscribeEvent
    public static void onLeftClick(PlayerInteractEvent.LeftClickBlock event) {
        if (locked(event.getEntity())) {
            // Cancelling the left click stops mining from starting, while onBreak separately
            // cancels the break itself.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onFluidPlace(BlockEvent.FluidPlaceBlockEvent event) {
        if (event.getLevel() instanceof Level at && isSoulRealm(at)) {
            // Keeping the original state in place of the new one stops any fluid in the realm from
            // changing blocks.
            event.setNewState(event.getOriginalState());
        }
    }

    /** Where entities are to be returned, saved creature bodies, and the pavilion's built flag. */
    static final class Returns extends SavedData {
        /** Where an entity stood before it entered the realm. */
        record Spot(ResourceKey<Level> dimension, Vec3 pos, float yaw, float pitch) {
        }

        /**
         * An entry exists only between entry and a successful return.
         */
        final Map<UUID, Spot> spots = new HashMap<>();
        /**
         * Only creatures whose save succeeded get a body here.
         */
        final Map<UUID, CompoundTag> bodies = new HashMap<>();
        /**
         * Ids whose body was recreated outside; onJoin cancels their realm copy when it next
         * loads.
         */
        final Set<UUID> gone = new HashSet<>();
        boolean built;

        static Returns get(MinecraftServer server) {
            // Loads the stored file or builds an empty instance under this name; the null factory
            // argument means no data fixer.
            return server.overworld().getDataStorage().computeIfAbsent(
                    new SavedData.Factory<>(Returns::new, Returns::load, null), "melmelix_soul_realm");
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
            spots.forEach((id, s) -> {
                CompoundTag t = new CompoundTag();
                // Every id is written under "player", creatures included, and load reads the same
                // key back.
                t.putUUID("player", id);
                t.putString("dimension", s.dimension().location().toString());
                t.putDouble("x", s.pos().x);
                t.putDouble("y", s.pos().y);
                t.putDouble("z", s.pos().z);
                t.putFloat("yaw", s.yaw());
                t.putFloat("pitch", s.pitch());
                list.add(t);
            });
            tag.put("returns", list);
            // Saved bodies let a creature be recreated when it isn't loaded at the moment of return.
            net.minecraft.nbt.ListTag bodyList = new net.minecraft.nbt.ListTag();
            bodies.forEach((id, b) -> {
                CompoundTag t = new CompoundTag();
                t.putUUID("id", id);
                t.put("body", b);
                bodyList.add(t);
            });
            tag.put("bodies", bodyList);
            net.minecraft.nbt.ListTag goneList = new net.minecraft.nbt.ListTag();
            gone.forEach(id -> {
                CompoundTag t = new CompoundTag();
                t.putUUID("id", id);
                goneList.add(t);
            });
            tag.put("gone", goneList);
            tag.putBoolean("built", built);
            return tag;
        }

        static Returns load(CompoundTag tag, HolderLookup.Provider registries) {
            Returns r = new Returns();
            // A missing key reads as false, so older saves rebuild the pavilion once.
            r.built = tag.getBoolean("built");
            // 10 is the compound tag type id; a list stored with another element type reads back
            // empty.
            for (net.minecraft.nbt.Tag raw : tag.getList("bodies", 10)) {
                CompoundTag t = (CompoundTag) raw;
                r.bodies.put(t.getUUID("id"), t.getCompound("body"));
            }
            for (net.minecraft.nbt.Tag raw : tag.getList("gone", 10)) {
                r.gone.add(((CompoundTag) raw).getUUID("id"));
            }
            for (net.minecraft.nbt.Tag raw : tag.getList("returns", 10)) {
                CompoundTag t = (CompoundTag) raw;
                ResourceLocation dim = ResourceLocation.tryParse(t.getString("dimension"));
                // An entry whose dimension string doesn't parse is dropped, so that entity later
                // gets the overworld-spawn fallback.
                if (dim == null) continue;
                r.spots.put(t.getUUID("player"), new Spot(
                        ResourceKey.create(Registries.DIMENSION, dim),
                        new Vec3(t.getDouble("x"), t.getDouble("y"), t.getDouble("z")),
                        t.getFloat("yaw"), t.getFloat("pitch")));
            }
            return r;
        }
    }
}
