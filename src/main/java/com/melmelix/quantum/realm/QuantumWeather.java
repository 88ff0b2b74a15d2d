package com.melmelix.quantum.realm;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/**
 * The realm's storms, applied. {@link QuantumStorms} is the deterministic rule; this
 * class enacts it in the world on the server tick:
 * <ul>
 *   <li>Live {@linkplain QuantumStorms#strikes strikes} around each player fall as red
 *       lightning, damaging and slowing living things nearby, healing static wraiths,
 *       and now and then spawning one.</li>
 *   <li>A player under open sky in a strong enough storm may take a small static shock.</li>
 *   <li>A storm cell over a player is announced once with a warning line.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "melmelix")
public final class QuantumWeather {

    private QuantumWeather() {}

    /** The storm's red dust. */
    private static final DustParticleOptions RED = new DustParticleOptions(new Vector3f(1.0F, 0.18F, 0.12F), 1.6F);

    /** Storm cells each player has been warned about; cleared every 6000 ticks. */
    private static final Set<Long> WARNED = new HashSet<>();

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        ServerLevel level = QuantumRealm.level(event.getServer());
        if (level == null || level.players().isEmpty()) {
            return;
        }
        long t = level.getGameTime();
        // Lightning: strikes whose windows are live, around every player. Each distinct
        // strike is enacted once — de-duplicated by its bolt position.
        java.util.Set<Long> done = new java.util.HashSet<>();
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator()) {
                continue;
            }
            for (double[] b : QuantumStorms.strikes(p.getX(), p.getZ(), t, 112)) {
                // The key is built from the exact coordinate bits, so only identical bolt
                // positions merge. Nearby but distinct bolts are struck separately.
                long key = Double.doubleToLongBits(b[0]) * 31L + Double.doubleToLongBits(b[1]);
                if (done.add(key)) {
                    strike(level, b[0], b[1], (int) b[2]);
                }
            }
            // Static: staggered per player, once every 40 ticks.
            if (t % 40 == p.getId() % 40) {
                staticZap(level, p, t);
            }
        }
        // Clearing WARNED lets a cell that is still overhead warn again, and it keeps the set from
        // growing without limit.
        if (t % 6000 == 0) {
            WARNED.clear();
        }
    }

    public static final float STRIKE_DAMAGE = 7.0f, STATIC_DAMAGE = 1.5f;

    private static void strike(ServerLevel level, double x, double z, int seed) {
        int ix = (int) Math.floor(x), iz = (int) Math.floor(z);
        // Strikes over unloaded chunks are dropped, so a bolt never forces a chunk load.
        if (!level.hasChunk(ix >> 4, iz >> 4)) {
            return;
        }
        int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, ix, iz);
        Vec3 at = new Vec3(x, y, z);
        level.playSound(null, x, y, z, net.minecraft.sounds.SoundEvents.LIGHTNING_BOLT_THUNDER,
                net.minecraft.sounds.SoundSource.WEATHER, 6.0f, 0.55f);
        level.playSound(null, x, y, z, net.minecraft.sounds.SoundEvents.LIGHTNING_BOLT_IMPACT,
                net.minecraft.sounds.SoundSource.WEATHER, 1.5f, 0.6f);
        level.sendParticles(RED, x, y + 0.3, z, 18, 1.2, 0.2, 1.2, 0.05);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, y + 0.5, z, 14, 1.0, 0.4, 1.0, 0.3);
        // The search box is 3.2 blocks out horizontally and 5 blocks up and down. Creative and
        // spectator players are excluded.
        java.util.List<LivingEntity> hit = level.getEntitiesOfClass(LivingEntity.class,
                new net.minecraft.world.phys.AABB(at, at).inflate(3.2, 5.0, 3.2),
                e -> e.isAlive() && !(e instanceof ServerPlayer sp && (sp.isCreative() || sp.isSpectator())));
        for (LivingEntity e : hit) {
            // Static wraiths love the storm — a strike heals them instead.
            if (e instanceof com.melmelix.quantum.realm.creature.StaticWraithEntity) {
                e.heal(4.0f);
                continue;
            }
            double d = Math.hypot(e.getX() - x, e.getZ() - z);
            // Damage falls off linearly and reaches zero at 4.5 blocks. For example, at d = 2 it
            // is 7 × (1 − 2/4.5) ≈ 3.9. The 0.5 floor drops grazes at the box corners, about 4.2
            // blocks out.
            float dmg = (float) (STRIKE_DAMAGE * (1.0 - d / 4.5));
            // Slowness II for 2 seconds is applied only when the hurt call actually lands, so an
            // immune entity is not slowed.
            if (dmg > 0.5f && e.hurt(level.damageSources().lightningBolt(), dmg)) {
                e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 1, false, true, true));
            }
        }
        // Occasionally a strike spawns a static wraith, unless three are already nearby.
        if (seed % 13 == 0 && level.getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_DOMOBSPAWNING)) {
            var type = com.melmelix.quantum.realm.creature.CreatureRegistry.STATIC_WRAITH.get();
            if (com.melmelix.quantum.realm.creature.QuantumSpawner.count(level, type,
                    net.minecraft.core.BlockPos.containing(at), 48) < 3) {
                var w = type.create(level);
                if (w != null) {
                    w.moveTo(x, y + 1.5, z, seed % 360, 0.0f);
                    w.finalizeSpawn(level, level.getCurrentDifficultyAt(net.minecraft.core.BlockPos.containing(at)),
                            net.minecraft.world.entity.MobSpawnType.EVENT, null);
                    level.addFreshEntity(w);
                }
            }
        }
    }

    private static void staticZap(ServerLevel level, ServerPlayer p, long t) {
        float k = QuantumStorms.intensity(p.getX(), p.getZ(), t);
        // No shock and no warning below intensity 0.3, or within 8 of Chronopolis.
        if (k < 0.3f || QuantumLayout.nearChronopolis(p.getX(), p.getZ(), 8)) {
            return;
        }
        // Foreshadow: a red cell over you gets one warning line, then is remembered.
        for (QuantumStorms.Storm s : QuantumStorms.near(p.getX(), p.getZ(), t, 0)) {
            // The key combines the cell grid, the time window and the player id shifted into the
            // high bits, so each player is warned once per cell and window.
            long key = (s.gx() * 92821L + s.gz()) * 7919L + s.window() + ((long) p.getId() << 40);
            if (WARNED.add(key)) {
                p.displayClientMessage(Component.translatable("message.melmelix.quantum.red_storm")
                        .withStyle(net.minecraft.ChatFormatting.RED), true);
            }
            // Only the first nearby cell is considered.
            break;
        }
        // Shock chance rises with intensity, from 20% at k = 0 to 60% at k = 1. Sky is tested just
        // above eye level, so any roof blocks it.
        if (p.isCreative() || !level.canSeeSky(net.minecraft.core.BlockPos.containing(p.getX(), p.getEyeY() + 0.5, p.getZ()))
                || level.random.nextFloat() > 0.2f + 0.4f * k) {
            return;
        }
        // Damage is scaled by intensity, for example 1.5 × 0.5 = 0.75 at k = 0.5.
        p.hurt(level.damageSources().lightningBolt(), STATIC_DAMAGE * k);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.getX(), p.getY() + 1.0, p.getZ(),
                12, 0.4, 0.6, 0.4, 0.2);
        level.sendParticles(RED, p.getX(), p.getY() + 1.0, p.getZ(), 8, 0.4, 0.6, 0.4, 0.0);
        level.playSound(null, p.getX(), p.getY(), p.getZ(), net.minecraft.sounds.SoundEvents.FIRECHARGE_USE,
                net.minecraft.sounds.SoundSource.WEATHER, 0.6f, 1.9f);
    }
}
