package com.melmelix.flight;

import com.melmelix.ability.PlayerFx;
import com.melmelix.ability.stone.time.RestoreLog;
import com.melmelix.gauntlet.GemType;
import com.melmelix.ironman.suitfx.SuitBreak;
import com.melmelix.ironman.suitfx.flight.SuitFlight;
import com.melmelix.power.ModRules;
import com.melmelix.power.PowerUp;
import com.melmelix.power.Stones;
import com.melmelix.registry.ModSounds;
import com.melmelix.storm.MjolnirItem;
import com.melmelix.storm.StormbreakerItem;
import com.melmelix.storm.ThrownStormbreaker;
import com.melmelix.storm.Weapon;
import com.melmelix.world.StoryProtection;
import com.melmelix.worthy.WeaponLock;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Weapon and mind flight — Mjolnir, Stormbreaker and the Mind source share one
 * non-creative flight state, with an optional boost that rams entities and,
 * where the rules allow, smashes blocks.
 */
@EventBusSubscriber(
        modid = "melmelix"
)
public final class Flight {

    public static final int SPIN_TICKS = 24;
    public static final double CRUISE = 0.90;
    public static final double BOOSTED = 1.9;
    public static final double CRUISE_EMPOWERED = 1.35;
    public static final double BOOSTED_EMPOWERED = 2.90;

    /** Which artifact powers the flight. */
    public enum Source { MJOLNIR, STORMBREAKER, MIND }

    /** The level-6 boosted speed from the suit's flight table. */
    public static double mjolnirBoosted() { return SuitFlight.BOOSTED[6]; }

    public record State(Source source, InteractionHand hand, boolean boost,
                        long boostSince, boolean thrown) {
        State withBoost(boolean on, long now) {
            // boostSince only advances on an off→on transition; re-asserting an active boost keeps
            // the original start time, and turning it off leaves the old value in place.
            return new State(source, hand, on, on && !boost ? now : boostSince, thrown);
        }

        State withThrown(boolean out, InteractionHand in) {
            // Going out (thrown) always clears the boost, which setBoost also refuses to re-engage
            // while thrown; coming back keeps whatever boost was set.
            return new State(source, in, out ? false : boost, boostSince, out);
        }
    }

    private static final Map<UUID, State> FLYING = new ConcurrentHashMap<>();
    /** Client-side mirrors of the boost and flight state, set by the client. */
    public static Predicate<Player> clientBoosting = p -> false;
    public static Predicate<Player> clientFlying = p -> false;

    /** Player → game time until which every flight start is refused. */
    private static final Map<UUID, Long> GROUNDED;

    /** Player → {source ordinal, server tick} of the most recent flight stop. */
    private static final Map<UUID, long[]> LAST_STOP;

    static {
        // Pose/effect flags for flying players.
        PlayerFx.addSource(p -> {
            State s = FLYING.get(p.getUUID());
            if (s == null) return 0;
            // 0x4000 marks any flier and 0x8000 a boosting one; the thrown and Mind-with-Power
            // flags below are mutually exclusive because of the else.
            int f = 0x4000 | (s.boost() ? 0x8000 : 0);
            if (s.boost() && ModRules.destructiveFlight(p.level())) f |= 0x80000;
            if (s.thrown()) f |= 0x40000;
            else if (s.source() == Source.MIND
                    && Stones.has(p, GemType.POWER)) f |= 0x20000;
            return f;
        });
        GROUNDED = new ConcurrentHashMap<>();
        LAST_STOP = new ConcurrentHashMap<>();
    }

    private Flight() {}

    public static void init() {}

    public static boolean isFlying(Player player) {
        return FLYING.containsKey(player.getUUID());
    }

    /** Flying on either side: the client mirror on the client, the flight map on the server. */
    public static boolean flyingEitherSide(Player player) {
        return player.level().isClientSide ? clientFlying.test(player)
                : FLYING.containsKey(player.getUUID());
    }

