package com.melmelix.gamma.moves;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gamma.BruteSockets;
import com.melmelix.gamma.GammaActions;
import com.melmelix.gamma.GammaForm;
import com.melmelix.gamma.client.BruteAction;
import com.melmelix.gamma.mastery.GammaMastery;
import com.melmelix.gamma.mastery.GammaUnlock;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.kolkata.LabSounds;
import com.melmelix.storm.StormArts;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Vector3f;

/**
 * The GAMMA_APEX ability. Rage builds from damage taken and dealt while in
 * Gamma form; once full, pressing the ability plays a transform animation
 * that grows the caster into Apex form for {@link #DURATION} ticks. Ending
 * early shortens the cooldown in proportion to the Apex time used, floored
 * at {@link #EARLY_MIN_SHARE}.
 */
@EventBusSubscriber(modid = "melmelix")
public final class ApexPredator {
    // ---- rage ----
    public static final float MAX = 100f;
    /** Rage gained per point of damage dealt (per blow, after the cap). */
    public static final float DEALT = 0.3f;
    /** Rage gained per point of damage taken. */
    public static final float TAKEN = 0.5f;
    public static final float EBB = 0.05f; // rage lost per tick out of combat
    /** Per-blow cap on the damage that counts toward dealt rage. */
    public static final float DEALT_CAP = 50f;
    public static final int CALM_TICKS = 300; // ticks since last damage before the ebb starts

    // ---- apex form ----
    public static final int DURATION = 1800; // Apex length in ticks
    static final double BURST_RADIUS = 22.0;
    /** Fissures carved outward from the burst origin. */
    static final int FISSURES = 5;
    static final double FISSURE_DEEP = 40.0;
    static final double FISSURE_START = 6.0;
    static final double FISSURE_SPEED = 1.6;
    /** Tint shared by the transform's shockwave, flashes and the burst. */
    static final int CRACK_RGB = 0x7CFF2A;
    /** Cooldown returned for creative players. */
    public static final int CREATIVE_COOLDOWN = 0;
    /** Minimum share of the full cooldown paid when ending Apex early. */
    public static final float EARLY_MIN_SHARE = 0.25f;

    /** Per-player rage and Apex state, plus the last values synced to the client. */
    private static final class Rage {
        float rage;
        /**
         * -1 never equals a real rage value, so the first sync check always fires.
         */
        float sent = -1.0F;
        /**
         * Compared with the player's tickCount, so it only makes sense within one session; logout
         * drops the entry.
         */
        int lastFight;
        int apexLeft;
        /**
         * -1 so the first Apex-time comparison always differs and triggers a sync.
         */
        int sentLeft = -1;
    }

    private static final Map<UUID, Rage> RAGE = new HashMap<>();

    private ApexPredator() {}

