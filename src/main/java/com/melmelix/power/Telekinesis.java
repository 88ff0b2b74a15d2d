package com.melmelix.power;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.PlayerFx;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.ability.stone.reality.mirage.Mirage;
import com.melmelix.bossfight.CrowdControl;
import com.melmelix.bossfight.Cutscenes;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.rift.RiftEntity;
import com.melmelix.storm.BifrostBeamEntity;
import com.melmelix.storm.BifrostMarkEntity;
import com.melmelix.world.StoryProtection;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/**
 * Power-stone telekinesis: hold to seize an entity or a block at range and carry
 * it in front of you. Releasing drops it; the throw action flings it where you
 * look.
 *
 * <p>Grabbable: entities other than the holder, rifts, Bifrost beams and marks,
 * the holder's own mount, and creative or spectator players (targets are
 * resolved through {@link CrowdControl#root}), and breakable blocks, lifted out
 * as a {@link FallingBlockEntity}.
 *
 * <p>Targets immune to telekinesis shrug it off and the press is spent. While
 * carried, a target may strain free ({@link CrowdControl#strain}).
 */
@EventBusSubscriber(modid = "melmelix")
public final class Telekinesis {

    /** Max grab range. */
    public static final double REACH = 30;
    /** Paying the hold out past this distance drops the thing. */
    public static final double LET_GO = 35;

    /** The stone's own colour. */
    private static final Vector3f BLUE = new Vector3f(0.35F, 0.6F, 1.0F);

    private static final class Grab {
        final Entity target;
        final boolean block;
        /**
         * Saved before any change so letGo can restore the target's own gravity setting.
         */
        final boolean hadGravity;
        double distance;

        Grab(Entity target, boolean block, double distance) {
            this.target = target;
            this.block = block;
            this.hadGravity = GRABS.values().stream().filter(g -> g.target == target)
                    .map(g -> g.hadGravity).findFirst().orElse(!target.isNoGravity());
            this.distance = distance;
        }
    }

    /**
     * Keyed by player UUID, so each player holds at most one thing; entries are removed in letGo,
     * on tick cleanup, and on logout.
     */
    private static final Map<UUID, Grab> GRABS = new HashMap<>();
    /** Players whose grab is over (thrown, dropped, or torn free) — until they start a new press. */
    private static final Set<UUID> SPENT = new HashSet<>();

    private Telekinesis() {
    }

    public static void register() {
        ServerAbilities.register(GemAbility.TELEKINESIS, new AbilityHandler() {
            @Override
            public void hold(ServerPlayer player, boolean started) {
                // One grab per press: a new press clears the spent latch.
                if (started) SPENT.remove(player.getUUID());
                // SPENT blocks a regrab while the key stays down after a throw, drop or
                // break-free.
                if (!GRABS.containsKey(player.getUUID()) && !SPENT.contains(player.getUUID())) {
                    grab(player);
                }
            }

            @Override
            public void release(ServerPlayer player) {
                // Releasing the ability drops whatever is held.
                letGo(player, false);
                // Clearing here lets the next press grab again even without a started signal.
                SPENT.remove(player.getUUID());
            }

            @Override
            public void action(ServerPlayer player, int action) {
                Grab grab = GRABS.get(player.getUUID());
                if (grab == null) return;
                if (action == 3) {
                    // Throw it where the player looks; the press is spent.
                    letGo(player, true);
                    SPENT.add(player.getUUID());
                } else if (action == 1 || action == 2) {
                    // 1 reels in, 2 pays out; past the leash the hold breaks.
                    grab.distance = Math.max(2, grab.distance + (action == 1 ? -1.5 : 1.5));
                    if (grab.distance > LET_GO) {
                        letGo(player, false);
                        SPENT.add(player.getUUID());
                    }
                }
            }

            @Override
            public int state(ServerPlayer player) {
                // 1 means the hold is live and can still grab or is carrying; 0 after the press is
                // spent.
                return ServerAbilities.isHeld(player, GemAbility.TELEKINESIS)
                        && !SPENT.contains(player.getUUID()) ? 1 : 0;
            }
        });
        // Adds 128 to the player's effect value only while carrying something.
        PlayerFx.addSource(p -> GRABS.containsKey(p.getUUID()) ? 128 : 0);
    }

