package com.melmelix.panther;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * <p><em>Kinetic Force</em>, the Panther's charge. While suited, the wearer
 * absorbs a share of every kinetic blow and banks it as points, up to
 * {@link #CAP} (or {@link #KING_CAP} with {@link PantherUnlock#KING}).
 *
 * <ul>
 *   <li><strong>Kinetic Burst</strong> spends the whole bank as an outward
 *       wave that damages, knocks back, lifts and slows nearby foes.</li>
 *   <li><strong>Kinetic Lance</strong> spends up to {@link #LANCE_SPEND}
 *       points on a line strike toward the {@link PantherLock} target, or
 *       along the view when there is none.</li>
 * </ul>
 *
 * <p>A held charge bleeds out after a grace period since the last gain, and
 * faster while the herb is worn without the suit. The server is
 * authoritative and syncs the charge and state flags to the wearer and
 * everyone tracking them.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Kinetic {

    /** The bank ceiling at base capacity. */
    public static final float CAP = 100f;

    /** The bank ceiling under the King variant. */
    public static final float KING_CAP = 150f;

    /** Charge per point of absorbed damage. */
    public static final float POINTS_PER_DAMAGE = 2.2f;

    /** The most charge a single absorbed hit can grant. */
    public static final float HIT_CAP = 35f;

    /** Minimum banked charge for a burst; the wave still scales above it. */
    public static final float MIN_BURST = 25f;

    /** Minimum banked charge for a lance. */
    public static final float MIN_LANCE = 20f;

    /** Most charge one lance can spend. */
    public static final float LANCE_SPEND = 60f;

    /** Ticks a charge is held after the last gain before the bank bleeds out. */
    public static final int GRACE = 160;

    /** The hold grace under the King variant. */
    public static final int KING_GRACE = 240;

    /** Per-tick bleed-out once the grace lapses. */
    public static final float DECAY = 0.1f;

    /** The bleed-out under the King variant. */
    public static final float KING_DECAY = 0.06f;

    /** Per-tick bleed-out while the herb is worn without the suit. */
    public static final float UNSUITED_DECAY = 0.3f;

    /** Lance reach in blocks. */
    public static final double LANCE_RANGE = 16.0;

    /** Half-width of the lance's striking column. */
    public static final double LANCE_WIDTH = 1.1;

    /** Damage types tagged as magic powers, which never feed the bank. */
    private static final TagKey<DamageType> MAGIC_POWER = TagKey.create(Registries.DAMAGE_TYPE,
            MelmeLixMod.id("is_magic_power"));

    /** Per-player server state — the bank, the clocks that shape its fade,
     *  and what was last told the observers. */
    private static final class State {
        /**
         * Banked charge in points, from zero up to the wearer's capacity.
         */
        float points;
        /** The game time of the last gain; the grace runs from here. */
        long lastGain = Long.MIN_VALUE / 2;
        /** What the last Sync carried. */
        float sent = -1f;
        /**
         * -1 means nothing has been sent yet, which forces the first tick to sync.
         */
        int sentFlags = -1;
        /** Whether the "full" cue has been played this fill. */
        boolean fullTold;
        /** The game time the last absorb cue was played. */
        long lastAbsorbFx;
    }

    /**
     * Keyed by player UUID; entries are made on first gain or tick while worn and dropped on
     * logout or once unworn and empty.
     */
    private static final Map<UUID, State> STATE = new HashMap<>();

    /** Client-side charge source; reads zero until replaced. */
    public static java.util.function.ToDoubleFunction<Player> clientCharge = p -> 0.0;

    /** Server-side hook fired after a burst resolves, passed the charge
     *  fraction the player spent. */
    public static java.util.function.BiConsumer<ServerPlayer, Float> onBurst
            = (p, charge) -> {};

    private Kinetic() {
    }

    /** The bank ceiling for this wearer — the King variant holds more charge. */
    public static float capacity(Player p) {
        return PantherMastery.unlocked(p, PantherUnlock.KING) ? KING_CAP : CAP;
    }

    // Charge

    /** Charge as a fraction of the base {@link #CAP}; above 1 under the King
     *  variant. On the client this is the last synced value. */
    public static float charge(Player p) {
        if (p == null) return 0f;
        if (p.level().isClientSide) return (float) clientCharge.applyAsDouble(p);
        State s = STATE.get(p.getUUID());
        // Divided by the base cap, not the wearer's capacity, so a full King bank reads 1.5.
        return s == null ? 0f : s.points / CAP;
    }

    /** Banked charge in points (server-authoritative). */
    public static float points(Player p) {
        State s = p == null ? null : STATE.get(p.getUUID());
        return s == null ? 0f : s.points;
    }

    /** Banks charge; capped at this wearer's capacity. Returns what was added. */
    public static float add(ServerPlayer p, float points) {
        // Only a worn herb can bank charge; zero or negative amounts add nothing.
        if (p == null || points <= 0 || !Panther.worn(p)) return 0f;
        State s = STATE.computeIfAbsent(p.getUUID(), k -> new State());
        float cap = capacity(p);
        float before = s.points;
        s.points = Math.min(cap, s.points + points);
        s.lastGain = p.serverLevel().getGameTime();
        // The 0.01 slack fires the full cue only on the gain that crosses into full, never again
        // while the bank stays full.
        if (s.points >= cap - 0.01f && before < cap - 0.01f) {
            s.fullTold = true;
            p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                    PantherRegistry.KINETIC_FULL.get(), SoundSource.PLAYERS, 0.8f, 1f);
            fx(p, 7, p.position().add(0, 1, 0), 1f);
        }
        return s.points - before;
    }

    /** Sets the charge from a fraction of the base {@link #CAP}, clamped to
     *  this wearer's capacity; restarts the grace. */
    public static void set(ServerPlayer p, float share) {
        if (p == null) return;
        State s = STATE.computeIfAbsent(p.getUUID(), k -> new State());
        // A share of 1.2 gives 120 points, cut to 100 at base capacity or kept under King.
        s.points = Mth.clamp(share * CAP, 0f, capacity(p));
        s.lastGain = p.serverLevel().getGameTime();
    }

    /** Spends banked charge; false if the bank cannot cover it. */
    public static boolean spend(ServerPlayer p, float points) {
        State s = p == null ? null : STATE.get(p.getUUID());
        // Fails without touching the bank when it holds too little, so a caller can check and
        // spend in one step.
        if (s == null || s.points < points) return false;
        s.points -= points;
        s.fullTold = false;
        return true;
    }

    /** Releases the banked charge as a burst. */
    public static boolean release(ServerPlayer p) {
        return burst(p);
    }

    // Targets

    /** Whether a releases may strike this entity: a living foe other than the
     *  wielder, not spared by {@code PowerBlast}, and not the wielder's pet.
     *  Players and monsters count, as do mobs targeting a player. */
    public static boolean strikes(ServerPlayer p, net.minecraft.world.entity.LivingEntity e) {
        if (e == p || !e.isAlive() || e.isSpectator()) return false;
        if (com.melmelix.power.PowerBlast.spared(e, p)) return false;
        if (e instanceof net.minecraft.world.entity.TamableAnimal t && t.isOwnedBy(p)) return false;
        if (e instanceof net.minecraft.world.entity.player.Player) return true;
        return e instanceof net.minecraft.world.entity.monster.Enemy
                || (e instanceof net.minecraft.world.entity.Mob m && m.getTarget() instanceof net.minecraft.world.entity.player.Player);
    }

    // The Two Casts

    static void register() {
        ServerAbilities.register(GemAbility.PANTHER_KINETIC_BURST,
                new com.melmelix.ability.AbilityHandler() {
                    @Override
                    public boolean press(net.minecraft.server.level.ServerPlayer player) {
                        return Kinetic.burst(player);
                    }
                });
        ServerAbilities.register(GemAbility.PANTHER_KINETIC_LANCE,
                new com.melmelix.ability.AbilityHandler() {
                    @Override
                    public boolean press(net.minecraft.server.level.ServerPlayer player) {
                        return Kinetic.lance(player);
                    }
                });
    }

    /** Whether the wearer may release now: able, suited, and holding at least
     *  {@code need} points. Tells the player why not. */
    private static boolean ready(ServerPlayer p, float need) {
        // Checks run in order, so a missing suit is reported before a low bank.
        if (!Panther.able(p)) return false;
        if (!Panther.suited(p)) {
            p.displayClientMessage(Component.translatable(
                    "message.melmelix.panther.needs_suit").withColor(0x9B5CFF), true);
            return false;
        }
        if (points(p) < need) {
            p.displayClientMessage(Component.translatable(
                    "message.melmelix.panther.no_charge", Math.round(need))
                    .withColor(0x9AA0A8), true);
            return false;
        }
        return true;
    }

    /** Burst: spends the whole bank as an outward wave that damages, knocks
     *  back, lifts and slows everything it strikes around the wearer. */
    private static boolean burst(ServerPlayer p) {
        if (!ready(p, MIN_BURST)) return false;
        // Not null here: ready demanded at least MIN_BURST points, and points reads zero with no
        // state.
        State s = STATE.get(p.getUUID());
        // c measures against the base cap, so a full King bank gives 1.5 and every term below
        // scales past its base size.
        float c = s.points / CAP;
        s.points = 0f;
        s.fullTold = false;
        ServerLevel level = p.serverLevel();

        // Radius grows 4.5 to 9 up to a full base bank, then 3 blocks per extra unit of c; c = 1.5
        // gives 10.5.
        double radius = 4.5 + 4.5 * Math.min(1f, c) + (c > 1f ? 3.0 * (c - 1f) : 0);
        float dmg = (8f + 44f * c) * PantherMastery.damageMul(p);
        double push = 0.9 + 1.5 * c;
        double lift = 0.35 + 0.35 * Math.min(1f, c);
        Vec3 at = p.position();

        int struck = 0;
        // The lock search reaches 4 blocks past the radius, matching the entity search box below.
        net.minecraft.world.entity.LivingEntity locked = PantherLock.target(p, radius + 4);
        for (var e : level.getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class,
                p.getBoundingBox().inflate(radius + 4, radius * 0.6 + 4, radius + 4),
                e -> strikes(p, e))) {
            Vec3 d = e.position().subtract(at);
            double dist = d.length();
            // The locked target takes the full wave anywhere in the search box;
            // everything else must stand inside the radius and takes less the
            // further out it is.
            boolean focus = e == locked;
            if (!focus && (dist > radius + e.getBbWidth() * 0.5
                    || Math.abs(d.y) > radius * 0.6 + e.getBbHeight())) continue;
            // Falloff from full damage at the centre to half at the edge, never below half. At
            // dist = radius/2 the share is 0.75.
            float share = focus ? 1f : Mth.clamp(1f - 0.5f * (float) (dist / radius), 0.5f, 1f);
            // Cleared so a target still in hurt cooldown from another hit takes the wave anyway.
            e.invulnerableTime = 0;
            e.hurt(p.damageSources().playerAttack(p), dmg * share);
            Vec3 flat = d.multiply(1, 0, 1);
            double fl = flat.length();
            // A foe standing exactly on the wearer is pushed along +X, not along a zero vector.
            Vec3 n = fl < 1.0E-3 ? new Vec3(1, 0, 0) : flat.scale(1 / fl);
            e.knockback(push * share, -n.x, -n.z);
            // Lift on top of the horizontal knockback.
            e.setDeltaMovement(e.getDeltaMovement().add(0, lift * share, 0));
            e.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN,
                    20 + (int) (40 * Math.min(1f, c)), 2, false, false));
            // Forces the new velocity to reach clients this tick.
            e.hurtMarked = true;
            struck++;
        }

        level.playSound(null, at.x, at.y, at.z, PantherRegistry.KINETIC_BURST.get(),
                SoundSource.PLAYERS, 1.0f + 0.6f * Math.min(1f, c),
                1.1f - 0.25f * Math.min(1f, c));
        com.melmelix.serum.anim.SoldierAnims.play(p,
                com.melmelix.serum.anim.SoldierMove.PANTHER_BURST, 0);
        fxAll(p, 0, at.add(0, 0.9, 0), (float) radius, c, 0f);
        // Clearing fall distance lets a burst cancel a fall before it lands.
        p.resetFallDistance();
        PantherMastery.award(p, 2f + 10f * Math.min(1f, c) + Math.min(4, struck), "release");
        // A failing listener is logged so the burst still returns true after its charge is spent.
        try {
            onBurst.accept(p, c);
        } catch (RuntimeException e) {
            com.mojang.logging.LogUtils.getLogger().warn("Infinity Bound: a kinetic burst listener failed", e);
        }
        return true;
    }

    /** Lance: spends up to {@link #LANCE_SPEND} points on a line strike
     *  toward the {@link PantherLock} target, or along the view when there is
     *  none, stopping at the first wall. */
    private static boolean lance(ServerPlayer p) {
        if (!ready(p, MIN_LANCE)) return false;
        // Not null: ready guaranteed at least MIN_LANCE points.
        State s = STATE.get(p.getUUID());
        float spend = Math.min(LANCE_SPEND, s.points);
        s.points -= spend;
        s.fullTold = false;
        // c runs from 1/3 at the 20-point minimum up to 1 at the full 60-point spend.
        float c = spend / LANCE_SPEND;
        ServerLevel level = p.serverLevel();

        Vec3 from = p.getEyePosition().add(0, -0.25, 0);
        Vec3 look = p.getLookAngle();
        net.minecraft.world.entity.LivingEntity locked = PantherLock.target(p, 18);
        if (locked != null) {
            Vec3 d = locked.getBoundingBox().getCenter().subtract(from);
            // A locked target at the muzzle keeps the view direction, so normalize never gets a
            // zero vector.
            if (d.lengthSqr() >= 1.0E-6) look = d.normalize();
        }

        // The lance stops at the first wall it meets.
        var wall = level.clip(new net.minecraft.world.level.ClipContext(from,
                from.add(look.scale(LANCE_RANGE)),
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, p));
        // Reach is floored at one block so a wall against the face still leaves a line to strike
        // along.
        double reach = wall.getType() == net.minecraft.world.phys.HitResult.Type.MISS
                ? LANCE_RANGE : Math.max(1.0, wall.getLocation().distanceTo(from));
        Vec3 to = from.add(look.scale(reach));
        float dmg = (10f + 40f * c) * PantherMastery.damageMul(p);
        int struck = 0;
        for (var e : level.getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class,
                new net.minecraft.world.phys.AABB(from, to).inflate(LANCE_WIDTH + 1),
                e -> strikes(p, e))) {
            Vec3 c0 = e.getBoundingBox().getCenter();
            // Projects the centre onto the line and clamps it to the segment, so entities behind
            // or past the wall measure to an end point.
            double t = Mth.clamp(c0.subtract(from).dot(look), 0.0, reach);
            Vec3 near = from.add(look.scale(t));
            // Distance from the entity's centre to the nearest point on the lance.
            if (near.distanceTo(c0) > LANCE_WIDTH + e.getBbWidth() * 0.5) continue;
            e.invulnerableTime = 0;
            e.hurt(p.damageSources().playerAttack(p), dmg);
            e.knockback(0.8 + 1.4 * c, -look.x, -look.z);
            e.setDeltaMovement(e.getDeltaMovement().add(0, 0.2 + Math.max(0, look.y) * 0.6, 0));
            e.hurtMarked = true;
            struck++;
        }

        level.playSound(null, p.getX(), p.getY(), p.getZ(), PantherRegistry.KINETIC_LANCE.get(),
                SoundSource.PLAYERS, 1.1f, 1.15f - 0.2f * c);
        com.melmelix.serum.anim.SoldierAnims.play(p,
                com.melmelix.serum.anim.SoldierMove.PANTHER_LANCE, 0);
        // Aimed at the lock, the effect is drawn along the actual strike
        // direction rather than the camera's.
        float fxYaw = locked == null ? p.getYRot()
                : (float) (Mth.atan2(-look.x, look.z) * 57.2957763671875);
        float fxPitch = locked == null ? p.getXRot()
                : (float) (-Math.asin(Mth.clamp(look.y, -1.0, 1.0)) * 57.2957763671875);
        fxAll(p, 1, from, (float) reach, fxYaw, fxPitch);
        PantherMastery.award(p, 2f + 6f * c + Math.min(4, struck), "release");
        return true;
    }

    // Events (server)

    /** Whether a hit's damage can feed the bank. Invulnerability-bypassing
     *  damage, fire, drowning, freezing, witch-resisted damage, starving,
     *  wither, suffocation, cramming and magic powers never do. Falls,
     *  explosions and projectiles always do; anything else does unless it
     *  bypasses armour. */
    public static boolean kinetic(net.minecraft.world.damagesource.DamageSource src) {
        // Checked first so such damage never feeds the bank, even when it also carries a tag that
        // would.
        if (src.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        if (src.is(net.minecraft.tags.DamageTypeTags.IS_FIRE)
                || src.is(net.minecraft.tags.DamageTypeTags.IS_DROWNING)
                || src.is(net.minecraft.tags.DamageTypeTags.IS_FREEZING)
                || src.is(net.minecraft.tags.DamageTypeTags.WITCH_RESISTANT_TO)
                || src.is(net.minecraft.world.damagesource.DamageTypes.STARVE)
                || src.is(net.minecraft.world.damagesource.DamageTypes.WITHER)
                || src.is(net.minecraft.world.damagesource.DamageTypes.IN_WALL)
                || src.is(net.minecraft.world.damagesource.DamageTypes.CRAMMING)) return false;
        if (src.is(MAGIC_POWER)) return false;
        if (src.is(net.minecraft.tags.DamageTypeTags.IS_FALL)
                || src.is(net.minecraft.tags.DamageTypeTags.IS_EXPLOSION)
                || src.is(net.minecraft.tags.DamageTypeTags.IS_PROJECTILE)) return true;
        // Anything left feeds the bank unless it bypasses armour.
        return !src.is(net.minecraft.tags.DamageTypeTags.BYPASSES_ARMOR);
    }

    /** The absorb hook: while suited, a kinetic blow is partly absorbed and
     *  banked as charge, limited by the room left in the bank. The remaining
     *  damage is then scaled by the wearer's damage-taken modifier. */
    @SubscribeEvent
    public static void onTaken(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !Panther.worn(p)) return;
        net.minecraft.world.damagesource.DamageSource src = event.getSource();
        float dmg = event.getNewDamage();
        if (dmg > 0 && Panther.suited(p) && kinetic(src)) {
            State s = STATE.computeIfAbsent(p.getUUID(), k -> new State());
            // Room is measured against the current capacity, so a King wearer absorbs into 150.
            float room = capacity(p) - s.points;
            long now = p.serverLevel().getGameTime();
            if (room > 0.01f) {
                // 2.2 points per damage capped at 35 per hit: a 10-damage hit wants 22; a
                // 20-damage hit wants 35, not 44.
                float want = Math.min(HIT_CAP, dmg * POINTS_PER_DAMAGE);
                float got = Math.min(room, want);
                // Only the part of the hit the bank can take is absorbed.
                float absorbed = dmg * PantherMastery.absorbShare(p) * (got / want);
                dmg -= absorbed;
                // Called after dmg is reduced; add also plays the full cue if this hit fills the
                // bank.
                add(p, got);
                PantherMastery.award(p, absorbed / 5f, "absorb");
                // Sound and effect off the blow, throttled so a barrage does
                // not spam them.
                if (now - s.lastAbsorbFx >= 4) {
                    s.lastAbsorbFx = now;
                    p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                            PantherRegistry.KINETIC_ABSORB.get(), SoundSource.PLAYERS,
                            0.5f + Math.min(0.5f, absorbed / 12f), 0.9f + 0.5f * charge(p));
                    Vec3 hit = src.getSourcePosition() == null
                            ? p.position().add(0, 1, 0)
                            : p.position().add(0, 1, 0)
                            .add(src.getSourcePosition().subtract(p.position()).normalize().scale(0.4));
                    fx(p, 3, hit, Math.min(1f, absorbed / 10f));
                }
            } else if (now - s.lastAbsorbFx >= 20) {
                // The bank is full: a rarer cue that nothing more was taken.
                s.lastAbsorbFx = now;
                p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                        PantherRegistry.KINETIC_FULL.get(), SoundSource.PLAYERS, 0.45f, 1.5f);
            }
        }
        // Runs for every damage to a wearer, absorbed or not, so the taken modifier applies to all
        // damage types.
        event.setNewDamage(dmg * com.melmelix.serum.mastery.SerumMastery.layer(
                src, PantherMastery.damageTaken(p)));
    }

    /** Every tick: bleeds out the charge and syncs the charge and flags to
     *  the wearer and trackers when they change. Taking the herb off clears
     *  the bank. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        State s = STATE.get(p.getUUID());
        // Worn is read once so the decay, flags and cleanup below agree within one tick.
        boolean worn = Panther.worn(p);
        if (s == null) {
            if (!worn) return;
            s = new State();
            STATE.put(p.getUUID(), s);
        }
        long now = p.serverLevel().getGameTime();
        if (!worn) {
            // Taking the herb off empties the bank at once, with no bleed.
            s.points = 0f;
        } else if (s.points > 0f) {
            // The King variant holds longer and bleeds slower.
            boolean king = PantherMastery.unlocked(p, PantherUnlock.KING);
            // Without the suit the charge bleeds every tick; with it, only
            // after the grace since the last gain.
            if (!Panther.suited(p)) {
                // Unsuited bleed ignores the grace: 0.3 a tick drains a full base bank in about
                // 333 ticks.
                s.points = Math.max(0f, s.points - UNSUITED_DECAY);
            } else if (now - s.lastGain > (king ? KING_GRACE : GRACE)) {
                // Suited bleed after the grace: 0.1 a tick empties a base bank in 1000 ticks;
                // King's 0.06 empties 150 in 2500.
                s.points = Math.max(0f, s.points - (king ? KING_DECAY : DECAY));
            }
            // Clamp to the current capacity in case it shrank.
            if (s.points > capacity(p)) s.points = capacity(p);
        }
        // Synced as a fraction of the base cap, like charge, so clients read King charge above 1.
        float c = s.points / CAP;
        int flags = worn ? PantherCombat.flags(p)
                | (PantherSenses.on(p) ? 8 : 0) : 0;
        // Syncs on the first tick, on any flag change, on a 2% move, and when crossing to or from
        // empty, so clients see an exact zero.
        if (s.sent < 0f || flags != s.sentFlags || Math.abs(c - s.sent) >= 0.02f
                || (c == 0f) != (s.sent == 0f)
                // Every 100 ticks, also send small changes below the threshold.
                || (p.tickCount % 100 == 0 && c != s.sent)) {
            s.sent = c;
            s.sentFlags = flags;
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(p,
                    new PantherNet.Sync(p.getId(), c, flags));
        }
        // The entry stays until both unworn and drained, so the zero charge is synced before
        // removal.
        if (!worn && s.points <= 0f) STATE.remove(p.getUUID());
    }

    /** Sends the charge to a player as soon as they start tracking a wearer,
     *  since otherwise it is only synced when it changes. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getTarget() instanceof ServerPlayer target)
                || !(event.getEntity() instanceof ServerPlayer viewer)) return;
        State s = STATE.get(target.getUUID());
        if (s == null || !Panther.worn(target)) return;
        // sentFlags is -1 before the first sync, so it is floored to 0 rather than sending a
        // negative mask.
        PacketDistributor.sendToPlayer(viewer,
                new PantherNet.Sync(target.getId(), s.points / CAP,
                        Math.max(0, s.sentFlags)));
    }

    /** Death drains the bank. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            State s = STATE.get(p.getUUID());
            // Zeroed rather than removed; the tick handler drops the entry once it is unworn and
            // empty.
            if (s != null) s.points = 0f;
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the entry means charge does not survive relogging.
        STATE.remove(event.getEntity().getUUID());
    }

    // Helpers

    /** Sends an effect to the wearer and trackers, aimed the way the wearer
     *  is looking. */
    static void fx(ServerPlayer p, int kind, Vec3 at, float size) {
        fxAll(p, kind, at, size, p.getYRot(), p.getXRot());
    }

    /** The same, with the aim given explicitly. */
    public static void fxAll(net.minecraft.world.entity.Entity p, int kind, Vec3 at,
            float size, float yaw, float pitch) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, new PantherNet.Fx(
                kind, p.getId(), (float) at.x, (float) at.y, (float) at.z, size, yaw, pitch));
    }
}
