package com.melmelix.power;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.PlayerFx;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.hydra.SkullDragon;
import com.melmelix.ironman.suitfx.weapons.Repulsors;
import com.melmelix.time.TimeScale;
import com.melmelix.westview.VisionQuest;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.joml.Vector3f;

/**
 * The Power Stone beam and the Cosmi-Rod beam: held abilities that strike the aimed entity
 * or block out to {@link #RANGE} every few ticks. An unbound stone turns the Power Stone beam
 * cosmic, dealing a share of the target's max health that grows with {@link PowerUp} level.
 */
@EventBusSubscriber(modid = "melmelix")
public final class PowerBeam {

    /**
     * Shared by the stone and rod beams and passed to the boss and Vision quest hooks, so changing
     * it changes their reach too.
     */
    public static final double RANGE = 64.0;
    /**
     * Hits land once every 4 scaled ticks, so a held beam strikes up to five times per second at
     * normal speed.
     */
    private static final int HIT_EVERY = 4;

    /** Base damage of a direct beam hit. */
    private static final float DAMAGE = 100.0f;
    /** Share of the target's max health dealt by the cosmic beam, per power level. */
    private static final float[] SHARE = {0.10f, 0.20f, 0.35f, 0.50f, 0.70f, 0.90f, 1.0f};

    /**
     * Players holding the Power Stone beam; also drives the client fx flag and the beam state.
     */
    private static final Set<UUID> FIRING = new HashSet<>();
    /** Players holding the Cosmi-Rod beam. */
    private static final Set<UUID> ROD = new HashSet<>();

    private static final float BLAST = 3.5f;
    private static final float COSMIC_BLAST = 5.0f;
    private static final float SPLASH = 16.0f;
    private static final float BLAST_PER_LEVEL = 0.6f;
    private static final float TERRAIN_PER_LEVEL = 0.5f;

    private PowerBeam() {
    }

