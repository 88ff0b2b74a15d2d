package com.melmelix.storm;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.storm.charge.StormCharge;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Mjolnir's thunderclap: a forward cone of electric damage and knockback.
 *
 * <p>Cast alone it comes from just in front of the wielder's eye, with less reach, damage
 * and force. Cast while blocking with a shield in the other hand, or beside a nearby armed
 * or blocking ally, it is the full clap: it starts between the two (or at the shield) and
 * reaches farther and hits harder. Either way it spends Storm charge; an overcharged cast
 * widens the reach.
 */
public final class Thunderclap {

    private Thunderclap() {}

    /** Reach of the full clap, before the overcharge bonus. */
    public static final double RANGE = 12.0;
    /** Reach of the solo clap, before the overcharge bonus. */
    public static final double SOLO_RANGE = 7.0;
    /** Half-aperture of the cone, in degrees from the wielder's gaze. */
    public static final double HALF_ANGLE = 30.0;
    /** Furthest an ally may stand from the wielder to join the clap. */
    public static final double ALLY_REACH = 3.0;
    /** Base damage of the full clap. */
    public static final float DAMAGE = 14.0f;
    /** Base damage of the solo clap. */
    public static final float SOLO_DAMAGE = 7.0f;
    /** Knockback of the full clap along the cone, and the lift that goes with it. */
    public static final double PUSH = 3.2;
    public static final double LIFT = 0.7;
    /** Knockback and lift of the solo clap. */
    public static final double SOLO_PUSH = 1.6;
    public static final double SOLO_LIFT = 0.4;

    /** Registers the Thunderclap handler with the server ability registry. */
    public static void register() {
        ServerAbilities.register(GemAbility.THUNDERCLAP, new AbilityHandler() {
            @Override public boolean press(ServerPlayer player) {
                return clap(player);
            }
        });
    }

    // --------------------------------------------------------------------- cast