    static void register() {
        ServerAbilities.register(GemAbility.GAMMA_APEX, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                return ApexPredator.press(player);
            }

            // Active while transforming or while Apex time remains.
            @Override
            public int state(ServerPlayer player) {
                Rage r = ApexPredator.RAGE.get(player.getUUID());
                return (GammaMoves.running(player) instanceof Transform
                        || r != null && r.apexLeft > 0) ? 1 : 0;
            }
        });
    }

    /** Rage as a fraction of {@link #MAX}. */
    public static float rage(Player p) {
        Rage r = RAGE.get(p.getUUID());
        return r == null ? 0f : r.rage / MAX;
    }

    private static boolean press(ServerPlayer p) {
        Rage r = RAGE.computeIfAbsent(p.getUUID(), k -> new Rage());
        // Requiring both the timer and the form keeps a press during the transform, before the
        // burst, from being read as an end request.
        if (r.apexLeft > 0 && GammaForm.isApex(p)) {
            // In Apex: sneak + press ends it early, otherwise show a hint.
            if (p.isShiftKeyDown() && !(GammaMoves.running(p) instanceof Transform)) {
                endApex(p, r, true);
            } else {
                p.displayClientMessage(Component.translatable("message.melmelix.gamma.apex_end_hint")
                        .withStyle(ChatFormatting.DARK_GREEN), true);
            }
            // Returning false reports the press as not used.
            return false;
        }
        // GammaMoves.free gates the start, so a new transform cannot begin while another move is
        // running.
        if (!GammaForm.isApex(p) && r.apexLeft <= 0 && GammaMoves.free(p)) {
            // Creative players may transform with any amount of rage.
            if (r.rage < MAX && !p.isCreative()) {
                p.displayClientMessage(Component.translatable("message.melmelix.gamma.rage_low")
                        .withStyle(ChatFormatting.DARK_GREEN), true);
                return false;
            }
            // This is an early room check. burst checks again through setApex, because space can
            // close up during the transform.
            if (!GammaForm.roomFor(p, 4.8F)) {
                p.displayClientMessage(Component.translatable("message.melmelix.gamma.apex_no_room")
                        .withStyle(ChatFormatting.RED), true);
                return false;
            }
            GammaMoves.start(p, new Transform());
            return true;
        }
        return false;
    }

    /**
     * The transform animation: the caster is rooted while heartbeats quicken,
     * the growth burst fires at tick 52 and the roar at tick 62. {@code grown}
     * records whether the burst ran, so an interrupted transform refunds the
     * cooldown only if it never did.
     */
    static final class Transform implements GammaMoves.Move {
        /**
         * The animation length comes from the client action table, so server timing ends together
         * with the animation.
         */
        static final int TRANSFORM_TICKS = Math.round(BruteSockets.TICKS[BruteAction.APEX_TRANSFORM.ordinal()]);

        float progress;
        int nextBeat = 1;
        boolean grown;

        @Override
        public GemAbility ability() {
            return GemAbility.GAMMA_APEX;
        }

        @Override
        public boolean tick(ServerPlayer p) {
            ServerLevel level = p.serverLevel();
            // progress starts at 0, so this branch runs only on the first tick.
            if (progress == 0f) {
                GammaActions.play(p, BruteAction.APEX_TRANSFORM, 1f);
                GammaMoves.sound(level, p.position(), SoundEvents.WARDEN_HEARTBEAT, 2.0F, 0.45F);
                GammaMoves.sound(level, p.position(), SoundEvents.RAVAGER_HURT, 1.5F, 0.4F);
            }
            float before = progress;
            float now = ++progress;
            GammaMoves.root(p, 1.0);
            // Horizontal motion is zeroed and upward motion is cancelled, while falling is still
            // allowed.
            p.setDeltaMovement(0.0, Math.min(0.0, p.getDeltaMovement().y), 0.0);
            GammaMoves.hang(p, 0.06);
            Vec3 chest = GammaMoves.front(p, 0.3, 2.8);
            float size = GammaMoves.size(p);

            // Heartbeats quicken and the shake grows as the burst approaches.
            if (now < 52f && now >= nextBeat) {
                float k = now / 52f;
                GammaMoves.sound(level, p.position(), SoundEvents.WARDEN_HEARTBEAT, 1.4f + 1.2f * k, 0.45f + 0.5f * k);
                GammaMoves.shake(level, p.position(), 20.0, 4, 0.1F + 0.3F * k, p, 0.08F + 0.25F * k);
                // The gap between beats shrinks from 14 ticks at the start to a floor of 3. For
                // example, at tick 26 (k 0.5) the next beat comes 9 ticks later.
                nextBeat = Math.round(now) + Math.max(3, Math.round(14f - 11f * k));
            }
            if (GammaMoves.crossed(before, now, 12f)) {
                GammaMoves.sound(level, p.position(), SoundEvents.RAVAGER_STUNNED, 1.6F, 0.4F);
                GammaMoves.sound(level, p.position(), LabSounds.RUMBLE.get(), 2.0F, 0.6F);
                Shockwave.start(new Shockwave.Wave(level, p, p.position(), null, 180.0, 5.0 * size, 0.6, 0.0F, 0.3, 0.1,
                        0, 1.0), CRACK_RGB);
            }
            if (GammaMoves.crossed(before, now, 24f)) {
                GammaMoves.sound(level, chest, SoundEvents.BEACON_ACTIVATE, 2.0F, 0.5F);
                GammaMoves.sound(level, chest, SoundEvents.AMETHYST_BLOCK_RESONATE, 2.0F, 0.5F);
                GammaMoves.sound(level, chest, SoundEvents.GLASS_BREAK, 1.5F, 0.5F);
                GammaMoves.flash(level, chest, 16.0, CRACK_RGB, 3);
            }
            // Rage leaking off the body, ramping up toward the burst.
            if (now >= 24f && now < 82f) {
                ApexPredator.leak(p, level, size, (now - 24f) / 28f);
            }
            // grown stops a second burst if the crossing check were ever met twice.
            if (!grown && GammaMoves.crossed(before, now, 52f)) {
                grown = true;
                ApexPredator.burst(p, level);
            }
            if (GammaMoves.crossed(before, now, 62f)) {
                ApexPredator.roar(p, level);
            }
            // The move ends once progress reaches the animation length.
            return now >= TRANSFORM_TICKS;
        }

        @Override
        public void end(ServerPlayer p, boolean interrupted) {
            GammaMoves.root(p, 0.0);
            if (GammaActions.current(p) == BruteAction.APEX_TRANSFORM) {
                GammaActions.stop(p);
            }
            // Interrupted before the burst: the press is refunded.
            if (interrupted && !grown) {
                ServerAbilities.clearCooldown(p, GemAbility.GAMMA_APEX);
            }
        }
    }

    /**
     * One tick of green dust, totem sparks and electric sparks rising around
     * the caster, scaled by {@code size} and intensifying with {@code k}
     * (clamped to 0..1).
     */
    private static void leak(ServerPlayer p, ServerLevel level, float size, float k) {
        k = Mth.clamp(k, 0f, 1f);
        // The particle count runs from 2 at k 0 up to 12 at k 1.
        int n = 2 + Math.round(10f * k);
        var green = new DustParticleOptions(new Vector3f(0.5f, 1f, 0.2f), 1f + 1.2f * k);
        for (int i = 0; i < n; i++) {
            double h = level.random.nextDouble() * 4.0 * size;
            double a = level.random.nextDouble() * Mth.TWO_PI;
            // Tighter to the body low down, wider above.
            double rad = (0.6 + 0.5 * level.random.nextDouble()) * size * (h > 1.6 * size ? 1.0 : 0.6);
            var at = p.position().add(Math.cos(a) * rad, h, Math.sin(a) * rad);
            var out = new Vec3(Math.cos(a), 0.15, Math.sin(a)).scale(0.08 + 0.2 * k);
            level.sendParticles(green, at.x, at.y, at.z, 1, 0.05, 0.05, 0.05, 0);
            if (i % 3 == 0) {
                // Count 0 makes the offsets a velocity, so the sparks stream outward.
                level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, at.x, at.y, at.z, 0, out.x, out.y, out.z, 1);
            }
            if (i % 4 == 0) {
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 1, 0.1, 0.1, 0.1, 0.15);
            }
        }
        if (level.random.nextFloat() < 0.15f + 0.3f * k) {
            GammaMoves.sound(level, p.position().add(0.0, 2.0 * size, 0.0), SoundEvents.AMETHYST_BLOCK_CHIME, 1f,
                    0.5f + level.random.nextFloat() * 0.3f);
        }
    }

    /**
     * The growth burst. If the caster has no room to grow, the cooldown is
     * refunded and nothing else happens; otherwise rage is spent, Apex time
     * starts, and the burst sends a damaging shockwave, a crater and
     * {@link #FISSURES} fissures.
     */
    private static void burst(ServerPlayer p, ServerLevel level) {
        Rage r = RAGE.computeIfAbsent(p.getUUID(), k -> new Rage());
        // If setApex fails, no rage is spent and no timer starts, so the player can retry right
        // away.
        if (!GammaForm.setApex(p, true)) {
            GammaMoves.sound(level, p.position(), SoundEvents.FIRE_EXTINGUISH, 1.5F, 0.5F);
            ServerAbilities.clearCooldown(p, GemAbility.GAMMA_APEX);
            p.displayClientMessage(Component.translatable("message.melmelix.gamma.apex_no_room")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        r.rage = 0f;
        r.apexLeft = DURATION;
        // The cooldown starts when Apex ends (see endApex).
        ServerAbilities.clearCooldown(p, GemAbility.GAMMA_APEX);
        Vec3 c = p.position().add(0, 2.8 * GammaMoves.size(p), 0);
        MovesNet.burst(p, GammaMoves.size(p));
        level.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 3, 0.3, 0.3, 0.3, 0.0);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, c.x, c.y, c.z, 2, 0.5, 0.5, 0.5, 0.0);
        var green = new DustParticleOptions(new Vector3f(0.45f, 1f, 0.15f), 3f);
        int sparks = 160;
        for (int i = 0; i < sparks; i++) {
            // Uniformly distributed direction on the unit sphere.
            double u = level.random.nextDouble() * 2 - 1;
            double a = level.random.nextDouble() * Mth.TWO_PI;
            double s = Math.sqrt(1 - u * u);
            var dir = new Vec3(s * Math.cos(a), u, s * Math.sin(a));
            level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, c.x, c.y, c.z, 0, dir.x * 1.4, dir.y * 1.4, dir.z * 1.4, 1.0);
            if (i % 2 == 0) {
                level.sendParticles(green, c.x + dir.x * 1.5, c.y + dir.y * 1.5, c.z + dir.z * 1.5, 1, 0.2, 0.2, 0.2, 0);
            }
            if (i % 4 == 0) {
                level.sendParticles(ParticleTypes.END_ROD, c.x, c.y, c.z, 0, dir.x * 0.9, dir.y * 0.9, dir.z * 0.9, 1.0);
            }
        }
        Shockwave.start(new Shockwave.Wave(level, p, p.position(), null,
                180.0, BURST_RADIUS, 1.6, GammaMoves.damage(p, 60f),
                4.0, 1.5, 2, 8.0).breaking(3.0f, 200), CRACK_RGB);
        BlockPos genesis = Shockwave.ground(level, p.getX(), p.getY(), p.getZ());
        if (genesis != null) {
            Ruin.crater(level, p, new Vec3(p.getX(), genesis.getY() + 1.0, p.getZ()), 7.0, 3.5, 6.0, 40, 1.1, null);
        }
        // Fissures fan out at equal angles from a random start, each jittered slightly.
        var ground = p.position();
        double spin = level.random.nextDouble() * Mth.TWO_PI;
        for (int i = 0; i < FISSURES; i++) {
            // Example: with 5 fissures the base angles are 72 degrees apart, and each one moves by
            // up to ±0.25 rad.
            double a = spin + (Mth.TWO_PI * i / FISSURES) + (level.random.nextDouble() - 0.5) * 0.5;
            var dir = new Vec3(Math.cos(a), 0, Math.sin(a));
            // The length varies within ±10% of 110 blocks, so it falls between 99 and 121.
            double len = 110.0 * (0.90 + 0.20 * level.random.nextDouble());
            double deep = FISSURE_DEEP;

            GammaThunderclap.carve(p, level, ground, dir,
                1.6, 6.0, len, deep, 3.0, 6.5, true);
        }
        GammaMoves.sound(level, c, SoundEvents.GENERIC_EXPLODE, 4.0F, 0.5F);
        GammaMoves.sound(level, c, SoundEvents.BEACON_POWER_SELECT, 3.0F, 0.5F);
        GammaMoves.sound(level, c, SoundEvents.TOTEM_USE, 2.0F, 0.6F);
        GammaMoves.sound(level, c, SoundEvents.WARDEN_SONIC_BOOM, 3.0F, 0.5F);
        GammaMoves.sound(level, c, SoundEvents.LIGHTNING_BOLT_THUNDER, 3.0F, 0.5F);
        GammaMoves.flash(level, c, 64.0, CRACK_RGB, 10);
        GammaMoves.shake(level, c, 64.0, 24, 1.3f, p, 0.7f);
    }

    /**
     * The roar after the burst: layered roars, a line of sonic booms along
     * the facing, a non-damaging shockwave, and Slowness III plus Weakness II
     * on nearby hittable non-boss mobs.
     */
    private static void roar(ServerPlayer p, ServerLevel level) {
        Vec3 c = p.getEyePosition();
        GammaMoves.sound(level, c, LabSounds.ROAR.get(), 5.0F, 0.8F);
        GammaMoves.sound(level, c, SoundEvents.RAVAGER_ROAR, 4.0F, 0.45F);
        GammaMoves.sound(level, c, SoundEvents.WARDEN_ROAR, 4.0F, 0.6F);
        GammaMoves.sound(level, c, SoundEvents.ENDER_DRAGON_GROWL, 3.0F, 0.55F);
        GammaMoves.shake(level, c, 80.0, 40, 1.0F, p, 0.5F);
        Vec3 face = GammaMoves.facing(p);
        for (int i = 1; i <= 10; i++) {
            Vec3 at = c.add(face.scale(i * 1.4 * GammaMoves.size(p)));
            level.sendParticles(ParticleTypes.SONIC_BOOM, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        }
        Shockwave.start(new Shockwave.Wave(level, p, p.position(), null,
                180.0, 20.0, 1.8, 0.0F, 1.2, 0.3, 1, 3.0),
                0xC8FF3C);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(20.0))) {
            if (e instanceof Mob && GammaMoves.hittable(p, e) && !StormArts.boss(e)) {
                e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 2), p);
                e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 160, 1), p);
            }
        }
    }

    /**
     * Ends Apex, by expiry or early, and starts the cooldown from
     * {@link #cooldownFor} using the Apex time left.
     */
    private static void endApex(ServerPlayer p, Rage r, boolean early) {
        // The value is clamped so a negative timer counts as a fully used Apex.
        int left = Math.max(0, r.apexLeft);
        r.apexLeft = 0;
        GammaForm.setApex(p, false);
        ServerAbilities.startCooldown(p, GemAbility.GAMMA_APEX, cooldownFor(p, left, early));
        GammaMoves.sound(p.serverLevel(), p.position(), SoundEvents.RAVAGER_STUNNED, 1.5F, 0.5F);
        if (early) {
            GammaMoves.sound(p.serverLevel(), p.position(), SoundEvents.BEACON_DEACTIVATE, 1.5F, 0.6F);
            p.displayClientMessage(Component.translatable("message.melmelix.gamma.apex_ended")
                    .withStyle(ChatFormatting.GREEN), true);
        }
        p.serverLevel().sendParticles(ParticleTypes.CLOUD, p.getX(), p.getY() + 3, p.getZ(), 40, 1.5, 2.0, 1.5, 0.05);
        // Rage was zeroed at the burst, so this sends the post-Apex state. Setting sentLeft to 0
        // keeps the tick sync from resending it.
        MovesNet.rage(p, r.rage / MAX, 0, DURATION);
        r.sentLeft = 0;
    }

    /**
     * Cooldown after Apex ends. Creative players get
     * {@link #CREATIVE_COOLDOWN}; a full run pays the full cooldown; an early
     * end pays the share of Apex time used, at least {@link #EARLY_MIN_SHARE}
     * and never below 1 tick.
     */
    static int cooldownFor(ServerPlayer p, int apexLeftTicks, boolean early) {
        if (p.isCreative()) {
            return CREATIVE_COOLDOWN;
        }
        int full = GemAbility.GAMMA_APEX.cooldownTicks();
        if (!early) {
            return full;
        }
        // Fraction of Apex used: 1 minus the share of DURATION still left, clamped to 0..1, so a
        // negative or oversized tick count cannot push the share outside that range.
        float used = 1f - Mth.clamp(apexLeftTicks / (float) DURATION, 0f, 1f);
        // Worked example with a full cooldown of 2400: ending with 1350 of 1800 ticks left uses
        // 0.25 and pays 600; ending with 1700 left uses about 0.06, is floored to 0.25 and still
        // pays 600; ending with 450 left uses 0.75 and pays 1800. The outer max keeps a tiny full
        // cooldown from rounding to 0.
        return Math.max(1, Math.round(full * Math.max(EARLY_MIN_SHARE, used)));
    }

    // ---- rage build ----

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        float amount = event.getNewDamage();
        if (amount <= 0) {
            return;
        }
        // Damage taken.
        if (event.getEntity() instanceof ServerPlayer hurt && builds(hurt)) {
            // Example: taking 20 damage gives 10 rage, so 200 damage taken fills the bar from
            // empty.
            add(hurt, amount * TAKEN);
        }
        // Damage dealt, capped per blow; self-damage does not count.
        Entity by = event.getSource().getEntity();
        // The hurt player and the dealer are checked separately, so a player fighting another
        // Gamma player builds rage on both sides of the same hit.
        if (by instanceof ServerPlayer dealer && dealer != event.getEntity() && builds(dealer)) {
            // Example: a 120-damage blow counts as 50, giving 15 rage; a 10-damage blow gives 3.
            add(dealer, Math.min(amount, DEALT_CAP) * DEALT);
        }
    }

    /** Rage builds only in Gamma form, outside Apex and the transform, with the APEX unlock. */
    private static boolean builds(ServerPlayer p) {
        return GammaForm.active(p)
                && !GammaForm.isApex(p)
                && GammaMastery.unlocked(p, GammaUnlock.APEX)
                && !(GammaMoves.running(p) instanceof Transform);
    }

    private static void add(ServerPlayer p, float amount) {
        // Rage is kept in a plain HashMap, and it is only touched from server-side events and
        // ticks.
        Rage r = RAGE.computeIfAbsent(p.getUUID(), k -> new Rage());
        if (r.apexLeft > 0) {
            return; // no rage accrues while Apex is running
        }
        // The full-rage cue plays once, on the blow that crosses MAX, and not on later hits while
        // already full.
        boolean wasFull = r.rage >= MAX;
        r.rage = Math.min(MAX, r.rage + amount);
        // Any rage-building hit, taken or dealt, resets the calm timer, even when rage is already
        // capped.
        r.lastFight = p.tickCount;
        if (!wasFull && r.rage >= MAX) {
            GammaMoves.sound(p.serverLevel(), p.position(), SoundEvents.WARDEN_HEARTBEAT, 1.5F, 0.6F);
            p.displayClientMessage(Component.translatable("message.melmelix.gamma.rage_full")
                    .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD), true);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // Creative players in Gamma form have no Apex cooldown, except during the transform.
        if (p.isCreative() && p.tickCount % 5 == 0 && GammaForm.active(p)
                && !(GammaMoves.running(p) instanceof Transform)) {
            ServerAbilities.clearCooldown(p, GemAbility.GAMMA_APEX);
        }
        // Players who have never pressed or built rage have no entry, so there is nothing to tick
        // for them.
        Rage r = RAGE.get(p.getUUID());
        if (r == null) {
            return;
        }
        if (!GammaForm.active(p)) {
            // Left Gamma form: any running Apex goes on full cooldown and the state is dropped.
            if (r.apexLeft > 0) {
                ServerAbilities.startCooldown(p, GemAbility.GAMMA_APEX,
                    cooldownFor(p, r.apexLeft, false));
            }
            // The state is dropped, so rage built up in Gamma form does not carry over to the next
            // entry.
            RAGE.remove(p.getUUID());
            // Clears the client's rage and Apex display so it does not keep showing stale values.
            MovesNet.rage(p, 0f, 0, 0);
            return;
        }
        if (r.apexLeft > 0) {
            // The transform is exempted because Apex form is only set at the burst tick, while the
            // timer may already be running from an earlier state.
            if (!GammaForm.isApex(p) && !(GammaMoves.running(p) instanceof Transform)) {
                // Apex form was lost elsewhere: stop the timer and start the cooldown.
                int left = r.apexLeft;
                r.apexLeft = 0;
                ServerAbilities.startCooldown(p, GemAbility.GAMMA_APEX, cooldownFor(p, left, false));
            } else if (--r.apexLeft <= 0) {
                endApex(p, r, false);
            } else if (r.apexLeft % 20 == 0) {
                Vec3 c = p.position().add(0, 3.0 * GammaMoves.size(p), 0);
                p.serverLevel().sendParticles(ParticleTypes.TOTEM_OF_UNDYING, c.x, c.y, c.z, 3, 1.0, 1.5, 1.0, 0.05);
            }
        } else if (r.rage > 0 && p.tickCount - r.lastFight > CALM_TICKS) {
            // Rage ebbs out of combat.
            r.rage = Math.max(0, r.rage - EBB);
        }
        // Sync to the client only on a meaningful change.
        if (Math.abs(r.rage - r.sent) >= 1f || (r.rage >= MAX) != (r.sent >= MAX)
                || (r.rage == 0 && r.sent != 0) || (r.apexLeft / 20) != (r.sentLeft / 20)
                || (r.apexLeft == 0) != (r.sentLeft == 0)) {
            r.sent = r.rage;
            r.sentLeft = r.apexLeft;
            MovesNet.rage(p, r.rage / MAX, r.apexLeft, DURATION);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removing the entry on logout also drops any running Apex without starting a cooldown.
        RAGE.remove(event.getEntity().getUUID());
    }
}
