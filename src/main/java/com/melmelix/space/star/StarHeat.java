package com.melmelix.space.star;

import com.melmelix.MelmeLixMod;
import com.melmelix.gamma.GammaForm;
import com.melmelix.power.HealthGuard;
import com.melmelix.power.ModDamage;
import com.melmelix.power.Stones;
import com.melmelix.space.SpaceSurvival;
import com.melmelix.space.SpaceSystem;
import com.melmelix.space.galaxy.JumpDrive;
import com.melmelix.space.ship.SpaceshipEntity;
import com.melmelix.space.site.SpaceSites;
import com.melmelix.storm.StormArts;
import com.melmelix.storm.Weapon;
import com.melmelix.storm.godmode.GodOfThunder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Heat near suns in the space dimension: players, nearby mobs and dropped
 * items burn, ships lose hull, and the damage escalates with continuous
 * exposure. Creative players, spectators and a few power tiers are immune,
 * Stormbreaker holders resist, and anyone mid-jump is skipped.
 */
@EventBusSubscriber(modid = "melmelix")
public final class StarHeat {
    private StarHeat() {
    }

    /** Damage type for star burns. */
    public static final ResourceKey<DamageType> DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE,
            MelmeLixMod.id("star_burn"));

    /** Exposure accrues on this beat. */
    public static final int EVERY = 10;

    /** Base melt rate — of MAX health per second at full heat, before resists. */
    public static final double FRACTION = 0.30;
    /** Fraction of a ship's max damage taken per second at full heat. */
    public static final double HULL = 0.22;
    /** Extra escalation at full exposure, and how long exposure takes to reach it. */
    public static final double ESC_MAX = 1.5, ESC_SECONDS = 18.0;
    /** Share of the personal burn rate for anyone aboard a ship. */
    public static final float  HULL_SHIELD      = 0.60f;
    /** Damage multiplier for players holding Stormbreaker. */
    public static final float  RESIST           = 0.06f;

    /** Protection tiers returned by {@link #protection(LivingEntity)}. */
    public static final int NONE = 0, RESISTS = 1, IMMUNE = 2;

    /** Radius around each player in which mobs and dropped items are swept. */
    public static final double   NEAR = 48;

    /** Ticks of continuous exposure per entity. */
    private static Map<UUID, Integer> exposed = new HashMap<>();


    /** Protection tier for an entity; only players can be protected. */
    public static int protection(LivingEntity e) {
        if (!(e instanceof Player p)) return NONE;
        if (p.isCreative() || p.isSpectator()) return IMMUNE;
        if (GodOfThunder.stormGod(p) || GammaForm.isApex(p)) return IMMUNE;
        if (Stones.allSix(p)) return IMMUNE;
        if (StormArts.holds(p, Weapon.STORMBREAKER)) return RESISTS;
        return NONE;
    }

    /** Damage multiplier rising linearly with exposure ticks until ESC_SECONDS. */
    public static double escalation(int ticks) {
        // Rises linearly to 1 + ESC_MAX, reached after 360 ticks (18 s): at 180 ticks the factor
        // is 1.75, at 360 and beyond it stays 2.5. Negative ticks would lower it below 1.
        return 1.0 + ESC_MAX * Math.min(1.0, ticks / (ESC_SECONDS * 20.0));
    }

    @SubscribeEvent
    public static void onTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !SpaceSystem.SPACE.equals(level.dimension()) || level.getGameTime() % EVERY != 0) return;
        // With no players in the dimension all exposure is forgotten, so a return starts again at
        // no escalation.
        if (level.players().isEmpty()) { exposed.clear(); return; }
        double t = level.getGameTime();
        // Exposure is rebuilt each beat: only entities burned on this beat are copied into the new
        // map, so one missed beat resets escalation to zero.
        Map<UUID, Integer> was = exposed;
        Map<UUID, Integer> now = new HashMap<>();
        // Each entity, ship or player is burned at most once per beat even when several players'
        // sweeps overlap.
        Set<Entity> done = new HashSet<>();
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator() || !SpaceSites.open(p)) continue;
            Entity root = p.getRootVehicle();
            // Nothing is burned while its vehicle is mid-jump.
            if (JumpDrive.jumping(root)) continue;
            StarZone.Hit h = StarZone.at(p.getBoundingBox().getCenter(), t);
            if (h.star() == null || h.heat() <= 0) {
                tell(p, NONE, h, 0, level); continue;
            }
            SpaceshipEntity ship = root instanceof SpaceshipEntity s ? s : null;
            // The ship's heat is sampled at its own centre, not the rider's, and a shared ship
            // loses hull only once per beat.
            if (ship != null && done.add(ship))
                hull(level, ship, StarZone.at(ship.getBoundingBox().getCenter(), t), was, now);
            if (done.add(p))
                // Aboard a ship that still exists the crew takes a reduced share.
                burn(level, p, h, ship != null && !ship.isRemoved()
                        ? HULL_SHIELD : 1f, was, now);
            // Mobs and dropped items near the player burn too.
            for (Entity e : level.getEntities((Entity) null, p.getBoundingBox().inflate(NEAR),
                    x -> x.isAlive() && !(x instanceof Player)
                            && (x instanceof LivingEntity || x instanceof ItemEntity))) {
                // Entities already handled by an earlier player's sweep are skipped.
                if (!done.add(e)) continue;
                StarZone.Hit eh = StarZone.at(e.getBoundingBox().getCenter(), t);
                // Mobs outside the field are not added to the new exposure map, so their
                // escalation is lost.
                if (eh.heat() <= 0) continue;
                if (e instanceof LivingEntity lv)
                    burn(level, lv, eh, e.getVehicle() instanceof SpaceshipEntity
                            ? HULL_SHIELD : 1f, was, now);
                else { e.setRemainingFireTicks(Math.max(e.getRemainingFireTicks(), 40));
                       e.hurt(ModDamage.source(level, DAMAGE), 1f); }
            }
        }
        // Swapped in only after every player is handled, so exposure() always reads last beat's
        // counts.
        exposed = now;
    }

    private static int exposure(UUID id, Map<UUID, Integer> was, Map<UUID, Integer> now) {
        // Each burned beat adds EVERY ticks; the count is per UUID and shared by players, mobs and
        // ships.
        int ticks = was.getOrDefault(id, 0) + EVERY;
        now.put(id, ticks);
        return ticks;
    }

    private static void hull(ServerLevel level, SpaceshipEntity ship, StarZone.Hit h,
            Map<UUID, Integer> was, Map<UUID, Integer> now) {
        if (h.heat() <= 0 || ship.isRemoved()) return;
        double esc = escalation(exposure(ship.getUUID(), was, now));
        Vec3 c = ship.getBoundingBox().getCenter();
        // Visible and audible burn on the hull.
        ship.setRemainingFireTicks(Math.max(ship.getRemainingFireTicks(), 30));
        float span = Math.max(ship.getBbWidth(), ship.getBbHeight()) * 0.5f;
        level.sendParticles(ParticleTypes.FLAME, c.x, c.y, c.z,
                6 + (int) (h.heat() * 18), span, span * 0.6, span, 0.05);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, c.x, c.y, c.z,
                2 + (int) (h.heat() * 5), span, span * 0.5, span, 0.03);
        // Exposure runs on a beat of EVERY ticks, so this is true on about every other beat and
        // the sizzle plays roughly once a second.
        if (ship.tickCount % 20 < EVERY)
            level.playSound(null, c.x, c.y, c.z, SoundEvents.LAVA_EXTINGUISH, SoundSource.NEUTRAL,
                    0.4f + 0.4f * (float) h.heat(), 0.5f + level.random.nextFloat() * 0.2f);
        LivingEntity pilot = ship.getControllingPassenger();
        // A creative pilot spares the hull.
        if (pilot instanceof Player pl && pl.getAbilities().instabuild) return;
        // Per beat rather than per second: 0.5 converts the rate because a beat is half a second.
        // At heat 1 and full escalation a beat takes maxDamage × 0.22 × 0.5 × 2.5, about 27.5% of
        // max.
        float points = (float) (ship.maxDamage() * Math.pow(h.heat(), 1.4) * HULL * 0.5 * esc);
        ship.pressure(points);
    }

    private static void burn(ServerLevel level, LivingEntity e, StarZone.Hit h, float share,
            Map<UUID, Integer> was, Map<UUID, Integer> now) {
        int prot = protection(e);
        Vec3 c = e.getBoundingBox().getCenter();
        // Immune entities still show the immune message, but gain no exposure and so start fresh
        // when protection ends.
        if (prot == IMMUNE) { e.clearFire();
            if (e instanceof ServerPlayer sp) tell(sp, 4, h, 0, level);
            return; }
        // Non-player entities that are invulnerable to star burns are skipped.
        if (!(e instanceof Player) && e.isInvulnerableTo(ModDamage.source(level, DAMAGE))) return;

        double esc = escalation(exposure(e.getUUID(), was, now));
        // Unprotected players with reduced sun exposure take half.
        if (prot == NONE && e instanceof Player pl && SpaceSurvival.sunReduced(pl)) share *= 0.5f;
        float max = HealthGuard.sane(e.getMaxHealth());
        // Health fraction lost per beat. At heat 1, full escalation and a full share: 0.30 × 0.5 ×
        // 2.5 = 0.375 of max health.
        float frac = (float) (Math.pow(h.heat(), 1.6) * FRACTION * 0.5 * esc) * share;
        DamageSource source = ModDamage.source(level, DAMAGE);

        if (prot == RESISTS) {
            e.clearFire();
            // Cleared so the resisted tick lands even if the player was hit moments before.
            e.invulnerableTime = 0;
            // The resisted burn is a plain hurt, not forced, so other handlers may still alter or
            // cancel it; at least half a point is dealt.
            e.hurt(source, Math.max(0.5f, max * frac * RESIST));
            if (e instanceof ServerPlayer sp) tell(sp, 5, h, 0, level);
            return;
        }
        e.setRemainingFireTicks(Math.max(e.getRemainingFireTicks(), 60 + (int) (h.heat() * 200)));
        level.sendParticles(ParticleTypes.FLAME, c.x, c.y, c.z,
                4 + (int) (h.heat() * 10), e.getBbWidth() * 0.5, e.getBbHeight() * 0.4,
                e.getBbWidth() * 0.5, 0.03);
        // At least one point is dealt each beat however small the fraction.
        forced(e, source, Math.max(1f, max * frac), max);

        if (e instanceof ServerPlayer sp && e.isAlive()) {
            SpaceshipEntity ship = sp.getRootVehicle() instanceof SpaceshipEntity s ? s : null;
            int hull = ship == null ? -1 : Math.round(
                    Mth.clamp(1f - ship.damage() / ship.maxDamage(), 0f, 1f) * 100);
            tell(sp, ship != null ? 3 : h.inside() ? 2 : 1, h, hull, level);
        }
    }

    /** Deals the burn with absorption stripped and invulnerability frames
     *  reset, then enforces the resulting health; health at or below 1% of
     *  max kills outright. */
    private static void forced(LivingEntity e, DamageSource source,
            float blow, float max) {
        // Target health is measured before the hit so later adjustments can be compared with it.
        float left = e.getHealth() - blow;
        // Marks the entity so the event handlers below can recognise and restore this burn while
        // hurt runs.
        BURNING.put(e.getUUID(), blow);
        try {
            e.invulnerableTime = 0;
            // Absorption is removed so it cannot soak up the burn.
            e.setAbsorptionAmount(0f);
            e.hurt(source, blow);
            // Whatever other handlers reduced, the health ends at the measured value.
            if (e.isAlive() && !e.isRemoved()) {
                // Nearly dead counts as dead: 1% or less of max kills outright rather than leaving
                // a sliver of health.
                if (left <= max * 0.01f) { e.setHealth(0f); e.die(source); }
                else if (e.getHealth() > left) e.setHealth(left);
            }
        } finally {
            // Removed in finally so a throw from hurt cannot leave the entity marked and affect
            // later damage.
            BURNING.remove(e.getUUID());
        }
    }

    private static final Map<UUID, int[]> TOLD = new HashMap<>(); // lastTick, state
    private static final Map<UUID, Float> BURNING = new HashMap<>();      // uuid -> measured blow

    private static void tell(ServerPlayer p, int state, StarZone.Hit h, int hull, ServerLevel level) {
        int tick = p.server.getTickCount();
        int[] st = TOLD.computeIfAbsent(p.getUUID(), k -> new int[]{-1000, 0});
        if (state == 0) { st[1] = 0; return; }                 // reset on clearing the field
        // A repeated state is resent only after a cooldown: 100 ticks for immune and resist, 40
        // for the others. A changed state is always shown at once.
        if (st[1] == state && tick - st[0] < (state == 4 || state == 5 ? 100 : 40)) return;
        // The first message after leaving the field uses the "near" wording instead of "heat".
        boolean first = st[1] == 0;
        st[0] = tick; st[1] = state;
        Component star = Component.translatable(h.star().langKey());
        Component msg = switch (state) {
            case 1 -> Component.translatable(first ? "message.melmelix.space.star_near" : "message.melmelix.space.star_heat", star).withStyle(ChatFormatting.GOLD);
            case 2 -> Component.translatable("message.melmelix.space.star_burning", star).withStyle(ChatFormatting.RED);
            case 3 -> Component.translatable("message.melmelix.space.star_hull", star, hull)
                    .withStyle(hull < 30 ? ChatFormatting.RED : ChatFormatting.GOLD);
            case 4 -> Component.translatable("message.melmelix.space.star_immune", star).withStyle(ChatFormatting.AQUA);
            default -> Component.translatable("message.melmelix.space.star_resist", star).withStyle(ChatFormatting.AQUA);
        };
        p.displayClientMessage(msg, true);
    }

    /** Restores a star burn's amount even if other handlers cancelled or changed it. */
    @SubscribeEvent(priority = EventPriority.LOW, receiveCanceled = true)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        Float blow = BURNING.get(event.getEntity().getUUID());
        // Only damage of the star-burn type is restored, so other damage during the same hurt call
        // is left alone.
        if (blow != null && event.getSource().is(DAMAGE)) {
            // Listens for cancelled events and runs late, so it overrides earlier handlers that
            // cancelled or reduced the burn.
            event.setCanceled(false);
            event.setAmount(blow);
        }
    }

    /** Keeps the final damage of a star burn at the measured amount. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent.Pre event) {
        Float blow = BURNING.get(event.getEntity().getUUID());
        // Runs at lowest priority so the measured amount is what finally applies.
        if (blow != null && event.getSource().is(DAMAGE)) event.setNewDamage(blow);
    }

    /** Undoes a cancelled death for an entity being burned by a star. */
    @SubscribeEvent(priority = EventPriority.LOW, receiveCanceled = true)
    public static void onDeath(LivingDeathEvent event) {
        if (BURNING.containsKey(event.getEntity().getUUID()) && event.isCanceled()) {
            event.setCanceled(false);
            // Health is forced to 0 so the entity cannot stay alive after its death goes through.
            if (event.getEntity().getHealth() > 0f) event.getEntity().setHealth(0f);
        }
    }

    /** Clears per-run state when the server stops. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Static maps survive across server runs in the same process, so they are reset here.
        exposed = new HashMap<>(); TOLD.clear(); BURNING.clear();
    }
}
