package com.melmelix.power;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.ability.stone.power.OverchargeStrike;
import com.melmelix.ability.stone.power.RingOfPower;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.gauntlet.GemType;
import com.melmelix.mastery.Mastery;
import com.melmelix.ronan.ShockwaveEntity;
import com.melmelix.storm.BifrostBeamEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Vector3f;

/**
 * Power Up: each press raises the Power stone's level, sneaking lowers it. Each level adds
 * flat melee damage, knockback and lift, shrinks damage taken and multiplies ability
 * damage; the punch impact grows into a blast from level 3. Unbound stones reach level 6,
 * otherwise 5, and with mastery enabled only as far as the Power XP allows. Losing the
 * Power stone drops the level to zero.
 */
@EventBusSubscriber(modid = "melmelix")
public final class PowerUp {
    private PowerUp() {}

    public static final int MAX = 6;
    private static final float DEFENCE_FLOOR = 0.25F;
    private static final Map<UUID, Integer> LEVEL = new HashMap<>();

    /** Mastery XP floors a stone demands for each level. Mastery off = no floors. */
    public static final int[] LEVEL_XP = {0, 0, 750, 1500, 2500, 4000, 6000};

    // flat bonus damage, knockback and lift per level
    private static final float[] BONUS = {0, 30, 70, 100, 300, 3000, 1.0E9F};
    private static final double[] KNOCKBACK = {0, 1.5, 3.0, 4.5, 7.0, 11.0, 16.0};
    private static final double[] LIFT = {0, 0.15, 0.25, 0.35, 0.5, 0.7, 0.9};

    private static final Vector3f PURPLE = new Vector3f(0.7F, 0.3F, 1.0F);

    public static void register() {
        ServerAbilities.register(GemAbility.POWER_UP, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                // a stored level above what is allowed now is clamped before stepping
                int cap = Stones.unbound(player) ? MAX : MAX - 1;
                int max = allowed(player);
                int lvl = Math.min(stored(player), max);
                if (player.isShiftKeyDown()) {
                    if (lvl <= 0) return false;
                    // lvl was already clamped to max above, so this just steps down by one from
                    // the clamped value.
                    lvl = Math.min(lvl, max) - 1;
                } else {
                    if (lvl >= max) {
                        // The limit comes from mastery, not the cap, so the message names the next
                        // level and the XP it needs, taken from LEVEL_XP[max + 1].
                        if (max < cap) {
                            player.displayClientMessage(Component.translatable(
                                    "message.melmelix.power_up.need_mastery", max + 1, LEVEL_XP[max + 1]), true);
                        } else {
                            // Reaching MAX means fully powered. Otherwise the cap of 5 applies
                            // because the stones aren't unbound.
                            player.displayClientMessage(Component.translatable(max == MAX
                                    ? "message.melmelix.power_up.max"
                                    : "message.melmelix.power_up.need_all"), true);
                        }
                        return false;
                    }
                    lvl++;
                }
                LEVEL.put(player.getUUID(), lvl);
                player.displayClientMessage(Component.translatable("message.melmelix.power_up.level", lvl), true);
                // The pitch climbs with the level: 0.65 at level 1 and 1.4 at level 6.
                float pitch = 0.5F + lvl * 0.15F;
                player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                        player.isShiftKeyDown() ? SoundEvents.BEACON_DEACTIVATE : SoundEvents.BEACON_POWER_SELECT,
                        SoundSource.PLAYERS, 1.0F, pitch);
                player.serverLevel().sendParticles(new DustParticleOptions(PURPLE, 1.6F),
                        player.getX(), player.getY() + 1.0, player.getZ(), 20 + lvl * 10, 0.5, 0.8, 0.5, 0);
                // Only raising the level to 3 or more sends a ground ring, which grows by 1.5 per
                // level with shake of 0.08 per level.
                if (!player.isShiftKeyDown() && lvl >= 3) {
                    ShockwaveEntity.burst(player.serverLevel(), player.position().add(0, 0.05, 0),
                            PowerBlast.PURPLE_RGB, 3.0F + lvl * 1.5F, 10, 0.08F * lvl);
                }
                return true;
            }

