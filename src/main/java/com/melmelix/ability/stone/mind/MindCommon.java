package com.melmelix.ability.stone.mind;

import com.melmelix.boss.FlyingBoss;
import com.melmelix.bossfight.BossFights;
import com.melmelix.bossfight.CrowdControl;
import com.melmelix.bossfight.Cutscenes;
import com.melmelix.bossfight.Slayable;
import com.melmelix.earth10005.DoomEntity;
import com.melmelix.gauntlet.GemType;
import com.melmelix.hydra.SkullDragon;
import com.melmelix.mastery.Mastery;
import com.melmelix.power.BossSlayer;
import com.melmelix.power.PowerBlast;
import com.melmelix.power.Stones;
import com.melmelix.quantum.conqueror.ConquerorEntity;
import com.melmelix.westview.UndeadEntity;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.FlyingAnimal;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** Shared Mind Stone helpers for targeting, mob control and client marks. */
public final class MindCommon {
    public static final int YELLOW = GemType.MIND.color();

    private MindCommon() {}

    /** Mastery-scaled potency: 0..1 by Mind XP, capped at 6000; full potency when mastery is disabled. */
    public static float mastery(ServerPlayer player) {
        // Disabled mastery means full strength; negative XP gives no strength, and 6000 XP or more
        // gives full. For example, 1500 XP gives 0.25.
        if (!Mastery.enabled(player)) return 1f;
        int xp = Mastery.xp(player, GemType.MIND);
        if (xp < 0) return 0f;
        return Mth.clamp(xp / 6000f, 0f, 1f);
    }

    /** True when Mind leaves this entity alone: null, spared by the blast rules, allies, warded entities, and creatures the caster owns. */
    public static boolean spared(Entity e, ServerPlayer caster) {
        // These checks go first, so an ally or warded entity is spared even when the caster does
        // not own it.
        if (e == null || PowerBlast.spared(e, caster)
                || caster.isAlliedTo(e) || ConquerorEntity.wards(e)) return true;
        // Creatures owned by the caster are spared too.
        if (e instanceof OwnableEntity own) {
            UUID owner = own.getOwnerUUID();
            // An owned creature with no recorded owner is not spared; only the caster's own pets
            // are.
            return owner != null && owner.equals(caster.getUUID());
        }
        return false;
    }

    /** True for the mod's bosses: slayable entities, flying bosses, the conqueror, Doom, the undead, the skull dragon, soul-stone bosses and boss-fight participants. */
    public static boolean modBoss(Entity hit) {
        // Parts of multipart entities resolve to their root first, so hitting a dragon's limb
        // still counts as the boss.
        Entity e = CrowdControl.root(hit);
        if (e == null) return false;
        return e instanceof Slayable || e instanceof FlyingBoss
                || e instanceof ConquerorEntity || DoomEntity.absorbs(e)
                || e instanceof UndeadEntity || SkullDragon.is(e)
                || BossSlayer.soulStone(e) || BossFights.of(e) != null;
    }

    /** True if the player holds all six Infinity Stones. */
    public static boolean allSix(ServerPlayer player) {
        return Stones.allSix(player);
    }

    /**
     * Swing + hit: the mob's own attack when it has attack damage, otherwise a small blow scaled by its max health,
     * with knockback away from the mob.
     */
    public static boolean strike(Mob mob, LivingEntity target) {
        mob.swing(InteractionHand.MAIN_HAND);
        AttributeInstance attr = mob.getAttribute(Attributes.ATTACK_DAMAGE);
        // Mobs with a positive attack attribute use their own melee, which applies their damage,
        // effects and knockback.
        if (attr != null && attr.getValue() > 0) return mob.doHurtTarget(target);
        // The fallback damage is 1 plus 15% of max health, kept within 2 to 5. A 20-health mob
        // deals 4, and any mob with about 27 or more health deals the cap of 5.
        float damage = Mth.clamp(1f + mob.getMaxHealth() * 0.15f, 2f, 5f);
        boolean hurt = target.hurt(mob.damageSources().mobAttack(mob), damage);
        if (hurt) {
            double dx = target.getX() - mob.getX();
            double dz = target.getZ() - mob.getZ();
            // The floor of 0.001 prevents a divide by zero when the two stand on the same column.
            double d = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
            // knockback pushes opposite to the given vector, so negating the offset sends the
            // target away from the mob.
            target.knockback(0.4, -dx / d, -dz / d);
            mob.setLastHurtMob(target);
        }
        return hurt;
    }

    /** This mob's melee reach against the target, from both widths. */
    public static double reach(Mob mob, LivingEntity target) {
        // The mob width is doubled before squaring, and the target width is added without
        // squaring. A 0.6-wide mob against a 0.6-wide target gives sqrt(1.44 + 0.6) + 0.6, which
        // is about 2.03.
        double w = mob.getBbWidth() * 2.0f;
        return Math.sqrt(w * w + target.getBbWidth()) + 0.6;
    }

