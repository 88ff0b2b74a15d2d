package com.melmelix.gamma.moves;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.stone.reality.RealityFx;
import com.melmelix.bossfight.BossFights;
import com.melmelix.bossfight.Slayable;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.gamma.BruteSockets;
import com.melmelix.gamma.GammaActions;
import com.melmelix.gamma.GammaForm;
import com.melmelix.gamma.GammaMove;
import com.melmelix.gamma.client.BruteAction;
import com.melmelix.gamma.climb.GammaClimb;
import com.melmelix.gamma.mastery.GammaMastery;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.mischief.chitauri.LeviathanEntity;
import com.melmelix.mischief.loki.LokiBossEntity;
import com.melmelix.power.ModRules;
import com.melmelix.storm.StormArts;
import com.melmelix.world.StoryProtection;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Registry of Gamma's running moves: one move per player, driven from {@link #onServerTick}, plus the
 * landing drops and the helpers the moves share. A move that throws is ended rather than left running.
 */
@EventBusSubscriber(modid = "melmelix")
public final class GammaMoves {

    /** A running move: its per-tick choreography and how it ends. */
    interface Move {
        /** Advance one server tick; {@code true} means the move is finished. */
        boolean tick(ServerPlayer player);

        /** The ability this move belongs to. */
        GemAbility ability();

        /**
         * Whether this move's body is pulled down when it ends while the player is still airborne
         * (see {@link GammaMoves#drop}).
         */
        default boolean grounds() {
            return true;
        }

        /** Cleanup when the move stops; {@code cancelled} is true when it was cut short rather than finished. */
        void end(ServerPlayer player, boolean cancelled);
    }

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * One move per player, keyed by UUID; start replaces the old entry and finish removes only the
     * exact instance still stored.
     */
    private static final Map<UUID, Move> MOVES = new HashMap<>();
    private GammaMoves() {
    }

    public static void register() {
        GammaThunderclap.register();
        MassPunch.register();
        PunyGod.register();
        Crush.register();
        Rip.register();
        ApexPredator.register();
    }

    /** Whether {@code p} may start a move: alive, in the Gamma form, and not already mid-move. */
    static boolean free(ServerPlayer p) {
        // No move starts mid-climb.
        return p.isAlive() && !p.isSpectator() && GammaForm.active(p) && !MOVES.containsKey(p.getUUID())
                && !GammaClimb.climbing(p);
    }

    /**
     * Begin a move: register it, end any move it replaces, and cut a {@link GammaMove} leap short.
     */
    static void start(ServerPlayer p, Move m) {
        // The new move is stored before the old one ends, so an end that looks up the running move
        // sees the new one.
        Move old = MOVES.put(p.getUUID(), m);
        if (old != null) {
            old.end(p, true);
        }
        if (GammaMove.leaping(p)) {
            GammaMove.caught((Player) p);
        }
        // A drop pending from an earlier airborne move must not slam down into THIS one.
        DROPS.remove(p.getUUID());
    }

    // --- Airborne handling: hanging, plunging and the landing drop ----------------------------------

    /** Players falling after a move, with the ticks they have fallen so far. */
    private static final Map<UUID, Integer> DROPS = new HashMap<>();

    // Airborne: off the ground, not swimming, flying, riding or gliding, with nothing within 0.9
    // blocks below.
    static boolean airborne(ServerPlayer p) {
        return !p.onGround() && !p.isInWater() && !p.isInLava() && !p.getAbilities().flying
                && !p.isPassenger() && !p.isFallFlying()
                && p.level().noCollision(p, p.getBoundingBox().move(0, -0.9, 0));
    }

    /** Hang: kill the fall and let a little gravity pull, resetting fall distance. */
    static void hang(ServerPlayer p, double sink) {
        if (!airborne(p)) {
            return;
        }
        // The velocity is only set on even ticks.
        if ((p.tickCount & 1) == 0) {
            // Sink never goes below 0.04 blocks/tick, so a hang always drifts down a little, even
            // at zero or a negative sink.
            p.setDeltaMovement(0, -Math.max(0.04, sink), 0);
            p.hurtMarked = true;
        }
        // Fall distance resets every tick, so a hang or plunge never deals fall damage on landing.
        p.resetFallDistance();
    }

    /** Accelerated fall. */
    static void plunge(ServerPlayer p) {
        if (!airborne(p)) {
            return;
        }
        if ((p.tickCount & 1) == 0) {
            // A flat 1.8 blocks/tick, with the horizontal motion cleared.
            p.setDeltaMovement(0, -1.8D, 0);
            p.hurtMarked = true;
        }
        p.resetFallDistance();
    }

