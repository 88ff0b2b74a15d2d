package com.melmelix.vibranium;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.accessory.CoreSlot;
import com.melmelix.flight.Flight;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.power.PowerBlast;
import com.melmelix.serum.SuperSoldier;
import com.melmelix.serum.anim.SoldierAnims;
import com.melmelix.serum.anim.SoldierMove;
import com.melmelix.serum.mastery.SerumMastery;
import com.melmelix.serum.mastery.SerumUnlock;
import com.melmelix.serum.moves.SerumShield;
import com.melmelix.serum.moves.SoldierMoves;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The vibranium shield charge.
 *
 * Raise the shield to start a charge, or trigger the serum (bar) charge as an
 * ability. The charge runs along a heading that slowly bends toward the look
 * direction and strikes everything in its path with damage, knockback and lift.
 * Each hit takes range off the charge, and it ends once the range is spent,
 * the strike limit is reached or it runs into a wall.
 */
@EventBusSubscriber(modid = "melmelix")
public final class ShieldCharge {

    /** Minimum charge speed, blocks per tick flat. */
    public static final double SPEED = 0.78;
    /** How fast the charge bends to follow your look direction. */
    public static final double TURN = 0.045;
    /** The slower bend used by the serum (bar) charge. */
    public static final double TURN_BAR = 0.015;
    /** How far a charge can travel, in blocks. */
    public static final double RANGE = 50.0;
    /** Range taken off the charge per struck target. */
    public static final double HIT_COST = 6.0;
    /** Strikes a single charge can land before it is spent. */
    public static final int MAX_HITS = 7;
    /** Hard tick cap on a charge. */
    public static final int MAX_TICKS = 90;
    /** Ticks before the next charge may begin. */
    public static final int COOLDOWN = 30;

    /** Direct damage dealt to each struck target. */
    public static final float DAMAGE = 14.0F;
    /** Base horizontal knockback; scales with the charge speed. */
    public static final double KNOCK = 2.4;
    /** Upward component added to the knockback, so targets launch into the air. */
    public static final double LIFT = 0.45;
    /** Ceiling on the scaled knockback. */
    public static final double KNOCK_MAX = 4.2;

    /**
     * Per-player state of one charge in progress; it lives in RUNS from begin until stop or
     * logout.
     */
    private static final class Run {
        Vec3 dir;       // smoothed heading
        double left;    // distance remaining
        double speed;   // blocks per tick
        boolean bar;    // serum-charged
        int hits;       // targets struck so far
        /**
         * ticks counts every tick of the run against MAX_TICKS; stuck counts consecutive ticks
         * with almost no horizontal movement and goes back to 0 on any real step.
         */
        int ticks, stuck;
        Vec3 last;
        /**
         * Entity ids already struck in this run, so one target is hit at most once per charge even
         * while it stays inside the strike box.
         */
        final Set<Integer> struck = new HashSet<>();
        Run() { this.left = RANGE; this.speed = SPEED; }
    }

    /**
     * Only read and written from server tick, event and ability code; there is no locking.
     */
    private static final Map<UUID, Run> RUNS = new HashMap<>();
    /**
     * Game time at which each player may next start a shield-raised charge; start compares it with
     * the current game time.
     */
    private static final Map<UUID, Long> COOLING = new HashMap<>();

    /** Client hook for the combat state; false until replaced. */
    public static Predicate<Player> clientCombat = p -> false;

    private ShieldCharge() {}

    /** Binds the serum shield charge ability. */
    public static void register() {
        ServerAbilities.register(GemAbility.SERUM_SHIELD_CHARGE, new AbilityHandler() {
            @Override public boolean press(ServerPlayer player) { return startBar(player); }
            @Override public int state(ServerPlayer player) {
                // 1 while a charge of any kind is running for this player, 0 otherwise.
                return RUNS.containsKey(player.getUUID()) ? 1 : 0;
            }
        });
    }

    // ------------------------------------------------------------------
    // State
    // ------------------------------------------------------------------

    /** Using an unbroken vibranium shield. */
    public static boolean raising(Player p) {
        if (!p.isUsingItem()) return false;
        ItemStack use = p.getUseItem();
        return VibraniumShieldItem.is(use) && !VibraniumShieldItem.broken(use);
    }

    /** A usable shield may be held in either hand. */
    public static boolean holding(Player p) {
        for (InteractionHand h : InteractionHand.values()) {
            ItemStack s = p.getItemInHand(h);
            if (VibraniumShieldItem.is(s) && !VibraniumShieldItem.broken(s)) return true;
        }
        return false;
    }