    /** A flier's state, or null. */
    public static State state(Player player) {
        return FLYING.get(player.getUUID());
    }

    /** Boosting with destructive flight allowed — server truth, client mirror via sync. */
    public static boolean boosting(Player player) {
        if (player.level().isClientSide) return clientBoosting.test(player);
        State s = FLYING.get(player.getUUID());
        return s != null && s.boost() && ModRules.destructiveFlight(player.level());
    }

    /** Bar the player from flight until that game time and end any current flight. */
    public static void ground(ServerPlayer player, long untilTick) {
        // merge with max keeps the later deadline, so a shorter grounding never cuts an existing
        // longer one short.
        GROUNDED.merge(player.getUUID(), untilTick, Math::max);
        stop(player);
    }

    public static boolean grounded(Player player) {
        Long until = GROUNDED.get(player.getUUID());
        if (until == null) return false;
        // The check is strict: the player stays grounded through the until tick itself and is
        // released only on the tick after; the stale entry is dropped on first expiry.
        if (player.level().getGameTime() > until) {
            GROUNDED.remove(player.getUUID());
            return false;
        }
        return true;
    }

    public static void start(ServerPlayer player, Source source, InteractionHand hand) {
        init();
        if (grounded(player)) {
            // Refuse, with the message throttled to once a second.
            if (player.level().getGameTime() % 20 == 0) {
                player.displayClientMessage(
                        Component.translatable(
                                "message.melmelix.flight.grounded")
                                .withStyle(ChatFormatting.DARK_PURPLE), true);
            }
            return;
        }
        FLYING.put(player.getUUID(), new State(source, hand, false, 0L, false));
        // Creative and spectator players already have mayfly from their game mode, so it is
        // neither granted here nor revoked in stop.
        if (!player.isCreative() && !player.isSpectator()) {
            player.getAbilities().mayfly = true;
            player.onUpdateAbilities();
        }
        player.resetFallDistance();
        ServerLevel level = (ServerLevel) player.level();
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.FLIGHT_TAKEOFF.get(), SoundSource.PLAYERS, 0.9F, 1.0F);
        level.sendParticles(ParticleTypes.CLOUD, player.getX(),
                player.getY() + 0.1, player.getZ(), 30, 0.6, 0.05, 0.6, 0.15);
    }

    public static void stop(ServerPlayer player) {
        State was = FLYING.remove(player.getUUID());
        if (was == null) return;
        // Stored as {ordinal, server tick count}; takeRecentStop converts the ordinal back, so
        // reordering Source breaks entries recorded before the change.
        LAST_STOP.put(player.getUUID(), new long[]{
                was.source().ordinal(), player.server.getTickCount()});
        if (!player.isCreative() && !player.isSpectator()) {
            player.getAbilities().mayfly = false;
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
        }
        // Clears noPhysics for everyone except spectators, who need it to pass through blocks.
        player.noPhysics = player.isSpectator();
        player.resetFallDistance();
        ((ServerLevel) player.level()).playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.PLAYERS,
                0.8F, 0.7F);
    }

    /** The most recent flight release within {@code within} ticks, consumed. */
    public static Source takeRecentStop(ServerPlayer player, int within) {
        // The entry is removed even when it has expired, so each stop can be taken at most once.
        long[] last = LAST_STOP.remove(player.getUUID());
        if (last == null) return null;
        // A stop exactly within ticks ago still counts; for example a stop at tick 100 with within
        // 20 is returned through tick 120.
        if (player.server.getTickCount() - last[1] > within) return null;
        return Source.values()[(int) last[0]];
    }

    /**
     * Restart flight from {@code source} if its weapon is still held and
     * wieldable (a plain Mjolnir doesn't count). Never for the Mind source.
     */
    public static boolean resume(ServerPlayer player, Source source) {
        // Already flying counts as success without touching the current state or hand.
        if (isFlying(player)) return true;
        if (source == Source.MIND || !player.isAlive() || player.isSpectator()) return false;
        for (InteractionHand h : InteractionHand.values()) {
            ItemStack held = player.getItemInHand(h);
            if (!stillHolding(player, new State(source, h, false, 0L, false))) continue;
            if (source == Source.MJOLNIR && MjolnirItem.plain(held)) continue;
            if (!WeaponLock.canWield(player, held)) continue;
            start(player, source, h);
            // start can still refuse when the player is grounded, so the result is read back
            // rather than assumed true.
            return isFlying(player);
        }
        return false;
    }

    /**
     * Engage or release the boost. Engaging is refused while the weapon is
     * thrown, and sets off a sonic boom.
     */
    public static void setBoost(ServerPlayer player, boolean on) {
        State s = FLYING.get(player.getUUID());
        // Ignores non-fliers and no-op toggles, so a sonic boom only fires on a real off→on
        // change.
        if (s == null || s.boost() == on || on && s.thrown()) return;
        long now = player.serverLevel().getGameTime();
        FLYING.put(player.getUUID(), s.withBoost(on, now));
        if (on) sonicBoom(player);
    }

    /**
     * Boom sound, a ring of particles around the look direction blowing
     * outward, and a flash.
     */
    public static void sonicBoom(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 at = player.position().add(0, 0.9, 0);
        // Two layered cracks.
        for (int i = 0; i < 2; i++)
            level.playSound(null, at.x, at.y, at.z, ModSounds.FLIGHT_BOOM.get(),
                    SoundSource.PLAYERS, 6.0F, 1.0F);
        Vec3 dir = player.getLookAngle();
        // A reference axis far from the look direction keeps the cross product from collapsing to
        // zero when looking nearly straight up or down.
        Vec3 a = Math.abs(dir.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 u = dir.cross(a).normalize();
        Vec3 v = dir.cross(u).normalize();
        for (int i = 0; i < 64; i++) {
            double ang = 2 * Math.PI * i / 64;
            Vec3 out = u.scale(Math.cos(ang)).add(v.scale(Math.sin(ang)));
            // Spawn the ring away from the camera so it doesn't fill the view.
            Vec3 p = at.add(out.scale(1.2));
            // With a count of 0, sendParticles treats the offsets as a velocity, so each particle
            // travels outward along its ring direction at the given speed.
            level.sendParticles(ParticleTypes.CLOUD, p.x, p.y, p.z, 0, out.x, out.y, out.z, 0.9);
            level.sendParticles(ParticleTypes.POOF, p.x, p.y, p.z, 0, out.x, out.y, out.z, 0.5);
        }
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.FLASH, at.x, at.y, at.z, 1, 0, 0, 0, 0);
    }

    /** The hand holding the state's weapon, or null. */
    private static InteractionHand handHolding(ServerPlayer player, State s) {
        for (InteractionHand h : InteractionHand.values())
            if (stillHolding(player, new State(s.source(), h, false, 0L, false))) return h;
        return null;
    }

    /** Whether the state's weapon is in its hand; the Mind source needs none. */
    private static boolean stillHolding(ServerPlayer player, State s) {
        if (s.source() == Source.MIND) return true;
        ItemStack held = player.getItemInHand(s.hand());
        return s.source() == Source.MJOLNIR
                ? held.getItem() instanceof MjolnirItem
                : held.getItem() instanceof StormbreakerItem
                        && !(held.getItem() instanceof MjolnirItem);
    }

    @SubscribeEvent
    public static void onTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        State s = FLYING.get(player.getUUID());
        if (s == null) return;
        if (!player.isAlive() || player.isSpectator()) { stop(player); return; }
        if (s.thrown() || !stillHolding(player, s)) {
            // Only a thrown flight looks for the weapon in any hand; otherwise losing the item
            // from its hand ends the flight.
            InteractionHand back = s.thrown() ? handHolding(player, s) : null;
            if (back != null) {
                // The thrown weapon is back in a hand: the thrown phase ends.
                s = s.withThrown(false, back);
                FLYING.put(player.getUUID(), s);
            } else if (s.source() == Source.STORMBREAKER
                    && ThrownStormbreaker.inFlightFor(player, Weapon.STORMBREAKER)) {
                // Stormbreaker still in the air keeps the flight going, thrown.
                if (!s.thrown()) {
                    s = s.withThrown(true, s.hand());
                    FLYING.put(player.getUUID(), s);
                }
            } else { stop(player); return; }
        }
        player.resetFallDistance();
        // mayfly is reasserted every tick in case something else cleared it while this flight is
        // still active.
        if (!player.isCreative() && !player.getAbilities().mayfly) {
            player.getAbilities().mayfly = true;
            player.onUpdateAbilities();
        }
        if (s.boost()) {
            if (ModRules.destructiveFlight(player.level()))
                smash(player, s.source());
            // Ramming runs on every boosted tick, while block smashing also needs the
            // destructiveFlight rule.
            ram(player);
        }
    }

    /**
     * Destructive flight: breaks blocks near the segment swept since last tick
     * and a little ahead, up to a per-tick budget. Air, fluids, unbreakable and
     * protected blocks are skipped; each break is recorded for restore.
     */
    public static void smash(ServerPlayer player, Source source) {
        boolean narrow = false;
        ServerLevel level = (ServerLevel) player.level();
        Vec3 from = new Vec3(player.xo, player.yo, player.zo).add(0, 0.9, 0);
        Vec3 moved = player.position().subtract(player.xo, player.yo, player.zo);
        // Below about 0.01 blocks of movement the normalised vector would be noise or NaN, so the
        // look direction stands in for "ahead".
        Vec3 ahead = moved.lengthSqr() > 1.0E-4 ? moved.normalize() : player.getLookAngle();
        Vec3 to = player.position().add(0, 0.9, 0)
                .add(player.getDeltaMovement().scale(1.5))
                .add(ahead.scale(2.0));
        AABB box = new AABB(from, to).inflate(narrow ? 1.1 : 1.6);
        int budget = narrow ? 28 : 90;
        // These are squared radii, 1.05² and 1.7², compared against squared distances so no square
        // root is taken per block.
        double r2 = narrow ? 1.1025 : 2.8899999999999997;
        // Swept carve: only blocks whose centre lies near the segment break.
        Vec3 seg = to.subtract(from);
        // The floor keeps the division below finite when the player hasn't moved and the segment
        // has zero length.
        double len2 = Math.max(1e-6, seg.lengthSqr());
        for (BlockPos p : BlockPos.betweenClosed(
                BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            // The budget caps breaks per tick; once it reaches zero the remaining positions in the
            // box are not visited, so blocks later in iteration order survive until a later tick.
            if (budget <= 0) break;
            Vec3 c = Vec3.atCenterOf(p);
            // Projects the block centre onto the from→to segment, clamping t to [0,1] so blocks
            // past either end are measured to the nearest endpoint rather than to the infinite
            // line.
            double t = Math.max(0, Math.min(1, c.subtract(from).dot(seg) / len2));
            if (c.distanceToSqr(from.add(seg.scale(t))) > r2) continue;
            BlockState state = level.getBlockState(p);
            if (state.isAir() || !state.getFluidState().isEmpty()
                    || state.getDestroySpeed(level, p) < 0
                    || !StoryProtection.canBreakByEffect(level, p, player))
                continue;
            // The break is recorded before destroyBlock so the log still sees the original state;
            // after the call the position holds air.
            RestoreLog.broken(level, p, state);
            level.destroyBlock(p, false, player);
            budget--;
        }
    }

    /** Damage a max-power ram deals to a player. */
    public static final float MAX_RAM_DAMAGE = 30f;

    /**
     * Boosted ram: damages and knocks back living entities in the flight path.
     * Players are only hit by a max-power ram; the flier's own pets are spared.
     */
    public static void ram(ServerPlayer player) {
        Vec3 from = new Vec3(player.xo, player.yo, player.zo);
        // Adding the current velocity to last tick's displacement extends the hit box ahead, so
        // fast fliers don't skip targets between ticks.
        Vec3 move = player.position().subtract(from).add(player.getDeltaMovement());
        AABB box = player.getBoundingBox().expandTowards(move).inflate(1.0);
        Vec3 dir = move.lengthSqr() < 0.0001 ? player.getLookAngle() : move.normalize();
        boolean max = maxPowerRam(player);
        for (LivingEntity e : player.serverLevel().getEntitiesOfClass(LivingEntity.class, box,
                e -> e != player && e.isAlive() && !e.isSpectator()
                        && (max || !(e instanceof Player))
                        && !(e instanceof OwnableEntity pet
                                && player.getUUID().equals(pet.getOwnerUUID())))) {
            // Entities still above half of the usual 20-tick invulnerability window are skipped,
            // so a continuous boost doesn't re-hit them every tick.
            if (e.invulnerableTime > 10) continue;
            if (e instanceof Player victim) {
                if (victim.isCreative() || !player.canHarmPlayer(victim)) continue;
                // The source keeps the attack damage type but has no direct entity, with the flier
                // as the causing entity.
                DamageSource src = new DamageSource(player.damageSources().playerAttack(player)
                        .typeHolder(), null, player);
                if (victim.hurt(src, MAX_RAM_DAMAGE)) {
                    // Worn suit pieces break only when the hurt call actually landed.
                    SuitBreak.breakWorn(victim);
                    victim.setDeltaMovement(victim.getDeltaMovement().add(dir.scale(2.2)).add(0, 0.6, 0));
                    victim.hurtMarked = true;
                    player.serverLevel().playSound(null, victim.getX(), victim.getY(), victim.getZ(),
                            SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 1f, 0.6f);
                    player.serverLevel().sendParticles(ParticleTypes.CRIT, victim.getX(),
                            victim.getY() + victim.getBbHeight() / 2, victim.getZ(), 20, 0.3, 0.4, 0.3, 0.4);
                }
            } else if (e.hurt(player.damageSources().playerAttack(player), 14)) {
                e.setDeltaMovement(e.getDeltaMovement().add(dir.scale(1.6)).add(0, 0.5, 0));
                e.hurtMarked = true;
                player.serverLevel().playSound(null, e.getX(), e.getY(), e.getZ(),
                        SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 1.2f, 0.6f);
                player.serverLevel().sendParticles(ParticleTypes.CRIT, e.getX(),
                        e.getY() + e.getBbHeight() / 2, e.getZ(), 12, 0.3, 0.4, 0.3, 0.3);
            }
        }
    }

    /** A boosted Mind flight at power level 6 or more: the ram also hits players. */
    public static boolean maxPowerRam(ServerPlayer player) {
        // A thrown Mind flight cannot occur, so only source, boost and power level decide.
        State s = FLYING.get(player.getUUID());
        return s != null && s.source() == Source.MIND && s.boost()
                && PowerUp.level(player) >= 6;
    }

    // Flying players take no in-wall, fly-into-wall or fall damage.
    @SubscribeEvent
    public static void onDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !isFlying(p)) return;
        DamageSource src = event.getSource();
        // Other damage types still reach flying players unchanged.
        if (src.is(DamageTypes.IN_WALL) || src.is(DamageTypes.FLY_INTO_WALL) || src.is(DamageTypes.FALL))
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Flight bookkeeping and the granted flight ability are cleared here; a pending GROUNDED
        // deadline survives logout.
        State was = FLYING.remove(event.getEntity().getUUID());
        if (was != null && event.getEntity() instanceof ServerPlayer p
                && !p.isCreative() && !p.isSpectator()) {
            p.getAbilities().mayfly = false;
            p.getAbilities().flying = false;
            p.onUpdateAbilities();
        }
        LAST_STOP.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Unlike logout, a dimension change goes through stop, so the ability flags are reset and
        // a resumable stop is recorded.
        if (event.getEntity() instanceof ServerPlayer p) stop(p);
    }
}