    /**
     * Hand a finished move's airborne body to {@link #dropTick}, which pulls it down until it lands;
     * only for moves whose {@link Move#grounds()} is true.
     */
    private static void drop(ServerPlayer p, Move m) {
        if (m.grounds() && p.isAlive() && !p.isSpectator() && GammaForm.active(p) && airborne(p)) {
            DROPS.put(p.getUUID(), 0);
        }
    }

    /** Drive the drops: a fast fall, a shockwave on landing after at least three ticks, given up after 80. */
    private static void dropTick(MinecraftServer server) {
        var it = DROPS.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            int t = e.getValue();
            // Logging out, dying, spectating, leaving the form, climbing or passing 80 ticks all
            // drop the entry with no landing blast.
            if (p == null || !p.isAlive() || p.isSpectator() || !GammaForm.active(p) || t > 80
                    // A climb owns the body: the pending drop is dropped.
                    || GammaClimb.climbing(p)) {
                it.remove();
                continue;
            }
            p.resetFallDistance();
            if (!airborne(p)) {
                it.remove();
                // A landing within 3 ticks of the finish, into water or while flying, ends the
                // drop quietly.
                if (t >= 3 && !p.isInWater() && !p.getAbilities().flying) {
                    ServerLevel level = p.serverLevel();
                    Vec3 at = p.position();
                    float size = size(p);
                    // Radius scales with size: at size 1 it is 3.5 blocks, at the 0.4 floor 1.4.
                    GammaMove.shockwave(p, at, 3.5D * size, damage(p, 20.0F), 0.9D, 0.4D);
                    BlockPos g = Shockwave.ground(level, at.x, at.y, at.z);
                    if (g != null) {
                        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, level.getBlockState(g)),
                                at.x, at.y + 0.1D, at.z, 50, 1.2D * size, 0.1D, 1.2D * size, 0.25D);
                    }
                    level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y + 0.3D, at.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
                    sound(level, at, SoundEvents.MACE_SMASH_GROUND, 1.6F, 0.55F);
                    sound(level, at, SoundEvents.WARDEN_STEP, 1.8F, 0.45F);
                    shake(level, at, 16.0D, 8, 0.4F, p, 0.3F);
                }
                continue;
            }
            // The fall is forced on even tick counts only, the same as hang and plunge.
            if (t % 2 == 0) {
                p.setDeltaMovement(0, -2.0D, 0);
                p.hurtMarked = true;
            }
            // The counter only grows while the body is still airborne.
            e.setValue(t + 1);
        }
    }

    /** The move {@code p} is running, or null. */
    static Move running(Player p) {
        return p == null ? null : MOVES.get(p.getUUID());
    }

    /** Whether {@code p} is mid-move. */
    public static boolean busy(Player p) {
        return running(p) != null;
    }

    /** Stop {@code p}'s move, running its cleanup, and forget any pending drop. */
    public static void cancel(ServerPlayer p) {
        Move m = MOVES.remove(p.getUUID());
        if (m != null) {
            m.end(p, true);
        }
        DROPS.remove(p.getUUID());
    }

    /** Natural finish: ends {@code m} if it is still {@code p}'s move, then drops the body if airborne. */
    static void finish(ServerPlayer p, Move m) {
        // The identity check makes a second finish call, or one for a move already replaced, do
        // nothing.
        if (MOVES.get(p.getUUID()) == m) {
            MOVES.remove(p.getUUID());
            m.end(p, false);
            drop(p, m);
        }
    }

    /**
     * Drive every running move one tick. A move is cut when its player left the Gamma form, died or
     * became a spectator.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (!MOVES.isEmpty()) {
            Iterator<Map.Entry<UUID, Move>> it = MOVES.entrySet().iterator();
            Map<ServerPlayer, Move> ended = new HashMap<>();
            Map<ServerPlayer, Move> cut = new HashMap<>();
            while (it.hasNext()) {
                Map.Entry<UUID, Move> e = it.next();
                ServerPlayer p = event.getServer().getPlayerList().getPlayer(e.getKey());
                // A player who is gone gets no end() call, since there is no ServerPlayer to pass
                // to it.
                if (p == null) {
                    it.remove();
                    continue;
                }
                // A cut move ends as cancelled and never drops, unlike one that finished.
                if (!p.isAlive() || p.isSpectator() || !GammaForm.active(p)) {
                    it.remove();
                    cut.put(p, e.getValue());
                    continue;
                }
                // A move that throws is ended like a finished one.
                boolean done;
                try {
                    done = e.getValue().tick(p);
                } catch (RuntimeException ex) {
                    LOGGER.error("Gamma move failed", ex);
                    done = true;
                }
                if (done) {
                    it.remove();
                    ended.put(p, e.getValue());
                }
            }
            // end() and drop() run after the loop so they can't disturb the iteration.
            cut.forEach((player, m) -> m.end(player, true));
            ended.forEach((player, m) -> {
                m.end(player, false);
                drop(player, m);
            });
        }
        // Pending drops, then the shared effects.
        if (!DROPS.isEmpty()) dropTick(event.getServer());
        // These effects tick every server tick, even when no move or drop is running.
        Hurtle.tick(event.getServer());
        Shockwave.tick(event.getServer());
        Ruin.tick(event.getServer());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            cancel(p);
            // Free any grip involving the leaving player.
            Grip.releaseVictim(p);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            cancel(p);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Static maps outlive a world in the same JVM, so they are cleared here rather than
        // carried into the next server.
        MOVES.clear();
        DROPS.clear();
        Hurtle.clear();
        Shockwave.clear();
        Ruin.clear();
        Grip.clear();
    }

    // --- Gamma Mastery wiring ------------------------------------------------------------------------

    public static final float APEX_DAMAGE = 4.0F;

    /** Whether {@code p} is in the Apex state, which quadruples move damage. */
    static boolean apex(Player p) {
        return GammaForm.isApex(p);
    }

    /** A move's damage with Gamma Mastery's multiplier applied, times four under Apex. */
    static float damage(Player p, float base) {
        // Mastery applies first, then Apex; base 20 with a 1.5 multiplier is 30, or 120 under
        // Apex.
        float d = base * GammaMastery.damageMul(p);
        return apex(p) ? d * 4.0F : d;
    }

    /** Gamma Mastery's ruin share for {@code p}. */
    static float ruin(Player p) {
        return GammaMastery.ruin(p);
    }

    /** Effect scale: 1.6 under Apex, else 1. */
    static float fx(Player p) {
        return apex(p) ? 1.6F : 1.0F;
    }

    // --- Geometry ------------------------------------------------------------------------------------

    /** The brute's current size multiplier. */
    static float size(Player p) {
        // A scale of 2.4 gives 1.0; the result is floored at 0.4 so reaches and radii never shrink
        // to nothing.
        return Math.max(0.4F, GammaForm.scale(p, 0.0F) / 2.4F);
    }

    /**
     * World-space position of an animation socket {@code ticks} into {@code action} (see
     * {@link BruteSockets#socket}), with a fallback in front of the chest.
     */
    static Vec3 socket(Player p, BruteAction action, float ticks, int which) {
        float[] s = BruteSockets.socket(action.ordinal(), ticks, which);
        if (s == null) {
            // Fallback socket, in unscaled model units: centred, 2.6 up, 1.1 forward, before
            // scaling by size.
            s = new float[]{0F, 2.6F, 1.1F};
        }
        float[] w = BruteSockets.toWorld(s, p.yBodyRot, size(p));
        return p.position().add(w[0], w[1], w[2]);
    }

    /** A point {@code ahead} blocks in front of the body and {@code up} blocks above the feet, scaled by size. */
    static Vec3 front(Player p, double ahead, double up) {
        float yaw = p.yBodyRot * (float) (Math.PI / 180.0D);
        float s = size(p);
        // At yaw 0 this points along +Z; at yaw 90 along -X.
        return p.position().add(-Mth.sin(yaw) * ahead * s, up * s, Mth.cos(yaw) * ahead * s);
    }

    /** The horizontal unit vector the body faces. */
    static Vec3 facing(Player p) {
        float yaw = p.yBodyRot * (float) (Math.PI / 180.0D);
        return new Vec3(-Mth.sin(yaw), 0.0D, Mth.cos(yaw));
    }

    // --- Targeting: what each move may touch --------------------------------------------------------

    /**
     * Whether a strike may touch {@code e}: living, not spared, not a marker armor stand, and not a
     * creative or spectating player.
     */
    static boolean hittable(ServerPlayer p, Entity e) {
        return e instanceof LivingEntity l && l.isAlive() && !l.isSpectator() && !StormArts.spared(p, l)
                && !(l instanceof ArmorStand stand && stand.isMarker())
                && !(l instanceof Player pl && (pl.isCreative() || pl.isSpectator()));
    }

    /**
     * Whether {@code p} may seize {@code e}: never a rider or a body already held; the grabbable vanilla
     * bosses always; Loki when he allows it; otherwise a non-boss small enough for the brute's size.
     */
    static boolean grabbable(ServerPlayer p, LivingEntity e) {
        // A rider or a body another grip already holds is refused first, ahead of even a grabbable
        // boss.
        if (e.isPassenger() || Grip.held(e)) {
            return false;
        }
        if (grabBoss(e)) {
            return true;
        }
        if (e instanceof LokiBossEntity loki) {
            return loki.grippable();
        }
        // At size 1 the limits are 3.2 blocks tall and 2.4 wide; both scale with size.
        return !StormArts.boss(e)
                && e.getBbHeight() <= 3.2D * size(p)
                && e.getBbWidth() <= 2.4D * size(p);
    }

    /** Whether {@code e} is a boss that is not one of the grabbable vanilla bosses. */
    static boolean storyBoss(LivingEntity e) {
        return StormArts.boss(e) && !grabBoss(e);
    }

    /** Where {@code e} stands; for a Leviathan, the bottom of the part nearest {@code from}. */
    static Vec3 feet(Entity e, Vec3 from) {
        if (e instanceof LeviathanEntity leviathan) {
            int k = leviathan.nearestPart(from);
            // Takes the part's centre, lowered by its radius to reach its underside.
            return leviathan.partPoint(k).subtract(0.0D, LeviathanEntity.partRadius(k), 0.0D);
        }
        return e.position();
    }

    /** The centre of {@code e}; for a Leviathan, the centre of the part nearest {@code from}. */
    static Vec3 middle(Entity e, Vec3 from) {
        if (e instanceof LeviathanEntity leviathan) {
            return leviathan.partPoint(leviathan.nearestPart(from));
        }
        return StormArts.centre(e);
    }

    /** Half the width of {@code e}; for a Leviathan, the radius of the part nearest {@code from}. */
    static double girth(Entity e, Vec3 from) {
        if (e instanceof LeviathanEntity leviathan) {
            return LeviathanEntity.partRadius(leviathan.nearestPart(from));
        }
        return e.getBbWidth() * 0.5D;
    }

    // --- Boss grips ----------------------------------------------------------------------------------

    /**
     * Whether {@code e} is a vanilla boss Gamma may still grab and move: never the Ender Dragon; an
     * elder guardian that no mod creature, boss fight or slayable owns; a vanilla warden or wither.
     */
    static boolean grabBoss(LivingEntity e) {
        EntityType<?> t = e.getType();
        if (t == EntityType.ENDER_DRAGON) {
            return false;
        }
        if (t == EntityType.ELDER_GUARDIAN) {
            // An elder guardian counts only when no mod creature, boss fight or slayable owns it.
            return !RealityFx.modCreature(e)
                    && BossFights.of(e) == null
                    && !(e instanceof Slayable);
        }
        return (t == EntityType.WARDEN || t == EntityType.WITHER)
                && RealityFx.vanillaBoss(e);
    }

    /** Whether {@code e} may be moved: anything but a boss, except the grabbable ones. */
    static boolean movable(LivingEntity e) {
        return !StormArts.boss(e) || grabBoss(e);
    }

    /** Damage {@code e} as a player attack, clearing its hurt cooldown first so back-to-back hits land. */
    static boolean hit(ServerPlayer p, LivingEntity e, float amount) {
        // Zeroing the hurt cooldown lets hits on consecutive ticks all deal damage rather than
        // being ignored.
        e.invulnerableTime = 0;
        return e.hurt(p.damageSources().playerAttack(p), amount);
    }

    /**
     * Whether a move may break {@code pos}: the destructive rule is on, {@link StoryProtection} permits
     * it, and the block is breakable (not air, not unbreakable, no fluid).
     */
    static boolean mayBreak(ServerLevel level, ServerPlayer p, BlockPos pos) {
        if (!ModRules.destructive(level) || !StoryProtection.canBreakByEffect(level, pos, p)) {
            return false;
        }
        BlockState s = level.getBlockState(pos);
        // A destroy speed below 0 marks an unbreakable block; blocks holding a fluid are left
        // alone too.
        return !s.isAir() && s.getDestroySpeed(level, pos) >= 0.0F && s.getFluidState().isEmpty();
    }

    /**
     * Whether {@code s} is soft (hardness up to 0.6) and fragile: foliage, plants, glass, cobwebs, snow,
     * candles, lanterns, torches, pots and the like.
     */
    static boolean weak(BlockState s, ServerLevel level, BlockPos pos) {
        // Hardness above 0.6 rules a block out, whatever tags it has.
        if (s.getDestroySpeed(level, pos) > 0.6F) return false;
        return s.is(BlockTags.LEAVES) || s.is(BlockTags.FLOWERS) || s.is(BlockTags.SAPLINGS)
                || s.is(BlockTags.REPLACEABLE) || s.is(BlockTags.CROPS) || s.is(BlockTags.IMPERMEABLE)
                || s.getSoundType() == SoundType.GLASS || s.is(Blocks.COBWEB) || s.is(BlockTags.SNOW)
                || s.is(BlockTags.CANDLES) || s.is(Blocks.LANTERN) || s.is(Blocks.SOUL_LANTERN)
                || s.is(Blocks.TORCH) || s.is(Blocks.WALL_TORCH) || s.is(BlockTags.FLOWER_POTS)
                || s.is(Blocks.BAMBOO) || s.is(Blocks.SUGAR_CANE) || s.is(Blocks.CACTUS)
                || s.is(Blocks.VINE);
    }

    // --- Shared effects ------------------------------------------------------------------------------

    /**
     * Shake the screens of players within {@code range} of {@code at}, weaker with distance;
     * {@code self} gets {@code selfStrength} instead.
     */
    static void shake(ServerLevel level, Vec3 at, double range, int ticks, float strength, ServerPlayer self, float selfStrength) {
        for (ServerPlayer near : level.players()) {
            if (near == self) {
                // The player's own shake ignores distance; 0 or less means none at all.
                if (selfStrength > 0.0F) {
                    ScreenFx.shake(near, ticks, selfStrength);
                }
                continue;
            }
            double d = near.position().distanceTo(at);
            if (d < range) {
                // Strength falls from full at the centre to a quarter at the edge; halfway out it
                // is 62.5%.
                ScreenFx.shake(near, ticks, strength * (float) (0.25D + 0.75D * (1.0D - d / range)));
            }
        }
    }

    /** Flash the screens of players within {@code range} of {@code at}. */
    static void flash(ServerLevel level, Vec3 at, double range, int rgb, int ticks) {
        for (ServerPlayer near : level.players()) {
            if (near.position().distanceTo(at) < range) {
                ScreenFx.flash(near, rgb, ticks);
            }
        }
    }

    /** Play a sound at {@code at} in the players' category. */
    static void sound(ServerLevel level, Vec3 at, SoundEvent s, float volume, float pitch) {
        level.playSound(null, at.x, at.y, at.z, s, SoundSource.PLAYERS, volume, pitch);
    }

    /** Holder variant of {@link #sound(ServerLevel, Vec3, SoundEvent, float, float)}. */
    static void sound(ServerLevel level, Vec3 at,
                      Holder<SoundEvent> s, float volume, float pitch) {
        level.playSound(null, at.x, at.y, at.z, s, SoundSource.PLAYERS, volume, pitch);
    }

    /** Id of the movement-speed modifier {@link #root} applies. */
    public static final ResourceLocation ROOT_ID = MelmeLixMod.id("gamma_move_root");

    /**
     * Slow {@code p} by {@code amount} of their speed (0 or less removes the slow) and stop sprinting.
     */
    static void root(ServerPlayer p, double amount) {
        AttributeInstance inst = p.getAttribute(Attributes.MOVEMENT_SPEED);
        if (inst == null) {
            return;
        }
        if (amount <= 0.0D) {
            inst.removeModifier(ROOT_ID);
            return;
        }
        // Only re-apply when the modifier is missing or its amount changed.
        AttributeModifier cur = inst.getModifier(ROOT_ID);
        // Skipping an unchanged modifier avoids resending the attribute every tick while rooted.
        if (cur == null || cur.amount() != -amount) {
            // ADD_MULTIPLIED_TOTAL at -0.5 halves the final speed; -1 stops walking.
            inst.addOrUpdateTransientModifier(new AttributeModifier(ROOT_ID,
                    -amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        p.setSprinting(false);
    }

    /** Ticks into the current Gamma action's animation. */
    static float actionTicks(ServerPlayer p) {
        return GammaActions.ticks(p, 0.0F);
    }

    /** Whether {@code at} lies in ({@code from}, {@code to}]: for fire-once triggers. */
    static boolean crossed(float from, float to, float at) {
        // Half-open range: across consecutive ticks a trigger point fires exactly once, even when
        // it lands exactly on a tick boundary.
        return from < at && to >= at;
    }

}