    /** Freeze a mob's goals & navigation (soft sleep). */
    public static void hold(Mob mob) {
        mob.goalSelector.disableControlFlag(Goal.Flag.MOVE);
        mob.goalSelector.disableControlFlag(Goal.Flag.LOOK);
        mob.goalSelector.disableControlFlag(Goal.Flag.JUMP);
        mob.targetSelector.disableControlFlag(Goal.Flag.TARGET);
        mob.getNavigation().stop();
        // Brain-driven mobs: drop their walk, look and path targets as well.
        if (!mob.getBrain().getMemories().isEmpty()) {
            mob.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            mob.getBrain().eraseMemory(MemoryModuleType.LOOK_TARGET);
            mob.getBrain().eraseMemory(MemoryModuleType.PATH);
        }
    }

    /**
     * Erase a mob's hostile agency: hold it, and clear its target, anger, hurt-by memories and, for wardens,
     * their anger toward nearby entities.
     */
    public static void pacify(Mob mob) {
        hold(mob);
        mob.setTarget(null);
        mob.setLastHurtByMob(null);
        if (mob instanceof NeutralMob neutral
                && (neutral.isAngry() || neutral.getPersistentAngerTarget() != null)) {
            neutral.stopBeingAngry();
        }
        // Brain-driven mobs keep targets and grudges in memory; erase them.
        Brain<?> brain = mob.getBrain();
        if (!brain.getMemories().isEmpty()) {
            brain.eraseMemory(MemoryModuleType.ATTACK_TARGET);
            brain.eraseMemory(MemoryModuleType.ANGRY_AT);
            brain.eraseMemory(MemoryModuleType.UNIVERSAL_ANGER);
            brain.eraseMemory(MemoryModuleType.HURT_BY);
            brain.eraseMemory(MemoryModuleType.HURT_BY_ENTITY);
            brain.eraseMemory(MemoryModuleType.ROAR_TARGET);
            brain.eraseMemory(MemoryModuleType.ATTACK_COOLING_DOWN);
        }
        // The warden keeps its own anger ledger; every 10 ticks clear it for entities within 32 blocks.
        if (mob instanceof Warden warden && mob.tickCount % 10 == 0) {
            for (Entity e : mob.level().getEntities(mob, mob.getBoundingBox().inflate(32))) {
                warden.getAngerManagement().clearAnger(e);
            }
        }
    }

    /**
     * Re-enables the goal flags that hold() disabled. It does not restore erased brain memories,
     * targets or anger.
     */
    public static void release(Mob mob) {
        mob.goalSelector.enableControlFlag(Goal.Flag.MOVE);
        mob.goalSelector.enableControlFlag(Goal.Flag.LOOK);
        mob.goalSelector.enableControlFlag(Goal.Flag.JUMP);
        mob.targetSelector.enableControlFlag(Goal.Flag.TARGET);
    }

    /** Whether this mob moves in three dimensions. */
    public static boolean flies(Mob mob) {
        return mob.isNoGravity()
                || mob instanceof FlyingMob
                || mob instanceof FlyingAnimal
                || mob instanceof Blaze
                || mob instanceof Vex
                || mob instanceof WitherBoss;
    }

    /** Movement speed for puppeting: walking or flying speed, whichever is higher, clamped. */
    public static double pace(Mob mob) {
        double speed = mob.getAttributeValue(Attributes.MOVEMENT_SPEED);
        if (flies(mob) && mob.getAttribute(Attributes.FLYING_SPEED) != null) {
            speed = Math.max(speed, mob.getAttributeValue(Attributes.FLYING_SPEED));
        }
        // The speed is scaled by 0.95 and kept within 0.10 to 0.32, so very slow mobs still move
        // and fast ones cannot outrun control.
        return Mth.clamp(speed * 0.95, 0.10, 0.32);
    }

