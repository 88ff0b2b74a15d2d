package com.melmelix.ability.stone.soul;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.ability.stone.reality.mirage.Mirage;
import com.melmelix.ability.submenu.SubMenus;
import com.melmelix.bossfight.BossFights;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.gauntlet.GemType;
import com.melmelix.npc.SummonCommand;
import com.melmelix.power.PowerBlast;
import com.melmelix.power.PowerUp;
import com.melmelix.power.Stones;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Unit;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingConversionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Soul echoes: a bound soul summoned into the world as a mob or boss that fights beside its
 * owner for a limited time, weakened by the owner's power level, and only while the owner
 * carries the Soul stone.
 */
@EventBusSubscriber(modid = "melmelix")
public final class BoundEchoes {
    /** Echoes carry this tag so the rest of the mod knows what it's looking at. */
    public static final String TAG = "melmelix.soul_echo";
    /** Persistent-data key holding the owner's UUID. */
    private static final String OWNER = "melmelix_echo_owner";
    /** Ticks without the Soul stone before the echo is recalled. */
    public static final int NO_STONE_TICKS = 200;
    /** Ticks between a boss echo's strikes. */
    public static final int BOSS_STRIKE_TICKS = 3 * 10;
    /**
     * Ticks between a mob echo's own soul strikes; a boss waits BOSS_STRIKE_TICKS instead.
     */
    public static final int SOUL_BLOW_TICKS = 20;
    /**
     * Floor for a boss strike's damage. A higher ATTACK_DAMAGE attribute replaces it, before the
     * strength scaling in onIncomingDamage.
     */
    public static final float BOSS_STRIKE_MIN = 12.0f;
    /**
     * Flat part of a mob's soul blow, added to a tenth of its base max health.
     */
    public static final float SOUL_BLOW = 2.0f;
    /** Five minutes of company. */
    public static final int LIFETIME = 6000;
    /** The rest a soul gets when its echo's lifetime runs out: thirty seconds. */
    public static final int EXPIRE_REST = 600;
    /** A mob echo fights at base plus this per power level. */
    public static final float MOB_BASE = 0.25f;
    /**
     * Level 6 reaches 0.25 + 6 × 0.125 = 1.0, so a mob echo is at full strength from level 6.
     */
    public static final float MOB_PER_LEVEL = 0.125f;
    /** A boss echo fights at base plus this per power level. */
    public static final float BOSS_BASE = 0.10f;
    /**
     * Level 6 gives 0.10 + 6 × 0.15 = 1.0; level 3 gives 0.55.
     */
    public static final float BOSS_PER_LEVEL = 0.15f;
    /**
     * Id of the max-health modifier. weaken removes it by this id before adding it again.
     */
    private static final ResourceLocation STRENGTH_ID = MelmeLixMod.id("soul_echo_strength");

    /** How long a recent hit keeps someone counted as the owner's enemy. */
    private static final int FIGHT_TICKS = 10 * 20;
    /** Past this distance from the owner the echo is brought back; targets must be within it too. */
    private static final double LEASH = 32.0;
    /** Outside this distance from the owner it follows. */
    private static final double FOLLOW = 7.0;
    /** Radius around the owner searched for hostile mobs. */
    private static final double SEEK = 12.0;
    /** Without landing a hit for this long, the echo closes in and strikes directly. */
    public static final int STALL_TICKS = 40;

    /** Who each living echo answers to, and the mob it is. */
    private static final class Live {
        /**
         * Key into LIVE. Removals pass this record along with the key, so a newer echo stored
         * under the same owner is left in place.
         */
        final UUID owner;
        final Entity entity;
        final String key;
        final int kind;
        int noStone;
        long nextStrike;
        /**
         * Set before the echo is removed on purpose, so the tick loop does not charge a second
         * rest for the removal.
         */
        boolean recalled;
        LivingEntity target;
        /** When the target was taken, and when it was last struck by us: both feed the
         *  can't-reach stall. */
        long targetSince, lastHit;
        /** Server tick the echo entered the world; measured against {@link #LIFETIME}. */
        int born;
        /** The level its health is currently pegged to. */
        int level = -1;

        Live(UUID owner, Entity entity, String key, int kind) {
            this.owner = owner;
            this.entity = entity;
            this.key = key;
            this.kind = kind;
        }
    }

    /** One per owner. */
    private static final Map<UUID, Live> LIVE = new HashMap<>();

    private BoundEchoes() {}

    public static boolean isEcho(Entity e) {
        return e != null && e.getTags().contains(TAG);
    }

