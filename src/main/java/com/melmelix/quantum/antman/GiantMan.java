/*
 * Runs the server-side Giant-Man abilities through three event listeners that register() adds: a
 * per-player tick for footfalls and soft-block crushing, a fall handler that turns heavy landings
 * into a stomp, and a server tick that resolves thrown bodies. The stomp and the fall landing both
 * go through stompAt, which builds a shockwave, sounds, screen shake, dust and a network packet
 * from the wearer's scale and a weight factor. The giant-scale gate comes from
 * AntManMastery.giant. Two static maps hold the shared state: STEP keeps each player's last
 * counted foothold, and THROWN keeps bodies registered by thrown() until they hit something or
 * time out.
 */
package com.melmelix.quantum.antman;

import com.melmelix.gamma.GammaForm;
import com.melmelix.gamma.GammaMove;
import com.melmelix.quantum.resize.QuantumSize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** The Giant-Man abilities: a stomp shockwave, a stomp on heavy landings, footfalls and soft-block
 *  crushing while moving, and impact damage for thrown bodies. Block breaking checks mayBreak. */
public final class GiantMan {
    /**
     * Each value holds two ints: index 0 counts server ticks since registration, and index 1 holds
     * the damage times ten, rounded. For example, 7.25 damage is stored as 73 and read back as
     * 7.3.
     */
    private static final Map<Entity, int[]> THROWN = new HashMap<>(); // entity -> {age, damage*10}
    /**
     * A missing entry means the next grounded tick only records a baseline foothold and makes no
     * footfall effects.
     */
    private static final Map<UUID, BlockPos> STEP = new HashMap<>();  // last Giant foothold (footfall gate)

    private GiantMan() {}

    /**
     * Until this runs, none of the passive behaviour happens; stomp, grab and thrown still work
     * when called directly.
     */
    static void register() {
        NeoForge.EVENT_BUS.addListener(GiantMan::onTick);
        NeoForge.EVENT_BUS.addListener(GiantMan::onFall);
        NeoForge.EVENT_BUS.addListener(GiantMan::onServerTick);
    }

    // === The stomp ================================================================