    /** Everything except the holder, rifts, Bifrost beams and marks, the holder's mount, and creative or spectator players. */
    private static boolean grabbable(Entity e, Player user) {
        return e != user
                && !(e instanceof RiftEntity)
                && !(e instanceof BifrostBeamEntity)
                && !(e instanceof BifrostMarkEntity)
                && e != user.getVehicle()
                && !(e instanceof Player p && (p.isCreative() || p.isSpectator()));
    }

    private static void grab(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        EntityHitResult hit = Aim.entity(player, REACH, e -> grabbable(e, player), 0.3);
        if (hit != null) {
            // Redirects a hit on a part to the entity that owns it, so guards and the grab act on
            // that.
            Entity target = CrowdControl.root(hit.getEntity());
            // Shielded targets can't be grabbed.
            if (Cutscenes.shielded(target, player)) return;
            // Immune targets shrug the grab off and the press is spent.
            if (CrowdControl.nullifiesTelekinesis(target)) {
                CrowdControl.shrugOff(target);
                SPENT.add(player.getUUID());
                return;
            }
            GRABS.put(player.getUUID(), new Grab(target, false,
                    Math.max(2, player.getEyePosition().distanceTo(target.position()))));
            pickupSound(player, target.position());
            return;
        }
        // No entity in sight: lift the targeted block instead.
        BlockHitResult block = Aim.block(player, REACH);
        if (block.getType() != HitResult.Type.BLOCK) return;
        BlockPos pos = block.getBlockPos();
        BlockState state = level.getBlockState(pos);
        // Unbreakable blocks (negative destroy speed), protected ones and mirage blocks are
        // refused.
        if (state.isAir() || state.getDestroySpeed(level, pos) < 0
                || !level.mayInteract(player, pos)
                || !StoryProtection.canBreakByEffect(level, pos, player)
                || Mirage.isMirageBlock(level, pos)) return;
        FallingBlockEntity falling = FallingBlockEntity.fall(level, pos, state);
        // The block itself has already been removed from the world; the entity now carries it.
        falling.setNoGravity(true);
        // Carried without gravity or collision.
        falling.noPhysics = true;
        // If it breaks on landing later, it drops its item instead of vanishing.
        falling.dropItem = true;
        GRABS.put(player.getUUID(), new Grab(falling, true,
                Math.max(2, player.getEyePosition().distanceTo(Vec3.atCenterOf(pos)))));
        pickupSound(player, Vec3.atCenterOf(pos));
    }

    private static void pickupSound(ServerPlayer player, Vec3 at) {
        player.serverLevel().playSound(null, at.x, at.y, at.z,
                SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.PLAYERS, 0.8F, 1.4F);
    }

