package com.melmelix.vibranium;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.HeldAbilities;
import com.melmelix.ironman.suitfx.AbilityBattery;
import com.melmelix.ironman.suitfx.weapons.ArcBlastEntity;
import com.melmelix.ironman.suitfx.weapons.Repulsors;
import com.melmelix.ironman.suitfx.weapons.Unibeam;
import com.melmelix.power.BeamCut;
import com.melmelix.power.BeamDuels;
import com.melmelix.power.PowerBeam;
import com.melmelix.power.PowerBlast;
import com.melmelix.power.PowerUp;
import com.melmelix.power.Stones;
import com.melmelix.ronan.RonanEntity;
import com.melmelix.serum.mastery.SerumMastery;
import com.melmelix.soulstone.forms.SoulVisionEntity;
import com.melmelix.storm.MjolnirItem;
import com.melmelix.storm.StormbreakerItem;
import com.melmelix.storm.ThrownStormbreaker;
import com.melmelix.westview.UndeadVisionEntity;
import com.melmelix.westview.VisionEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/**
 * Facing-gated vibranium shield defence.
 *
 * <p>A raised shield stops strikes that arrive from in front of its holder. Beams that
 * hull-trace into the holder are recorded via {@link #beamStruck} and resolved at the end of
 * the server tick: a parried beam is fired back at its caster, otherwise the plate takes wear
 * and either deflects the beam (if the holder's deflect tier covers the beam's tier) or just
 * blocks it.
 *
 * <p>Direct damage is resolved in a priority-HIGH {@link LivingIncomingDamageEvent} handler:
 * sonic booms and ordinary blows are absorbed with a shockwave, beam damage types are deflected
 * or blocked, and shield-bypassing or magic-power damage passes through while still wearing
 * the plate.
 */
@EventBusSubscriber(modid = "melmelix")
public final class ShieldDefence {

    /** Wear a full-power strike puts on the plate. */
    public static final int FULL_POWER_WEAR = 45;
    /** Damage of a deflected (non-full) beam. */
    public static final float REFLECT_DAMAGE = 8.0F;
    /** Minimum ticks between reflected bolts per holder. */
    public static final int REFLECT_EVERY = 4;

    /** Range of a reflected bolt. */
    public static final double REFLECT_RANGE = 24.0;

    /** How far in front of the holder the shield's face-centre sits, and its interception radius. */
    private static final double FACE_OUT = 0.55;
    private static final double FACE_RADIUS = 0.8;

    /** Damage types treated as beams. */
    private static final ResourceKey<DamageType>[] BEAMS = keys(
            "unibeam", "arc_blast", "suit_laser", "suit_bullet",
            "power_beam", "star_beam", "hydra_bolt");

    /** Damage type of a reflected bolt. */
    public static final ResourceKey<DamageType> DEFLECTED = key("deflected_beam");

    public static final ResourceKey<DamageType> THROWN = key("vibranium_shield");

    /** The latest beam strike against each holder this tick. */
    private static final Map<UUID, Struck> STRUCK = new HashMap<>();
    /** Per holder {last absorbed blow tick, its damage as float bits}. */
    private static final Map<UUID, long[]> LAST_BLOW = new HashMap<>();
    /** Per holder {last reflected bolt tick, last deflect/block sound tick}. */
    private static final Map<UUID, long[]> LAST_REFLECT = new HashMap<>();

    public static final int PARRY_TICKS = 12;
    /** {@link #parriesContact}: a raise this many ticks BEFORE the contact still counts. */
    public static final int CONTACT_BEFORE = 4;
    /** {@link #parriesContact}: a raise this many ticks AFTER the contact still counts. */
    public static final int CONTACT_AFTER = 2;

    private ShieldDefence() {}