    /**
     * The clap. Needs Mjolnir in either hand and enough charge; returns whether it fired.
     */
    private static boolean clap(ServerPlayer player) {
        // Mjolnir may be held in either hand; that hand swings.
        InteractionHand hammer = StormArts.is(player.getMainHandItem(), Weapon.MJOLNIR)
                ? InteractionHand.MAIN_HAND
                : StormArts.is(player.getOffhandItem(), Weapon.MJOLNIR) ? InteractionHand.OFF_HAND : null;
        // Neither hand holds Mjolnir, so nothing is spent and the press reports failure.
        if (hammer == null) return false;

        // Spend the charge; a boost above 1 means the cast is overcharged.
        float boost = StormCharge.spend(player, 20);
        // A boost of zero or less means the charge could not be spent, and the clap does not fire.
        if (boost <= 0.0f) return false;

        // Blocking with a shield in the other hand makes a full clap from the shield;
        // otherwise a nearby ally makes a full clap from between the two of them.
        ServerLevel level = player.serverLevel();
        Vec3 look = player.getLookAngle();
        Vec3 eye = player.getEyePosition();
        ItemStack other = player.getItemInHand(
                hammer == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        Vec3 origin = null;
        Player ally = null;
        if (other.getItem() instanceof ShieldItem && player.isBlocking()) {
            // The shield origin sits 0.8 blocks ahead of the eye along the gaze and 0.4 below it.
            origin = eye.add(look.scale(0.8)).subtract(0.0, 0.4, 0.0);
        } else {
            ally = ally(player);
            if (ally != null) {
                // This is the midpoint of the two eyes, lowered 0.3. For example, eyes at y 65.6
                // and 65.8 give an origin at y 65.4.
                origin = player.getEyePosition().add(ally.getEyePosition()).scale(0.5).subtract(0.0, 0.3, 0.0);
            }
        }
        // No shield and no ally: the solo clap, from just in front of the eye.
        boolean full = origin != null;
        // The solo origin is 0.6 along the gaze and 0.3 below the eye, so it is closer in than the
        // shield origin.
        if (origin == null) origin = eye.add(look.scale(0.6)).subtract(0.0, 0.3, 0.0);
        // This is about 0.866. A target is inside the cone when its unit direction dotted with the
        // gaze reaches at least this value.
        final double cosBand = Math.cos(Math.toRadians(HALF_ANGLE));
        // Overcharge adds a quarter to the reach, so 12 becomes 15 and 7 becomes 8.75.
        double range = (full ? RANGE : SOLO_RANGE) * (boost > 1.0f ? 1.25 : 1.0);
        // The boost multiplies damage directly, so an overcharged cast also hits harder than the
        // base value.
        float damage = (full ? DAMAGE : SOLO_DAMAGE) * StormbreakerItem.artMight(player, Weapon.MJOLNIR) * boost;
        if (boost > 1.0f) StormCharge.overchargeFx(level, origin.add(look.scale(2.0)));
        double push = full ? PUSH : SOLO_PUSH;
        double lift = full ? LIFT : SOLO_LIFT;

        // This swings whichever hand holds Mjolnir, main or off.
        player.swing(hammer, true);

        // The cone: everything within reach whose direction from the clap's origin lies
        // within the half-angle of the gaze.
        for (LivingEntity e : StormArts.living(level,
                new AABB(origin, origin).inflate(range + 1.0))) {
            // The joining ally is never struck by the clap, and neither is anyone StormArts
            // spares.
            if (e == ally || StormArts.spared(player, e)) continue;
            Vec3 to = StormArts.centre(e).subtract(origin);
            double d = to.length();
            // Half the target's width is added so that a wide body whose centre is just past the
            // reach still counts.
            if (d > range + e.getBbWidth() * 0.5) continue;
            // A centre within 0.001 of the origin has no usable direction. It is treated as
            // straight ahead rather than dividing by a near-zero length.
            double dot = d < 0.001 ? 1.0 : to.scale(1.0 / d).dot(look);
            // Inside the aperture, or very close to the origin and at least somewhat in front.
            if (dot >= cosBand || d < 1.5 && dot > 0.0) {
                // Damage and knockback fall off with distance, down to half at full range.
                float f = (float) (1.0 - 0.5 * Math.min(1.0, d / range));
                // Clearing the hurt cooldown lets the surge land even on something hit a moment
                // ago.
                e.invulnerableTime = 0;
                Electric.surge(e, StormArts.blow(player), damage * f);
                StormArts.knock(e, look, push * f, lift * f);
            }
        }

        // Client effect for the clap, along the aim and out to the range.
        StormArts.send(level, origin, StormFxPayload.at(3, 1,
                origin.x, origin.y, origin.z, look.x, look.y, look.z, (float) range));
        level.sendParticles(ParticleTypes.EXPLOSION, origin.x, origin.y, origin.z, 1, 0, 0, 0, 0);
        // Clouds spreading down the cone every two blocks, then sparks at the origin.
        for (int i = 1; i <= (int) range; i += 2) {
            Vec3 p = origin.add(look.scale(i));
            // Cloud spread is half the cone's radius at that distance, e.g. 6 × tan 30° × 0.5 ≈
            // 1.73 at 6 blocks.
            double spread = i * Math.tan(Math.toRadians(HALF_ANGLE)) * 0.5;
            level.sendParticles(ParticleTypes.CLOUD, p.x, p.y, p.z, full ? 6 : 3,
                    spread, spread * 0.4, spread, 0.05);
        }
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, origin.x, origin.y, origin.z,
                full ? 30 : 12, 0.3, 0.3, 0.3, 0.4);

        level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.LIGHTNING_BOLT_THUNDER,
                SoundSource.PLAYERS, full ? 1.6f : 0.9f, full ? 1.1f : 1.5f);
        level.playSound(null, origin.x, origin.y, origin.z,
                full ? SoundEvents.SHIELD_BLOCK : SoundEvents.ANVIL_LAND,
                SoundSource.PLAYERS, 1.2f, full ? 0.6f : 1.2f);
        level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.ANVIL_LAND,
                SoundSource.PLAYERS, 0.7f, 0.6f);

        // Only a joining ally is told. A shield clap never looks for an ally, so ally stays null.
        if (ally != null) {
            ally.displayClientMessage(Component.translatable(
                    "message.melmelix.thunderclap.ally", player.getDisplayName()), true);
        }
        return true;
    }

    /**
     * The nearest living, non-spectator player within {@link #ALLY_REACH} who is blocking or
     * holds a weapon, skipping anyone who can be harmed, is not allied and is in a recent fight
     * with the caster.
     */
    private static Player ally(ServerPlayer player) {
        Player best = null;
        // Starting at the squared reach (9) both caps the distance at 3 blocks and keeps the
        // nearest accepted player, compared against distanceToSqr.
        double bestD = ALLY_REACH * ALLY_REACH;
        for (Player p : player.serverLevel().players()) {
            if (p == player || !p.isAlive() || p.isSpectator()) continue;
            double d = p.distanceToSqr(player);
            if (d > bestD) continue;
            // A player is skipped only when all three conditions hold: not allied, harmable, and
            // recently fighting the caster. If any one fails, the player stays eligible.
            if (!player.isAlliedTo(p) && player.canHarmPlayer(p) && hostile(player, p)) continue;
            // bestD tightens only on an accepted candidate, so a closer unarmed player does not
            // hide a farther armed one.
            if (p.isBlocking() || weapon(p.getMainHandItem()) || weapon(p.getOffhandItem())) {
                best = p; bestD = d;
            }
        }
        return best;
    }

    /** Whether the caster hit, or was hit by, this player within the last 200 ticks. */
    private static boolean hostile(ServerPlayer player, Player p) {
        // Because && binds tighter than ||, each side pairs a mob with its own timestamp.
        return player.getLastHurtMob() == p
                && player.tickCount - player.getLastHurtMobTimestamp() < 200
                || player.getLastHurtByMob() == p
                && player.tickCount - player.getLastHurtByMobTimestamp() < 200;
    }

    /** A sword, axe, trident, mace, Storm weapon or shield. */
    private static boolean weapon(ItemStack s) {
        return s.getItem() instanceof SwordItem
                || s.getItem() instanceof AxeItem
                || s.getItem() instanceof TridentItem
                || s.getItem() instanceof MaceItem
                || s.getItem() instanceof StormbreakerItem
                || s.getItem() instanceof ShieldItem;
    }

}
