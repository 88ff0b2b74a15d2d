package com.melmelix.rider.lucifer;

import com.melmelix.quest.StoryMode;
import com.melmelix.rider.Rider;
import com.melmelix.rider.RiderRegistry;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class Lucifer {
    private Lucifer() {
    }

    /**
     * Used only when story mode is off, as a floor on how deep the edge sits.
     */
    public static final int DEPTH            = -1000;
    // How long he waits, in ticks: an encounter and a summoning.
    public static final int WAIT_ENCOUNTER   = 1800;
    /**
     * Five minutes in ticks, or 6000; the encounter wait of 1800 is ninety seconds.
     */
    public static final int WAIT_SUMMONED    = 5 * 60 * 20;
    /**
     * NEAR and FAR bound, in blocks, how far ahead findSpot places him.
     */
    public static final double NEAR          = 12.0;
    public static final double FAR           = 24.0;

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

    public static final DeferredHolder<EntityType<?>, EntityType<LuciferEntity>> LUCIFER =
            ENTITIES.register("lucifer", () -> EntityType.Builder
                    .of(LuciferEntity::new, MobCategory.MISC)
                    .sized(0.6f, 2.05f)
                    .eyeHeight(1.8f)
                    .clientTrackingRange(10)
                    .fireImmune()
                    // Not saved and not summonable by command.
                    .noSave()
                    .noSummon()
                    .build("lucifer"));

    /**
     * Nothing here reads this value.
     */
    public static final float DEPTH_SHARE = 0.5f;

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        modBus.addListener(Lucifer::attributes);
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(LUCIFER.get(), LuciferEntity.attributes().build());
    }

    // ==== Qué profundidad le corresponde a cada cual ==================

    /** The player's threshold for the first cycle. */
    public static int threshold(Player player) {
        return Rider.threshold(player, 1);
    }

    /**
     * The depth at which the edge is met. With story mode off it is at least
     * as deep as {@link #DEPTH}; otherwise the threshold is used unchanged.
     */
    public static int depth(Player player) {
        int first = threshold(player);
        // Without a server player the server cannot be reached, so the threshold is returned
        // unchanged.
        if (!(player instanceof ServerPlayer sp)) return first;
        // Math.min picks the deeper of the two, since lower Y is deeper.
        if (sp.server != null && StoryMode.off(sp.server)) return Math.min(first, DEPTH);
        return first;
    }

    /** Currently any player qualifies. */
    public static boolean damnedEnough(Player player) {
        return player != null;
    }

    /** Whether the player wears or holds a contract, signed or not. */
    public static boolean hasContract(Player player) {
        if (Rider.contractWorn(player)) return true;
        Predicate<ItemStack> is =
                s -> Rider.isContract(s) || s.is(RiderRegistry.UNSIGNED_CONTRACT.get());
        // A contract carried on the cursor counts too.
        return player.getInventory().contains(is) || is.test(player.containerMenu.getCarried());
    }

    // ==== Apariciones =================================================

    /**
     * Places him somewhere ahead of the player, in their line of sight.
     * Returns null if no spot is found or he could not be added.
     */
    public static LuciferEntity appear(ServerPlayer player) {
        Vec3 at = findSpot(player);
        if (at == null) return null;
        ServerLevel level = player.serverLevel();
        LuciferEntity e = LUCIFER.get().create(level);
        if (e == null) return null;
        // The yaw faces him toward the player. The 90 degree offset maps atan2's angle, measured
        // from +X, onto the game's yaw, where zero faces +Z.
        float yaw = (float) (Mth.atan2(player.getZ() - at.z, player.getX() - at.x) * Mth.RAD_TO_DEG) - 90.0f;
        e.moveTo(at.x, at.y, at.z, yaw, 0.0f);
        e.setYHeadRot(yaw);
        e.setYBodyRot(yaw);
        e.setup(player, WAIT_ENCOUNTER);
        // If the level refuses the entity, null is returned just as for a missing spot.
        if (!level.addFreshEntity(e)) return null;
        return e;
    }

    /**
     * Creates one for a summoning, with no player attached. The caller adds
     * it to the level.
     */
    public static LuciferEntity summoned(ServerLevel level, Vec3 at, float yaw) {
        LuciferEntity e = LUCIFER.get().create(level);
        if (e == null) return null;
        e.moveTo(at.x, at.y, at.z, yaw, 0.0f);
        e.setYHeadRot(yaw);
        e.setYBodyRot(yaw);
        e.setup(null, WAIT_SUMMONED);
        return e;
    }

    /** A standable spot between NEAR and FAR ahead of the player that the
     *  player can see, or null. */
    public static Vec3 findSpot(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        RandomSource rnd = player.getRandom();
        Vec3 eye = player.getEyePosition();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int py = Mth.floor(player.getY());

        for (int i = 0; i < 48; i++) {
            // The distance is uniform in [NEAR, FAR), which is 12 to 24 blocks.
            double dist = NEAR + rnd.nextDouble() * (FAR - NEAR);
            // Within 35 degrees of where the player faces.
            double ang = Math.toRadians(player.getYRot() + (rnd.nextDouble() * 2.0 - 1.0) * 35.0);
            // The game's forward direction for yaw a is (-sin a, cos a), hence the minus on X.
            int x = Mth.floor(player.getX() - Math.sin(ang) * dist);
            int z = Mth.floor(player.getZ() + Math.cos(ang) * dist);
            // Walk down the column looking for standable ground.
            for (int y = py + 6; y >= py - 8; y--) {
                m.set(x, y, z);
                if (!standable(level, m)) continue;
                Vec3 at = new Vec3(x + 0.5, y, z + 0.5);
                if (seen(level, player, eye, at)) return at;
                // The first standable spot decides the column.
                break;
            }
        }
        return null;
    }

    private static boolean standable(ServerLevel level, BlockPos pos) {
        if (!level.getWorldBorder().isWithinBounds(pos)) return false;
        // Requiring a Y above the minimum build height keeps the floor block read below inside the
        // world.
        if (pos.getY() <= level.getMinBuildHeight()) return false;
        // In a dimension with a ceiling, he must fit three blocks under the logical height so he
        // never stands on the roof.
        if (level.dimensionType().hasCeiling() && pos.getY() + 3 >= level.getLogicalHeight()) return false;
        BlockPos below = pos.below();
        BlockState floor = level.getBlockState(below);
        if (!floor.isFaceSturdy(level, below, Direction.UP)) return false;
        if (floor.is(Blocks.MAGMA_BLOCK) || floor.is(BlockTags.FIRE)
                || !level.getFluidState(below).isEmpty()) return false;
        // Three clear blocks of headroom for a body 2.05 tall.
        for (int dy = 0; dy < 3; dy++) {
            BlockPos p = pos.above(dy);
            BlockState s = level.getBlockState(p);
            if (!s.getCollisionShape(level, p).isEmpty()) return false;
            if (!level.getFluidState(p).isEmpty() || s.is(BlockTags.FIRE)) return false;
        }
        return true;
    }

    /** Whether the player has a clear line of sight to both heights above
     *  the spot. */
    private static boolean seen(ServerLevel level, ServerPlayer player, Vec3 eye, Vec3 at) {
        // Both the head height and the mid-body height must be visible. One unobstructed ray is
        // not enough.
        for (double h : new double[]{1.7, 0.9}) {
            Vec3 to = at.add(0.0, h, 0.0);
            BlockHitResult hit = level.clip(new ClipContext(eye, to, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, player));
            if (hit.getType() != HitResult.Type.MISS) return false;
        }
        return true;
    }

    static void arrivalFx(ServerLevel level, Vec3 at) {
        double x = at.x, y = at.y, z = at.z;
        level.sendParticles(ParticleTypes.FLAME, x, y + 1.0, z, 70, 0.35, 1.0, 0.35, 0.04);
        level.sendParticles(ParticleTypes.LAVA, x, y + 0.3, z, 12, 0.5, 0.2, 0.5, 0.0);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, x, y + 1.2, z, 24, 0.4, 0.8, 0.4, 0.02);
        // A ring of flame spreading out at his feet.
        for (int i = 0; i < 28; i++) {
            double a = i * (Math.PI * 2.0 / 28.0);
            level.sendParticles(ParticleTypes.FLAME, x + Math.cos(a) * 0.4, y + 0.1, z + Math.sin(a) * 0.4,
                    0, Math.cos(a), 0.02, Math.sin(a), 0.16);
        }
        level.playSound(null, x, y + 1.0, z, SoundEvents.FIRECHARGE_USE, SoundSource.NEUTRAL, 2.0f, 0.5f);
        level.playSound(null, x, y + 1.0, z, SoundEvents.BLAZE_SHOOT, SoundSource.NEUTRAL, 1.6f, 0.45f);
        level.playSound(null, x, y + 1.0, z, SoundEvents.BEACON_ACTIVATE, SoundSource.NEUTRAL, 2.0f, 0.5f);
    }

    static void departureFx(ServerLevel level, Vec3 at) {
        double x = at.x, y = at.y, z = at.z;
        level.sendParticles(ParticleTypes.FLAME, x, y + 0.4, z, 40, 0.3, 0.4, 0.3, 0.06);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, x, y + 0.5, z, 18, 0.3, 0.4, 0.3, 0.03);
        level.playSound(null, x, y + 0.5, z, SoundEvents.LAVA_EXTINGUISH, SoundSource.NEUTRAL, 1.0f, 0.6f);
    }
}
