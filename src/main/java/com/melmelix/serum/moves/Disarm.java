/*
 * Runs a server-side disarm ability. A press opens a short watch window and dodges any shot or
 * beam already heading at the player. It then disables the aimed or nearest foe in front, or
 * throws a shield at an aimed target, or records a whiff. Per-player state lives in UUID-keyed
 * maps that the player tick handler advances and logout clears. While the window is open, the
 * damage handler cancels evadable ranged hits by dodging. Disarmed mobs lose loot pickup for a
 * while, tracked both in a weak map and in a persistent tag so the flag can be restored after a
 * reload.
 */
package com.melmelix.serum.moves;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GauntletItem;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.guns.GunItem;
import com.melmelix.guns.Guns;
import com.melmelix.ironman.fab.SuitRuntime;
import com.melmelix.ironman.suit.Mark1Armor;
import com.melmelix.ironman.suitfx.SuitFxHooks;
import com.melmelix.power.BeamDuels;
import com.melmelix.power.PowerBlast;
import com.melmelix.ronan.CosmiRodItem;
import com.melmelix.serum.anim.SoldierAnims;
import com.melmelix.serum.anim.SoldierMove;
import com.melmelix.storm.ReservedSlotItem;
import com.melmelix.storm.StormArts;
import com.melmelix.storm.StormbreakerItem;
import com.melmelix.vibranium.ShieldDefence;
import com.melmelix.vibranium.ThrownVibraniumShield;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Tactical disarm: a close foe is disabled and loses a knockable weapon from the main hand.
 * For a short window after pressing, an incoming shot or beam is side-stepped. With no foe close
 * by, an aimed target is hit with a thrown shield instead; a press that finds nothing is penalised
 * with a short cooldown.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Disarm {
    public static final int COOLDOWN = 120;

    /**
     * Ticks of penalty cooldown after a whiffed press; also how long a thrown shield is tracked
     * for a hit.
     */
    public static final int WHIFF_COOLDOWN = 30;

    /**
     * Ticks a suit-wearing player stays jammed after being disabled.
     */
    public static final int JAM_TICKS = 60;

    /**
     * Ticks passed to ServerAbilities.interrupt for each held ability a disabled player loses.
     */
    public static final int BREAK_TICKS = 40;

    /**
     * Melee reach in blocks; every check adds 0.5 of slack, so the effective reach is 4.5.
     */
    public static final double CLOSE = 4.0;

    /**
     * Length in blocks of the aim ray used to find a target for the shield throw.
     */
    public static final double RANGE = 24.0;

    /**
     * Horizontal speed in blocks per tick given to the player by a sidestep.
     */
    public static final double SIDESTEP = 0.55;

    /**
     * Length of the dodge animation, and of the evade window passed to SoldierMoves.dodge for
     * shots.
     */
    public static final int DODGE_TICKS = 6;

    public static final int DISARM_TICKS = 10;

    /**
     * Ticks after a press during which incoming shots and hits are dodged automatically.
     */
    public static final int WATCH = 6;

    /**
     * Evade window passed to SoldierMoves.dodge when the threat is a beam, longer than for shots.
     */
    public static final int BEAM_DODGE = 10;

    /**
     * Closest approach, in blocks, of a projectile's path to the player's centre that counts as a threat.
     */
    private static final double SHOT_NEAR = 1.4;
    /**
     * How far ahead (in ticks of travel) we scan a projectile's path for the player.
     */
    private static final int SHOT_TICKS = 10;

    /**
     * Game tick at which each player's watch window ends; dodgeFrom removes the entry, so one
     * press yields at most one dodge.
     */
    private static final Map<UUID, Long> WATCHING = new HashMap<>();

    /**
     * Game tick of a whiffed press; its presence makes the next player tick start the penalty
     * cooldown.
     */
    private static final Map<UUID, Long> WHIFFED = new HashMap<>();

    /**
     * Game tick at which a deferred disarm animation plays, used when the press also dodged.
     */
    private static final Map<UUID, Long> FOLLOW = new HashMap<>();

    /**
     * At most one pending shield throw per player; a new throw replaces the old entry.
     */
    private static final Map<UUID, Throw> THROWS = new HashMap<>();

    /**
     * Game tick until which a player's suit counts as offline; jammed drops expired entries
     * lazily.
     */
    private static final Map<UUID, Long> JAMMED = new ConcurrentHashMap<>();

    /**
     * Hold abilities that disable never interrupts.
     */
    public static final Set<GemAbility> UNSTOPPABLE =
            EnumSet.of(GemAbility.METEOR_SHOWER, GemAbility.PURPLE_STORM);

    /**
     * Ticks a disarmed mob is kept from picking up loot.
     */
    public static final int NO_LOOT_TICKS = 100;

    private Disarm() {
    }

    /**
     * Must run once at startup: it is the only place the ability handler and the offline predicate
     * are hooked up.
     */
    public static void register() {
        ServerAbilities.register(GemAbility.SERUM_DISARM, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                return Disarm.use(player);
            }

            @Override
            public int state(ServerPlayer player) {
                // The ability reports no state, so 0 is always returned.
                return 0;
            }
        });

        // Suits of jammed players count as offline.
        SuitFxHooks.offline = SuitFxHooks.offline.or(Disarm::jammed);
    }

    /**
     * A thrown shield waiting to reach its target; until is the last game tick it may still count
     * as a hit.
     */
    private record Throw(
            ThrownVibraniumShield shield,
            LivingEntity target,
            long until
    ) {
    }

    /**
     * False for a null player or no entry. A jam lasts through the tick equal to until; on the
     * first later query the entry is removed.
     */
    public static boolean jammed(Player p) {
        Long until = p == null ? null : JAMMED.get(p.getUUID());
        if (until == null) return false;
        if (p.level().getGameTime() > until) {
            JAMMED.remove(p.getUUID());
            return false;
        }
        return true;
    }

    /**
     * Returns false only when SoldierMoves.able refuses; every other path counts as a use,
     * including a whiff.
     */
    private static boolean use(ServerPlayer p) {
        if (!SoldierMoves.able(p)) return false;
        long now = p.level().getGameTime();
        UUID id = p.getUUID();

        // Must come before dodgeFrom, which returns false unless it can remove this entry.
        WATCHING.put(id, now + WATCH);

        // incoming checks beams first, so calling beamAt again picks the longer beam evade window
        // when a beam was the threat.
        Vec3 from = incoming(p);
        boolean dodged = from != null
                && dodgeFrom(p, from.subtract(p.position()), beamAt(p) != null);

        LivingEntity aim = aimed(p);
        // An aimed entity within 4.5 blocks wins even if it is not a foe; otherwise nearestInFront
        // applies its foe and facing filters.
        LivingEntity close = aim != null && aim.distanceTo(p) <= CLOSE + 0.5 ? aim : nearestInFront(p);
        if (close != null) {
            disable(p, close, true);
            if (dodged) {
                // Deferring the disarm animation by WATCH - 2 = 4 ticks lets the dodge animation
                // play first.
                FOLLOW.put(id, now + WATCH - 2);
            } else {
                SoldierAnims.play(p, SoldierMove.DISARM, DISARM_TICKS);
            }
            return true;
        }

        // The shield throw is tried only when nothing was close enough to disable.
        if (aim != null && SerumShield.ready(p)) {
            ThrownVibraniumShield shield = SerumShield.throwAt(p, aim);
            if (shield != null) {
                THROWS.put(id, new Throw(shield, aim, now + WHIFF_COOLDOWN));
                return true;
            }
        }

        // Whiff: the sound plays now, but the penalty cooldown starts on the next player tick
        // through WHIFFED.
        if (!dodged) SoldierAnims.play(p, SoldierMove.DISARM, DISARM_TICKS);
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.ARMOR_EQUIP_CHAIN.value(), SoundSource.PLAYERS, 0.6F, 1.4F);
        WHIFFED.put(id, now);
        return true;
    }

    /**
     * Casts RANGE blocks along the look vector and shortens the ray at the first solid block, so
     * entities behind walls are not chosen.
     */
    private static LivingEntity aimed(ServerPlayer p) {
        Vec3 eye = p.getEyePosition();
        Vec3 end = eye.add(p.getLookAngle().scale(RANGE));
        HitResult block = p.level().clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        if (block.getType() != HitResult.Type.MISS) end = block.getLocation();
        // The search box covers the whole ray plus a block of margin; getEntityHitResult picks the
        // nearest entity whose box the segment crosses.
        AABB box = p.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.0);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(p, eye, end, box,
                e -> e instanceof LivingEntity && e.isAlive() && !e.isSpectator() && e != p
                        && !PowerBlast.spared(e, p),
                eye.distanceToSqr(end));
        return hit != null && hit.getEntity() instanceof LivingEntity l ? l : null;
    }

    /**
     * Returns the closest visible foe within 4.5 blocks and within 60 degrees of the horizontal
     * facing. Foes are players, Enemy mobs, mobs targeting this player, and anything holding a
     * knockable item; armour stands, the player's own pets and spared entities are skipped.
     */
    private static LivingEntity nearestInFront(ServerPlayer p) {
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle().multiply(1, 0, 1);
        // Looking straight up or down leaves no horizontal facing, so the cone test below is
        // skipped.
        look = look.lengthSqr() < 1.0e-6 ? Vec3.ZERO : look.normalize();
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(CLOSE + 0.5),
                e -> e != p && e.isAlive() && !e.isSpectator() && e.distanceTo(p) <= CLOSE + 0.5)) {
            if (PowerBlast.spared(e, p)) continue;
            if (e instanceof ArmorStand) continue;
            if (e instanceof OwnableEntity pet && p.getUUID().equals(pet.getOwnerUUID())) continue;
            boolean foe = e instanceof Player
                    || e instanceof Enemy
                    || (e instanceof Mob m && m.getTarget() == p)
                    || knockable(e.getMainHandItem());
            if (!foe) continue;
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            Vec3 flat = to.multiply(1, 0, 1);
            // A dot product of at least 0.5 means within 60 degrees. An entity directly above or
            // below has no horizontal offset and passes.
            if (look != Vec3.ZERO && flat.lengthSqr() > 1.0e-4
                    && flat.normalize().dot(look) < 0.5) continue;
            // The ray from the eye to the target's centre must reach it without hitting a block.
            HitResult sight = p.level().clip(new ClipContext(eye,
                    e.getBoundingBox().getCenter(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            if (sight.getType() != HitResult.Type.MISS) continue;
            // Squared eye-to-centre distance is enough for comparing candidates.
            double d = to.lengthSqr();
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        return best;
    }

    /**
     * Returns where the earliest threat comes from: a beam source if any, else the position of the
     * projectile that reaches the player first.
     */
    private static Vec3 incoming(ServerPlayer p) {
        Vec3 beam = beamAt(p);
        if (beam != null) return beam;

        Vec3 c = p.getBoundingBox().getCenter();
        Vec3 best = null;
        double bestT = Double.MAX_VALUE;
        for (Projectile shot : p.level().getEntitiesOfClass(Projectile.class,
                p.getBoundingBox().inflate(32.0), s -> s.isAlive() && s.getOwner() != p)) {
            Vec3 v = shot.getDeltaMovement();
            double speed2 = v.lengthSqr();
            // Shots slower than 0.2 blocks per tick (0.04 squared) or lying on the ground are
            // ignored.
            if (speed2 < 0.04 || shot.onGround()) continue;
            Vec3 to = c.subtract(shot.position());
            // t is the number of ticks until the closest approach, assuming straight flight.
            // Example: a shot 5 blocks away flying 1 block per tick straight at the centre gives t
            // = 5 and a miss distance of 0, which is under SHOT_NEAR.
            double t = to.dot(v) / speed2;
            if (t < 0 || t > SHOT_TICKS) continue;
            if (shot.position().add(v.scale(t)).distanceTo(c) < SHOT_NEAR && t < bestT) {
                bestT = t;
                best = shot.position();
            }
        }
        return best;
    }

    /**
     * Scans other living, non-spectator players within 72 blocks who are firing a beam. It returns
     * the eye of the first whose look ray passes within 1.3 blocks of this player's centre; this
     * is the first in list order, not the nearest.
     */
    private static Vec3 beamAt(ServerPlayer p) {
        Vec3 c = p.getBoundingBox().getCenter();
        for (ServerPlayer q : p.serverLevel().players()) {
            if (q == p || !q.isAlive() || q.isSpectator()
                    || q.distanceToSqr(p) > 72.0 * 72.0) continue;
            if (!BeamDuels.firing(q)) continue;
            if (PowerBlast.spared(q, p)) continue;

            Vec3 eye = q.getEyePosition();
            Vec3 look = q.getLookAngle();
            // getLookAngle is a unit vector, so t is the distance along the beam to the point
            // nearest the player.
            double t = c.subtract(eye).dot(look);
            if (t <= 0 || t >= 72) continue;
            if (eye.add(look.scale(t)).distanceTo(c) < 1.3) return eye;
        }
        return null;
    }

    /**
     * Consumes the watch entry whether or not it has expired; callers check expiry first. The
     * player sidesteps away from the side the source is on, with a small hop of at least 0.1.
     */
    private static boolean dodgeFrom(ServerPlayer p, Vec3 toSource, boolean beam) {
        if (WATCHING.remove(p.getUUID()) == null) return false;
        float yaw = p.getYRot() * Mth.DEG_TO_RAD;
        // With Minecraft yaw this vector points to the player's left; at yaw 0 the player faces +z
        // and left is +x.
        Vec3 left = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
        boolean fromRight = toSource.dot(left) < 0;
        Vec3 step = fromRight ? left : left.reverse();
        p.setDeltaMovement(step.x * SIDESTEP, Math.max(0.1, p.getDeltaMovement().y), step.z * SIDESTEP);
        // Marks the velocity change so it is sent to the client.
        p.hurtMarked = true;
        SoldierMoves.dodge(p, beam ? BEAM_DODGE : DODGE_TICKS);
        SoldierAnims.play(p, fromRight ? SoldierMove.DODGE_LEFT : SoldierMove.DODGE_RIGHT, DODGE_TICKS);
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.PLAYER_ATTACK_NODAMAGE, SoundSource.PLAYERS, 0.7F, 1.5F);
        return true;
    }

    private static boolean watching(ServerPlayer p) {
        Long until = WATCHING.get(p.getUUID());
        return until != null && p.level().getGameTime() <= until;
    }

    /**
     * Runs at highest priority so a dodge cancels the hit before other listeners act, and yields
     * if something already cancelled it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.isCanceled()) return;
        if (!(event.getEntity() instanceof ServerPlayer p) || !watching(p)) return;

        DamageSource src = event.getSource();
        Entity direct = src.getDirectEntity();
        boolean beam = ShieldDefence.beam(src);
        // Counts as ranged when it is a beam, when the direct entity is a projectile, or when the
        // direct entity differs from the causing entity.
        boolean ranged = beam
                || direct instanceof Projectile
                || (direct != null && src.getEntity() != null && direct != src.getEntity());
        if (!(ranged && SoldierMoves.evadable(src))) return;

        Vec3 from = src.getSourcePosition();
        // With no source position, the attacker's position is used. Otherwise a point one block
        // ahead is used, which makes the dot with left zero, so the dodge goes right.
        if (from == null) {
            from = src.getEntity() != null
                    ? src.getEntity().position()
                    : p.position().add(p.getLookAngle());
        }
        // The damage is cancelled only if the dodge went through.
        if (dodgeFrom(p, from.subtract(p.position()), beam)) event.setCanceled(true);
    }

    /**
     * Advances all per-player state once per tick: whiff penalty, automatic dodging during the
     * watch window, the deferred animation, and the thrown-shield hit check.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        UUID id = p.getUUID();
        long now = p.level().getGameTime();

        Long whiff = WHIFFED.remove(id);
        if (whiff != null) {
            ServerAbilities.startPenaltyCooldown(p, GemAbility.SERUM_DISARM, WHIFF_COOLDOWN);
        }

        Long until = WATCHING.get(id);
        if (until != null) {
            // A dead player or a passed deadline closes the window; otherwise each tick rescans,
            // and the first dodge closes it through dodgeFrom.
            if (!p.isAlive() || now > until) {
                WATCHING.remove(id);
            } else {
                Vec3 from = incoming(p);
                if (from != null) {
                    dodgeFrom(p, from.subtract(p.position()), beamAt(p) != null);
                }
            }
        }

        Long follow = FOLLOW.get(id);
        if (follow != null && now >= follow) {
            FOLLOW.remove(id);
            SoldierAnims.play(p, SoldierMove.DISARM, DISARM_TICKS);
        }

        Throw t = THROWS.get(id);
        if (t != null) {
            // A throw is dropped once its 30 ticks pass, the target dies or the shield entity is
            // removed.
            if (now > t.until() || !t.target().isAlive() || t.shield().isRemoved()) {
                THROWS.remove(id);
            } else if (t.shield().getBoundingBox()
                    .inflate(0.6).intersects(t.target().getBoundingBox())) {
                THROWS.remove(id);
                disable(p, t.target(), false);
            }
        }
    }

    /**
     * Interrupts a player target's held abilities and jams any suit it wears. When disarm is set
     * it also knocks away a knockable weapon and pushes the target away. Spared targets are left
     * untouched.
     */
    private static void disable(ServerPlayer by, LivingEntity target, boolean disarm) {
        ServerLevel level = by.serverLevel();

        if (PowerBlast.spared(target, by)) return;

        boolean suit = false;

        if (target instanceof ServerPlayer q) {
            for (GemAbility a : GemAbility.values()) {
                if (a.isHold() && ServerAbilities.isHeld(q, a) && !UNSTOPPABLE.contains(a))
                    ServerAbilities.interrupt(q, a, BREAK_TICKS);
            }
            // A target counts as suited when it wears a SuitRuntime suit or a full Mark1 set;
            // suited targets are jammed and thrown harder.
            suit = SuitRuntime.worn(q).isPresent() || Mark1Armor.fullSet(q);
            if (suit) {
                JAMMED.put(q.getUUID(), level.getGameTime() + JAM_TICKS);
                q.displayClientMessage(Component.translatable(
                        "message.melmelix.serum.suit_jammed")
                        .withStyle(ChatFormatting.RED), true);
            }
            if (disarm) {
                ItemStack held = q.getMainHandItem();
                if (knockable(held)) {
                    // The hand is emptied before dropping so the same stack is not both held and
                    // dropped.
                    q.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                    q.drop(held, true, false);
                    q.displayClientMessage(Component.translatable(
                            "message.melmelix.serum.disarmed")
                            .withStyle(ChatFormatting.RED), true);
                }
            }
        } else if (disarm && target instanceof Mob m && !StormArts.boss(m) && Guns.disarm(m)) {
            noLoot(m);
        } else if (disarm && target instanceof Mob m && !StormArts.boss(m)) {
            dropHeld(by, m);
        }

        if (disarm) {
            // knockback pushes opposite to the given direction, so passing -d sends the target
            // away from the user. If both stand at the same spot, the user's horizontal look is
            // used.
            Vec3 d = target.position().subtract(by.position()).multiply(1, 0, 1);
            d = d.lengthSqr() < 1.0e-4 ? by.getLookAngle().multiply(1, 0, 1) : d.normalize();
            // Example: a suited target gets strength 1.6 and 0.3 lift, and anything else 0.6 and
            // 0.1.
            target.knockback(suit ? 1.6 : 0.6, -d.x, -d.z);
            target.setDeltaMovement(target.getDeltaMovement().add(0, suit ? 0.3 : 0.1, 0));
            target.hurtMarked = true;
        }

        Vec3 at = target.getBoundingBox().getCenter();
        level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 10, 0.3, 0.3, 0.3, 0.2);
        if (suit) level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                at.x, at.y, at.z, 14, 0.35, 0.5, 0.35, 0.15);
        level.playSound(null, at.x, at.y, at.z,
                disarm ? SoundEvents.PLAYER_ATTACK_KNOCKBACK : SoundEvents.PLAYER_ATTACK_STRONG,
                SoundSource.PLAYERS, 1.0F, 0.9F);
    }

    /**
     * Does nothing, not even sounds or loot blocking, if the mob's main-hand item is not
     * knockable.
     */
    private static void dropHeld(ServerPlayer by, Mob m) {
        ItemStack held = m.getMainHandItem();
        if (!knockable(held)) return;
        m.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);

        // The item spawns at 55% of the mob's height and flies away from the user at 0.18 with up
        // to 0.04 random sideways jitter. The 15-tick pickup delay stops it from being grabbed at
        // once.
        ItemEntity ie = m.spawnAtLocation(held, (float) (m.getBbHeight() * 0.55));
        if (ie != null) {
            Vec3 d = m.position().subtract(by.position()).multiply(1, 0, 1);
            d = d.lengthSqr() < 1.0e-4 ? Vec3.ZERO : d.normalize();
            ie.setDeltaMovement(d.x * 0.18 + (m.getRandom().nextDouble() - 0.5) * 0.08,
                    0.32,
                    d.z * 0.18 + (m.getRandom().nextDouble() - 0.5) * 0.08);
            ie.setPickUpDelay(15);
        }
        m.level().playSound(null, m.getX(), m.getY() + 1.0, m.getZ(),
                SoundEvents.ITEM_BREAK, SoundSource.HOSTILE, 0.35F, 1.6F);
        m.level().playSound(null, m.getX(), m.getY() + 1.0, m.getZ(),
                SoundEvents.ARMOR_EQUIP_CHAIN.value(), SoundSource.HOSTILE, 0.9F, 0.8F);

        // Blocks loot pickup so the mob cannot simply pick its weapon back up.
        noLoot(m);
    }

    /**
     * Weak keys let a mob that is otherwise unreferenced drop out of the map; its persistent tag
     * still records the suppression.
     */
    private static final Map<Mob, Long> NO_LOOT = new WeakHashMap<>();
    private static final String NO_LOOT_TAG = "melmelix_disarm_noloot";

    /**
     * A tracked mob just gets a later expiry. An untracked one is changed only if it could pick up
     * loot, so restoring never grants pickup it lacked.
     */
    private static void noLoot(Mob m) {
        long until = m.level().getGameTime() + NO_LOOT_TICKS;
        if (NO_LOOT.containsKey(m)) {
            NO_LOOT.put(m, until);
        } else if (m.canPickUpLoot()) {
            m.setCanPickUpLoot(false);

            // The persistent tag lets onJoin restore pickup for a mob that loads back in without a
            // map entry.
            m.getPersistentData().putBoolean(NO_LOOT_TAG, true);
            NO_LOOT.put(m, until);
        }
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof Mob m)) return;
        if (!NO_LOOT.containsKey(m) && m.getPersistentData().getBoolean(NO_LOOT_TAG)) {
            m.getPersistentData().remove(NO_LOOT_TAG);
            m.setCanPickUpLoot(true);
        }
    }

    /**
     * Restores pickup when each mob's own level time reaches its expiry. Removed mobs are dropped
     * without restoring, leaving the tag for onJoin.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (NO_LOOT.isEmpty()) return;
        Iterator<Map.Entry<Mob, Long>> it = NO_LOOT.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Mob, Long> e = it.next();
            Mob m = e.getKey();
            if (m == null || m.isRemoved()) {
                it.remove();
                continue;
            }
            if (m.level().getGameTime() >= e.getValue()) {
                m.setCanPickUpLoot(true);
                m.getPersistentData().remove(NO_LOOT_TAG);
                it.remove();
            }
        }
    }

    /**
     * Empty stacks, gauntlets and reserved-slot items are never knockable. Tiered tools, tridents,
     * maces, projectile weapons, shields and the listed mod weapons are.
     */
    public static boolean knockable(ItemStack stack) {
        if (stack.isEmpty()
                || stack.getItem() instanceof GauntletItem
                || stack.getItem() instanceof ReservedSlotItem) return false;
        Item item = stack.getItem();
        return item instanceof TieredItem
                || item instanceof TridentItem
                || item instanceof MaceItem
                || item instanceof ProjectileWeaponItem
                || item instanceof ShieldItem
                || item instanceof CosmiRodItem
                || item instanceof GunItem
                || item instanceof StormbreakerItem;
    }

    /**
     * Clears every per-player map, so a pending jam, throw or watch window ends when the player
     * logs out.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        WATCHING.remove(id);
        WHIFFED.remove(id);
        FOLLOW.remove(id);
        THROWS.remove(id);
        JAMMED.remove(id);
    }
}