    /**
     * End the player's grab. Thrown: the thing flies along the look direction.
     * Otherwise a carried block is set down and an entity keeps a fifth of its
     * motion.
     */
    private static void letGo(ServerPlayer player, boolean thrown) {
        Grab grab = GRABS.remove(player.getUUID());
        // Removed first, so a second call for the same player does nothing.
        if (grab == null || grab.target.isRemoved()) return;
        Entity target = grab.target;
        // Restores the gravity the target had when grabbed, undoing the tick loop's
        // setNoGravity(true).
        target.setNoGravity(!grab.hadGravity);
        if (thrown) {
            // Throw along the look direction, weaker from a burned gauntlet.
            float power = 3.2F * Stones.offenseScale(player);
            target.setDeltaMovement(player.getLookAngle().scale(power));
            // Forces a motion sync to clients; without it the new velocity may not reach a thrown
            // player.
            target.hurtMarked = true;
            if (target instanceof FallingBlockEntity falling) {
                falling.noPhysics = false;
                falling.setNoGravity(false);    // gravity comes back on the way DOWN
                // A thrown block deals damage when it lands, unlike one that is set down.
                falling.setHurtsEntities(2.0F, 40);
            }
            player.serverLevel().playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.0F, 0.6F);
            player.swing(InteractionHand.MAIN_HAND, true);
            return;
        }
        if (target instanceof FallingBlockEntity falling) {
            settle(player.serverLevel(), falling, player);
        } else {
            target.setDeltaMovement(target.getDeltaMovement().scale(0.2));
            target.hurtMarked = true;
        }
    }

    /**
     * Set a released block down: it becomes solid again in the nearest free cell,
     * or drops as its item if none fits — and only where {@code by} could break
     * by effect.
     */
    private static void settle(ServerLevel level, FallingBlockEntity falling, Entity by) {
        // Lifted half a block so a centre sitting on a boundary rounds into the cell it visually
        // fills.
        BlockPos origin = BlockPos.containing(falling.position().add(0, 0.5, 0));
        BlockPos spot = null;
        // Nearest replaceable cell within 3 blocks, trying above before below.
        search:
        for (int r = 0; r <= 3; r++) {
            for (int dy = 0; dy <= r; dy++)
                for (int dx = -r; dx <= r; dx++)
                    for (int dz = -r; dz <= r; dz++)
                        for (int sign : new int[]{1, -1}) {
                            // For each distance r, layers at the same height come first, then
                            // upward (sign 1) before downward.
                            BlockPos p = origin.offset(dx, dy * sign, dz);
                            if (level.isInWorldBounds(p) && level.getBlockState(p).canBeReplaced()
                                    && StoryProtection.canBreakByEffect(level, p, by)) {
                                spot = p;
                                break search;
                            }
                        }
        }
        BlockState state = falling.getBlockState();
        if (spot == null) {
            falling.spawnAtLocation(state.getBlock()); // no room: drop the block as an item
        } else {
            // Flag 3 updates neighbours and sends the change to clients.
            level.setBlock(spot, state, 3);
            if (falling.blockData != null) {
                BlockEntity be = level.getBlockEntity(spot);
                if (be != null) {
                    // Merges the carried block data over a fresh save so keys the carried data
                    // lacks keep defaults.
                    CompoundTag tag = be.saveWithoutMetadata(level.registryAccess());
                    for (String key : falling.blockData.getAllKeys()) {
                        tag.put(key, falling.blockData.get(key).copy());
                    }
                    be.loadWithComponents(tag, level.registryAccess());
                    be.setChanged();
                }
            }
            level.playSound(null, spot, state.getSoundType().getPlaceSound(), SoundSource.BLOCKS, 1.0F, 0.9F);
        }
        // Always discarded, so a block is never both placed and left in flight.
        falling.discard();
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (GRABS.isEmpty()) return;
        // Iterates a copy because letGo and remove change GRABS during the loop.
        for (UUID id : List.copyOf(GRABS.keySet())) {
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(id);
            Grab grab = GRABS.get(id);
            // A departed holder, a vanished target or a dimension change drops the grab, restoring
            // gravity but without settling.
            if (player == null || grab.target.isRemoved() || grab.target.level() != player.level()) {
                GRABS.remove(id);
                if (!grab.target.isRemoved()) {
                    grab.target.setNoGravity(!grab.hadGravity);
                    if (grab.target instanceof FallingBlockEntity falling) {
                        falling.noPhysics = false;
                        falling.setNoGravity(false);
                    }
                }
                continue;
            }
            Entity target = grab.target;
            // A shielded target, or one that strains free, ends the hold.
            if (Cutscenes.shielded(target, player)) {
                letGo(player, false);
                continue;
            }
            if (CrowdControl.strain(target, "telekinesis", CrowdControl.resist(target))) {
                letGo(player, false);
                SPENT.add(id);
                continue;
            }
            // Pull toward the point at the hold distance along the look, at most
            // 2.5 blocks a tick.
            Vec3 aim = player.getEyePosition().add(player.getLookAngle().scale(grab.distance));
            Vec3 centre = target.position().add(0, target.getBbHeight() / 2, 0);
            Vec3 pull = aim.subtract(centre);
            double len = pull.length();
            // Far targets move at 2.5 blocks a tick; near ones close 60% of the gap each tick, so
            // they ease in without overshoot.
            Vec3 vel = len > 2.5 ? pull.scale(2.5 / len) : pull.scale(0.6);
            target.setDeltaMovement(vel);
            target.hurtMarked = true;
            target.resetFallDistance();
            target.setNoGravity(true);
            if (target instanceof FallingBlockEntity falling) {
                // Keeping time at 1 stops the falling block from aging out while carried.
                falling.time = 1;
                falling.noPhysics = true;
            }

            ServerLevel level = player.serverLevel();
            // Blue motes around the carried thing every other tick.
            if (target.tickCount % 2 == 0) {
                float w = target.getBbWidth() / 2.0F + 0.3F;
                level.sendParticles(new DustParticleOptions(BLUE, 1.1F), centre.x, centre.y, centre.z, 5, w,
                        target.getBbHeight() / 2.0 + 0.3, w, 0.0);
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Not thrown, so a carried block is settled rather than launched.
            letGo(player, false); // it lands, it doesn't fly
            SPENT.remove(player.getUUID());
        }
    }
}
