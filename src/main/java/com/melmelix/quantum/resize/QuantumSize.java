package com.melmelix.quantum.resize;

import com.melmelix.MelmeLixMod;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Shared quantum-scale machinery: one scale attribute modifier drives the
 * entity's size, and a second set of transient modifiers maps that size to
 * stats. Resizes ease toward their target and fade back to normal when
 * their time runs out.
 */
public final class QuantumSize {
    public static final float GROW = 2.5f;
    public static final float SHRINK = 0.35f;
    public static final int DISC_TICKS = 20 * 60;
    public static final float FLOOR = 0.0625f;
    public static final float CEIL = 16f;

    private static final ResourceLocation SIZE_ID =
            MelmeLixMod.id("quantum_size");
    private static final ResourceLocation STATS_ID =
            MelmeLixMod.id("quantum_size_stats");

    private static final double LN10 = Math.log(10);

    /**
     * @param now    current per-tick scale factor (approaches target)
     * @param target wanted factor
     * @param left   wanted ticks remaining (-1 infinite, 0 = fading out)
     * @param quick  use the faster ease
     */
    public record Fx(float now, float target, int left, boolean quick) {
        public static final Codec<Fx> CODEC = RecordCodecBuilder.create(i -> i.group(
                        Codec.FLOAT.fieldOf("now").forGetter(Fx::now),
                        Codec.FLOAT.fieldOf("target").forGetter(Fx::target),
                        Codec.INT.fieldOf("left").forGetter(Fx::left),
                        Codec.BOOL.optionalFieldOf("quick", false).forGetter(Fx::quick))
                .apply(i, Fx::new));

        public Fx(float now, float target, int left) {
            this(now, target, left, false);
        }
    }

    public static final Supplier<AttachmentType<Fx>> FX = Resize.ATTACHMENTS.register(
            "quantum_size",
            () -> AttachmentType.<Fx>builder(() -> new Fx(1f, 1f, 0))
                    .serialize(Fx.CODEC)
                    .build());

    private QuantumSize() {}

    static void register() {
        NeoForge.EVENT_BUS.addListener(QuantumSize::onTick);
    }

    /** Smoothly resize {@code e} to {@code factor}; revert to normal after {@code ticks} (<=0 = permanent). */
    public static void apply(LivingEntity e, float factor, int ticks) {
        if (e == null || e.level().isClientSide || !e.isAlive()) return;
        float f = clampFactor(factor);
        Fx was = e.getExistingData(FX.get()).orElse(null);
        float now = was == null ? 1f : was.now();
        e.setData(FX.get(), new Fx(
                now, f, Math.abs(f - 1f) < 1e-4f ? 0 : (ticks <= 0 ? -1 : ticks)));
    }

    /**
     * Like {@link #apply} but eased much faster. Does nothing when both the
     * current and wanted factor are normal.
     */
    public static void applyQuick(LivingEntity e, float factor, int ticks) {
        if (e == null || e.level().isClientSide || !e.isAlive()) return;
        float f = clampFactor(factor);
        Fx was = e.getExistingData(FX.get()).orElse(null);
        float now = was == null ? 1f : was.now();
        // No attachment is created when nothing would change.
        if (Math.abs(f - 1f) < 1e-4f && Math.abs(now - 1f) < 1e-4f) return;
        e.setData(FX.get(), new Fx(
                now, f,
                Math.abs(f - 1f) < 1e-4f ? 0 : (ticks <= 0 ? -1 : ticks),
                true));
    }

    /** Snap to {@code factor} immediately and keep it. */
    public static void set(LivingEntity e, float factor) {
        if (e == null || e.level().isClientSide) return;
        float f = clampFactor(factor);
        if (Math.abs(f - 1f) < 1e-4f) {
            e.removeData(FX.get());
            // Removing the modifier also re-runs stats, so the size-driven modifiers are cleared
            // too.
            setSize(e, 1f);
            return;
        }
        e.setData(FX.get(), new Fx(f, f, -1));
        setSize(e, f);
    }

    /** Fade back to normal, then drop the attachment. */
    public static void clear(LivingEntity e) {
        if (e == null || e.level().isClientSide || !e.hasData(FX.get())) return;
        Fx was = e.getData(FX.get());
        // The current size is kept while target becomes 1 with left 0, so onTick eases back and
        // then removes the data.
        e.setData(FX.get(), new Fx(was.now(), 1f, 0));
    }

    public static float scale(LivingEntity e) {
        return e == null ? 1f : e.getScale();
    }

    /** Current factor — the attachment on the server, the live modifier on the client. */
    public static float factor(LivingEntity e) {
        if (e == null) return 1f;
        if (!e.level().isClientSide) {
            return e.getExistingData(FX.get()).map(Fx::now).orElse(1f);
        }
        AttributeInstance a = e.getAttribute(Attributes.SCALE);
        AttributeModifier m = a == null ? null : a.getModifier(SIZE_ID);
        // The modifier stores f - 1 under ADD_MULTIPLIED_TOTAL, so 1 is added back to get the
        // factor.
        return m == null ? 1f : (float) (1.0 + m.amount());
    }