    /** Always allowed, except for a serum wearer who has not unlocked it. */
    public static boolean allowed(Player p) {
        return !CoreSlot.serumWorn(p)
                || SerumMastery.unlocked(p, SerumUnlock.SHIELD_CHARGE);
    }

    /**
     * The charge speed, blocks per tick: the faster of the soldier's own pace
     * (higher in combat form) and the scaled movement speed, clamped between
     * {@link #SPEED} and 2.6.
     */
    public static double speed(Player p) {
        // The client cannot query the server combat state, so it asks the replaceable hook
        // instead.
        boolean combat = p.level().isClientSide ? clientCombat.test(p) : SuperSoldier.combat(p);
        // The base pace depends on combat form; both values are then scaled by the mastery speed
        // multiplier.
        double top = (combat ? 1.45 : 0.2806167400881058) * SerumMastery.speedMul(p);
        // Derived from the movement speed attribute. A sprint-free player gets the extra 1.3 to
        // make up for the missing sprint bonus in the attribute; for example 0.1 gives 0.216 when
        // sprinting and about 0.281 when walking.
        double sprint = 2.1585903083700444 * p.getAttributeValue(Attributes.MOVEMENT_SPEED)
                * (p.isSprinting() ? 1.0 : 1.3);
        // Sets the floor at SPEED, so the range always runs out within about 50 / 0.78 ≈ 64 ticks
        // of steady travel, under MAX_TICKS.
        return Mth.clamp(Math.max(top, sprint), SPEED, 2.6);
    }

    // ------------------------------------------------------------------
    // Steering — shared with the bar charge; both turn toward the look and
    // check for a wall ahead
    // ------------------------------------------------------------------

    /** The horizontal part of a look direction, or null when it has none. */
    public static Vec3 flat(Vec3 look) {
        Vec3 f = new Vec3(look.x, 0, look.z);
        // Looking almost straight up or down leaves no usable heading; callers treat null as
        // "cannot charge" or "keep the old heading".
        return f.lengthSqr() < 1.0e-6 ? null : f.normalize();
    }

    /** Turn a heading toward the look direction by one tick's worth. */
    public static Vec3 turn(Vec3 dir, Vec3 look) {
        return turn(dir, look, TURN);
    }

    public static Vec3 turn(Vec3 dir, Vec3 look, double rate) {
        Vec3 want = flat(look);
        return want == null ? dir : ThrownVibraniumShield.rotateToward(dir, want, rate);
    }

    /** Is there a wall directly ahead? */
    public static boolean wallAhead(Player p, Vec3 dir) {
        // Probes a box slightly ahead, shifted up 0.62 so that step-height ledges and the floor do
        // not count as a wall, and narrowed a little so that side-by-side brushes are ignored.
        AABB box = p.getBoundingBox().move(dir.scale(0.45)).move(0, 0.62, 0).deflate(0.05, 0, 0.05);
        return !p.level().noCollision(p, box);
    }

    /** Mid-charge? (main-thread map) */
    public static boolean charging(Player p) { return RUNS.containsKey(p.getUUID()); }

    // ------------------------------------------------------------------
    // Vibranium charge — with the shield raised
    // ------------------------------------------------------------------

    static void start(ServerPlayer p) {
        long now = p.level().getGameTime();
        Vec3 dir = flat(p.getLookAngle());
        // Any failing check refuses the charge. The cooldown check treats a missing entry as 0,
        // meaning a player without one may start at once.
        if (RUNS.containsKey(p.getUUID()) || !raising(p) || dir == null
                || p.isPassenger() || p.isSpectator()
                || now < COOLING.getOrDefault(p.getUUID(), 0L)
                || Flight.isFlying(p) || SoldierMoves.locked(p)
                || !allowed(p)) {
            // Keep the client toggle in step although nothing has started.
            PacketDistributor.sendToPlayer(p, new ShieldNetwork.Charge(false));
            return;
        }
        begin(p, dir, false);
    }

    // ------------------------------------------------------------------
    // Serum charge — a speed charge as a real move
    // ------------------------------------------------------------------

    /**
     * The serum charge: needs the unlock, a body able to move, no water, lava
     * or flight, and a ready serum shield.
     */
    private static boolean startBar(ServerPlayer p) {
        Vec3 dir = flat(p.getLookAngle());
        if (RUNS.containsKey(p.getUUID()) || dir == null
                || !SerumMastery.unlocked(p, SerumUnlock.SHIELD_CHARGE)
                || !SoldierMoves.able(p)
                || p.isInWater() || p.isInLava() || Flight.isFlying(p)) return false;

        // It drives a shield, so the shield move has to be ready too.
        if (!SerumShield.ready(p)) {
            SerumShield.tellNeeded(p);
            return false;
        }

        Run r = begin(p, dir, true);
        // Tell the client a charge is under way, and how fast.
        PacketDistributor.sendToPlayer(p, new ShieldNetwork.Charge(true, (float) r.speed));
        return true;
    }