    /** Read off the persistent data; null if the owner isn't online. */
    public static ServerPlayer ownerOf(Entity e) {
        if (!isEcho(e) || e.getServer() == null) return null;
        if (!e.getPersistentData().hasUUID(OWNER)) return null;
        return e.getServer().getPlayerList().getPlayer(e.getPersistentData().getUUID(OWNER));
    }

    /** The thing this owner has out, or null. */
    static Entity summoned(ServerPlayer player) {
        Live l = LIVE.get(player.getUUID());
        // A removed entity counts as nothing out, even before the tick loop drops its record.
        return l == null || l.entity.isRemoved() ? null : l.entity;
    }

    /** Its slot key, or null when nothing is out. */
    static String summonedKey(ServerPlayer player) {
        Live l = LIVE.get(player.getUUID());
        return l == null ? null : l.key;
    }

    // ---- the fight ----------------------------------------------------------------

    /**
     * Whether a boss should leave this player alone: mirages, and echoes whose owner is gone,
     * is the player, or isn't fighting the player.
     */
    public static boolean spares(Entity boss, Player p) {
        if (Mirage.spares(boss, p)) return true;
        if (!isEcho(boss)) return false;
        ServerPlayer owner = ownerOf(boss);
        return owner == null || owner == p || !enemy(owner, p);
    }

    private static boolean enemy(ServerPlayer owner, Entity p) {
        // tickCount and the timestamps are both the owner's own ticks, so the difference is the
        // number of ticks since that hit.
        return owner.getLastHurtByMob() == p && owner.tickCount - owner.getLastHurtByMobTimestamp() < FIGHT_TICKS
            || owner.getLastHurtMob() == p && owner.tickCount - owner.getLastHurtMobTimestamp() < FIGHT_TICKS;
    }

    /**
     * Whether the echo must leave this entity alone: the owner, friendly echoes, the owner's
     * pets, players not fighting the owner, and the owner's allies.
     */
    private static boolean ally(ServerPlayer owner, Entity e) {
        if (e == null || e == owner) return true;
        if (isEcho(e)) {
            ServerPlayer o = ownerOf(e);
            // An echo whose owner is offline is also left alone.
            return o == null || o == owner || !enemy(owner, o);
        }
        if (e instanceof OwnableEntity pet && owner.getUUID().equals(pet.getOwnerUUID())) return true;
        // Creative and spectator players are never targets, even when they are fighting the owner.
        if (e instanceof Player p) return p.isCreative() || p.isSpectator() || !enemy(owner, p);
        return owner.isAlliedTo(e) || PowerBlast.spared(e, owner);
    }

    /** Whether a position lies inside one of our boss fights in this level. */
    static boolean inFight(ServerLevel level, Vec3 at) {
        for (String fid : BossFights.ids()) {
            BossFights.Fight f = BossFights.get(fid);
            if (f != null && f.in(level) && f.contains(at)) return true;
        }
        return false;
    }

    // ---- coming and going ---------------------------------------------------------