    /** Whether the entity's type is tagged as a boss. */
    public static boolean boss(LivingEntity e) {
        return e.getType().is(Tags.EntityTypes.BOSSES);
    }

    /**
     * Applies a disc hit that grows or shrinks {@code target}. If the target
     * is already resized the opposite way (by this effect or, for players,
     * by their own resize), that resize is undone instead. Returns false only
     * when the target cannot be affected at all.
     */
    public static boolean hit(LivingEntity target, boolean grow, Entity by) {
        if (target == null || !target.isAlive() || target.level().isClientSide
                || target.isSpectator()) return false;
        float mine = factor(target);
        // own is the player's separate Resize scale, not this effect.
        float own = target instanceof ServerPlayer sp ? Resize.scale(sp) : 1f;
        boolean undo = false;
        // A 0.001 band treats near-normal sizes as unresized, so rounding does not trigger an
        // undo.
        if (grow ? mine < 0.999f : mine > 1.001f) {
            clear(target);
            undo = true;
        }
        if (target instanceof ServerPlayer sp
                && (grow ? own < 0.999f : own > 1.001f)) {
            Resize.reset(sp);
            undo = true;
        }
        // An undo uses up the hit. No new resize is started on top of it.
        if (undo) return true;
        boolean boss = boss(target);
        float f = grow ? GROW : SHRINK;
        // Bosses get half the change in log scale, for half the time.
        if (boss) f = (float) Math.sqrt(f);
        apply(target, f, boss ? DISC_TICKS / 2 : DISC_TICKS);
        return true;
    }

    // ── shared scale→stats ─────────────────────────────────────────────
    // Shrunk players keep full strength; shrunk mobs outside the strength
    // rule hit softer. Grown entities get +60% damage per unit of scale
    // above 1.

    /** Who keeps their strength when shrunk: players only. */
    public static Predicate<LivingEntity> retainsStrength = p -> p instanceof Player;

    /** Lowest damage factor a shrunk mob falls to. */
    public static final double MOB_DAMAGE_FLOOR = 0.25;

    /**
     * Applies the scale→stats mapping from the entity's CURRENT scale as
     * transient modifiers: movement, jump, step, fall, damage, knockback
     * and, for players, interaction reach.
     */
    public static void stats(LivingEntity e) {
        double s = scale(e);
        boolean player = e instanceof Player;
        // k = log10(1/s), capped at 1.2. For s = 0.35, k is about 0.456, giving about +20.5%
        // movement. The cap is reached near s = 0.063, about FLOOR.
        double k = s < 1 ? Math.min(1.2, Math.log(1 / s) / LN10) : 0;
        double g = s > 1 ? s - 1 : 0;
        var M = AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL;
        var V = AttributeModifier.Operation.ADD_VALUE;
        mod(e, Attributes.MOVEMENT_SPEED, 0.45 * k, M);
        mod(e, Attributes.JUMP_STRENGTH,
                s < 1 ? (player ? 0.85 : 0.4) * k : Math.pow(s, 0.35) - 1, M);
        mod(e, Attributes.STEP_HEIGHT, g, M);
        if (s < 1) mod(e, Attributes.SAFE_FALL_DISTANCE, 9.0 * k, V);
        else mod(e, Attributes.SAFE_FALL_DISTANCE, g, M);
        // A shrunk entity takes s times normal fall damage. At s = 0.35 that is 35%.
        mod(e, Attributes.FALL_DAMAGE_MULTIPLIER, s < 1 ? s - 1 : 0, M);
        // Shrunk entities outside retainsStrength hit softer (see
        // shrunkMobDamage); everyone else gains damage only when grown.
        mod(e, Attributes.ATTACK_DAMAGE,
                s < 1 && !retainsStrength.test(e)
                        ? shrunkMobDamage(s) - 1
                        : 0.6 * g, M);
        mod(e, Attributes.ATTACK_KNOCKBACK, 0.6 * g, V);
        // Resistance is capped at 0.6, which is reached at g = 2.4, or s = 3.4.
        mod(e, Attributes.KNOCKBACK_RESISTANCE, Math.min(0.6, 0.25 * g), V);
        if (player) {
            double reach = Math.pow(s, 0.6) - 1;
            mod(e, Attributes.BLOCK_INTERACTION_RANGE, reach, M);
            mod(e, Attributes.ENTITY_INTERACTION_RANGE, reach, M);
        }
    }

    /**
     * Damage factor kept by a shrunk mob: s^0.75, floored at
     * {@link #MOB_DAMAGE_FLOOR}.
     */
    public static double shrunkMobDamage(double s) {
        // For s = 0.35 this is about 0.455. Below s of about 0.157 the 0.25 floor applies.
        // Negative s is treated as 0.
        return Math.max(MOB_DAMAGE_FLOOR, Math.pow(Math.max(0, s), 0.75));
    }