    /**
     * Charge straight at an attacker, right now.
     *
     * Any charge already under way is stopped and the cooldown cleared; the
     * end of this one still starts the cooldown. It does not check
     * {@link #raising}.
     */
    public static boolean clashCharge(ServerPlayer p, LivingEntity attacker) {
        Vec3 dir = flat(attacker.position().subtract(p.position()));
        if (dir == null || !p.isAlive() || p.isPassenger() || p.isSpectator()) return false;

        // Stopping here also sets the cooldown, which the next line then clears again.
        if (RUNS.containsKey(p.getUUID())) stop(p, false);   // overriding, not chaining
        COOLING.remove(p.getUUID());                         // no cooldown for a clash charge

        // Turn to face the attacker before the charge opens.
        float yaw = (float) (Mth.atan2(dir.z, dir.x) * 57.29577951308232) - 90.0F;
        // Teleporting to the same position only forces the client onto the new rotation, with the
        // pitch flattened to level.
        p.connection.teleport(p.getX(), p.getY(), p.getZ(), yaw, 0.0F);
        p.setYHeadRot(yaw);

        // Started as a bar run, so the tick check needs only a shield held in hand, not raised.
        Run r = begin(p, dir, true);
        // Run only as far as the attacker, plus a little.
        r.left = Math.min(RANGE, attacker.position().subtract(p.position()).multiply(1, 0, 1).length() + 2.0);
        PacketDistributor.sendToPlayer(p, new ShieldNetwork.Charge(true, (float) r.speed));
        return true;
    }

    private static Run begin(ServerPlayer p, Vec3 dir, boolean bar) {
        Run r = new Run();
        r.dir = dir;
        r.last = p.position();
        r.bar = bar;
        r.speed = speed(p);
        // Replaces any earlier run for this player. Callers check or stop an existing run first.
        RUNS.put(p.getUUID(), r);

        // Play the charge animation for the expected length of the run.
        SoldierAnims.play(p, SoldierMove.CHARGE, Math.min(MAX_TICKS, (int) Math.ceil(RANGE / r.speed) + 4));
        p.level().playSound(null, p.getX(), p.getY() + 1, p.getZ(),
                VibraniumShields.THROW.get(), SoundSource.PLAYERS, 1.0F, 0.6F);
        return r;
    }

    static void stop(ServerPlayer p, boolean tell) {
        // Only a run that actually existed starts the cooldown and clears the animation, so
        // calling stop twice is harmless.
        if (RUNS.remove(p.getUUID()) != null) {
            COOLING.put(p.getUUID(), p.level().getGameTime() + COOLDOWN);
            SoldierAnims.stop(p, SoldierMove.CHARGE);
            if (tell) PacketDistributor.sendToPlayer(p, new ShieldNetwork.Charge(false));
        }
    }

    // ------------------------------------------------------------------
    // The charge itself
    // ------------------------------------------------------------------

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // The empty check lets the many ticks with no charges skip the map lookup.
        if (!(event.getEntity() instanceof ServerPlayer p) || RUNS.isEmpty()) return;
        Run r = RUNS.get(p.getUUID());
        if (r == null) return;
        ServerLevel level = p.serverLevel();

        // The drive ends the instant you stop holding the shield up.
        if (!p.isAlive() || (r.bar ? !holding(p) : !raising(p))
                || p.isPassenger() || ++r.ticks > MAX_TICKS
                || SoldierMoves.locked(p)) {
            stop(p, true);
            return;
        }

        r.dir = turn(r.dir, p.getLookAngle(), r.bar ? TURN_BAR : TURN);
        Vec3 pos = p.position();
        // Measures real movement since the last tick, not the intended speed, so the range only
        // drains while the player moves.
        Vec3 travel = pos.subtract(r.last);

        double flat = new Vec3(travel.x, 0, travel.z).length();
        // Count at most one and a half ticks' worth of travel against the range,
        // and track ticks without real movement.
        r.left -= Math.min(r.speed * 1.5, flat);
        r.last = pos;
        // A tick counts as stuck below the smaller of 0.12 blocks or 15% of speed; at speed 0.78
        // that is 0.117.
        r.stuck = flat < Math.min(0.12, r.speed * 0.15) ? r.stuck + 1 : 0;

