package com.melmelix.power;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.PlayerFx;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.bossfight.CrowdControl;
import com.melmelix.gauntlet.GemAbility;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/// FORCEFIELD: while the ability is held, a sphere around the player cancels
/// incoming damage and harmful effects and turns projectiles away. Attackers that
/// CrowdControl allows to crack it do so with repeated hits, finally shattering
/// the sphere for `BROKEN_TICKS`.
@EventBusSubscriber(modid = "melmelix")
public final class Forcefield {

    /**
     * Forcefield radius constant; the deflection checks below use their own distances.
     */
    public static final double RADIUS = 1.7;
    public static final int BROKEN_TICKS = 100;
    /**
     * Minimum game ticks between counted blows against the shell.
     */
    private static final int HIT_GAP = 10;

    private Forcefield() {}

    public static void register() {
        ServerAbilities.register(GemAbility.FORCEFIELD, new AbilityHandler() {
            @Override public void hold(ServerPlayer player, boolean started) {
                if (started) player.serverLevel().playSound(null, player.getX(), player.getY(),
                        player.getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.8f, 1.6f);
            }

            @Override public void release(ServerPlayer player) {
                player.serverLevel().playSound(null, player.getX(), player.getY(),
                        player.getZ(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.6f, 1.8f);
            }

            @Override public int state(ServerPlayer player) { return up(player) ? 1 : 0; }
        });
        // Contributes 4 to the player's effect level while the sphere is up, 0 otherwise.
        PlayerFx.addSource(player -> up(player) ? 4 : 0);
    }

    /// Is the sphere up: the ability is held and the shell is not shattered.
    public static boolean up(ServerPlayer player) {
        return ServerAbilities.isHeld(player, GemAbility.FORCEFIELD) && !broken(player);
    }

    /// Shattered shells: player → world game-time at which the shell returns whole.
    private static final Map<UUID, Long> BROKEN = new HashMap<>();
    /// Cracks gathering across the current shell: {landed hits, last-hit game-time}.
    private static final Map<UUID, long[]> CRACKS = new HashMap<>();

    private static boolean broken(ServerPlayer player) {
        Long until = BROKEN.get(player.getUUID());
        if (until == null) return false;
        // Expiry is cleared lazily on the first check at or after the stored game time.
        if (player.serverLevel().getGameTime() >= until) { BROKEN.remove(player.getUUID()); return false; }
        return true;
    }

    /// One blow against the shell. Returns true when the blow shatters it and so
    /// lands; false while the shell holds. Attackers needing no hits never crack
    /// it, blows closer together than `HIT_GAP` ticks count once, and a shell left
    /// unstruck for 200 ticks forgets its cracks. A shattered shell reforms
    /// `BROKEN_TICKS` later; a logout mends it on the spot.
    private static boolean strike(ServerPlayer player, Entity attacker) {
        // A non-positive count means this attacker can never crack the shell, so the blow is
        // simply absorbed.
        int needed = CrowdControl.forcefieldHits(attacker);
        if (needed <= 0) return false;
        long now = player.serverLevel().getGameTime();
        // The last-hit time starts at -1000 so the first blow passes both the gap and the reset
        // checks.
        long[] c = CRACKS.computeIfAbsent(player.getUUID(), u -> new long[]{0, -1000});
        // The gap blow is absorbed without counting; at game time 100 after a hit at 95, it is
        // ignored.
        if (now - c[1] < HIT_GAP) return false;          // still ringing from the last blow
        // Over 200 ticks since the last counted blow resets the count before this blow adds to it.
        if (now - c[1] > 200) c[0] = 0;                  // an unstruck shell knits itself
        c[0]++;
        c[1] = now;
        var level = player.serverLevel();
        var at = centre(player);
        Entity boss = CrowdControl.root(attacker);
        // With needed 3, blows one and two crack, the third shatters.
        if (c[0] < needed) {
            // Cracked but holding.
            level.sendParticles(new BlockParticleOption(
                    ParticleTypes.BLOCK, Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState()),
                    at.x, at.y, at.z, 10 + (int) c[0] * 8, 1.02, 1.02, 1.02, 0.1);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.GLASS_HIT,
                    SoundSource.PLAYERS, 1.4f, 1.4f - 0.8f * c[0] / needed);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_HIT,
                    SoundSource.PLAYERS, 1.0f, 0.6f);
            player.displayClientMessage(Component.translatable("message.melmelix.cc.forcefield_crack",
                    c[0], needed).withStyle(ChatFormatting.AQUA), true);
            return false;                                 // still holding
        }
        // The last needed hit shatters the shell and the blow lands.
        CRACKS.remove(player.getUUID());
        BROKEN.put(player.getUUID(), now + BROKEN_TICKS);
        level.sendParticles(new BlockParticleOption(
                ParticleTypes.BLOCK, Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState()),
                at.x, at.y, at.z, 120, 1.7, 1.7, 1.7, 0.25);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GLASS_BREAK,
                SoundSource.PLAYERS, 2.0f, 0.6f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_DEACTIVATE,
                SoundSource.PLAYERS, 1.0f, 0.6f);
        // Called with the attacker's root, which may differ from the direct attacker.
        CrowdControl.breakFree(boss, "forcefield");
        return true;                                      // this hit pays the shatter
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logging out mends the shell and clears its cracks.
        BROKEN.remove(event.getEntity().getUUID());
        CRACKS.remove(event.getEntity().getUUID());
    }

    /// True for a player whose shell is up.
    public static boolean shields(Entity entity) {
        return entity instanceof ServerPlayer p && up(p);
    }

    /// Harmful effects are not applied while the shell is up.
    @SubscribeEvent
    public static void onEffect(MobEffectEvent.Applicable event) {
        if (!shields(event.getEntity())) return;
        var inst = event.getEffectInstance();
        // An effect may be absent; it is then left to apply.
        if (inst == null) return;
        if (inst.getEffect().value().getCategory()
                != MobEffectCategory.HARMFUL) return;
        event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
    }

    /// The dome is a sphere around the chest, so reach is measured from there, not
    /// from the feet.
    private static Vec3 centre(Entity player) {
        return player.position().add(0, player.getBbHeight() / 2, 0);
    }

    @SubscribeEvent
    public static void onDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !up(player)) return;
        // Damage that bypasses invulnerability is never counted as a blow and always lands.
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        // Blame the source's owner, or the direct entity when there is none.
        Entity attacker = event.getSource().getEntity() != null
                ? event.getSource().getEntity() : event.getSource().getDirectEntity();
        // Only a shattering blow lets the damage through; all others are cancelled.
        if (!strike(player, attacker)) event.setCanceled(true);
    }

    /// A projectile hitting a shielded player is stopped and turned away, unless
    /// the hit shatters the shell.
    @SubscribeEvent
    public static void onImpact(ProjectileImpactEvent event) {
        if (!(event.getRayTraceResult() instanceof EntityHitResult hit)) return;
        if (!(hit.getEntity() instanceof ServerPlayer player) || !up(player)) return;
        // The owner may be null; strike passes it on to CrowdControl as is.
        if (!strike(player, event.getProjectile().getOwner())) {
            event.setCanceled(true);
            // Deflect strikes again; a blow inside HIT_GAP of this one is absorbed and the
            // projectile is still turned away.
            deflect(event.getProjectile(), player);
        }
    }

    /// Projectiles within 2.3 blocks of the centre and moving toward it are turned
    /// away before they hit.
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !up(player)) return;
        Vec3 c = centre(player);
        // The box is inflated by 3, wider than the 2.3 distance checked below, so every projectile
        // in reach is examined.
        for (Projectile p : player.level().getEntitiesOfClass(Projectile.class,
                player.getBoundingBox().inflate(3),
                // the player's own projectiles pass
                (Projectile candidate) -> candidate.getOwner() != player)) {
            double d = p.position().distanceTo(c);
            // A non-positive dot product means the projectile is moving sideways or away from the
            // centre, so it is left alone.
            if (d > 2.3 || p.getDeltaMovement().dot(c.subtract(p.position())) <= 0) continue;
            if (!up(player)) break;
            deflect(p, player);
        }
    }

    /// Pushes the projectile gently outward and down with a glint of sound.
    private static void deflect(Projectile p, ServerPlayer player) {
        // Each deflection counts as a blow, so a projectile turned away every tick can shatter the
        // shell once HIT_GAP has passed.
        if (strike(player, p.getOwner())) return;      // a shattering blow passes through
        // Direction is undefined if the projectile sits exactly at the centre.
        Vec3 out = p.position().subtract(centre(player)).normalize();
        p.setDeltaMovement(out.scale(0.12).add(0, -0.12, 0));
        // These flags make the server push the new velocity to clients.
        p.hurtMarked = true;
        p.hasImpulse = true;
        ServerLevel level = (ServerLevel) player.level();
        level.playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.PLAYERS, 0.9f, 1.6f);
    }
}