    /**
     * Puts the soul into the world beside the player: a boss through
     * {@link SummonCommand#makeFree}, anything else rebuilt from its saved data. Returns null
     * if it can't be made or placed.
     */
    static Entity spawn(ServerPlayer player, CompoundTag soul) {
        ServerLevel level = player.serverLevel();
        int kind = soul.getInt("kind");
        Vec3 at = BoundSouls.ahead(player, 2.0);
        // Tests the player's own box moved to the spot ahead. If it collides, the echo spawns on
        // the player instead.
        if (!level.noCollision(player.getBoundingBox().move(at.subtract(player.position())))) {
            at = player.position();
        }
        float yaw = player.getYRot();
        Entity e;
        try {
            if (kind == 2) {
                // Bosses go through the summon command; mobs are rebuilt from their saved data.
                e = SummonCommand.makeFree(soul.getString("summon"), level, at, yaw);
            } else {
                e = mob(level, soul, at, yaw);
            }
        } catch (RuntimeException ex) {
            // A summon or rebuild that throws is treated like one that returned null.
            e = null;
        }
        if (e == null) return null;

        e.addTag(TAG);
        e.getPersistentData().putUUID(OWNER, player.getUUID());

        // No turning into zombified forms in another dimension.
        if (e instanceof AbstractPiglin piglin) {
            piglin.setImmuneToZombification(true);
        }
        if (e instanceof Hoglin hoglin) {
            hoglin.setImmuneToZombification(true);
        }
        // Keep a Warden from digging or sniffing.
        if (e instanceof Warden warden) hold(warden);
        if (e instanceof Mob mob) {
            mob.setPersistenceRequired();
            // A duration of -1 makes the fire resistance infinite, and the two false flags hide
            // its particles and icon.
            mob.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, -1, 0, false, false));
        }

        // The previous echo is removed before the new one is added, so there is at most one per
        // owner. If addFreshEntity then fails, the old echo is still gone.
        recall(player.getUUID(), true); // one echo per owner

        int powerLevel = PowerUp.level(player);
        // Weakened before it joins the level, so it never appears at full health.
        if (e instanceof LivingEntity le) weaken(le, kind, powerLevel, true);

        // A rejected entity is discarded and never registered in LIVE.
        if (!level.addFreshEntity(e)) {
            e.discard();
            return null;
        }

        Live live = new Live(player.getUUID(), e, soul.getString("id"), kind);
        // Server tick count, compared in onServerTick to enforce LIFETIME.
        live.born = player.server.getTickCount();
        live.level = powerLevel;
        LIVE.put(player.getUUID(), live);

        SoulFx.tracking(e, 4, e.getId(), player.getId(), 1, e.position());
        SoulFx.near(level, 9, e.getId(), SoulFx.height(e), 0, e.position());
        level.playSound(null, e.getX(), e.getY(), e.getZ(),
            SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 2.0f, 0.7f);
        level.playSound(null, e.getX(), e.getY(), e.getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.0f, 0.6f);
        return e;
    }

    /** Fraction of full strength an echo fights at for its kind and the owner's power level,
     *  capped at 1. */
    public static float strength(int kind, int powerLevel) {
        // Levels are clamped to 0..6, so negative or very high levels never push the strength
        // outside the base..1 range.
        int lv = Math.max(0, Math.min(6, powerLevel));
        float k = kind == 2
            ? BOSS_BASE + BOSS_PER_LEVEL * lv
            : MOB_BASE + MOB_PER_LEVEL * lv;
        // Mob level 2 gives 0.25 + 0.25 = 0.5. The cap only matters past level 6, and the clamp
        // already rules that out.
        return Math.min(1f, k);
    }

    /**
     * Scales max health down to the echo's strength and sets health to the same share of the
     * new maximum it had before, at least 1.
     *
     * <p>{@code fresh} starts the echo at full health.</p>
     */
    private static void weaken(LivingEntity e, int kind, int powerLevel, boolean fresh) {
        AttributeInstance inst = e.getAttribute(Attributes.MAX_HEALTH);
        if (inst == null) return;
        // The share is read before the modifier changes the maximum. A maximum of zero or less
        // falls back to full, which avoids dividing by zero.
        float share = fresh || e.getMaxHealth() <= 0 ? 1f
            : e.getHealth() / e.getMaxHealth();
        // The modifier is removed first because the same id cannot be added twice. Removing it
        // also lets a rise to full strength clear it.
        if (inst.getModifier(STRENGTH_ID) != null) inst.removeModifier(STRENGTH_ID);
        float k = strength(kind, powerLevel);
        if (k < 1f) {
            // ADD_MULTIPLIED_TOTAL with k - 1 multiplies the total by k. For example, k = 0.4 adds
            // -0.6, and 100 max health becomes 40.
            inst.addTransientModifier(new AttributeModifier(STRENGTH_ID, k - 1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        // A 100-max mob at 50 health has share 0.5. With a new max of 40 it ends at 20, and never
        // drops below 1.
        e.setHealth(Math.max(1f, share * e.getMaxHealth()));
    }

    /** The echo's lifetime is over: it leaves and its soul rests for {@link #EXPIRE_REST}. */
    private static void expire(Live l, ServerPlayer owner) {
        // The two-argument remove only drops this exact record.
        LIVE.remove(l.owner, l);
        // Marked recalled so the tick loop does not also treat the discard as a death.
        l.recalled = true;
        Entity e = l.entity;
        Component name = e.getDisplayName();
        if (e.level() instanceof ServerLevel level) {
            SoulFx.near(level, 5, e.getId(), SoulFx.height(e), 0, e.position());
            level.playSound(null, e.getX(), e.getY(), e.getZ(),
                SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.8f, 0.9f);
        }
        e.discard();
        // The expiry rest is fixed at EXPIRE_REST ticks, whatever the echo's kind; 600 / 20 gives
        // the 30 seconds in the message.
        BoundSouls.rest(owner, l.key, EXPIRE_REST);
        owner.displayClientMessage(Component.translatable(
            "message.melmelix.bound_souls.expired", name, EXPIRE_REST / 20), true);
        ServerAbilities.sync(owner, GemAbility.BOUND_SOULS, 0);
        SubMenus.sync(owner, GemAbility.BOUND_SOULS);
    }

    /** Rebuilds a mob from the saved soul data, at full health. */
    private static Entity mob(ServerLevel level, CompoundTag soul, Vec3 at, float yaw) {
        EntityType<?> type = BoundSouls.typeOf(soul);
        if (type == null) return null;
        Entity e = type.create(level);
        if (!(e instanceof Mob mob)) {
            if (e != null) e.discard();
            return null;
        }

        if (soul.contains("data")) {
            try {
                // The load may also carry saved position and health, which the lines below
                // override.
                mob.load(soul.getCompound("data")); // the saved body and gear ride in here
            } catch (RuntimeException ex) {
                // Data that won't load leaves the mob as it was created.
            }
        }
        mob.moveTo(at.x, at.y, at.z, yaw, 0f);
        mob.setYHeadRot(yaw);
        mob.yBodyRot = yaw;
        // Full health is set after loading, so a soul saved while wounded comes back whole.
        mob.setHealth(mob.getMaxHealth());
        mob.setDeltaMovement(Vec3.ZERO);
        mob.fallDistance = 0f;
        return mob;
    }

    /** Removes the owner's echo, if any, without a rest for its soul. */
    static void recall(UUID owner, boolean fx) {
        // The record is removed even if its entity is already gone.
        Live l = LIVE.remove(owner);
        if (l == null) return;
        l.recalled = true;
        Entity e = l.entity;
        if (e.isRemoved()) return;
        if (fx && e.level() instanceof ServerLevel level) {
            SoulFx.near(level, 5, e.getId(), SoulFx.height(e), 0, e.position());
            level.playSound(null, e.getX(), e.getY(), e.getZ(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.5f, 1.3f);
        }
        e.discard();
    }

    /** Killed in the field: the soul rests for its kind's cooldown. */
    private static void died(Live l, MinecraftServer server) {
        // Keyed removal with the record, so a newer echo for the owner survives.
        LIVE.remove(l.owner, l);
        Entity e = l.entity;
        if (e.level() instanceof ServerLevel level) {
            SoulFx.near(level, 5, e.getId(), SoulFx.height(e), 0, e.position());
            level.playSound(null, e.getX(), e.getY(), e.getZ(),
                SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 2.0f, 0.6f);
        }
        ServerPlayer owner = server.getPlayerList().getPlayer(l.owner);
        if (owner != null) {
            // Rest length depends on the kind. The message shows it in seconds, rest / 20.
            int rest = BoundSouls.cooldownOf(l.kind);
            BoundSouls.rest(owner, l.key, rest);
            owner.displayClientMessage(Component.translatable(
                "message.melmelix.bound_souls.faded", e.getDisplayName(), rest / 20), true);
            ServerAbilities.sync(owner, GemAbility.BOUND_SOULS, 0);
            SubMenus.sync(owner, GemAbility.BOUND_SOULS);
        }
    }

    // ---- the long haul ------------------------------------------------------------

    /** Every tick: clean up removed echoes, recall stray ones, expire old ones, follow power
     *  level and stone changes once a second, and steer the rest. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (LIVE.isEmpty()) return;
        MinecraftServer server = event.getServer();
        int tick = server.getTickCount();

        // Iterates a copy because recall, died and expire all remove entries from LIVE.
        for (Live l : new ArrayList<>(LIVE.values())) {
            Entity e = l.entity;
            ServerPlayer owner = server.getPlayerList().getPlayer(l.owner);

            if (e.isRemoved()) {
                // A killed echo costs its soul a rest; one we recalled or that was simply
                // removed does not.
                Entity.RemovalReason why = e.getRemovalReason();
                // A discard while the entity is dead or dying counts as a kill. onDeath removes
                // echoes this way, but it sets recalled first, so only died itself charges the
                // rest.
                boolean beaten = why == Entity.RemovalReason.KILLED
                    || (why == Entity.RemovalReason.DISCARDED && e instanceof LivingEntity le
                        && le.isDeadOrDying());
                if (beaten && !l.recalled) {
                    died(l, server);
                    continue;
                }
                LIVE.remove(l.owner, l);
                if (owner != null) SubMenus.sync(owner, GemAbility.BOUND_SOULS);
                continue;
            }
            // An owner who is offline, dead, or in another level takes the echo back, with no
            // rest.
            if (owner == null || !owner.isAlive() || owner.level() != e.level()) {
                recall(l.owner, true);
                if (owner != null) SubMenus.sync(owner, GemAbility.BOUND_SOULS);
                continue;
            }
            // The age is a difference of server ticks. LIFETIME 6000 / 20 = 300 seconds.
            if (tick - l.born >= LIFETIME) {
                expire(l, owner);
                continue;
            }

            // Runs once a second, on every twentieth server tick.
            if (tick % 20 == 0) {
                // Re-scale health when the owner's power level changes, keeping the wounds.
                int lv = PowerUp.level(owner);
                if (lv != l.level && e instanceof LivingEntity le) {
                    l.level = lv;
                    weaken(le, l.kind, lv, false);
                }

                // Recalled once the owner has gone too long without the Soul stone.
                l.noStone = Stones.has(owner, GemType.SOUL) ? 0 : l.noStone + 20;
                if (l.noStone >= NO_STONE_TICKS) {
                    owner.displayClientMessage(Component.translatable(
                        "message.melmelix.bound_souls.no_stone", e.getDisplayName()), true);
                    recall(l.owner, true);
                    SubMenus.sync(owner, GemAbility.BOUND_SOULS);
                    continue;
                }
            }

            if (e instanceof Mob mob) steer(owner, mob, l, tick);
        }
    }

    private static void steer(ServerPlayer owner, Mob mob, Live l, int tick) {
        ServerLevel level = (ServerLevel) mob.level();
        // Distances here are squared, so they are compared with LEASH * LEASH and FOLLOW * FOLLOW.
        double toOwner = mob.distanceToSqr(owner);

        // Too far from the owner: brought back behind them.
        if (toOwner > LEASH * LEASH) {
            Vec3 at = BoundSouls.ahead(owner, -1.5);
            mob.teleportTo(at.x, at.y, at.z);
            mob.getNavigation().stop();
            SoulFx.near(level, 9, mob.getId(), SoulFx.height(mob), 0, at);
            return;
        }

        // Re-pick every ten ticks, or at once when the current target stops being valid.
        boolean lost = l.target != null && !valid(owner, mob, l.target);
        // A valid target is only switched every ten ticks. pick keeps the current target unless a
        // recent attacker or victim of the owner overrides it.
        if (tick % 10 == 0 || lost) {
            LivingEntity t = pick(owner, mob, l);
            if (t != l.target) {
                l.target = t;
                l.targetSince = tick;
            }
        }
        // pick may return null or the old target unchanged, so validity is checked again here.
        if (l.target != null && !valid(owner, mob, l.target)) l.target = null;
        LivingEntity target = l.target;

        aim(owner, mob, target);
        // Without a target of ours, a valid target the mob chose itself is left alone.
        if (mob.getTarget() != target
                && (target != null || mob.getTarget() == null || !valid(owner, mob, mob.getTarget()))) {
            mob.setTarget(target);
        }

        // Brain-driven mobs also get a walk target.
        boolean brainy = !mob.getBrain().getMemories().isEmpty();

        if (target == null) {
            // Nothing to fight: follow the owner.
            if (toOwner > FOLLOW * FOLLOW && tick % 10 == 0) {
                if (mob instanceof PathfinderMob pm) {
                    pm.getNavigation().moveTo(owner, 1.25);
                    if (brainy) mob.getBrain().setMemory(MemoryModuleType.WALK_TARGET,
                        new WalkTarget(owner, 1.25f, 3));
                } else if (toOwner > 16 * 16) {
                    // Mobs that can't path are teleported instead.
                    Vec3 at = BoundSouls.ahead(owner, -1.5);
                    mob.teleportTo(at.x, at.y, at.z);
                }
            }
            return;
        }

        boolean boss = l.kind == 2;
        // Direct soul strikes are never aimed at players.
        if (!(target instanceof Player) && tick >= l.nextStrike) {
            double d2 = mob.distanceToSqr(target);
            if (boss) {
                // A boss blinks next to its target when it's more than four blocks away, then strikes.
                if (d2 > 16.0) {
                    Vec3 dir = mob.position().subtract(target.position());
                    dir = new Vec3(dir.x, 0, dir.z);
                    // With the mob right above or on the target, the horizontal direction is
                    // nearly zero and normalize would fail. +X is used instead.
                    dir = dir.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : dir.normalize();
                    // Lands on the mob's side of the target, 2 blocks plus the target's width away
                    // from its position.
                    Vec3 at = target.position().add(dir.scale(2.0 + target.getBbWidth()));
                    SoulFx.near(level, 9, mob.getId(), SoulFx.height(mob), 0, mob.position());
                    mob.teleportTo(at.x, at.y, at.z);
                }
                float dmg = BOSS_STRIKE_MIN;
                if (mob.getAttribute(Attributes.ATTACK_DAMAGE) != null) {
                    dmg = Math.max(dmg, (float) mob.getAttributeValue(Attributes.ATTACK_DAMAGE));
                }
                strike(level, mob, target, dmg);
                l.nextStrike = tick + BOSS_STRIKE_TICKS;
            } else {
                // Two mobs 0.6 wide give 2.4 + 0.6 - 0.6 = 2.4 blocks.
                double reach = 2.4 + (mob.getBbWidth() + target.getBbWidth()) * 0.5 - 0.6;
                // A mob with its own attack fights normally unless it has stalled; one without
                // an attack always uses soul strikes.
                boolean blowless = mob.getAttribute(Attributes.ATTACK_DAMAGE) == null;
                // Stalled when nothing has been landed for STALL_TICKS since the later of the last
                // hit and the choice of target.
                boolean stalled = tick - Math.max(l.lastHit, l.targetSince) > STALL_TICKS;
                // The mob is left to its own attacks here, and nextStrike is not advanced.
                if (!blowless && !stalled) return;
                if (d2 > reach * reach) {
                    if (tick % 10 == 0 && mob instanceof PathfinderMob pm) {
                        pm.getNavigation().moveTo(target, 1.3);
                        if (brainy) mob.getBrain().setMemory(MemoryModuleType.WALK_TARGET,
                            new WalkTarget(target, 1.3f, 1));
                    }
                    return;
                }
                // Base max health, so the weakening doesn't lower the blow.
                float dmg = SOUL_BLOW + (float) mob.getAttributeBaseValue(Attributes.MAX_HEALTH) / 10f;
                if (!blowless) {
                    dmg = Math.max(dmg, (float) mob.getAttributeValue(Attributes.ATTACK_DAMAGE));
                }
                strike(level, mob, target, dmg);
                l.nextStrike = tick + SOUL_BLOW_TICKS;
            }
        }
    }

    /** Keeps a Warden above ground: digging and sniffing on cooldown, emerging and sniffing
     *  cleared, and back to standing. */
    private static void hold(Warden warden) {
        Brain<?> brain = warden.getBrain();
        // Both cooldowns last 1200 ticks. hold is called every tick from aim, so they are kept
        // topped up.
        brain.setMemoryWithExpiry(MemoryModuleType.DIG_COOLDOWN, Unit.INSTANCE, 1200L);
        brain.setMemoryWithExpiry(MemoryModuleType.SNIFF_COOLDOWN, Unit.INSTANCE, 1200L);
        brain.eraseMemory(MemoryModuleType.IS_EMERGING);
        brain.eraseMemory(MemoryModuleType.IS_SNIFFING);
        brain.eraseMemory(MemoryModuleType.DISTURBANCE_LOCATION);
        if (warden.hasPose(Pose.DIGGING)
                || warden.hasPose(Pose.EMERGING)
                || warden.hasPose(Pose.SNIFFING)) {
            warden.setPose(Pose.STANDING);
        }
    }

    /**
     * Writes our target into the mob's brain and clears targets it must not attack.
     */
    private static void aim(ServerPlayer owner, Mob mob, LivingEntity target) {
        Brain<?> brain = mob.getBrain();

        // A Warden keeps its own anger: drop it for the owner and for anything it must not
        // attack, and raise it against our target.
        if (mob instanceof Warden w) {
            hold(w);
            w.clearAnger(owner);
            // At most four anger entries are cleared per call. The loop stops at the first one
            // that is allowed or is our target.
            for (int i = 0; i < 4; i++) {
                LivingEntity angry = w.getEntityAngryAt().orElse(null);
                if (angry == null || angry == target || valid(owner, mob, angry)) break;
                w.clearAnger(angry);
            }
            brain.eraseMemory(MemoryModuleType.ROAR_TARGET);
            // An anger of 100 is added each call. The false argument is passed through to
            // increaseAngerAt.
            if (target != null) w.increaseAngerAt(target, 100, false);
        }

        if (brain.hasMemoryValue(MemoryModuleType.NEAREST_ATTACKABLE)
                && brain.getMemory(MemoryModuleType.NEAREST_ATTACKABLE)
                    .filter(t -> !valid(owner, mob, t)).isPresent()) {
            brain.eraseMemory(MemoryModuleType.NEAREST_ATTACKABLE);
        }

        if (target == null) {
            if (brain.hasMemoryValue(MemoryModuleType.ATTACK_TARGET)
                    && brain.getMemory(MemoryModuleType.ATTACK_TARGET)
                        .filter(t -> !valid(owner, mob, t)).isPresent()) {
                brain.eraseMemory(MemoryModuleType.ATTACK_TARGET);
            }
            if (brain.hasMemoryValue(MemoryModuleType.ANGRY_AT)) {
                UUID at = brain.getMemory(MemoryModuleType.ANGRY_AT).orElse(null);
                Entity a = at == null ? null : ((ServerLevel) mob.level()).getEntity(at);
                if (!(a instanceof LivingEntity le) || !valid(owner, mob, le)) {
                    brain.eraseMemory(MemoryModuleType.ANGRY_AT);
                }
            }
            return;
        }

        brain.setMemory(MemoryModuleType.ATTACK_TARGET, target);
        // ANGRY_AT expires after 600 ticks unless it is rewritten.
        brain.setMemoryWithExpiry(MemoryModuleType.ANGRY_AT, target.getUUID(), 600L);
        // A wither's side heads pick their own targets; point them at ours too.
        if (mob instanceof WitherBoss wither) {
            wither.setAlternativeTarget(1, target.getId());
            wither.setAlternativeTarget(2, target.getId());
        }
    }

    /** The brain re-derives its targets on its own schedule, so ours is written back every
     *  tick. */
    @SubscribeEvent
    public static void onEchoTick(EntityTickEvent.Pre event) {
        if (LIVE.isEmpty()) return;
        // Only server-side echoes that are the owner's current live record are steered. A stale
        // echo with the same tag is skipped.
        if (!(event.getEntity() instanceof Mob mob) || mob.level().isClientSide || !isEcho(mob)) return;
        ServerPlayer owner = ownerOf(mob);
        Live l = owner == null ? null : LIVE.get(owner.getUUID());
        if (l == null || l.entity != mob) return;
        LivingEntity target = l.target != null && valid(owner, mob, l.target) ? l.target : null;
        aim(owner, mob, target);
    }

    /** Echoes never convert into another mob. */
    @SubscribeEvent
    public static void onConvert(LivingConversionEvent.Pre event) {
        if (event.getEntity().level().isClientSide || !isEcho(event.getEntity())) return;
        event.setCanceled(true);
    }

    private static void strike(ServerLevel level, Mob mob, LivingEntity target, float dmg) {
        mob.getLookControl().setLookAt(target, 30f, 30f);
        mob.swing(InteractionHand.MAIN_HAND);
        // A static flag. The finally block clears it even when hurt throws, so later hits are not
        // misread as soul strikes.
        soulStriking = true;
        try {
            target.hurt(mob.damageSources().mobAttack(mob), dmg);
        } finally {
            soulStriking = false;
        }
        SoulFx.near(level, 5, target.getId(), SoulFx.height(target) / 2, 0, SoulFx.middle(target));
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
            SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 1f, 1.6f);
    }

    private static boolean valid(ServerPlayer owner, Mob mob, LivingEntity t) {
        // The leash range is measured from the owner, not from the echo.
        return t.isAlive() && t != mob && t.level() == mob.level()
            && t.distanceToSqr(owner) < LEASH * LEASH
            && !ally(owner, t) && !SoulEcho.isGhost(t);
    }

    /**
     * Target order: whoever recently hurt the owner, whoever the owner recently hurt, the
     * current target, the mob's own target, then the nearest hostile mob around the owner.
     */
    private static LivingEntity pick(ServerPlayer owner, Mob mob, Live l) {
        LivingEntity a = owner.getLastHurtByMob();
        if (a != null && owner.tickCount - owner.getLastHurtByMobTimestamp() < FIGHT_TICKS
                && valid(owner, mob, a)) return a;
        LivingEntity b = owner.getLastHurtMob();
        if (b != null && owner.tickCount - owner.getLastHurtMobTimestamp() < FIGHT_TICKS
                && valid(owner, mob, b)) return b;
        if (l.target != null && valid(owner, mob, l.target)) return l.target;

        LivingEntity c = mob.getTarget();
        if (c != null && valid(owner, mob, c)) return c;

        LivingEntity best = null;
        double bd = Double.MAX_VALUE;
        AABB box = owner.getBoundingBox().inflate(SEEK);
        for (Mob m : owner.level().getEntitiesOfClass(Mob.class, box,
                m -> m instanceof Enemy && m != mob)) {
            if (!valid(owner, mob, m)) continue;
            // The nearest is chosen by distance to the echo, not to the owner.
            double d = m.distanceToSqr(mob);
            if (d < bd) {
                bd = d;
                best = m;
            }
        }
        return best;
    }

    /** An echo may not target anything the owner counts as an ally, nor anything at all once
     *  its owner is gone. */
    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        LivingEntity e = event.getEntity();
        if (e.level().isClientSide || !isEcho(e)) return;
        ServerPlayer owner = ownerOf(e);
        LivingEntity to = event.getNewAboutToBeSetTarget();
        // Clearing a target (null) is always allowed. An ownerless echo may not take any new
        // target.
        if (to != null && (owner == null || ally(owner, to))) event.setCanceled(true);
    }

    /** Set while {@link #strike} lands a blow, so soul strikes don't count as the mob's own
     *  hits for the stall timer. */
    private static boolean soulStriking;

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide || LIVE.isEmpty()) return;

        Entity by = event.getSource().getEntity();
        if (isEcho(by)) {
            ServerPlayer owner = ownerOf(by);
            // An echo without its owner, or hitting an ally, does no damage.
            if (owner == null || ally(owner, victim)) {
                event.setCanceled(true);
                return;
            }
            // The mob's own hits reset the stall timer.
            Live l = LIVE.get(owner.getUUID());
            // Hits dealt inside strike are excluded, so soul strikes alone do not hold off the
            // stall.
            if (l != null && l.entity == by && !soulStriking && by.getServer() != null) {
                l.lastHit = by.getServer().getTickCount();
            }
            // Everything an echo deals is scaled by its strength.
            int kind = l != null && l.entity == by ? l.kind : BoundSouls.kindOf(by);
            // Scales by the owner's current level. For example, a mob echo at level 2 deals half.
            event.setAmount(event.getAmount() * strength(kind, PowerUp.level(owner)));
        }

        if (!isEcho(victim)) return;
        ServerPlayer owner = ownerOf(victim);
        if (owner == null) return;
        // Neither the owner nor the owner's other echoes can hurt an echo.
        if (by == owner || isEcho(by) && ownerOf(by) == owner) event.setCanceled(true);
    }

    // ---- the death gate, and what follows it --------------------------------------

    /**
     * An echo never dies normally: the death is cancelled, its soul rests, and the body is
     * removed.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead.level().isClientSide) return;
        if (isEcho(dead)) {
            // Cancelling and then discarding means the normal death never runs. The echo leaves no
            // drops and no death handling.
            event.setCanceled(true);
            Live l = null;
            // Found by identity, not owner, because the dead echo may no longer be the owner's
            // current one.
            for (Live x : LIVE.values()) if (x.entity == dead) l = x;
            if (l != null) {
                // Set before died so that the discard below is not charged again by the tick loop.
                l.recalled = true;
                died(l, dead.getServer());
            } else if (dead.level() instanceof ServerLevel level) {
                SoulFx.near(level, 5, dead.getId(), SoulFx.height(dead), 0, dead.position());
            }
            dead.discard();
        }
    }

    /** The owner's death recalls their echo. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onOwnerDeath(LivingDeathEvent event) {
        // LOWEST priority, so this runs after other handlers have had the event.
        if (event.getEntity() instanceof ServerPlayer p && LIVE.containsKey(p.getUUID())) {
            recall(p.getUUID(), true);
        }
    }

    // ---- no spoils ----------------------------------------------------------------

    /** Echoes drop nothing. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDrops(LivingDropsEvent event) {
        if (event.getEntity().level().isClientSide || !isEcho(event.getEntity())) return;
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onExperience(LivingExperienceDropEvent event) {
        if (event.getEntity().level().isClientSide || !isEcho(event.getEntity())) return;
        event.setDroppedExperience(0);
    }

    // ---- survival -----------------------------------------------------------------

    /** Echoes saved with a chunk are not loaded back. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only entities loaded from disk are refused. Fresh spawns join normally.
        if (!event.loadedFromDisk() || event.getLevel().isClientSide()) return;
        if (isEcho(event.getEntity())) event.setCanceled(true);
    }

    /** A player who starts tracking an echo is sent its soul effect. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !isEcho(event.getTarget())) return;
        Entity e = event.getTarget();
        PacketDistributor.sendToPlayer(p, new SoulFxPayload(4,
            e.getId(), -1, 1, (float) e.getX(), (float) e.getY(), (float) e.getZ()));
    }

    /** The echo is recalled when its owner logs out or changes dimension. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The soul takes no rest when its owner leaves or changes dimension.
        recall(event.getEntity().getUUID(), false);
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        recall(event.getEntity().getUUID(), false);
    }

    /** Every echo is recalled when the server stops. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Copied because recall removes entries while iterating. The clear afterwards drops
        // anything that is left.
        for (Live l : List.copyOf(LIVE.values())) recall(l.owner, false);
        LIVE.clear();
    }
}