        // Strike box: the body swept back over this tick's travel, stretched
        // ahead along the heading.
        AABB body = p.getBoundingBox().inflate(0.5, 0.1, 0.5);
        // Sweeping back over this tick's travel means targets passed between ticks are still hit.
        // The reach ahead grows with speed, 0.9 + 0.4 × speed; for example about 1.21 blocks at
        // speed 0.78.
        AABB front = body.minmax(body.move(travel.scale(-1)))
                .expandTowards(r.dir.scale(0.9 + r.speed * 0.4));
        // Knockback grows with the square root of the speed ratio; at speed 2.6 that gives 2.4 ×
        // √3.33 ≈ 4.38, which is capped at 4.2.
        double knock = Math.min(KNOCK_MAX, KNOCK * Math.sqrt(r.speed / SPEED));
        float damage = DAMAGE * SerumMastery.damageMul(p);

        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, front,
                e -> e != p && e.isAlive() && !e.isSpectator() && !r.struck.contains(e.getId()))) {
            if (PowerBlast.spared(e, p)) continue;
            // Your own tamed animals are not struck by your charge.
            if (e instanceof OwnableEntity pet
                    && p.getUUID().equals(pet.getOwnerUUID())) continue;
            r.struck.add(e.getId());
            // Clear invulnerability frames so the hit always lands.
            e.invulnerableTime = 0;
            // Real damage, then the shield knockback, plus a little lift so
            // the mob launches into the air rather than sliding.
            e.hurt(p.damageSources().playerAttack(p), damage);
            // The arguments are negated because knockback pushes away from the given direction;
            // this way targets fly along the heading.
            e.knockback(knock, -r.dir.x, -r.dir.z);
            double resist = Mth.clamp(
                    e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0, 1.0);
            // Lift is scaled by knockback resistance, so fully resistant mobs are not raised.
            e.setDeltaMovement(e.getDeltaMovement().add(0, LIFT * (1.0 - resist), 0));
            // Marks the velocity change so it is sent to the client.
            e.hurtMarked = true;
            Vec3 at = e.getBoundingBox().getCenter();
            level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 10, 0.3, 0.3, 0.3, 0.3);
            level.sendParticles(ParticleTypes.SWEEP_ATTACK, at.x, at.y, at.z, 1, 0, 0, 0, 0);
            level.playSound(null, at.x, at.y, at.z, VibraniumShields.CHARGE_HIT.get(),
                    SoundSource.PLAYERS, 1.0F, 0.9F + p.getRandom().nextFloat() * 0.2F);
            r.hits++;

            // Each hit costs range.
            r.left -= HIT_COST;
        }

        // Checked after the hit loop, so one tick can land several strikes and run past MAX_HITS
        // or below zero range.
        if (r.hits >= MAX_HITS || r.left <= 0) { stop(p, true); return; }

        // Skips the first ticks so that a standing start, which moves little and may begin against
        // geometry, does not end the run at once. The stuck check catches blocking that wallAhead
        // misses.
        if (r.ticks > 2 && wallAhead(p, r.dir) || r.ticks > 4 && r.stuck >= 3) {
            Vec3 c = ShieldDefence.face(p);
            level.playSound(null, c.x, c.y, c.z, VibraniumShields.CHARGE_WALL.get(),
                    SoundSource.PLAYERS, 1.2F, 1.0F);
            // The block just in front of the shield face, used only for the debris particles.
            BlockPos hit = BlockPos.containing(c.add(r.dir.scale(0.8)));
            BlockState state = level.getBlockState(hit);
            if (!state.isAir()) level.sendParticles(new BlockParticleOption(
                    ParticleTypes.BLOCK, state), c.x, c.y, c.z, 16, 0.3, 0.4, 0.3, 0.15);
            level.sendParticles(ParticleTypes.CLOUD, c.x, c.y, c.z, 6, 0.2, 0.3, 0.2, 0.05);
            // Stopped before the rebound, so the rebound tick is not processed as part of the
            // charge.
            stop(p, true);
            // A small rebound off the wall.
            p.knockback(0.5, r.dir.x, r.dir.z);
            p.hurtMarked = true;
            return;
        }

        // Dust off the steps.
        if (r.ticks % 3 == 0) {
            level.sendParticles(ParticleTypes.CLOUD, pos.x, pos.y + 0.1, pos.z,
                    2, 0.2, 0, 0.2, 0.01);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        RUNS.remove(event.getEntity().getUUID());
        COOLING.remove(event.getEntity().getUUID());
    }
}
