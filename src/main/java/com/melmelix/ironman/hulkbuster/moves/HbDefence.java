package com.melmelix.ironman.hulkbuster.moves;

import com.melmelix.gamma.GammaForm;
import com.melmelix.hydra.BulletEntity;
import com.melmelix.storm.MjolnirItem;
import com.melmelix.storm.StormbreakerItem;
import com.melmelix.storm.ThrownStormbreaker;
import com.melmelix.storm.Weapon;
import com.melmelix.storm.godmode.GodOfThunder;
import com.melmelix.worthy.BossHarm;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Hulkbuster's incoming-damage filter.
 *
 * <p>A sonic boom is blocked entirely. Sources from an active God of Thunder, Stormbreaker and Ultron pass at full
 * force. Mjolnir deals half its damage, explosions and projectiles only a small fraction, and weak shots are
 * deflected for no damage at all.</p>
 */
public final class HbDefence {
    /**
     * Fraction of projectile damage the armour lets through.
     */
    public static final float PROJECTILE = 0.12f;
    /**
     * Fraction of explosion damage that gets through.
     */
    public static final float EXPLOSION = 0.12f;
    /**
     * Fraction of Mjolnir damage that gets through.
     */
    public static final float MJOLNIR = 0.5f;

    private HbDefence() {
    }

    /**
     * The incoming-damage filter. It only decides the damage and plays the deflect effects.
     *
     * @param victim the armoured entity
     * @param src    the incoming damage source
     * @param amount the proposed damage
     * @return the damage that survives the plating
     */
    public static float apply(LivingEntity victim, DamageSource src, float amount) {
        // Zero or negative damage and sources that bypass invulnerability pass through unchanged,
        // with no effects played.
        if (amount <= 0f || src.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return amount;
        // Effects are only sent from the server side; a client-side call returns the damage
        // unchanged.
        if (!(victim.level() instanceof ServerLevel level)) return amount;
        // The chest point sits 3.1 blocks above the feet and is the origin for the direction and
        // the fallback effect position.
        Vec3 chest = victim.position().add(0, 3.1, 0);
        Vec3 from = src.getSourcePosition();
        Vec3 dir = from == null ? new Vec3(0, 1, 0) : from.subtract(chest);
        // A missing source position, or one within 0.01 blocks of the chest, falls back to
        // straight up so normalize never divides by near zero.
        dir = dir.lengthSqr() < 1e-4 ? new Vec3(0, 1, 0) : dir.normalize();

        // The sonic boom is blocked completely.
        if (src.is(DamageTypes.SONIC_BOOM)) {
            HulkbusterMoveFx.fx(level, HbFeel.FX_SONIC, chest, dir, 1f);
            HbFeel.cue(level, chest, HbFeel.S_SONIC_BLOCK, 1.4f, 1f);
            return 0f;
        }
        // God of Thunder, Stormbreaker and Ultron sources are untouched.
        if (unreduced(src)) return amount;
        // Mjolnir: half the damage gets through. Checked before the explosion cut.
        Weapon weapon = weapon(src);
        // This check comes before the explosion cut, so a Mjolnir blast lets through 0.5 rather
        // than 0.12; 100 damage becomes 50, not 12.
        if (weapon == Weapon.MJOLNIR) return amount * MJOLNIR;
        // Explosions: the plating eats the blast.
        if (src.is(DamageTypeTags.IS_EXPLOSION)) return amount * EXPLOSION;

        // A weak shot counts as small only when its attacker is not a power master and the source
        // is not boss harm.
        boolean small = GammaForm.weakShot(src, amount) && !GammaForm.powerMaster(src.getEntity())
                && !BossHarm.is(src);
        // Weak shots are deflected for no damage (a bullet is removed); other projectiles pay the small-arms cut.
        if (small || src.is(DamageTypeTags.IS_PROJECTILE)) {
            Entity direct = src.getDirectEntity();
            // The spark sits on the nearest face of the box to the projectile, or 1.4 blocks from
            // the chest toward the source when there is no direct entity.
            Vec3 at = direct == null ? chest.add(dir.scale(1.4)) : nearest(victim, direct.position());
            HulkbusterMoveFx.fx(level, HbFeel.FX_DEFLECT, at, dir, small ? 0.5f : 0.7f);
            HbFeel.cue(level, at, HbFeel.S_DEFLECT, small ? 0.7f : 0.9f, small ? 1.15f : 1f);
            if (small) {
                // Only a bullet is discarded on a full deflect; other direct entities are left in
                // place.
                if (direct instanceof BulletEntity bullet) bullet.discard();
                return 0f;
            }
            // Non-weak projectiles keep 12%, so 50 damage becomes 6.
            return amount * PROJECTILE;
        }
        return amount;
    }

    /**
     * Sources the plating passes at full force: an attacker in active God of Thunder mode, Stormbreaker, and
     * anything from the Ultron subsystem.
     *
     * @param src the incoming damage source
     * @return {@code true} when the source passes the armour unreduced
     */
    private static boolean unreduced(DamageSource src) {
        Entity attacker = src.getEntity();
        Entity direct = src.getDirectEntity();
        if (attacker instanceof Player player
                && GodOfThunder.active(player)) return true;
        if (weapon(src) == Weapon.STORMBREAKER) return true;
        // Both the attacker and the direct entity are tested, so an Ultron-owned projectile passes
        // even with no attacker.
        return ultron(attacker) || ultron(direct);
    }

    /**
     * @param e the direct or source entity to inspect
     * @return {@code true} when the entity belongs to the Ultron subsystem
     */
    private static boolean ultron(Entity e) {
        // Membership is decided only by the runtime class's package name, so a subclass placed
        // elsewhere does not match.
        return e != null && e.getClass().getName().startsWith("com.melmelix.ultron.");
    }

    /**
     * Resolves the Storm weapon behind a hit from a thrown Stormbreaker or the attacker's main hand.
     *
     * @param src the incoming damage source
     * @return the Storm {@link Weapon}, or {@code null} when there is none or it is a plain Mjolnir
     */
    private static Weapon weapon(DamageSource src) {
        Entity direct = src.getDirectEntity();
        Entity attacker = src.getEntity();
        ItemStack shooter = ItemStack.EMPTY;
        if (direct instanceof ThrownStormbreaker t) shooter = t.getItem();
        else if (attacker instanceof LivingEntity le && direct == attacker) shooter = le.getMainHandItem();
        if (shooter.isEmpty() || !(shooter.getItem() instanceof StormbreakerItem)) return null;
        // A plain Mjolnir yields null, so it gets neither the Mjolnir cut nor the Stormbreaker
        // pass.
        if (MjolnirItem.plain(shooter)) return null;
        return Weapon.of(shooter);
    }

    /**
     * The closest point on the armoured entity's box to where a hit came from, for "right at the body" hit sparks.
     *
     * @param victim the armoured entity
     * @param point  the reference point in world space
     * @return the nearest point on the victim's bounding box
     */
    private static Vec3 nearest(LivingEntity victim, Vec3 point) {
        // Clamping each axis to the box gives the box point nearest the source; a point inside the
        // box is returned as is.
        AABB box = victim.getBoundingBox();
        return new Vec3(
                Math.max(box.minX, Math.min(point.x, box.maxX)),
                Math.max(box.minY, Math.min(point.y, box.maxY)),
                Math.max(box.minZ, Math.min(point.z, box.maxZ)));
    }
}
