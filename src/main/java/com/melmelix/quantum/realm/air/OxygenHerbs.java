/*
 * Registers four herb blocks and a matching edible item for each, indexed by the HerbPlan kind
 * constants 0 to 3, and plants the herbs by two paths that both call plant. One path is the
 * populate hook, run during world generation; the other is sprinkle, which catches up on loaded
 * chunks near a player. Sprinkle records each chunk it handles in per-level saved data, so that
 * chunk is never planted twice. Plant takes wild spots and settlement garden spots from HerbPlan
 * and passes each one to put, which checks the surface and the ground before it sets the block.
 * Eating a harvest item restores suit oxygen by an amount read from server config.
 */
package com.melmelix.quantum.realm.air;

import com.melmelix.ServerConfig;
import com.melmelix.client.LowPerf;
import com.melmelix.ironman.suitfx.hud.SpaceOxygen;
import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.realm.QuantumRealmBlocks;
import com.melmelix.quantum.realm.QuantumSettlements;
import com.melmelix.registry.ModTabs;
import com.mojang.serialization.MapCodec;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Oxygen herbs of the Quantum Realm: the four herb blocks and their edible
 * harvest, planting during world generation (placement from {@link HerbPlan}),
 * and a catch-up around players for chunks that were generated earlier.
 */
