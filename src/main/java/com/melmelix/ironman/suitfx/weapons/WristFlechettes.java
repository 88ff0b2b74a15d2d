package com.melmelix.ironman.suitfx.weapons;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.design.Attachment;
import com.melmelix.ironman.design.Side;
import com.melmelix.ironman.fab.SuitRuntime;
import com.melmelix.ironman.suitfx.AbilityBattery;
import com.melmelix.ironman.suitfx.hud.HaloTargeting;
import com.melmelix.registry.ModSounds;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The wrist flechettes: a press opens a ring of eight muzzles on one wrist and a timed
 * volley of {@link FlechetteEntity} rounds leaves it, one per beat, toward the target
 * (or aim point) taken at launch.
 */
public final class WristFlechettes {

    /**
     * Static state only; no instances.
     */
    private WristFlechettes() {
    }

    /**
     * Rounds in the ring.
     */
    public static final int FLAPS = 8;

    /**
     * Read elsewhere for the ring animation; the volley timing here uses shotAt and SPACING.
     */
    public static final int FLAP_TICKS = 4;

    /**
     * Ticks between rounds per tier.
     */
    public static final int[] SPACING = {0, 2, 1};

    public static final float[] DAMAGE = {0.0F, 12.0F, 16.0F};

    public static final float[] SPLASH = {0.0F, 3.0F, 4.0F};

    /**
     * How far the launcher looks for a target or aim point.
     */
    public static final double RANGE = 48.0;

    public static final double RING_R = 0.15;

    public static final double FLAP_LEN = 0.075;

    public static final float OPEN_ANGLE = 1.15F;

    /**
     * Ticks the ring stays out after the last round.
     */
    private static final int LINGER = 8;

    /**
     * A running volley. Once started it runs on the tick clock regardless of the key.
     */
    private static final class Volley {
        int left;
        int next;
        int tier;
        int arm;
        int targetId = -1;
        int until;
        Vec3 aimAt;
    }

    /**
     * Volleys are keyed per player and live until tick() removes them or forget() is called.
     */
    private static final Map<UUID, Volley> VOLLEYS = new HashMap<>();

    /**
     * Players whose next alternating volley comes from the left.
     */
    private static final Set<UUID> RIGHT_NEXT = new HashSet<>();