    /**
     * Drive a mob like a puppet this tick. Wishes are in world space (x = east, z = south, up = world-up):
     * horizontal velocity blends toward the wish fully on the ground, lightly in the air, and not at all while the
     * mob is freshly knocked back. Flyers steer vertically with {@code up}; swimmers rise or sink; walkers jump.
     */
    public static void drive(Mob mob, double wishX, double wishZ, double pace, double up, boolean jump) {
        Vec3 v = mob.getDeltaMovement();
        double len = Math.sqrt(wishX * wishX + wishZ * wishZ);
        boolean moving = len > 0.001;
        // hurtTime counts down from 10 after a hit, so at 7 or above the mob was struck within the
        // last few ticks.
        boolean knocked = mob.hurtTime >= 7; // freshly struck: keep the hit's momentum

        double vx = v.x, vy = v.y, vz = v.z;
        if (moving && !knocked) {
            // Wishes longer than 1 are normalised to full pace, while shorter ones scale pace
            // down. A wish of 0.5 moves at half pace.
            double k = Math.min(1.0, len); // partial tilts walk slower
            double tx = (wishX / len) * pace * k;
            double tz = (wishZ / len) * pace * k;
            // Airborne walkers blend only 35% toward the wish each tick, so mid-air steering stays
            // limited.
            double grip = !mob.onGround() && !flies(mob) && !mob.isInWater() ? 0.35 : 1.0;
            vx = Mth.lerp(grip, vx, tx);
            vz = Mth.lerp(grip, vz, tz);
        }
        if (flies(mob)) {
            // For flyers, up is a vertical wish scaled by pace, blended halfway each tick.
            vy = Mth.lerp(0.5, vy, up * pace);
        } else if (mob.isInWater() || mob.isInLava()) {
            if (up > 0 || jump) vy = Math.max(vy, 0.12);
            else if (up < 0) vy = Math.min(vy, -0.12);
        } else if (mob.onGround() && (jump || (moving && mob.horizontalCollision))) {
            double boost = mob.hasEffect(MobEffects.JUMP)
                    ? 0.1 * (mob.getEffect(MobEffects.JUMP).getAmplifier() + 1) : 0;
            // 0.42 is the vanilla jump velocity, and Jump Boost adds 0.1 per level.
            vy = 0.42 + boost;
        }
        mob.setDeltaMovement(vx, vy, vz);
    }

    public static void face(Mob mob, float yaw, float pitch) {
        mob.setYRot(yaw);
        mob.setYHeadRot(yaw);
        mob.setYBodyRot(yaw);
        // Pitch is clamped to the vertical range; yaw is used as given.
        mob.setXRot(Mth.clamp(pitch, -90f, 90f));
    }

    /** Yaw/pitch pointing from `from` to `to` (vanilla convention). */
    public static float[] look(Vec3 from, Vec3 to) {
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        double h = Math.sqrt(dx * dx + dz * dz);
        return new float[] {
                (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90f,
                (float) -(Mth.atan2(dy, h) * Mth.RAD_TO_DEG)
        };
    }

    /** Unit look vector for a yaw/pitch (vanilla convention). */
    public static Vec3 dir(float yaw, float pitch) {
        // Yaw is negated to match the game's clockwise yaw. Yaw 0 with pitch 0 gives (0, 0, 1),
        // which points south.
        float p = pitch * Mth.DEG_TO_RAD, y = -yaw * Mth.DEG_TO_RAD;
        float cy = Mth.cos(y), sy = Mth.sin(y), cp = Mth.cos(p), sp = Mth.sin(p);
        return new Vec3(sy * cp, -sp, cy * cp);
    }

    /**
     * Ray pick: clip against blocks first, then take living entities whose pick box (plus {@code inflate})
     * is struck before that; the hit nearest the eye wins.
     */
    public static LivingEntity pick(Entity self, Vec3 eye, Vec3 dir, double range, double inflate,
                                    Entity skip, Predicate<LivingEntity> ok) {
        Vec3 end = eye.add(dir.scale(range));
        BlockHitResult block = self.level().clip(new ClipContext(
                eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, self));
        // The nearest distance is compared squared and starts at the block hit or the full range,
        // so entities behind walls never win.
        double best = block.getType() == HitResult.Type.MISS ? range * range
                : block.getLocation().distanceToSqr(eye);
        LivingEntity found = null;
        // The search box is grown by 1 beyond the inflate so entities whose box pokes into the ray
        // are still found.
        AABB search = new AABB(eye, end).inflate(1.0 + inflate);
        for (Entity e : self.level().getEntities(self, search,
                x -> x instanceof LivingEntity && x.isAlive() && !x.isSpectator() && x != skip)) {
            LivingEntity l = (LivingEntity) e;
            if (!ok.test(l)) continue;
            var box = e.getBoundingBox().inflate(e.getPickRadius() + inflate);
            // An entity whose box already holds the eye counts at distance 0, which box.clip would
            // miss.
            Optional<Vec3> hit = box.contains(eye) ? Optional.of(eye) : box.clip(eye, end);
            if (hit.isPresent()) {
                double d = eye.distanceToSqr(hit.get());
                if (d < best) {
                    best = d;
                    found = l;
                }
            }
        }
        return found;
    }

    /**
     * A null position is sent as NaN coordinates to mean "no position".
     */
    public static void mark(Entity e, int kind, int ticks, int sourceId, Vec3 at) {
        Vec3 p = at == null ? new Vec3(Double.NaN, Double.NaN, Double.NaN) : at;
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(e,
                new MindMarkPayload(e.getId(), (byte) kind, ticks, sourceId, p.x, p.y, p.z));
    }

    public static void unmark(Entity e) {
        // The clear mark uses -1 as the source id, meaning no source.
        mark(e, MindMarkPayload.CLEAR, 0, -1, null);
    }

    /** Creative and spectator players, and players held by a cutscene, cannot be affected. */
    public static boolean untouchable(Player p) {
        return p.isCreative() || p.isSpectator()
                || (p instanceof ServerPlayer sp && Cutscenes.isHeld(sp));
    }
}