public final class OxygenHerbs {
    /* ----------------------------------------------------------- content */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melmelix");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melmelix");

    /**
     * Both ID arrays are indexed by herb kind, so entry i must match HerbPlan's constant i; the
     * item tooltip also builds a translation key from BLOCK_IDS[kind].
     */
    public static final String[] BLOCK_IDS = {"aerolily", "sporelung", "emberbreath", "ashvent"};
    public static final String[] ITEM_IDS = {"aerolily_bloom", "sporelung_pod", "emberbreath_bulb", "ashvent_tuft"};
    /**
     * Map colours for each kind, in the same order as the ID arrays.
     */
    private static final MapColor[] COLORS =
            {MapColor.COLOR_LIGHT_BLUE, MapColor.COLOR_MAGENTA, MapColor.COLOR_ORANGE, MapColor.QUARTZ};

    /**
     * Filled by the static block below; each entry is a deferred holder, so get() works only after
     * the registers have run on the mod bus.
     */
    public static final DeferredBlock<HerbBlock>[] HERBS = new DeferredBlock[HerbPlan.KINDS];
    public static final DeferredItem<HerbItem>[] HARVEST = new DeferredItem[HerbPlan.KINDS];
    /**
     * Lazily built ground set used by natural(); volatile so a reader sees a fully built set once
     * it is assigned. Two threads racing on first use each build a set with equal contents.
     */
    private static volatile Set<Block> natural;

    static {
        for (int i = 0; i < HerbPlan.KINDS; i++) {
            // A final copy of the loop index, so each registration lambda captures its own kind.
            final int kind = i;
            // Each herb has no collision, breaks instantly, gives light level 9, takes a random XZ
            // offset, is destroyed when pushed and never allows mob spawns. The sound is nether
            // sprouts for ASHVENT, fungus for SPORELUNG and azalea for the other two kinds.
            HERBS[i] = BLOCKS.registerBlock(BLOCK_IDS[i], p -> new HerbBlock(p, kind),
                    BlockBehaviour.Properties.of().mapColor(COLORS[i]).noCollission().instabreak()
                            .sound(kind == HerbPlan.ASHVENT ? SoundType.NETHER_SPROUTS
                                    : kind == HerbPlan.SPORELUNG ? SoundType.FUNGUS : SoundType.AZALEA)
                            .noOcclusion().lightLevel(s -> 9).offsetType(BlockBehaviour.OffsetType.XZ)
                            .pushReaction(net.minecraft.world.level.material.PushReaction.DESTROY)
                            .isValidSpawn((st, lv, p, et) -> false));
            // The item is created lazily by the supplier, with the same kind as its block.
            HARVEST[i] = ITEMS.register(ITEM_IDS[i],
                    () -> new HerbItem(new Item.Properties().rarity(Rarity.UNCOMMON), kind));
        }
    }

    private OxygenHerbs() {
    }

    /**
     * Must receive the mod event bus, because the deferred registers and the tab listener attach
     * to it; it also adds populate to the realm's world generation hooks.
     */
    static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(OxygenHerbs::fillTab);
        QuantumRealm.populateHooks.add(OxygenHerbs::populate);
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent e) {
        // Adds the four harvest items, in kind order, only to the mod's main creative tab.
        if (e.getTabKey() == ModTabs.MAIN.getKey())
            for (DeferredItem<HerbItem> h : HARVEST) e.accept(h.get());
    }

    /* --------------------------------------------------------- balance */

    /** Oxygen units restored per eaten herb (300 * QUANTUM_HERB_RESTORE %, at least 1). */
    public static int restoreUnits() {
        // With the default of 40 this gives 300 * 40 / 100 = 120 units. Integer division
        // truncates, so a setting of 0 yields 0, which the max lifts to 1.
        return Math.max(1, 300 * ServerConfig.get(ServerConfig.QUANTUM_HERB_RESTORE, 40) / 100);
    }

    /* ------------------------------------------------------ population */

    /** World generation hook: plants the chunk's herbs during population. */
    static void populate(net.minecraft.world.level.WorldGenLevel level,
            net.minecraft.world.level.ChunkPos chunk) {
        // Uses the world generation surface heightmap and flag 2, which sends the change to
        // clients without neighbour updates.
        plant(level, chunk, Heightmap.Types.WORLD_SURFACE_WG, 2);
    }

    /** Plants the chunk's wild patches and the garden rings of nearby
     *  settlement sites; returns the number of herbs placed. */
    static int plant(net.minecraft.world.level.WorldGenLevel level,
            net.minecraft.world.level.ChunkPos chunk,
            Heightmap.Types map, int flags) {
        int n = 0;
        // A density of 0 or less turns off both sources: HerbPlan.wild returns an empty list, and
        // the garden loop below is skipped.
        double density = ServerConfig.get(ServerConfig.QUANTUM_HERB_DENSITY, 1.0);
        for (int[] s : HerbPlan.wild(chunk.x, chunk.z, density)) {
            // Integer.MIN_VALUE tells put that this is a wild spot rather than a garden spot.
            if (put(level, s[0], s[1], s[2], map, flags, Integer.MIN_VALUE)) n++;
        }
        if (density > 0) {
            // Each nearby site's whole garden ring is recomputed and filtered to this chunk, so a
            // ring that spans several chunks is planted piece by piece as each chunk is processed.
            for (var site : QuantumSettlements.sitesNear(chunk.getMiddleBlockX(), chunk.getMiddleBlockZ(), 16)) {
                for (int[] s : HerbPlan.settled(site)) {
                    // The shift is a floor division, so negative coordinates map to the right
                    // chunk: x = -1 gives chunk -1, not 0.
                    if ((s[0] >> 4) != chunk.x || (s[1] >> 4) != chunk.z) continue;
                    // The site's deck height is passed in so put can check the garden ground
                    // against it.
                    if (put(level, s[0], s[1], s[2], map, flags, site.deck)) n++;
                }
            }
        }
        // Counts only the spots that put actually filled.
        return n;
    }

    /** Places one herb on the surface at x/z. deck {@link Integer#MIN_VALUE} = wild
     *  (only on {@link #natural} ground); otherwise a garden, whose ground must lie
     *  within one block of the site's deck height. */
    private static boolean put(WorldGenLevel level, int x, int z, int kind, Heightmap.Types map, int flags, int deck) {
        // The heightmap gives the first free y above the surface.
        int y = level.getHeight(map, x, z);
        BlockPos p = new BlockPos(x, y, z);
        // If the block under that y is replaceable, not sturdy on top and holds no fluid (such as
        // a short plant), the herb takes its place one block lower, and the ground check then
        // moves down with it.
        BlockState under = level.getBlockState(p.below());
        // a replaceable, non-solid block on top of the ground: take its place
        if (under.canBeReplaced() && !under.isFaceSturdy(level, p.below(), Direction.UP)
                && under.getFluidState().isEmpty()) {
            // never on top of another herb
            if (under.getBlock() instanceof HerbBlock) return false;
            // Steps down onto the replaceable block; its stacking onto another herb was rejected
            // just above.
            p = p.below();
            under = level.getBlockState(p.below());
        }
        // Rejects spots within one block of the minimum or maximum build height; the test uses the
        // heightmap y from before any step down.
        if (y <= level.getMinBuildHeight() + 1 || y >= level.getMaxBuildHeight() - 1) return false;
        BlockState at = level.getBlockState(p);
        // The target must be air or replaceable and must hold no fluid, so a waterlogged spot is
        // rejected.
        if (!(at.isAir() || at.canBeReplaced()) || !at.getFluidState().isEmpty()) return false;
        // Never replaces an existing herb.
        if (at.getBlock() instanceof HerbBlock) return false;
        if (!under.getFluidState().isEmpty()) return false;
        // This is the same sturdy-top rule that HerbBlock.canSurvive checks, so a herb placed here
        // is not removed at once by its own survival test.
        if (!under.isFaceSturdy(level, p.below(), Direction.UP)) return false;
        // Wild herbs need natural ground. Garden herbs need ground within one block of the deck:
        // with deck 64, a herb at y 65 (ground 64) passes, while a herb at y 67 (ground 66) fails.
        if (deck == Integer.MIN_VALUE) {
            if (!natural(under)) return false;
        } else if (Math.abs(p.getY() - 1 - deck) > 1) return false;
        // Always places the default state of the kind's block.
        level.setBlock(p, HERBS[kind].get().defaultBlockState(), flags);
        return true;
    }

    /** Ground for wild herbs: the realm's own blocks without its plants, crystals
     *  and built blocks, plus some vanilla stone and soil. Built once and cached. */
    static boolean natural(BlockState s) {
        // The volatile field is read once into a local, so the rest of the call works on one
        // consistent set.
        Set<Block> n = natural;
        if (n == null) {
            n = new java.util.HashSet<>();
            // Starts from every block in the realm's block register; the next loop removes its
            // plants, crystals and built blocks.
            for (var e : QuantumRealmBlocks.BLOCKS.getEntries()) n.add(e.get());
            for (Block plant : new Block[]{
                    QuantumRealmBlocks.SHARD_LEAF.get(), QuantumRealmBlocks.SHARD_TRUNK.get(),
                    QuantumRealmBlocks.TENDRIL.get(), QuantumRealmBlocks.TENDRIL_TIP.get(),
                    QuantumRealmBlocks.LATTICE.get(), QuantumRealmBlocks.LATTICE_FRAME.get(),
                    QuantumRealmBlocks.FROZEN_SHARD.get(), QuantumRealmBlocks.GLOWCAP.get(),
                    QuantumRealmBlocks.FUNGAL_STEM.get(), QuantumRealmBlocks.SPORE_GILL.get(),
                    QuantumRealmBlocks.PLASMA.get(), QuantumRealmBlocks.PRISM_CRYSTAL.get(),
                    QuantumRealmBlocks.VIOLET_CRYSTAL.get(), QuantumRealmBlocks.FULGURITE.get(),
                    QuantumRealmBlocks.LUMEN.get(), QuantumRealmBlocks.SCRAP_PLATE.get(),
                    QuantumRealmBlocks.RUIN_ALLOY.get(), QuantumRealmBlocks.RIBBON_GRASS.get(),
                    QuantumRealmBlocks.GUST_VENT.get()}) n.remove(plant);
            // Adds vanilla stone and soil blocks that also count as wild ground.
            for (Block b : new Block[]{net.minecraft.world.level.block.Blocks.LIGHT_GRAY_CONCRETE_POWDER,
                    net.minecraft.world.level.block.Blocks.GRAY_CONCRETE_POWDER,
                    net.minecraft.world.level.block.Blocks.TUFF, net.minecraft.world.level.block.Blocks.BASALT,
                    net.minecraft.world.level.block.Blocks.SMOOTH_BASALT,
                    net.minecraft.world.level.block.Blocks.BLACKSTONE,
                    net.minecraft.world.level.block.Blocks.NETHERRACK,
                    net.minecraft.world.level.block.Blocks.CRIMSON_NYLIUM,
                    net.minecraft.world.level.block.Blocks.RED_TERRACOTTA,
                    net.minecraft.world.level.block.Blocks.TERRACOTTA,
                    net.minecraft.world.level.block.Blocks.RED_SANDSTONE,
                    net.minecraft.world.level.block.Blocks.SOUL_SOIL,
                    net.minecraft.world.level.block.Blocks.GRAVEL}) n.add(b);
            // The set is published only after it is fully built.
            natural = n;
        }
        return n.contains(s.getBlock());
    }

    /* ------------------------------------------------ catch-up planting */

    private static Visited visited(ServerLevel level) {
        // The factory creates a fresh Visited or loads one with read; its data fixer type is null.
        // The data is kept in the level's storage under this name.
        return level.getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(Visited::new, Visited::read, null), "melmelix_oxygen_herbs");
    }

    /**
     * Plants herbs in loaded chunks around the player that were not handled yet,
     * nearest rings first (up to 3 chunks out), at most two chunks per call.
     * Each chunk is handled only once per level.
     */
    static void sprinkle(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        Visited v = visited(level);
        // The player's chunk, found by shifting block coordinates right by 4.
        int pcx = p.getBlockX() >> 4, pcz = p.getBlockZ() >> 4;
        int done = 0;
        // Rings run from r = 0 to 3 around the player's chunk, and every loop stops once two
        // chunks have been planted in this call.
        for (int r = 0; r <= 3 && done < 2; r++) {
            for (int i = -r; i <= r && done < 2; i++) {
                for (int j = -r; j <= r && done < 2; j++) {
                    // Keeps only the border cells of ring r: ring 1 has 8 chunks and ring 3 has
                    // 24, so the whole 7 by 7 area holds 49.
                    if (Math.max(Math.abs(i), Math.abs(j)) != r) continue;
                    int cx = pcx + i, cz = pcz + j;
                    long key = ChunkPos.asLong(cx, cz);
                    // Chunks that are already done are skipped. Unloaded chunks are skipped but
                    // not recorded, so a later call can still plant them.
                    if (v.chunks.contains(key) || !level.hasChunk(cx, cz)) continue;
                    // The chunk is recorded and the data marked dirty before planting, so it is
                    // saved even when nothing could be placed.
                    v.chunks.add(key);
                    v.setDirty();
                    // The live-world surface heightmap is used with flag 3, which also sends block
                    // updates because the chunk is already in play.
                    plant(level, new ChunkPos(cx, cz), Heightmap.Types.WORLD_SURFACE, 3);
                    done++;
                }
            }
        }
    }

    /** Chunks already handled by {@link #sprinkle}, saved with the level. */
    static final class Visited extends SavedData {
        /**
         * Keys are packed chunk coordinates from ChunkPos.asLong.
         */
        final LongOpenHashSet chunks = new LongOpenHashSet();

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            // Saves all visited keys as one long array.
            tag.putLongArray("chunks", chunks.toLongArray());
            return tag;
        }

        static Visited read(CompoundTag tag, HolderLookup.Provider registries) {
            Visited v = new Visited();
            // Loading rebuilds the set from that same array.
            for (long l : tag.getLongArray("chunks")) v.chunks.add(l);
            return v;
        }
    }

    /* ------------------------------------------------------------ blocks */

    /** Small glowing herb; needs a sturdy block below and breaks without one. */
    public static final class HerbBlock extends Block {
        public static final MapCodec<HerbBlock> CODEC =
                simpleCodec(p -> new HerbBlock(p, HerbPlan.AEROLILY));
        /**
         * A 10 by 12 by 10 pixel box, centred in the block.
         */
        private static final VoxelShape SHAPE = Block.box(3, 0, 3, 13, 12, 13);
        private final int kind;

        public HerbBlock(Properties p, int kind) {
            super(p);
            this.kind = kind;
        }

        public int kind() {
            return kind;
        }

        @Override
        protected MapCodec<? extends Block> codec() {
            return CODEC;
        }

        @Override
        protected VoxelShape getShape(BlockState s, BlockGetter level, BlockPos pos, CollisionContext ctx) {
            // The outline is moved by the state's random XZ offset, so it matches where the herb
            // is drawn.
            Vec3 o = s.getOffset(level, pos);
            return SHAPE.move(o.x, o.y, o.z);
        }

        @Override
        protected boolean canSurvive(BlockState s, LevelReader level, BlockPos pos) {
            // Survival depends only on the block below having a sturdy top face.
            return level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
        }

        @Override
        protected BlockState updateShape(BlockState s, Direction dir, BlockState n, LevelAccessor level,
                                         BlockPos pos, BlockPos np) {
            // Only a change on the down side can remove the herb, turning it into air once its
            // support is gone.
            return dir == Direction.DOWN && !canSurvive(s, level, pos)
                    ? net.minecraft.world.level.block.Blocks.AIR.defaultBlockState()
                    : super.updateShape(s, dir, n, level, pos, np);
        }

        @Override
        protected boolean propagatesSkylightDown(BlockState s, BlockGetter level, BlockPos pos) {
            // Skylight passes through the herb unchanged.
            return true;
        }

        @Override
        public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState s) {
            // Pick-block gives the harvest item of this kind.
            return new ItemStack(HARVEST[kind].get());
        }

        /** Occasional rising particle per herb kind (client side, rarer in low-performance mode). */
        @Override
        public void animateTick(BlockState s, Level level, BlockPos pos, RandomSource r) {
            // The particle has a 1 in 5 chance each call, or 1 in 14 when LowPerf.on() is true.
            if (r.nextInt(LowPerf.on() ? 14 : 5) != 0) return;
            // AEROLILY and ASHVENT both fall to the default END_ROD particle.
            var p = switch (kind) {
                case HerbPlan.SPORELUNG -> ParticleTypes.SPORE_BLOSSOM_AIR;
                case HerbPlan.EMBERBREATH -> ParticleTypes.WAX_ON;
                default -> ParticleTypes.END_ROD;
            };
            Vec3 o = s.getOffset(level, pos);
            // Spawns within ±0.2 of the offset centre horizontally, 0.55 to 0.85 up, drifting
            // slowly upward.
            level.addParticle(p,
                    pos.getX() + 0.5 + o.x + (r.nextDouble() - 0.5) * 0.4,
                    pos.getY() + 0.55 + r.nextDouble() * 0.3,
                    pos.getZ() + 0.5 + o.z + (r.nextDouble() - 0.5) * 0.4,
                    0, 0.012 + r.nextDouble() * 0.01, 0);
        }
    }

    /* ------------------------------------------------------------- item */

    /** Eaten on use (eat animation); restores {@link #restoreUnits()} suit oxygen
     *  and some air supply. */
    public static final class HerbItem extends Item {
        private final int kind;

        public HerbItem(Properties p, int kind) {
            super(p);
            this.kind = kind;
        }

        public int kind() {
            return kind;
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            // Starts the use at once; finishUsingItem runs after getUseDuration ticks.
            return ItemUtils.startUsingInstantly(level, player, hand);
        }

        @Override
        public UseAnim getUseAnimation(ItemStack s) {
            return UseAnim.EAT;
        }

        @Override
        public int getUseDuration(ItemStack s, LivingEntity e) {
            // 20 ticks, one second of eating.
            return 20;
        }

        @Override
        public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
            // Effects apply only to server players; on the client side the stack is returned
            // unchanged.
            if (entity instanceof ServerPlayer p) {
                SpaceOxygen.restore(p, restoreUnits());
                // plus 150 units of breath, capped at the maximum air supply
                p.setAirSupply(Math.min(p.getMaxAirSupply(), p.getAirSupply() + 150));
                // Counts the use in the player's item-used statistic.
                p.awardStat(Stats.ITEM_USED.get(this));
                ServerLevel sl = p.serverLevel();
                // The sound is played at eye height with a slightly random pitch between 1.5 and
                // 1.7.
                sl.playSound(null, p.getX(), p.getEyeY(), p.getZ(), SoundEvents.BREEZE_INHALE,
                        SoundSource.PLAYERS, 0.7F, 1.5F + p.getRandom().nextFloat() * 0.2F);
                sl.sendParticles(ParticleTypes.END_ROD, p.getX(), p.getEyeY() - 0.1, p.getZ(),
                        6, 0.25, 0.15, 0.25, 0.01);
                p.displayClientMessage(Component.translatable("message.melmelix.quantum_air.herb")
                        .withStyle(ChatFormatting.AQUA), true);
                // Players who can build instantly (creative mode) keep the item.
                if (!p.getAbilities().instabuild) stack.shrink(1);
            }
            return stack;
        }

        @Override
        public void appendHoverText(ItemStack s, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
            // Shows the raw configured percent (default 40), not the computed units.
            tip.add(Component.translatable("tooltip.melmelix.oxygen_herb",
                            ServerConfig.get(ServerConfig.QUANTUM_HERB_RESTORE, 40))
                    .withStyle(ChatFormatting.AQUA));
            // A flavour line per kind, keyed by the block ID.
            tip.add(Component.translatable("tooltip.melmelix.oxygen_herb." + BLOCK_IDS[kind])
                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }
    }
}