    /** Press the stomp: a shockwave that scales with the wearer's size, only while giant. */
    static boolean stomp(ServerPlayer player) {
        // When not giant, the stomp does nothing except show an action-bar message with "2.5" as
        // its argument, and it returns false so the caller knows it failed.
        if (!AntManMastery.giant(player)) {
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.antman.not_giant", String.format("%.1f", 2.5f))
                    .withColor(0xE8A050), true);
            return false;
        }
        float scale = QuantumSize.scale(player);
        // The button stomp always uses weight 1; only landings vary the weight.
        stompAt(player, scale, 1f);
        player.swing(InteractionHand.MAIN_HAND, true);
        return true;
    }

    /** A weight-scaled shockwave: the stomp runs weight 1; fall landings scale it with the drop. */
    private static void stompAt(ServerPlayer player, float scale, float weight) {
        ServerLevel level = player.serverLevel();
        // Worked values at scale 2 and weight 1 give radius 6, damage 8, lift 1.6 and a last
        // argument of 0.6; a 1.6-weight landing at scale 2 gives a radius of about 7.59, damage
        // 12.8 and lift 2.08.
        double radius = (3.0 + 1.5 * scale) * Math.sqrt(weight);   // reach grows with the square root of weight
        float damage = (4.0f + 2.0f * scale) * weight;
        double lift = 0.8 + 0.4 * scale * weight;
        GammaMove.shockwave(player, player.position(), radius, damage, lift, 0.4 + 0.2 * weight);

        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                AntManRegistry.STOMP_SOUND.get(), SoundSource.PLAYERS,
                1.2f * weight, Mth.clamp(1.1f / (float) Math.sqrt(scale * 0.5f), 0.5f, 1.4f));
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS,
                0.4f * weight, 0.6f);
        // Screen shake for nearby players, stronger and longer with weight.
        GammaForm.shakeNear(player, 10 + (int) (8 * weight),
                Math.min(1.2f, 0.3f + 0.5f * weight), 16 + 12.0 * scale);
        // The dust count grows with scale but is capped at 140; scale 2 gives 64.
        dust(level, player, radius, Math.min(140, 24 + (int) (20 * scale)));
        AntManNet.send(level, 2, player.position(), new Vec3(radius, 0, 0), scale);
    }

    /** Dust ring of the block underfoot, plus a low smoke puff. */
    private static void dust(ServerLevel level, ServerPlayer player, double radius, int count) {
        // The block 0.2 below the feet gives the particle texture, and air falls back to dirt so a
        // mid-air call still shows particles.
        BlockState state = level.getBlockState(BlockPos.containing(
                player.getX(), player.getY() - 0.2, player.getZ()));
        if (state.isAir()) state = net.minecraft.world.level.block.Blocks.DIRT.defaultBlockState();
        for (int i = 0; i < count; i++) {
            double angle = level.random.nextDouble() * Math.PI * 2.0;
            // Each particle lands between 30% and 100% of the radius out, which leaves a gap
            // around the feet.
            double dist = radius * (0.3 + 0.7 * level.random.nextDouble());
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                    player.getX() + Math.cos(angle) * dist, player.getY() + 0.2,
                    player.getZ() + Math.sin(angle) * dist, 1, 0, 0.2, 0, 0.1);
        }
        // Integer division sets the smoke count, so 64 dust particles give 21 smoke puffs.
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, player.getX(), player.getY() + 0.1,
                player.getZ(), count / 3, radius * 0.4, 0.1, radius * 0.4, 0.01);
    }

    // === Footfalls + blockbreaking (player tick) ===================================

    private static void onTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!AntManMastery.giant(player)) {
            // Dropping the foothold means the first grounded tick after regrowing only re-records
            // a baseline instead of firing a footfall.
            if (!STEP.isEmpty()) STEP.remove(player.getUUID());
            return;
        }
        float scale = QuantumSize.scale(player);
        steps(player, scale);
        crush(player, scale);
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        // The empty check skips creating an iterator on the many ticks with nothing thrown.
        if (!THROWN.isEmpty()) {
            tickThrown();
        }
    }

    /** Every full stride (1.6 × scale blocks) the footfall shakes the ground under the Giant-Man. */
    private static void steps(ServerPlayer player, float scale) {
        // Airborne or riding ticks leave STEP untouched, so a jump is measured from the last
        // foothold.
        if (!player.onGround() || player.isPassenger()) return;
        BlockPos here = player.blockPosition();
        BlockPos last = STEP.get(player.getUUID());
        double stride = 1.6 * scale;
        // Squared block distances are compared. At scale 2 the stride is 3.2 and the threshold is
        // 10.24, so a 3-block straight move (9) doesn't count but a 3-by-2 diagonal (13) does.
        if (last == null || last.distSqr(here) >= stride * stride) {
            STEP.put(player.getUUID(), here);
            // The first foothold after a reset only sets the baseline and makes no sound or shake.
            if (last != null) {
                ServerLevel level = player.serverLevel();
                level.playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.WARDEN_STEP, SoundSource.PLAYERS, 0.5f + 0.2f * scale, 0.5f);
                dust(level, player, 0.6 * scale, 3 + (int) scale);
                GammaForm.shakeNear(player, 4, Math.min(0.35f, 0.08f * scale), 10 + 4.0 * scale);
            }
        }
    }

    /** Body crush: on a collision, clear the soft blocks in the box ahead of the body
     *  (at most 24 per tick, checked with mayBreak). */
    private static void crush(ServerPlayer player, float scale) {
        // Crushing only happens on ticks where movement was blocked.
        if (!player.horizontalCollision && !player.verticalCollision) return;
        ServerLevel level = player.serverLevel();
        Vec3 move = player.getDeltaMovement();
        // The box is widened by 0.05 sideways and stretched forward by twice the horizontal
        // velocity. A sideways block adds half a block along the look direction, so standing still
        // against a wall still reaches it.
        AABB box = player.getBoundingBox().inflate(0.05, 0.0, 0.05)
                .expandTowards(move.x * 2.0, 0.0, move.z * 2.0);
        if (player.horizontalCollision) {
            Vec3 look = player.getLookAngle();
            box = box.expandTowards(look.x * 0.5, 0.0, look.z * 0.5);
        }
        // Only upward movement into a ceiling reaches 0.3 above, so landing on the floor doesn't
        // crush what is underfoot.
        if (player.verticalCollision && move.y > 0) {   // jumping up into a ceiling
            box = box.expandTowards(0.0, 0.3, 0.0);
        }
        int broken = 0;
        for (BlockPos pos : BlockPos.betweenClosed(
                BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            BlockState state = level.getBlockState(pos);
            // The cheap tag test runs first, so mayBreak is only asked about soft blocks.
            if (!soft(state) || !GammaMove.mayBreak(level, pos, player)) continue;
            // The block drops its items and the player is recorded as the breaker.
            level.destroyBlock(pos, true, player);
            if (++broken >= 24) break;                  // cap per tick
        }
        // One sound plays per tick however many blocks broke.
        if (broken > 0) {
            level.playSound(null, player.getX(), player.getY() + player.getBbHeight() * 0.5,
                    player.getZ(), SoundEvents.WOOD_BREAK, SoundSource.PLAYERS, 0.6f, 0.7f);
        }
    }

    /** Breakable by body: foliage, fences, doors, glass panes, wool, ice, plants and similar light blocks. */
    public static boolean soft(BlockState state) {
        // Besides the listed tags and blocks, any block whose description id contains "glass_pane"
        // also counts.
        return state.is(BlockTags.LEAVES) || state.is(BlockTags.FENCES)
                || state.is(BlockTags.FENCE_GATES) || state.is(BlockTags.WALLS)
                || state.is(BlockTags.DOORS) || state.is(BlockTags.TRAPDOORS)
                || state.is(BlockTags.FLOWERS) || state.is(BlockTags.SAPLINGS)
                || state.is(BlockTags.CROPS) || state.is(BlockTags.WOOL)
                || state.is(BlockTags.CANDLES) || state.is(BlockTags.BANNERS)
                || state.is(BlockTags.ICE) || state.is(BlockTags.IMPERMEABLE)
                || state.is(Blocks.GLASS_PANE) || state.is(Blocks.COBWEB)
                || state.is(Blocks.SNOW) || state.is(Blocks.SNOW_BLOCK)
                || state.is(Blocks.SCAFFOLDING) || state.is(Blocks.LADDER)
                || state.is(Blocks.VINE) || state.is(Blocks.HAY_BLOCK)
                || state.is(Blocks.MELON) || state.is(Blocks.PUMPKIN)
                || state.is(Blocks.CARVED_PUMPKIN) || state.is(Blocks.BAMBOO)
                || state.is(Blocks.SUGAR_CANE) || state.is(Blocks.CACTUS)
                || state.is(Blocks.LANTERN) || state.is(Blocks.CHAIN)
                || state.is(Blocks.IRON_BARS)
                || state.getBlock().getDescriptionId().contains("glass_pane");
    }

    // === Heavy landings stomp ======================================================

    private static void onFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Falls under 2.5 blocks, or made while not giant, leave the event untouched.
        if (event.getDistance() < 2.5f || !AntManMastery.giant(player)) return;
        float scale = QuantumSize.scale(player);
        // A drop of 2.5 gives weight 0.65, a drop of 10 gives 1.4, and drops of 12 or more are
        // clamped to 1.6.
        float weight = Mth.clamp(0.4f + event.getDistance() / 10.0f, 0.4f, 1.6f);
        stompAt(player, scale, weight);
        // Multiplying keeps any reduction already applied by other listeners.
        event.setDamageMultiplier(event.getDamageMultiplier() * 0.5f); // the lander takes half fall damage
    }

    // === The held throw ============================================================

    /** Forwards the grab press to {@link GiantGrab}. */
    static boolean grab(ServerPlayer player) {
        return GiantGrab.press(player);
    }

    /**
     * Passes back GiantGrab's state value unchanged.
     */
    static int grabState(ServerPlayer player) {
        return GiantGrab.state(player);
    }

    /** Register a thrown body: on impact it takes the damage, and living entities within a block
     *  of it take half and are knocked back. */
    static void thrown(Entity entity, float damage) {
        // Registering the same entity again replaces its entry and restarts its age at 0.
        THROWN.put(entity, new int[] {0, Math.round(damage * 10f)});
    }

    private static void tickThrown() {
        // Entries are removed through the iterator so the map can change during the loop.
        Iterator<Map.Entry<Entity, int[]>> it = THROWN.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Entity, int[]> entry = it.next();
            Entity entity = entry.getKey();
            int[] data = entry.getValue();
            // The age goes up once per tick before the checks. An entity still in flight when its
            // age passes 100 is dropped with no impact.
            if (entity == null || !entity.isAlive() || entity.isRemoved()
                    || !(entity.level() instanceof ServerLevel level) || ++data[0] > 100) {
                it.remove(); // gone, or airborne for more than 5 seconds
                continue;
            }
            // Ages 1 and 2 are skipped so the release tick's ground or wall contact doesn't count
            // as a hit.
            if (data[0] < 3) continue; // let the release settle before reading blockage
            if (!entity.onGround() && !entity.horizontalCollision && !entity.isInWater()) continue;

            // A landing in water ends the throw without damage.
            it.remove();
            float dmg = data[1] / 10f;
            // Non-living bodies and water landings still get the sound and cloud but deal no
            // damage.
            if (entity instanceof LivingEntity living && !entity.isInWater()) {
                living.hurt(level.damageSources().flyIntoWall(), dmg);
                for (LivingEntity near : level.getEntitiesOfClass(LivingEntity.class,
                        entity.getBoundingBox().inflate(1.0),
                        e -> e != entity && e.isAlive())) {
                    // Bystanders take half damage credited to the thrown body, and the knockback
                    // vector pushes them away from it.
                    near.hurt(level.damageSources().mobAttack(living), dmg * 0.5f);
                    near.knockback(0.6, living.getX() - near.getX(), living.getZ() - near.getZ());
                }
            }
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.GENERIC_BIG_FALL, SoundSource.NEUTRAL, 1.0f, 0.8f);
            level.sendParticles(ParticleTypes.CLOUD, entity.getX(), entity.getY() + 0.2,
                    entity.getZ(), 10, 0.5, 0.2, 0.5, 0.02);
        }
    }

    /**
     * Clears only the footfall baseline; thrown entries are keyed by entity and expire on their
     * own.
     */
    static void forget(UUID id) {
        STEP.remove(id);
    }
}