    private static void mod(LivingEntity e, Holder<Attribute> attr, double amount,
                            AttributeModifier.Operation op) {
        AttributeInstance a = e.getAttribute(attr);
        if (a == null) return;
        // A near-zero amount removes the modifier rather than keeping a no-op on the attribute.
        if (Math.abs(amount) < 1e-5) {
            a.removeModifier(STATS_ID);
            return;
        }
        AttributeModifier m = a.getModifier(STATS_ID);
        // The modifier is rewritten only when the operation or amount changed, because stats runs
        // on every size step.
        if (m == null || m.operation() != op
                || Math.abs(m.amount() - amount) > 1e-6) {
            a.addOrUpdateTransientModifier(new AttributeModifier(STATS_ID, amount, op));
        }
    }

    // ── easing ─────────────────────────────────────────────────────────

    private static void onTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity e)) return;
        if (e.level().isClientSide || !e.hasData(FX.get())) return;
        Fx fx = e.getData(FX.get());
        // Dead entities keep their attachment untouched, and no easing runs.
        if (!e.isAlive()) return;
        float target = fx.target();
        int left = fx.left();
        // Only positive counts tick down. When one hits 0 the target switches to normal and fades
        // out. -1 (permanent) and 0 (already fading) stay as they are.
        if (left > 0 && --left == 0) target = 1f;
        float now = fx.now();
        float next = fx.quick() ? approachQuick(now, target) : approach(now, target);
        // Never grow into blocks — hold until there is room.
        if (next > now && !room(e, now, next)) next = now;
        // Re-apply the stored scale if the modifier was removed elsewhere.
        boolean lost = sizeModifier(e) != now;
        if (next != now || lost) setSize(e, next);
        // The attachment is dropped only once both the size and the target are normal. A resize
        // still easing away from 1 is kept.
        if (Math.abs(next - 1f) < 1e-4f && Math.abs(target - 1f) < 1e-4f) {
            e.removeData(FX.get());
            setSize(e, 1f);
            return;
        }
        // The decremented left is written back, along with the quick flag.
        e.setData(FX.get(), new Fx(next, target, left, fx.quick()));
    }

    /** The live per-entity scale modifier (1 when absent). */
    private static float sizeModifier(LivingEntity e) {
        AttributeInstance a = e.getAttribute(Attributes.SCALE);
        AttributeModifier m = a == null ? null : a.getModifier(SIZE_ID);
        return m == null ? 1f : (float) (1.0 + m.amount());
    }

    private static void setSize(LivingEntity e, float f) {
        AttributeInstance a = e.getAttribute(Attributes.SCALE);
        if (a == null) return;
        if (Math.abs(f - 1f) < 1e-5f) {
            a.removeModifier(SIZE_ID);
        } else {
            a.addOrUpdateTransientModifier(new AttributeModifier(
                    SIZE_ID, f - 1.0,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        stats(e);
    }

    private static float approach(float now, float target) {
        if (Math.abs(now - target) < 1e-4f) return target;
        double a = Math.log(now), b = Math.log(target);
        double d = b - a;
        // The step is 12% of the remaining log distance, but at least 0.02, which is about 2% per
        // tick, so the ease ends in finite time. For 1 → 2.5, d is 0.916 and the step is 0.11, so
        // next is about 1.116.
        double step = Math.max(0.02, Math.abs(d) * 0.12);
        return (float) Math.exp(Math.abs(d) <= step ? b : a + Math.signum(d) * step);
    }

    /** Faster easing: same log-scale stepping as approach, with larger steps. */
    private static float approachQuick(float now, float target) {
        if (Math.abs(now - target) < 1e-4f) return target;
        double a = Math.log(now), b = Math.log(target);
        double d = b - a;
        // For 1 → 2.5, the step is 0.55 and next is about 1.73. About two ticks reach the target.
        double step = Math.max(0.35, Math.abs(d) * 0.6);
        return (float) Math.exp(Math.abs(d) <= step ? b : a + Math.signum(d) * step);
    }

    /**
     * Whether the bounding box scaled from {@code now} to {@code next},
     * kept on the same floor and centre, fits without collision. Deflated
     * slightly so touching a neighbouring block does not block growth.
     */
    private static boolean room(LivingEntity e, float now, float next) {
        AABB bb = e.getBoundingBox();
        // now is floored at 0.001 so the ratio never divides by zero.
        double k = next / Math.max(0.001, now);
        double hw = bb.getXsize() * k / 2, hd = bb.getZsize() * k / 2;
        double h = bb.getYsize() * k;
        AABB nb = new AABB(e.getX() - hw, bb.minY, e.getZ() - hd,
                e.getX() + hw, bb.minY + h, e.getZ() + hd).deflate(0.001);
        return e.level().noCollision(e, nb);
    }

    private static float clampFactor(float f) {
        // NaN would pass through max/min unchanged, so it is mapped to the normal size.
        if (Float.isNaN(f)) return 1f;
        return Math.max(FLOOR, Math.min(CEIL, f));
    }
}
