/*
 * Locks one aimed living entity per owner inside a fixed box with a visual entity. A press either
 * builds a Cage, stored by owner in CAGES and by target in HELD, or, if the owner already has one,
 * opens it. Each server tick checks every cage, counts its held ticks, opens it at its limit or
 * when a condition fails, and otherwise pins the target with hold. Event handlers use HELD to
 * cancel teleports, projectiles, outside damage and block edits. Death, dimension change and
 * logout release cages from either side, and toggle releases defer their cooldown through PENDING
 * to the next tick.
 */
package com.melmelix.ability.stone.space;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.bossfight.CrowdControl;
import com.melmelix.bossfight.Cutscenes;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.registry.ModEntities;
import com.melmelix.world.TeleportLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Cube Cage — the Space Stone's hard lock. The gem's ability key seals the entity in the
 * crosshair ({@link SpaceAim}) inside a box shown by a {@link SpaceCageEntity}; a second
 * press opens it. While held, the target is kept inside the box, cannot teleport (other
 * than by command), its projectiles are cancelled, it cannot hurt anything outside the
 * cage, and it cannot break or place blocks.
 *
 * <p>Player targets are released after {@link #PLAYER_TICKS}; other mobs stay until the
 * owner releases them. Bosses are held at most {@link #BOSS_TICKS}, or their crowd-control
 * resistance if that is shorter, and then break out.
 */
@EventBusSubscriber(modid = "melmelix")
public final class CubeCage {

    /** Targeting reach. */
    public static final double RANGE = 24.0;

    /** Hitbox-proximity cone tolerance handed to {@link SpaceAim} (blocks). */
    private static final double CONE = 7.0;

    /** Owner-to-cage distance beyond which the cage opens. */
    private static final double LEASH = 96.0;

    /** Cage-time until a player target is released. */
    public static final int PLAYER_TICKS = 600;

    /** Longest cage-time for a boss; its CC resistance can shorten it. */
    public static final int BOSS_TICKS = 100;

    /** Cooldown after the cage opens normally. */
    public static final int COOLDOWN = 200;

    /** Cooldown after the cage was broken. */
    public static final int BROKEN_COOLDOWN = 600;

    /** The state of one live cage. */
    private static final class Cage {
        /**
         * Caging player's UUID, also this cage's key in CAGES.
         */
        final UUID owner;
        final LivingEntity target;
        final AABB box;          // outer box, from the lock moment
        /**
         * Visual entity; if it is removed, the next tick opens the cage.
         */
        final SpaceCageEntity look;
        final int limit;         // ticks until it opens on its own (0 = never)
        final boolean boss;      // opening at the limit counts as a break
        int held;                // ticks the target has spent caged

        Cage(UUID owner, LivingEntity target, AABB box, SpaceCageEntity look, int limit, boolean boss) {
            this.owner = owner;
            this.target = target;
            this.box = box;
            this.look = look;
            this.limit = limit;
            this.boss = boss;
        }
    }

    /**
     * Owner UUID to live cage; an owner has at most one, since a press with a cage present opens
     * it instead of aiming.
     */
    private static final Map<UUID, Cage> CAGES = new HashMap<>();
    /** Target UUID → caging player. Fast membership for every gate below. */
    private static final Map<UUID, UUID> HELD = new HashMap<>();

    /** Cooldowns from toggle releases, started on the next server tick. */
    private static final Map<UUID, Integer> PENDING = new HashMap<>();

    private CubeCage() {}

    /**
     * Wires the press and state handlers and also hands caged to TeleportLock as a check.
     */
    public static void register() {
        ServerAbilities.register(GemAbility.CUBE_CAGE, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                // A press while this owner's cage exists is a release, not a new aim.
                Cage mine = CAGES.get(player.getUUID());
                if (mine != null) {
                    open(player.server, mine, false, true);
                    return true; // release press: the toggle flips, the cooldown waits
                }
                // False when nothing is aimed at or the target is refused.
                return shut(player);
            }

            @Override
            public int state(ServerPlayer player) {
                // 1 while the owner has a live cage, 0 otherwise.
                return CAGES.containsKey(player.getUUID()) ? 1 : 0;
            }
        });
        TeleportLock.add(CubeCage::caged);
    }

    /** Whether the entity is currently held in a cage. */
    public static boolean caged(Entity entity) {
        // Null gives false.
        return entity != null && HELD.containsKey(entity.getUUID());
    }

    private static boolean shut(ServerPlayer player) {
        LivingEntity target = SpaceAim.target(player, RANGE, CONE);
        if (target == null) {
            player.displayClientMessage(Component.translatable("message.melmelix.cube_cage.no_target")
                    .withStyle(ChatFormatting.GRAY), true);
            return false;
        }
        // A target already in any cage, or one Cutscenes.shielded reports for this player, is
        // refused with the cannot message.
        if (!caged(target) && !Cutscenes.shielded(target, player)) {
            ServerLevel level = player.serverLevel();
            // Box is the hitbox plus 1.0 wide and 0.8 tall, centred on the feet: width 0.6 and
            // height 1.8 give a 1.6 by 2.6 box reaching 0.8 each way from the feet.
            float w = target.getBbWidth() + 1.0F;
            float h = target.getBbHeight() + 0.8F;
            Vec3 foot = target.position();
            AABB box = new AABB(foot.x - w / 2.0F, foot.y, foot.z - w / 2.0F, foot.x + w / 2.0F, foot.y + h,
                    foot.z + w / 2.0F);
            boolean boss = GravityWellEntity.boss(target);
            // Zero means no self-release, so non-boss, non-player mobs stay until the owner
            // releases them.
            int limit = 0;
            if (boss) {
                int resist = CrowdControl.resist(target);
                // Resistance 40 gives limit 40, resistance 300 gives 100, and resistance 0 or less
                // gives 100.
                limit = resist > 0 ? Math.min(resist, BOSS_TICKS) : BOSS_TICKS;
            } else if (target instanceof Player) {
                limit = PLAYER_TICKS;
            }
            SpaceCageEntity look = new SpaceCageEntity(ModEntities.SPACE_CAGE.get(), level);
            look.moveTo(foot.x, foot.y, foot.z, 0.0F, 0.0F);
            look.size(w, h);
            level.addFreshEntity(look);
            // Both maps are written together, so a HELD entry always has a matching CAGES entry.
            Cage cage = new Cage(player.getUUID(), target, box, look, limit, boss);
            CAGES.put(player.getUUID(), cage);
            HELD.put(target.getUUID(), player.getUUID());
            // Zeroed velocity with hurtMarked set so the stop reaches the client at once.
            target.setDeltaMovement(Vec3.ZERO);
            target.hurtMarked = true;
            if (target instanceof Mob mob) {
                mob.getNavigation().stop();
            }
            level.playSound(null, foot.x, foot.y, foot.z, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.0F, 1.5F);
            level.playSound(null, foot.x, foot.y, foot.z, SoundEvents.END_PORTAL_FRAME_FILL, SoundSource.PLAYERS, 1.0F,
                    0.7F);
            if (target instanceof ServerPlayer caged) {
                caged.displayClientMessage(Component.translatable("message.melmelix.cube_cage.caged")
                        .withStyle(ChatFormatting.AQUA), true);
            }
            // Sends the live state (1, from state()) to the owner's client, with no cooldown set
            // here.
            ServerAbilities.sync(player, GemAbility.CUBE_CAGE, 0);
            return true;
        }
        player.displayClientMessage(Component.translatable("message.melmelix.cube_cage.cannot",
                target.getDisplayName()).withStyle(ChatFormatting.GRAY), true);
        return false;
    }

    private static void open(MinecraftServer server, Cage cage, boolean broken, boolean byToggle) {
        // Maps are cleared first, so every gate stops applying to the target before the effects
        // run.
        CAGES.remove(cage.owner);
        HELD.remove(cage.target.getUUID());
        // A visual already removed skips the particles and sound.
        if (!cage.look.isRemoved()) {
            if (cage.look.level() instanceof ServerLevel level) {
                Vec3 c = cage.box.getCenter();
                // A broken cage shows 60 particles instead of 30, spread over a third of each box
                // side.
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, c.x, c.y, c.z, broken ? 60 : 30,
                        cage.box.getXsize() / 3.0, cage.box.getYsize() / 3.0, cage.box.getZsize() / 3.0, 0.05);
                level.playSound(null, c.x, c.y, c.z, broken ? SoundEvents.GLASS_BREAK : SoundEvents.BEACON_DEACTIVATE,
                        SoundSource.PLAYERS, 1.0F, broken ? 0.6F : 1.4F);
            }
            cage.look.discard();
        }
        // An owner who is offline gets no cooldown and no message.
        ServerPlayer owner = server.getPlayerList().getPlayer(cage.owner);
        if (owner != null) {
            // Toggle releases put the normal cooldown into PENDING, which the next server tick
            // starts; they are never broken.
            if (byToggle) {
                PENDING.put(owner.getUUID(), COOLDOWN);
            } else {
                // Broken cages cost 600 ticks, normal openings 200.
                ServerAbilities.startCooldown(owner, GemAbility.CUBE_CAGE, broken ? BROKEN_COOLDOWN : COOLDOWN);
            }
            if (broken) {
                owner.displayClientMessage(Component.translatable("message.melmelix.cube_cage.broken",
                        cage.target.getDisplayName()).withStyle(ChatFormatting.RED), true);
            }
        }
    }

    /**
     * Opens the owner's cage as not broken and not by toggle; no-op if the owner has none.
     */
    private static void releaseOwner(MinecraftServer server, UUID owner) {
        Cage cage = CAGES.get(owner);
        if (cage != null) {
            open(server, cage, false, false);
        }
    }

    /**
     * Finds the caging owner through HELD, then releases by owner.
     */
    private static void releaseTarget(MinecraftServer server, UUID target) {
        UUID owner = HELD.get(target);
        if (owner != null) {
            releaseOwner(server, owner);
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Pending cooldowns are started before the cages are checked; an owner offline at this
        // point loses the pending cooldown.
        if (!PENDING.isEmpty()) {
            PENDING.forEach((id, ticks) -> {
                ServerPlayer pendingOwner = server.getPlayerList().getPlayer(id);
                if (pendingOwner != null) {
                    ServerAbilities.startCooldown(pendingOwner, GemAbility.CUBE_CAGE, ticks);
                }
            });
            PENDING.clear();
        }
        if (CAGES.isEmpty()) {
            return;
        }
        // Iterates a copy because open removes entries from CAGES.
        for (Cage cage : new ArrayList<>(CAGES.values())) {
            ServerPlayer owner = server.getPlayerList().getPlayer(cage.owner);
            LivingEntity t = cage.target;
            // The cage holds only while owner, target and visual are alive, together and in range.
            if (owner != null && owner.isAlive() && !t.isRemoved() && t.isAlive() && t.level() == owner.level()
                    && !cage.look.isRemoved() && t.level() == cage.look.level()
                    && !(owner.distanceToSqr(cage.box.getCenter()) > LEASH * LEASH)
                    && (!(t instanceof Player p) || !p.isSpectator() && !p.isCreative())) {
                // Held counts only ticks where every condition passed.
                cage.held++;
                // Resets the visual's keepAlive counter on every held tick.
                cage.look.keepAlive = 0;
                if (cage.limit > 0) {
                    // Strain is held over limit, capped at 1: held 50 of limit 100 gives 0.5.
                    cage.look.setStrain(Math.min(1.0F, (float) cage.held / cage.limit));
                    // At the limit, a boss has its crowd control reset under this ability's name
                    // and the opening counts as broken (600-tick cooldown and red message); a
                    // player at 600 ticks is opened normally.
                    if (cage.held >= cage.limit) {
                        if (cage.boss) {
                            CrowdControl.reset(t, "cube_cage");
                        }
                        open(server, cage, cage.boss, false);
                        continue;
                    }
                }
                hold(cage);
                continue;
            }
            // Any failed condition opens the cage unbroken with the normal cooldown.
            open(server, cage, false, false);
        }
    }

    /** Keeps the target inside the box, stopping falls at the floor and pulling it back when it strays. */
    private static void hold(Cage cage) {
        LivingEntity t = cage.target;
        AABB box = cage.box;
        // Half-width is capped just under half the box width so the x and z ranges stay non-empty:
        // width 0.6 in a 1.6 box gives 0.3, allowing the centre from minX+0.3 to maxX-0.3.
        double hw = Math.min(t.getBbWidth() / 2.0, box.getXsize() / 2.0 - 0.05);
        double x = clamp(t.getX(), box.minX + hw, box.maxX - hw);
        double z = clamp(t.getZ(), box.minZ + hw, box.maxZ - hw);
        // Feet stay between the floor and the top minus the target's height; Math.max keeps the
        // upper bound at the floor if the target is taller than the box.
        double y = clamp(t.getY(), box.minY, Math.max(box.minY, box.maxY - t.getBbHeight()));
        Vec3 v = t.getDeltaMovement();
        // Offsets up to 0.001 count as inside, avoiding a teleport every tick from rounding.
        boolean moved = Math.abs(x - t.getX()) > 0.001 || Math.abs(y - t.getY()) > 0.001
                || Math.abs(z - t.getZ()) > 0.001;
        // Landing on the floor while falling zeroes the fall, marks ground and resets fall
        // distance so no fall damage builds up.
        if (y <= box.minY + 0.001 && v.y < 0.0) {
            v = new Vec3(v.x, 0.0, v.z);
            t.setOnGround(true);
            t.resetFallDistance();
        }
        if (moved) {
            if (t instanceof ServerPlayer p) {
                // Players are moved through their connection so the client position is corrected;
                // other entities use teleportTo.
                p.connection.teleport(x, y, z, p.getYRot(), p.getXRot());
            } else {
                t.teleportTo(x, y, z);
            }
            // After a pull-back, horizontal speed is dropped, upward speed halved and downward
            // speed zeroed.
            v = new Vec3(0.0, Math.max(0.0, v.y) * 0.5, 0.0);
            t.hurtMarked = true;
        }
        t.setDeltaMovement(v);
        // Navigation is stopped again every 10 ticks so mobs do not keep pathing against the
        // walls.
        if (t instanceof Mob mob && mob.tickCount % 10 == 0) {
            mob.getNavigation().stop();
        }
    }

    /** Clamps {@code v} into [lo, hi]; an empty range yields its midpoint. */
    private static double clamp(double v, double lo, double hi) {
        // clamp(5, 1, 3) gives 3; clamp(v, 3, 1) gives 2 whatever v is.
        return lo > hi ? (lo + hi) / 2.0 : Math.max(lo, Math.min(hi, v));
    }

    @SubscribeEvent
    public static void onTeleport(EntityTeleportEvent event) {
        // Command teleports and spread-players still move a caged entity; all other teleports are
        // cancelled.
        if (caged(event.getEntity()) && !(event instanceof EntityTeleportEvent.TeleportCommand)
                && !(event instanceof EntityTeleportEvent.SpreadPlayersCommand)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Skips the work when nothing is caged or on the client; cancels any projectile whose
        // owner is caged.
        if (!HELD.isEmpty() && !event.getLevel().isClientSide() && event.getEntity() instanceof Projectile shot) {
            Entity shooter = shot.getOwner();
            if (shooter != null && caged(shooter)) {
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent
    public static void onDamage(LivingIncomingDamageEvent event) {
        if (HELD.isEmpty()) {
            return;
        }
        Entity attacker = event.getSource().getEntity();
        // Self-damage is excluded, so a caged entity can still hurt itself.
        if (attacker != null && caged(attacker) && event.getEntity() != attacker) {
            Cage cage = CAGES.get(HELD.get(attacker.getUUID()));
            // The box grown by 0.2 on every side is the reach limit; victims touching it can still
            // be hit.
            if (cage != null && !cage.box.inflate(0.2).intersects(event.getEntity().getBoundingBox())) {
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (caged(event.getPlayer())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // Placing entity may be null, which is checked before the lookup.
        if (event.getEntity() != null && caged(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Client-side deaths are ignored.
        if (event.getEntity().level().getServer() == null) {
            return;
        }
        MinecraftServer server = event.getEntity().level().getServer();
        // The dead entity may be an owner, a target or both, so both releases run.
        releaseOwner(server, event.getEntity().getUUID());
        releaseTarget(server, event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity().getServer() != null) {
            // A player changing dimension releases both their own cage and any cage holding them.
            releaseOwner(event.getEntity().getServer(), event.getEntity().getUUID());
            releaseTarget(event.getEntity().getServer(), event.getEntity().getUUID());
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity().getServer() != null) {
            // Same double release on logout, so no cage outlives either player's session.
            releaseOwner(event.getEntity().getServer(), event.getEntity().getUUID());
            releaseTarget(event.getEntity().getServer(), event.getEntity().getUUID());
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Shutdown discards visuals without particles, sounds or cooldowns, and clears all three
        // maps.
        for (Cage cage : CAGES.values()) {
            cage.look.discard();
        }
        CAGES.clear();
        HELD.clear();
        PENDING.clear();
    }
}