    @SuppressWarnings("unchecked")
    private static ResourceKey<DamageType>[] keys(String... names) {
        ResourceKey<DamageType>[] out = new ResourceKey[names.length];
        for (int i = 0; i < names.length; i++) {
            out[i] = key(names[i]);
        }
        return out;
    }

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, MelmeLixMod.id(name));
    }

    /* ----------------------------------------------------------- gates ------------------- */

    /** Holder's deflect rank. A non-player holder deflects every tier. */
    public static int deflectTier(LivingEntity holder) {
        if (holder instanceof Player p) {
            return Mth.clamp(SerumMastery.deflectTier(p), 0, 3);
        }
        return 3;
    }

    /**
     * Tier of a beam from {@code source}: <b>3</b> for a full-power source or a
     * {@link RonanEntity}; <b>2</b> for a player in {@link Unibeam#phase} 2 or firing a power beam
     * without a repulsor beam; otherwise <b>1</b>.
     */
    public static int beamTier(Entity source) {
        if (fullPower(source) || source instanceof RonanEntity) {
            return 3;
        }
        if (source instanceof Player p && (Unibeam.phase(p) == 2 || PowerBeam.firing(p) && !Repulsors.beaming(p))) {
            return 2;
        }
        return 1;
    }

    /** Tier for a beam {@link DamageSource} — used by the incoming-damage path. */
    public static int beamTier(DamageSource src) {
        Entity by = src.getDirectEntity() != null ? src.getDirectEntity() : src.getEntity();
        if (fullPower(by) || by instanceof RonanEntity) {
            return 3;
        }
        return (src.is(key("unibeam")) || src.is(key("power_beam"))) ? 2 : 1;
    }

    public static boolean deflects(LivingEntity holder, int tier) {
        return deflectTier(holder) >= tier;
    }

    /** Is the player within the first {@link #PARRY_TICKS} ticks of raising an intact vibranium shield? */
    public static boolean isParryWindow(Player p) {
        if (p == null || !p.isAlive() || !p.isUsingItem()) return false;
        ItemStack use = p.getUseItem();
        return VibraniumShieldItem.is(use) && !VibraniumShieldItem.broken(use)
                && p.getTicksUsingItem() <= PARRY_TICKS;
    }

    /** Did the player raise an intact vibranium shield close enough to the contact tick {@code contact} to parry it? */
    public static boolean parriesContact(Player p, long contact) {
        if (p == null || !p.isAlive() || !p.isUsingItem()) return false;
        ItemStack use = p.getUseItem();
        if (!VibraniumShieldItem.is(use) || VibraniumShieldItem.broken(use)) return false;
        // The raise began `now - ticksUsingItem`; it parries iff that tick falls inside
        // [contact - CONTACT_BEFORE, contact + CONTACT_AFTER].
        long started = p.level().getGameTime() - p.getTicksUsingItem();
        // Example: with contact at tick 100, a raise started on ticks 96 through 102 parries.
        return started >= contact - CONTACT_BEFORE && started <= contact + CONTACT_AFTER
                && deflects(p, 1);
    }

    /* ------------------------------------------------------------- guard geometry -------- */

    /** Holder is blocking with an intact vibranium shield. */
    public static boolean guarding(LivingEntity e) {
        if (e == null || !e.isAlive() || !e.isBlocking()) {
            return false;
        }
        ItemStack use = e.getUseItem();
        return VibraniumShieldItem.is(use) && !VibraniumShieldItem.broken(use);
    }

    /** Is the shield raised — guarding, or a player in the parry window? */
    public static boolean raised(LivingEntity e) {
        return guarding(e) || e instanceof Player p && isParryWindow(p);
    }

    /** Is the holder facing toward {@code from}? (Attacks from behind always land.) */
    public static boolean facing(LivingEntity e, Vec3 from) {
        Vec3 to = from.subtract(e.position());
        Vec3 look = e.getViewVector(1.0F);
        // Compare on the ground plane so looking up or down doesn't change the result.
        Vec3 flatTo = new Vec3(to.x, 0.0, to.z);
        Vec3 flatLook = new Vec3(look.x, 0.0, look.z);
        // When either flat vector is near zero (looking straight up or down, or the source
        // directly above), the full 3D dot product decides instead.
        if (flatTo.lengthSqr() < 1.0E-6 || flatLook.lengthSqr() < 1.0E-6) {
            return to.dot(look) > 0.0;
        }
        // The source counts as in front when it lies anywhere within 90 degrees of the flat view
        // direction.
        return flatTo.normalize().dot(flatLook.normalize()) > 0.0;
    }

    /** Centre of the shield's face — out in front of the holder along the view. */
    public static Vec3 face(LivingEntity e) {
        // Example: for a holder 1.8 tall the face sits about 1.12 up, 0.55 out along the view.
        return e.position()
                .add(0.0, e.getBbHeight() * 0.62, 0.0)
                .add(e.getViewVector(1.0F).scale(FACE_OUT));
    }

    /* --------------------------------------------------------- interception seam --------- */

    /**
     * Where a beam travelling {@code from → to} hits the raised shield of {@code holder}, or
     * {@code null} if the shield doesn't stop it. The shooter's own shield never intercepts.
     */
    public static Vec3 beamHit(LivingEntity holder, Vec3 from, Vec3 to, Entity source) {
        // Both the raised check and the facing check are needed: a shield raised toward the wrong
        // side lets the beam through.
        if (holder == source || !raised(holder) || !facing(holder, from)) {
            return null;
        }
        return BeamCut.sphere(from, to, face(holder), FACE_RADIUS);
    }

    /** Client side: game time of each holder's most recent deflect, by entity id. */
    private static final Map<Integer, Long> CLIENT_DEFLECT = new ConcurrentHashMap<>();

    /** Mark holder as deflecting (client-side, cosmetic). */
    public static void clientDeflect(LivingEntity holder) {
        // The client map is cleared wholesale past 64 entries to bound its size.
        if (CLIENT_DEFLECT.size() > 64) CLIENT_DEFLECT.clear();
        CLIENT_DEFLECT.put(holder.getId(), holder.level().getGameTime());
    }

    /** Deflected within the last few ticks while the shield is still raised? */
    public static boolean clientDeflecting(LivingEntity e) {
        Long t = CLIENT_DEFLECT.get(e.getId());
        long now = e.level().getGameTime();
        // A deflect counts for 4 ticks. now >= t ignores stored times that are later than the
        // current game time.
        return t != null && now - t <= 4 && now >= t && raised(e);
    }

    /* ------------------------------------------------------- beam reflection ------------- */

    /**
     * Record a beam hitting a holder's shield; it is resolved at the end of the server tick.
     * Does not touch the holder itself.
     */
    public static void beamStruck(LivingEntity holder, Vec3 at, Vec3 dir, Entity source) {
        Struck prev = STRUCK.get(holder.getUUID());
        // Full power is sticky within a tick: once any full-power beam has struck this holder, a
        // later weaker beam in the same tick does not downgrade the record.
        boolean full = fullPower(source) || (prev != null && prev.full());
        // Only the latest strike per holder is kept, so several beams in one tick resolve as one
        // deflect.
        STRUCK.put(holder.getUUID(), new Struck(holder, at, dir.normalize(), full, source));
        long now = holder.level().getGameTime();
        // A beam caught in the parry window (or one continuing within a few ticks of a parry) is
        // marked parried, unless it is full-power or the shooter holds a gauntlet or paired rod.
        Long held = PARRIED_BEAM.get(holder.getUUID());
        // A parry is held for up to 3 ticks after the last parried hit, so a continuous beam stays
        // parried after the parry window closes.
        boolean still = held != null && now - held <= 3L && now >= held;
        // Full-power beams, and shooters holding a gauntlet or paired rod, are never parried. The
        // holder must also be able to deflect the beam's tier.
        if (!full && !(source instanceof Player sp && (!Stones.gauntlet(sp).isEmpty() || !HeldAbilities.pairedRod(sp).isEmpty()))
                && (still || (holder instanceof Player p && isParryWindow(p))) && deflects(holder, beamTier(source))) PARRIED_BEAM.put(holder.getUUID(), now);
    }

    /** Holder id -> game time of the last parried beam hit. */
    private static final Map<UUID, Long> PARRIED_BEAM = new HashMap<>();

    /** Full-power source: any Vision entity, or a player at {@link PowerUp} level 6 or more. */
    public static boolean fullPower(Entity source) {
        if (source instanceof VisionEntity || source instanceof UndeadVisionEntity
                || source instanceof SoulVisionEntity) return true;
        return source instanceof Player p && PowerUp.level(p) >= 6;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (STRUCK.isEmpty()) {
            return;
        }
        for (Struck s : STRUCK.values()) {
            LivingEntity h = s.holder();
            if (!h.isAlive() || !(h.level() instanceof ServerLevel level) || !raised(h)) {
                continue;
            }
            // A parried beam is fired back at its caster (if it can be aimed at), with no wear.
            Long parried = PARRIED_BEAM.get(h.getUUID());
            // A parried beam is resolved only when its parry was recorded this tick or the tick
            // before, and only for player holders. Otherwise it falls through to ordinary wear and
            // deflect.
            if (parried != null && level.getGameTime() - parried <= 1L && h instanceof Player hp) {
                Entity src = s.source();
                // The bolt is aimed back at the caster only when the caster is a living, alive
                // entity other than the holder and not spared. Otherwise aim is null and the bolt
                // is mirrored.
                Vec3 aim = src instanceof LivingEntity && src.isAlive() && src != h && !PowerBlast.spared(src, h)
                        ? src.getBoundingBox().getCenter() : null;
                deflect(level, h, s.at(), s.dir(), 20.0F, true, aim);
                ShieldParry.show(level, hp, true);
                continue;
            }
            // The parry-window-only state (raised but not blocking) ends here. Those holders take
            // no wear and no deflect.
            if (!guarding(h)) {
                continue;
            }
            ItemStack shield = h.getUseItem();
            VibraniumShieldItem.blastWear(shield, s.full() ? FULL_POWER_WEAR : beamWear(s.source()), level, h);
            // A full-power strike counts as tier 3, so only holders with deflect tier 3 reflect
            // it; the rest just block.
            if (deflects(h, s.full() ? 3 : beamTier(s.source()))) {
                deflect(level, h, s.at(), s.dir(), s.full() ? 16.0F : REFLECT_DAMAGE, s.full());
            } else {
                blocked(level, h, s.at());
            }
        }
        // STRUCK is emptied every tick it has entries, so each beam strike is resolved exactly
        // once.
        STRUCK.clear();
        // PARRIED_BEAM is only trimmed wholesale once it holds more than 32 holders.
        if (PARRIED_BEAM.size() > 32) PARRIED_BEAM.clear();
    }

    /* ----------------------------------------------------------- the beam itself ------------------------- */

    /**
     * Reflect a beam off the shield's face. {@code dir} is the incoming beam direction; the bolt
     * leaves mirrored about the holder's view and damages the first living target it reaches.
     * {@code full} gives the brighter, louder variant.
     */
    public static void deflect(ServerLevel level, LivingEntity holder, Vec3 at, Vec3 dir, float damage, boolean full) {
        deflect(level, holder, at, dir, damage, full, null);
    }

    /**
     * As {@link #deflect(ServerLevel, LivingEntity, Vec3, Vec3, float, boolean)}, but when
     * {@code aim} is given the bolt is sent straight at that point instead of being mirrored.
     */
    public static void deflect(ServerLevel level, LivingEntity holder, Vec3 at, Vec3 dir, float damage, boolean full, Vec3 aim) {
        long now = level.getGameTime();
        // Both slots start at -100 so the first deflect after a holder is first seen always fires
        // and always plays sound.
        long[] last = LAST_REFLECT.computeIfAbsent(holder.getUUID(), k -> new long[] { -100L, -100L });
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, full ? 6 : 3, 0.15, 0.15, 0.15, 0.25);
        // The sound is throttled to once every 24 ticks per holder.
        if (now - last[1] >= 24 || now < last[1]) {
            last[1] = now;
            level.playSound(null, at.x, at.y, at.z, VibraniumShields.DEFLECT.get(),
                    SoundSource.PLAYERS, full ? 1.3F : 1.0F, full ? 0.8F : 0.9F + holder.getRandom().nextFloat() * 0.25F);
        }
        // Bolts are rate-limited to one per REFLECT_EVERY ticks per holder. The sparks and sound
        // above still play on suppressed ticks. The now >= last[0] check lets a game time that has
        // gone backwards fire at once.
        if (now - last[0] < REFLECT_EVERY && now >= last[0]) {
            return;
        }
        last[0] = now;

        Vec3 n = holder.getViewVector(1.0F).normalize();
        Vec3 d = dir.normalize();
        // Mirror the incoming direction about the view normal: r = d - 2(d·n)n. A beam coming
        // straight on (d = -n) leaves along n, back the way it came.
        Vec3 r = d.subtract(n.scale(2.0 * d.dot(n)));
        // Make sure the bounce leaves the front of the shield.
        if (r.dot(n) < 0.05) {
            r = r.add(n.scale(0.05 - r.dot(n))).normalize();
        }
        // An explicit aim replaces the mirrored direction, but only when it is more than 0.01
        // blocks from the hit point, so normalising a near-zero vector is never attempted.
        if (aim != null && aim.distanceToSqr(at) > 1.0E-4) r = aim.subtract(at).normalize();

        // Start 0.2 blocks out along the bolt so the block clip does not begin inside the shield's
        // own face.
        Vec3 from = at.add(r.scale(0.2));
        Vec3 end = from.add(r.scale(REFLECT_RANGE));
        BlockHitResult block = level.clip(new ClipContext(from, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, holder));
        if (block.getType() != HitResult.Type.MISS) {
            end = block.getLocation();
        }
        // The entity search runs only up to the block hit, so the bolt cannot strike through
        // walls. The holder and spared entities are excluded.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(level, holder, from, end,
                new AABB(from, end).inflate(1.0), e -> e instanceof LivingEntity l && l.isAlive() && e != holder
                        && !e.isSpectator() && !PowerBlast.spared(e, holder));
        if (hit != null) {
            end = hit.getLocation();
            LivingEntity victim = (LivingEntity) hit.getEntity();
            // Clearing invulnerableTime makes every reflected bolt land even if the victim was
            // just hurt.
            victim.invulnerableTime = 0; // every reflect lands, even inside i-frames
            victim.hurt(new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(DEFLECTED), holder, holder), damage);
            victim.igniteForSeconds(1.0F);
        }
        DustParticleOptions glow = new DustParticleOptions(full ? new Vector3f(1.0F, 0.85F, 0.35F) : new Vector3f(1.0F, 0.55F, 0.4F), 0.9F);
        double len = from.distanceTo(end);
        // Particles are drawn every 0.5 blocks. s % 1.5 < 0.5 picks an END_ROD on every third step
        // (s = 0, 1.5, 3.0, ...) and glow dust on the others.
        for (double s = 0.0; s <= len; s += 0.5) {
            Vec3 p = from.add(r.scale(s));
            level.sendParticles(s % 1.5 < 0.5 ? ParticleTypes.END_ROD : glow, p.x, p.y, p.z, 1, 0, 0, 0, 0);
        }
    }

    /** A beam stopped at the face without reflection: sparks, smoke and a throttled clang. */
    public static void blocked(ServerLevel level, LivingEntity holder, Vec3 at) {
        long now = level.getGameTime();
        long[] last = LAST_REFLECT.computeIfAbsent(holder.getUUID(), k -> new long[] { -100L, -100L });
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 2, 0.15, 0.15, 0.15, 0.15);
        level.sendParticles(ParticleTypes.SMOKE, at.x, at.y, at.z, 1, 0.1, 0.1, 0.1, 0.01);
        // The sound is throttled to once every 24 ticks per holder.
        if (now - last[1] >= 24 || now < last[1]) {
            last[1] = now;
            level.playSound(null, at.x, at.y, at.z, VibraniumShields.CLANG.get(),
                    SoundSource.PLAYERS, 0.6F, 0.7F);
        }
    }

    /* --------------------------------------------------------- the strike resolver ----------- */

    /** Is {@code src} one of the beam damage types? */
    public static boolean beam(DamageSource src) {
        for (ResourceKey<DamageType> k : BEAMS) {
            if (src.is(k)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The incoming-damage resolver for a raised shield. Sonic booms and ordinary frontal blows are
     * cancelled and absorbed; beams (and full-power magic) are cancelled and then deflected or
     * blocked; damage that bypasses shields or is witch-resistant / magic-power passes through but
     * still wears the plate.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity holder = event.getEntity();
        // Duel shielding runs before the raised check and cancels outright, even for holders
        // without a raised shield.
        if (!event.isCanceled() && !holder.level().isClientSide && BeamDuels.shielded(holder, event.getSource())) {
            event.setCanceled(true);
            return;
        }
        if (event.isCanceled() || !(holder.level() instanceof ServerLevel level) || !raised(holder)) {
            return;
        }
        DamageSource src = event.getSource();
        Vec3 from = src.getSourcePosition();
        // When the source has no position, the causing entity's position stands in. If both are
        // missing, only the lightning fallback below can supply one.
        if (from == null && src.getEntity() != null) {
            from = src.getEntity().position();
        }
        // Positionless lightning is taken to come from a nearby thrown Stormbreaker.
        if (from == null && src.is(DamageTypeTags.IS_LIGHTNING)) {
            // The first live thrown Stormbreaker within 4 blocks is taken as the origin. Mjölnir
            // is not excluded here, unlike in stormbreaker().
            for (ThrownStormbreaker axe : level.getEntitiesOfClass(ThrownStormbreaker.class,
                    holder.getBoundingBox().inflate(4.0), Entity::isAlive)) {
                from = axe.position();
                break;
            }
        }
        if (holder instanceof Player bp && from != null && facing(holder, from)
                && BeamDuels.shieldBlow(bp, src, event.getAmount())) {
            event.setCanceled(true);
            return;
        }
        // Sonic booms are absorbed from the front by any raised shield, including a player only in
        // the parry window.
        if (src.is(DamageTypes.SONIC_BOOM) && from != null && facing(holder, from)) {
            event.setCanceled(true);
            absorb(level, holder, from, event.getAmount(), src);
            return;
        }
        if (holder instanceof Player p && isParryWindow(p) && ShieldParry.parry(event, level, p, from)) {
            return;
        }
        if (!guarding(holder)) {
            return;
        }
        // With no known origin, or with damage bypassing invulnerability, the hit lands regardless
        // of facing.
        if (from == null || src.is(DamageTypeTags.BYPASSES_INVULNERABILITY) || !facing(holder, from)) {
            return;
        }
        float amount = event.getAmount();
        Entity by = src.getDirectEntity() != null ? src.getDirectEntity() : src.getEntity();
        // Magic from a non-player full-power source is handled like a beam.
        boolean mind = fullPower(by) && !(by instanceof Player)
                && (src.is(DamageTypes.INDIRECT_MAGIC) || src.is(DamageTypes.MAGIC));
        if (!beam(src) && !mind) {
            // Shield-bypassing, witch-resistant and magic-power damage still reaches the holder,
            // but still wears the plate below.
            if (!src.is(DamageTypeTags.BYPASSES_SHIELD) && !src.is(DamageTypeTags.WITCH_RESISTANT_TO)
                    && !src.is(TagKey.create(Registries.DAMAGE_TYPE, MelmeLixMod.id("is_magic_power")))) {
                event.setCanceled(true);
                absorb(level, holder, from, amount, src);
                return;
            }
            // Passes through, but still wears the plate.
            VibraniumShieldItem.blastWear(holder.getUseItem(), blowWear(src, amount, holder), level, holder);
            return;
        }
        event.setCanceled(true);
        boolean full = mind
                || src.getEntity() instanceof Player shooter && src.is(key("power_beam")) && PowerUp.level(shooter) >= 6;
        VibraniumShieldItem.blastWear(holder.getUseItem(), full ? FULL_POWER_WEAR : blowWear(src, amount, holder), level, holder);
        if (!deflects(holder, full ? 3 : beamTier(src))) {
            blocked(level, holder, face(holder));
            return;
        }
        // The bounce direction runs from the origin to the holder's eyes. If that is degenerate,
        // the reversed view direction is used so deflect never normalises a zero vector.
        Vec3 dir = holder.getEyePosition().subtract(from);
        deflect(level, holder, face(holder),
                dir.lengthSqr() < 1.0E-6 ? holder.getViewVector(1.0F).reverse() : dir,
                Math.max(2.0F, amount * 0.6F), full);
    }

    /** Wear a blow of {@code amount} from {@code src} puts on the shield. */
    public static int blowWear(DamageSource src, float amount, LivingEntity holder) {
        Entity direct = src.getDirectEntity();
        Entity cause = src.getEntity();
        if (src.is(key("unibeam"))) {
            return 4 + Mth.floor(amount / 2.0F);
        }
        if (stormbreaker(src, holder)) {
            return 6 + Mth.floor(amount / 3.0F);
        }
        if (src.is(key("power_beam"))) {
            int lvl = cause instanceof Player p ? PowerUp.level(p) : 0;
            // Example: a level-2 caster's 12-damage power beam wears 3 + 6 + 3 = 12. Level 6 or
            // more always wears FULL_POWER_WEAR.
            return lvl >= 6 ? FULL_POWER_WEAR : 3 + 3 * lvl + Mth.floor(amount / 4.0F);
        }
        if (src.is(key("ring_of_power")) || src.is(key("overcharge"))) {
            return 6 + Mth.floor(amount / 4.0F);
        }
        if (direct instanceof ArcBlastEntity a && a.boost() > 1.0F) {
            return 4 + Mth.floor(amount / 3.0F);
        } // a boosted arc blast
        if (fullPower(direct != null ? direct : cause) && !(cause instanceof Player)
                && (src.is(DamageTypes.INDIRECT_MAGIC) || src.is(DamageTypes.MAGIC))) {
            return FULL_POWER_WEAR;
        } // full-power magic from a non-player
        // Plain blows wear nothing. They are only absorbed.
        return 0;
    }

    /** Is this a Stormbreaker strike? See {@link #stormbreaker}. */
    static boolean stormbreakerBlow(DamageSource src, LivingEntity holder) {
        return stormbreaker(src, holder);
    }

    /**
     * A Stormbreaker strike: a thrown Stormbreaker (not Mjölnir), an attacker holding one in the
     * main hand, or lightning with a thrown Stormbreaker within reach of the holder.
     */
    private static boolean stormbreaker(DamageSource src, LivingEntity holder) {
        if (src.getDirectEntity() instanceof ThrownStormbreaker t) {
            return !(t.getItem().getItem() instanceof MjolnirItem);
        }
        if (src.getEntity() instanceof LivingEntity l
                && (l.getMainHandItem().getItem() instanceof StormbreakerItem
                && !(l.getMainHandItem().getItem() instanceof MjolnirItem))) {
            return true;
        }
        if (src.is(DamageTypeTags.IS_LIGHTNING) && holder.level() instanceof ServerLevel level) {
            for (ThrownStormbreaker axe : level.getEntitiesOfClass(ThrownStormbreaker.class,
                    holder.getBoundingBox().inflate(4.0), Entity::isAlive)) {
                if (!(axe.getItem().getItem() instanceof MjolnirItem)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Per-tick wear a beam from {@code source} puts on the shield. */
    public static int beamWear(Entity source) {
        if (source instanceof Player p) {
            float boost = AbilityBattery.boost(p);
            // Example: phase 2 at tier 2 with boost 1.5 wears round(9 * 1.5) = 14 per tick. A tier
            // below 1 counts as 1.
            if (Unibeam.phase(p) == 2) return Math.round((3 + 3 * Math.max(1, Unibeam.tier(p))) * boost);
            // A repulsor beam only wears the plate when boosted.
            if (Repulsors.beaming(p)) return boost > 1.0F ? 4 * Math.max(1, Repulsors.tier(p)) : 0;
            if (PowerBeam.firing(p)) return 1 + PowerUp.level(p);
            return 0;
        }
        return source instanceof RonanEntity ? 3 : 0;
    }

    /**
     * An absorbed blow: wear, a clang scaled to the blow, and a {@link #shockwave}. A weaker blow
     * within 10 ticks of the previous one is absorbed silently with no effect.
     */
    public static void absorb(ServerLevel level, LivingEntity holder, Vec3 from, float amount, DamageSource src) {
        long now = level.getGameTime();
        long[] last = LAST_BLOW.computeIfAbsent(holder.getUUID(), k -> new long[] { -100L, 0L });
        // The previous blow's damage is stored as float bits in a long. A blow no heavier than the
        // last, within 10 ticks, is swallowed with no wear, sound or shockwave.
        if (now - last[0] < 10 && now >= last[0] && amount <= Float.intBitsToFloat((int) last[1])) {
            return;
        }
        last[0] = now;
        last[1] = Float.floatToIntBits(amount);
        VibraniumShieldItem.blastWear(holder.getUseItem(), blowWear(src, amount, holder), level, holder);
        Vec3 c = face(holder);
        // louder and deeper the heavier the blow
        float heavy = Mth.clamp(amount / 40.0F, 0.0F, 1.0F);
        level.playSound(null, c.x, c.y, c.z,
                VibraniumShields.CLANG.get(), SoundSource.PLAYERS, 0.8F + 0.6F * heavy,
                1.15F - 0.4F * heavy + holder.getRandom().nextFloat() * 0.1F);
        shockwave(level, holder, amount, src);
    }

    /**
     * Knock back living entities in front of the holder (and the attacker, if close), scaled by
     * {@code amount}, and draw a ring of particles around the shield's face.
     */
    public static void shockwave(ServerLevel level, LivingEntity holder, float amount, DamageSource src) {
        // Example: a 24-damage blow gives a reach of 4.5 and a push of about 1.78.
        double reach = 2.5 + Math.min(3.0, amount / 12.0);
        double push = Math.min(2.6, 0.45 + amount / 18.0);
        Vec3 look = holder.getViewVector(1.0F);
        Vec3 flatLook = new Vec3(look.x, 0, look.z);
        flatLook = flatLook.lengthSqr() < 1.0E-6 ? Vec3.ZERO : flatLook.normalize();
        Entity attacker = src.getDirectEntity() instanceof LivingEntity l ? l : src.getEntity();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, holder.getBoundingBox().inflate(reach),
                e -> e != holder && e.isAlive() && !e.isSpectator())) {
            Vec3 d = new Vec3(e.getX() - holder.getX(), 0, e.getZ() - holder.getZ());
            double dist = d.length();
            // The attacker within 6 blocks is always pushed, even behind the holder or beyond
            // reach.
            boolean struck = e == attacker && dist < 6.0;
            // Others must be within reach and inside roughly 78 degrees of the flat view, where
            // the dot product with the view is at least 0.2.
            if ((!struck && (dist > reach || dist < 1.0E-4 || d.normalize().dot(flatLook) < 0.2)) || PowerBlast.spared(e, holder)) {
                continue;
            }
            // The push falls off linearly to half strength at the edge of reach.
            double f = push * (1.0 - 0.5 * Math.min(1.0, dist / reach));
            Vec3 away = dist < 1.0E-4 ? flatLook : d.normalize();
            e.knockback(f, -away.x, -away.z); // knockback takes the direction towards the source, hence negated
            e.hurtMarked = true;
        }
        Vec3 c = face(holder);
        Vec3 n = look.normalize();
        // The helper axis switches to X when looking nearly straight up or down, so the cross
        // product never collapses to zero.
        Vec3 u = n.cross(Math.abs(n.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
        Vec3 v = n.cross(u).normalize();
        DustParticleOptions violet = new DustParticleOptions(new Vector3f(0.7F, 0.6F, 1.0F), 1.1F);
        int count = amount >= 20.0F ? 24 : 16;
        double speed = 0.18 + Math.min(0.3, amount / 120.0);
        for (int i = 0; i < count; i++) {
            double a = Math.PI * 2.0 * i / count;
            Vec3 out = u.scale(Math.cos(a)).add(v.scale(Math.sin(a)));
            Vec3 p = c.add(out.scale(0.45));
            // With a count of 0, sendParticles treats the offset as a velocity, so each particle
            // flies outward along its ring direction at the given speed.
            level.sendParticles(i % 2 == 0 ? ParticleTypes.END_ROD : ParticleTypes.CLOUD, p.x, p.y, p.z,
                    0, out.x, out.y, out.z, speed);
            level.sendParticles(violet, p.x, p.y, p.z, 1, 0, 0, 0, 0);
        }
        if (amount >= 30.0F) {
            level.sendParticles(ParticleTypes.EXPLOSION, c.x, c.y, c.z, 1, 0, 0, 0, 0);
        }
    }

    /** A beam hit on a raised shield: where, the beam's direction, whether full-power, and who fired it. */
    private record Struck(LivingEntity holder, Vec3 at, Vec3 dir, boolean full, Entity source) {}
}