    public static void register() {
        ServerAbilities.register(GemAbility.POWER_BEAM, new AbilityHandler() {
            @Override
            public void hold(ServerPlayer player, boolean started) {
                if (started) {
                    FIRING.add(player.getUUID());
                    player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                            SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.2f, 1.8f);
                }
                // Fire on every hold update, not just the first.
                PowerBeam.fire(player, false);
            }

            @Override
            public void release(ServerPlayer player) {
                // The end sound plays only if the player was firing, so a stray release is silent.
                if (FIRING.remove(player.getUUID())) {
                    player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                            SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1.0f, 1.6f);
                }
            }

            @Override
            public int state(ServerPlayer player) {
                return FIRING.contains(player.getUUID()) ? 1 : 0;
            }
        });
        // Client fx flags while the beam is held; the extra bit marks an unbound stone.
        PlayerFx.addSource(p -> FIRING.contains(p.getUUID()) ? (1 << 3) | (Stones.unbound(p) ? 1 << 4 : 0) : 0);

        ServerAbilities.register(GemAbility.ROD_BEAM, new AbilityHandler() {
            @Override
            public void hold(ServerPlayer player, boolean started) {
                if (started) {
                    ROD.add(player.getUUID());
                    player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                            SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.2f, 1.8f);
                }
                PowerBeam.fire(player, true);
            }

            @Override
            public void release(ServerPlayer player) {
                if (ROD.remove(player.getUUID())) {
                    player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                            SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1.0f, 1.6f);
                }
            }

            @Override
            public int state(ServerPlayer player) {
                return ROD.contains(player.getUUID()) ? 1 : 0;
            }
        });
        // Client fx flag while the rod beam is held.
        PlayerFx.addSource(p -> ROD.contains(p.getUUID()) ? 1 << 22 : 0);
    }

    /** True while any beam is held — Power Stone, Cosmi-Rod, or the suit's repulsor beam. */
    public static boolean firing(Player player) {
        return FIRING.contains(player.getUUID()) || ROD.contains(player.getUUID())
                || Repulsors.beaming(player);
    }

    /** Which ability the held beam belongs to. */
    public static GemAbility beamOf(Player player) {
        // The repulsor beam is reported only when neither stone nor rod beam is held; if both
        // stone and rod were held, the stone wins.
        if (!FIRING.contains(player.getUUID()) && !ROD.contains(player.getUUID())
                && Repulsors.beaming(player)) {
            return GemAbility.SUIT_REPULSORS;
        }
        return FIRING.contains(player.getUUID()) ? GemAbility.POWER_BEAM : GemAbility.ROD_BEAM;
    }

    /** Where the player's beam currently lands — a beamable entity or a struck block, else the
     *  far end of the range. */
    public static Vec3 end(Player player, double range) {
        // The same aim test as in fire (beamable entities, 0.2 margin), so the drawn beam ends
        // where hits land.
        EntityHitResult e = Aim.entity(player, range,
                SkullDragon::beamable, 0.2);
        if (e != null) {
            return e.getLocation();
        }
        var b = Aim.block(player, range);
        // On a miss the beam is drawn to full range along the look direction.
        return b.getType() == HitResult.Type.MISS
                ? player.getEyePosition().add(player.getLookAngle().scale(range))
                : b.getLocation();
    }

    private static void fire(ServerPlayer player, boolean rod) {
        ServerLevel level = player.serverLevel();
        // The hum plays on its own 12-tick cycle, before any time scale check, so it keeps
        // sounding even when hits are skipped.
        if (player.tickCount % 12 == 0) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 1.5f, 1.9f);
        }
        // Skip ticks the player's time scale skips.
        if (!TimeScale.ticks(player)) {
            return;
        }
        // Beams locked in a duel are handled there.
        if (BeamDuels.beam(player)) {
            return;
        }
        // At power level 6 a boss fight may take the beam over.
        if (!rod && PowerUp.level(player) >= 6 && BossSlayer.beam(player, RANGE)) {
            return;
        }
        // Likewise for Vision's quest.
        if (!rod && PowerUp.level(player) >= 6 && VisionQuest.beamed(player, RANGE)) {
            return;
        }
        // Hits land every HIT_EVERY ticks.
        if (!TimeScale.every(player, HIT_EVERY)) {
            return;
        }
        boolean cosmic = !rod && Stones.unbound(player);

        EntityHitResult hit = Aim.entity(player, RANGE, SkullDragon::beamable, 0.2);
        // A cut found anywhere along the beam takes precedence over both entity and block hits.
        BeamCut.Cut cut = BeamCut.intercept(level, player.getEyePosition(), end(player, RANGE), player);
        if (cut != null) {
            cutAt(level, player, cut, cosmic);
            return;
        }
        LivingEntity struck = null;
        Vec3 at;
        if (hit != null) {
            // Resolve the entity the hit counts against.
            LivingEntity target = SkullDragon.struck(hit.getEntity());
            struck = target;
            at = hit.getLocation();
            // Cleared before hurt, so each beam hit lands instead of being absorbed by the
            // previous one's cooldown.
            target.invulnerableTime = 0; // no hurt cooldown between beam hits
            if (cosmic) {
                // A share of the target's max health, by power level.
                float share = SHARE[PowerUp.level(player)];
                target.hurt(ModDamage.source(level, ModDamage.COSMIC_BEAM, player, player),
                        Math.max(1.0f, target.getMaxHealth() * share));
            } else {
                target.hurt(ModDamage.source(level, ModDamage.POWER_BEAM, player, player),
                        DAMAGE * PowerUp.damageScale(player)
                                * (rod ? 1.0f : Stones.offenseScale(player)));
            }
            // Set the target alight briefly.
            target.igniteForSeconds(2.0f);
        } else {
            var block = Aim.block(player, RANGE);
            if (block.getType() == HitResult.Type.MISS) {
                // Nothing aimed at within range: no impact at all.
                return;
            }
            at = block.getLocation();
        }
        // The rod has its own explosion; the stone beam splashes with terrain and area damage.
        if (rod) {
            rodImpact(level, player, at);
        } else {
            impact(level, player, at, cosmic, struck);
        }
    }

    /** The beam was intercepted: effects at the cut point instead of a hit. */
    private static void cutAt(ServerLevel level, ServerPlayer player, BeamCut.Cut cut, boolean cosmic) {
        Vec3 at = cut.point();
        // A halted beam just fizzles with two particles and does nothing else.
        if (cut.kind() == BeamCut.Kind.HALT) {
            level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 2, 0.10, 0.10, 0.10, 0.0);
            return;
        }
        // Sparks where it bites — no blast, no terrain.
        level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 8, 0.2, 0.2, 0.2, 0.25);
        level.sendParticles(new DustParticleOptions(cosmic ? new Vector3f(1.0f, 0.8f, 1.0f)
                : new Vector3f(0.75f, 0.35f, 1.0f), 1.5f), at.x, at.y, at.z, 10, 0.3, 0.3, 0.3, 0.0);
        if (player.tickCount % 8 == 0) {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_HIT,
                    SoundSource.PLAYERS, 1.5f, 1.8f);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.FIRECHARGE_USE,
                    SoundSource.PLAYERS, 0.6f, 1.8f);
        }
    }

    /**
     * The splash around the beam's end: terrain, area damage, knockback on the struck target
     * and particles. Radius and terrain grow with power level and are larger for the cosmic beam.
     */
    private static void impact(ServerLevel level, ServerPlayer player, Vec3 at,
            boolean cosmic, LivingEntity struck) {
        int power = PowerUp.level(player);
        // For example, at level 5 the normal radius is 3.5 + 0.6 × 5 = 6.5 and the cosmic one 8.0.
        float radius = (cosmic ? COSMIC_BLAST : BLAST)
                + BLAST_PER_LEVEL * power;
        boolean big = player.tickCount % 8 == 0; // full effects every 8 ticks

        // The terrain radius grows the same way: 2.8 + 0.5 × 5 = 5.3 at level 5 for the normal
        // beam.
        PowerBlast.terrain(level, player, at, (cosmic ? 3.8f : 2.8f)
                + TERRAIN_PER_LEVEL * power, false);

        DamageSource source = ModDamage.source(level,
                cosmic ? ModDamage.COSMIC_BEAM : ModDamage.POWER_BEAM, player, player);
        PowerBlast.hit(level, player, source, at, radius,
                SPLASH * PowerUp.damageScale(player) * Stones.offenseScale(player),
                0.90 + 0.10 * power, 0.35, struck);
        // Spared targets get no push; others are pushed away from the shooter's eye.
        if (struck != null && !PowerBlast.spared(struck, player)) {
            Vec3 push = at.subtract(player.getEyePosition()).normalize();
            // knockback reduced by the target's knockback resistance
            double resist = Mth.clamp(
                    struck.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0, 1);
            // A resistance of 1 cancels both the push and the lift, and 0.5 halves them.
            struck.setDeltaMovement(struck.getDeltaMovement().add(push.scale(0.7 * (1.0 - resist)))
                    .add(0, 0.2 * (1.0 - resist), 0));
            // Flags the motion change so the server sends it to clients.
            struck.hurtMarked = true;
        }

        level.sendParticles(ParticleTypes.FLAME, at.x, at.y, at.z, 10, 0.4, 0.4, 0.4, 0.1);
        if (big) {
            PowerBlast.fx(level, at, radius, PowerUp.level(player) >= 6 ? 0.28f : 0.0f, true);
        } else {
            // lighter effects between the full ones
            level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y, at.z, 2, 0.5, 0.5, 0.5, 0);
            level.sendParticles(new DustParticleOptions(new Vector3f(0.68f, 0.26f, 1.0f), 2.2f),
                    at.x, at.y, at.z, 10, 0.6, 0.6, 0.6, 0);
        }
    }

    /**
     * The rod's impact: an explosion that spares the wielder ({@link #spare}) when the level
     * allows destruction, otherwise only particles and sound.
     */
    private static void rodImpact(ServerLevel level, ServerPlayer player, Vec3 at) {
        if (ModRules.destructive(level)) {
            // TNT interaction lets the blast break blocks; the calculator keeps the shooter from
            // being hurt by their own rod.
            level.explode(player, null, spare(player),
                    at.x, at.y, at.z, 2.5f, false, Level.ExplosionInteraction.TNT);
        } else {
            level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y, at.z, 2, 0.4, 0.4, 0.4, 0);
            level.sendParticles(ParticleTypes.FLAME, at.x, at.y, at.z, 12, 0.3, 0.3, 0.3, 0.08);
            if (player.tickCount % 8 == 0) {
                level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                        SoundSource.PLAYERS, 1.2f, 1.3f);
            }
        }
    }

    /**
     * Explosion rules that never damage the owner and give no knockback to anyone
     * {@link PowerBlast#spared} spares.
     */
    public static ExplosionDamageCalculator spare(Entity owner) {
        return new ExplosionDamageCalculator() {
            @Override
            public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
                // The owner is never damaged; everyone else follows the default rules.
                return entity != owner && super.shouldDamageEntity(explosion, entity);
            }

            @Override
            public float getKnockbackMultiplier(Entity entity) {
                return PowerBlast.spared(entity, owner) ? 0.0f : super.getKnockbackMultiplier(entity);
            }
        };
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        FIRING.remove(event.getEntity().getUUID());
        ROD.remove(event.getEntity().getUUID());
    }
}