            @Override
            public int state(ServerPlayer player) {
                return PowerUp.level(player);
            }
        });
    }

    /** The level this player last requested. {@link #level} is this, accounted. */
    private static int stored(Player player) { return LEVEL.getOrDefault(player.getUUID(), 0); }

    /** Their effective level: zero without the Power stone, else the stored one capped by {@link #allowed}. */
    public static int level(Player player) {
        if (!Stones.has(player, GemType.POWER)) return 0;
        int l = stored(player);
        // A stored level stays in the map even when mastery or unbound status lowers what is
        // allowed, so regaining the allowance restores it without new presses.
        return l <= 0 ? 0 : Math.min(l, allowed(player));
    }

    /**
     * The highest level this player can hold: 6 with unbound stones, 5 otherwise, and
     * with mastery enabled only as far as their Power XP reaches in {@link #LEVEL_XP}.
     * Stored levels above it are kept, just not applied.
     */
    public static int allowed(Player player) {
        int cap = Stones.unbound(player) ? MAX : MAX - 1;
        if (!Mastery.enabled(player)) return cap;
        int xp = Mastery.xp(player, GemType.POWER);
        int lvl = 0;
        while (lvl < cap && xp >= LEVEL_XP[lvl + 1]) lvl++;
        return lvl;
    }

    // level -> multiplier on the player's ability damage
    private static final float[] DAMAGE_SCALE = {1, 1.5F, 2.0F, 3.0F, 5.0F, 10.0F, 20.0F};

    /** The per-cast damage multiplier this player's level buys on their ability blasts. */
    public static float damageScale(Player player) { return DAMAGE_SCALE[level(player)]; }

    /** Whether the player is at level 6. */
    public static boolean six(Player player) { return level(player) >= MAX; }

    /** the flat damage this player's passive adds on a punch right now. */
    public static float bonus(Player player) {
        // The flat bonus is scaled by the stone offense scale. At level 6, onDamage uses a
        // separate billion floor instead.
        return BONUS[level(player)] * Stones.offenseScale(player);
    }

    @SubscribeEvent
    public static void onDamage(LivingIncomingDamageEvent event) {
        // the punching side: bonus damage, knockback and lift on direct hits
        if (event.getSource().getEntity() instanceof Player player
                && event.getSource().getDirectEntity() == player && !player.level().isClientSide) {
            int lvl = level(player);
            if (lvl > 0) {
                // level 6 hits for at least a billion
                event.setAmount(lvl >= MAX ? Math.max(event.getAmount(), 1.0E9F)
                        : event.getAmount() + bonus(player));
                double kb = KNOCKBACK[lvl] * Stones.offenseScale(player);
                double rad = Math.toRadians(player.getYRot());
                LivingEntity victim = event.getEntity();
                // The knockback direction comes from the attacker's yaw, not from the positions of
                // the two entities.
                victim.knockback(kb, Math.sin(rad), -Math.cos(rad));
                double resist = Mth.clamp(victim.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0, 1.0);
                // Lift is reduced by knockback resistance and is added on top of the knockback
                // call's own vertical push.
                victim.setDeltaMovement(victim.getDeltaMovement().add(0, LIFT[lvl] * (1.0 - resist), 0));
                victim.hurtMarked = true;
                // beam hits below level 6 keep the impact free of screen shake
                boolean beamFx = event.getSource().is(ModDamage.POWER_BEAM)
                        || event.getSource().is(ModDamage.COSMIC_BEAM);
                // beamFx only removes shake below level 6. At level 6 beam hits shake like
                // punches.
                punch(player, victim, lvl, beamFx && lvl < MAX);
            }
        } else if (event.getSource().getEntity() instanceof Player caster
                && !caster.level().isClientSide && caster != event.getEntity()) {
            // damage from the player's abilities is multiplied by their level
            if (abilityHit(event.getSource(), caster)) {
                float scale = damageScale(caster);
                // The scaled amount goes through HealthGuard.sane before it is applied.
                if (scale > 1.0F && event.getAmount() > 0) event.setAmount(
                        HealthGuard.sane(event.getAmount() * scale));
            }
        }
        // the defending side: the same levels shrink every hit taken, down to a quarter
        // at most; damage that bypasses invulnerability is left whole
        if (event.getEntity() instanceof Player player
                && !player.level().isClientSide
                && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            int lvl = level(player);
            if (lvl > 0) {
                // Defence uses at most the level 5 bonus of 3000, since the level 6 bonus of a
                // billion would make the formula zero.
                float d = BONUS[Math.min(lvl, MAX - 1)];
                // The multiplier is 50 / (50 + bonus). Level 1 gives 50/80 = 0.625, and level 3
                // would give 0.33. From level 4 on the 0.25 floor applies.
                event.setAmount(event.getAmount() * Math.max(DEFENCE_FLOOR, 50.0F / (50.0F + d)));
            }
        }
    }

    /**
     * The impact of a powered punch, at most once per tick per attacker: a small pop
     * below level 3, a Power blast from 3, which from 4 also shoves what's around the
     * struck target.
     */
    private static void punch(Player player, LivingEntity victim, int lvl, boolean still) {
        if (!(player.level() instanceof ServerLevel level)) return;
        // one burst per attacker per tick, however many entities the hit reaches
        long now = level.getGameTime();
        // Storing the tick before comparing means a second hit in the same tick returns early and
        // stays recorded.
        Long last = LAST_BURST.put(player.getUUID(), now);
        if (last != null && last == now) return;
        Vec3 at = victim.position().add(0, victim.getBbHeight() * 0.5, 0);
        if (lvl < 3) {
            level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y, at.z, 1, 0, 0, 0, 0);
            level.sendParticles(new DustParticleOptions(PURPLE, 1.8F), at.x, at.y, at.z, 8 + lvl * 4, 0.3, 0.3, 0.3, 0);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.PLAYERS, 0.5F + lvl * 0.2F, 1.4F);
            return;
        }
        // Radius grows by 0.6 per level: 2.8 at level 3 and 4.6 at level 6.
        float radius = 1.0F + lvl * 0.6F;
        if (lvl >= 4) {
            // Zero damage and the struck victim excluded, so this only shoves bystanders and
            // doesn't hurt anyone twice.
            PowerBlast.hit(level, player, level.damageSources().playerAttack(player), at, radius + 1.0F, 0.0F,
                    0.5 + 0.15 * lvl, 0.35, victim);
        }
        PowerBlast.fx(level, at, radius, still ? 0.0F : Math.min(0.6F, 0.1F * lvl), true);
    }

    /**
     * Whether damage counts as the player's ability damage: never snap, sacrifice,
     * overcharge, ring of power or invulnerability-bypassing damage; otherwise an entity
     * from one of the mod's ability packages (not the Bifrost beam), or, with no direct
     * entity, a damage type of this mod. At level 6 meteors and purple storms don't count.
     */
    static boolean abilityHit(DamageSource src, Player caster) {
        if (src.is(ModDamage.SNAP) || src.is(ModDamage.SACRIFICE)
                || src.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || src.is(OverchargeStrike.DAMAGE)
                || src.is(RingOfPower.DAMAGE_TYPE)) {
            return false;
        }
        Entity direct = src.getDirectEntity();
        boolean ours;
        // With no direct entity, only the damage type's namespace can tell whether the damage is
        // the mod's own.
        if (direct == null) {
            ours = src.typeHolder().unwrapKey()
                    .map(k -> k.location().getNamespace().equals("melmelix"))
                    .orElse(false);
        } else {
            String pkg = direct.getClass().getPackageName();
            // The package prefix decides whether a projectile or effect counts as an ability. An
            // entity class moved out of these packages stops being scaled.
            ours = !(direct instanceof BifrostBeamEntity)
                    && (pkg.startsWith("com.melmelix.power")
                    || pkg.startsWith("com.melmelix.ability")
                    || pkg.startsWith("com.melmelix.storm")
                    || pkg.startsWith("com.melmelix.gauntlet")
                    || pkg.startsWith("com.melmelix.copter"));
        }
        if (!ours) return false;
        // At level 6, meteors and purple storms are excluded from the multiplier.
        if (PowerUp.six(caster) && (src.is(ModDamage.METEOR)
                || direct instanceof PurpleStormEntity)) return false;
        return true;
    }

    /** Drops the stored level once the player no longer has the Power stone. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        // Runs only every fifth tick and only for players with a stored level, so losing the stone
        // takes effect within 5 ticks.
        if (!player.level().isClientSide && player.tickCount % 5 == 0 && LEVEL.containsKey(player.getUUID())
                && !Stones.has(player, GemType.POWER)) {
            LEVEL.remove(player.getUUID());
            if (player instanceof ServerPlayer sp) {
                // Tells the client the ability state is 0 so its display matches.
                ServerAbilities.sync(sp, GemAbility.POWER_UP, 0);
            }
        }
    }

    private static final Map<UUID, Long> LAST_BURST = new HashMap<>();

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Both maps are keyed by UUID and live as long as the server, so they are cleared on
        // logout, and the level resets after a relog.
        LEVEL.remove(event.getEntity().getUUID());
        LAST_BURST.remove(event.getEntity().getUUID());
    }
}