    static void register() {
        ServerAbilities.register(GemAbility.SUIT_FLECHETTES, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                return WristFlechettes.fire(player);
            }

            @Override
            public int state(ServerPlayer player) {
                return WristFlechettes.out(player) ? 1 : 0;
            }
        });
    }

    /**
     * Whether a volley is running, including its linger.
     */
    public static boolean out(Player player) {
        Volley v = VOLLEYS.get(player.getUUID());
        // Tick counts are only known on the server, so a client-side Player always reads false
        // here.
        return v != null && player instanceof ServerPlayer sp && sp.server.getTickCount() < v.until;
    }

    /**
     * This volley's arm: 1 = right, -1 = left.
     */
    public static int arm(Player player) {
        Volley v = VOLLEYS.get(player.getUUID());
        return v == null ? 1 : v.arm;
    }

    /**
     * The running volley's tier, 0 when none.
     */
    public static int tier(Player player) {
        Volley v = VOLLEYS.get(player.getUUID());
        return v == null ? 0 : v.tier;
    }

    /**
     * The ring's centre on the given arm.
     */
    public static Vec3 ringCentre(Player p, float partial, int side) {
        return SuitWeapons.armPoint(p, partial, side, 0, 6, 0);
    }

    /**
     * Muzzle {@code i}'s angle around the ring.
     */
    public static double angle(int i) {
        // The extra eighth of pi rotates the ring half a muzzle step off the arm's axes.
        return Math.PI * 2 * i / FLAPS + Math.PI * 0.125;
    }

    /**
     * Muzzle {@code i}'s position on the given arm.
     */
    public static Vec3 muzzle(Player p, float partial, int side, int i) {
        double a = angle(i);
        double r = 4.000000095367431;
        return SuitWeapons.armPoint(p, partial, side, Math.cos(a) * r, 6.9, Math.sin(a) * r);
    }

    /**
     * The tick, counted from launch, at which the {@code i}-th round leaves for {@code tier}.
     */
    public static int shotAt(int i, int tier) {
        // The first round leaves nine ticks after launch. Tier 1 fires its last round at 9+7*2=23
        // and tier 2 at 9+7=16. Tiers outside 1..2 are clamped so the lookup stays in bounds.
        return 9 + i * SPACING[Mth.clamp(tier, 1, 2)];
    }

    /**
     * Opens a volley if the weapon is armed, idle and affordable. Always returns false.
     */
    private static boolean fire(ServerPlayer player) {
        // Returns false so the key never counts as a consumed press.
        int tier = SuitWeapons.armed(player, Attachment.WRIST_FLECHETTES);
        if (tier <= 0) {
            if (WeaponGate.iced(player)) {
                SuitWeapons.tell(player, "message.melmelix.suit_weapons.iced", ChatFormatting.AQUA);
            }
            return false;
        }
        // Only one volley runs at a time; pressing again during a volley or its linger does
        // nothing.
        if (VOLLEYS.containsKey(player.getUUID())) {
            return false;
        }
        // Caps the tier before pricing and storing it, so the SPACING, DAMAGE and SPLASH lookups
        // stay within their three entries.
        tier = Math.min(2, tier);
        if (!AbilityBattery.tryUse(player, AbilityBattery.scaled(player, 26.0f, tier))) {
            return false;
        }
        Volley v = new Volley();
        v.tier = tier;
        v.left = FLAPS;
        v.next = shotAt(0, tier);
        // For example, tier 1 started at tick 100 ends at 100+23+8=131.
        v.until = player.server.getTickCount() + shotAt(FLAPS - 1, tier) + LINGER;
        // A one-sided fit fires from its side; otherwise volleys alternate arms.
        Side side = SuitRuntime.side(player, Attachment.WRIST_FLECHETTES.id());
        if (side == null || side == Side.BOTH) {
            // An absent entry means this volley fires right; the set entry is then toggled so the
            // next one fires left.
            boolean right = !RIGHT_NEXT.contains(player.getUUID());
            v.arm = right ? 1 : -1;
            if (right) {
                RIGHT_NEXT.add(player.getUUID());
            } else {
                RIGHT_NEXT.remove(player.getUUID());
            }
        } else {
            v.arm = side == Side.RIGHT ? 1 : -1;
        }
        // Target and aim point are taken once, at launch.
        LivingEntity target = SuitWeapons.aimedAt(player, RANGE);
        // Stores the entity id rather than the entity, so a target that dies or unloads is simply
        // dropped when each round is fired.
        v.targetId = target == null ? -1 : target.getId();
        v.aimAt = SuitWeapons.aim(player, RANGE);
        VOLLEYS.put(player.getUUID(), v);
        Vec3 at = ringCentre(player, 1.0F, v.arm);
        player.serverLevel().playSound(null, at.x, at.y, at.z, ModSounds.SUIT_FLECHETTE_RING.get(), SoundSource.PLAYERS, 0.7F, 1.0F);
        return false;
    }

    /**
     * Looses one round each {@link #SPACING} ticks until the ring is empty, then drops the
     * volley once its linger ends.
     */
    static void tick(ServerPlayer player) {
        Volley v = VOLLEYS.get(player.getUUID());
        if (v == null) {
            return;
        }
        int now = player.server.getTickCount();
        // next counts down to the first round and is then reset to the tier's spacing between
        // rounds.
        if (v.left > 0 && --v.next <= 0) {
            v.next = SPACING[v.tier];
            // Rounds leave muzzles 0 to 7 in order.
            int i = FLAPS - v.left; // the muzzle this round leaves from
            v.left--;
            // Stop the volley if the weapon is no longer armed.
            if (SuitWeapons.armed(player, Attachment.WRIST_FLECHETTES) <= 0) {
                // Empties the ring but keeps the volley until its linger time, so the ring still
                // closes on schedule.
                v.left = 0;
            } else {
                shoot(player, v, i);
            }
        }
        if (v.left <= 0 && now >= v.until) {
            VOLLEYS.remove(player.getUUID());
        }
    }

    /**
     * Looses one round from muzzle {@code i}.
     */
    private static void shoot(ServerPlayer player, Volley v, int i) {
        ServerLevel level = player.serverLevel();
        LivingEntity target = v.targetId < 0 ? null
                : level.getEntity(v.targetId) instanceof LivingEntity l && l.isAlive() ? l : null;
        Vec3 from = muzzle(player, 1.0F, v.arm, i);
        Vec3 aim = target == null ? v.aimAt
                : target == SuitWeapons.lockedTarget(player)
                ? HaloTargeting.intercept(from, 1.7, target)
                : target.getBoundingBox().getCenter();
        // Aim at the locked target's intercept point, another target's centre, or the stored aim point.
        Vec3 dir = aim.subtract(from);
        // When the aim point is within half a block of the muzzle, the direction would be near
        // zero, so the look vector is used instead.
        if (dir.lengthSqr() < 0.25) {
            dir = player.getLookAngle();
        }
        // Push each round outward along its muzzle's direction around the ring.
        Vec3 out = SuitWeapons.armDir(player, 1.0F, v.arm,
                Math.cos(angle(i)), 0, Math.sin(angle(i))).scale(0.12);
        FlechetteEntity round = FlechetteEntity.create(level, player,
                from, dir.normalize().add(out), v.tier, target);
        level.addFreshEntity(round);

        level.playSound(null, from.x, from.y, from.z, ModSounds.SUIT_FLECHETTE_FIRE.get(), SoundSource.PLAYERS,
                0.55F, 0.9F + i * 0.03F + player.getRandom().nextFloat() * 0.06F);
    }

    /** Drops a player's volley and arm alternation. */
    static void forget(UUID id) {
        // Clears both maps so a departing player leaves no state behind.
        VOLLEYS.remove(id);
        RIGHT_NEXT.remove(id);
    }
}
