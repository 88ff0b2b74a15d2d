package com.melmelix.gamma.chamber;

import com.melmelix.gamma.materials.GammaTankBlock;
import com.melmelix.gamma.materials.GammaTankBlockEntity;
import com.melmelix.ironman.accelerator.AcceleratorBlockEntity;
import com.melmelix.ironman.lab.supe.SupeFormed;
import com.melmelix.ironman.lab.supe.SupeMachineData;
import com.melmelix.kolkata.BannerChamber;
import com.melmelix.quantum.trap.TrapRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/**
 * The feed line between an accelerator (or a lab chamber) and a chamber's
 * gamma tanks: loading reagents, running tubing from one end to the other,
 * and the charge run that fills the tanks.
 *
 * <p>Reagent bits: poison potion 1, rotten flesh 2, strength potion 4;
 * a run needs all three (7) and, on an accelerator line, a live beam.
 */
@EventBusSubscriber(modid = "melmelix")
public final class GammaFeed {

    private static final String M = "message.melmelix.gamma_feed.";

    private GammaFeed() {
    }

    /** Max distance in blocks between the accelerator's port and the tank. */
    public static final double HOSE_MAX = 24.0;
    /** Ticks a full charge run takes. */
    public static final int CHARGE_TICKS = 400;
    /** Ticks an unfinished carry is kept before it expires. */
    private static final int CARRY_TICKS = 1200;
    private static final int GREEN = 6094634;

    public static void register() {
        AcceleratorBlockEntity.useHooks.add(GammaFeed::accelHook);
        AcceleratorBlockEntity.gammaFeedHook = GammaFeed::charging;
    }

    // ---- what you can throw at the line ------------------------------

    /** Which feed bit an item is, 0 when it is not a reagent. */
    public static int reagent(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        if (stack.is(Items.ROTTEN_FLESH)) return 2;
        if (!stack.is(Items.POTION)) return 0;
        PotionContents pc = stack.get(DataComponents.POTION_CONTENTS);
        if (pc == null) return 0;
        if (is(pc, Potions.POISON) || is(pc, Potions.LONG_POISON) || is(pc, Potions.STRONG_POISON)) {
            return 1;
        }
        if (is(pc, Potions.STRENGTH) || is(pc, Potions.LONG_STRENGTH) || is(pc, Potions.STRONG_STRENGTH)) {
            return 4;
        }
        return 0;
    }

    private static boolean is(PotionContents pc, Holder<Potion> type) {
        return pc.is(type);
    }

    public static MutableComponent loaded(int bits) {
        return Component.translatable(
                M + "loaded",
                mark(bits, 1),
                mark(bits, 2),
                mark(bits, 4));
    }

    private static String mark(int bits, int bit) {
        return (bits & bit) != 0 ? "\u2714" : "\u2716";
    }

    /** Consumes one reagent from the stack (handing back the empty bottle
     *  for potions) and returns the new mask, or -1 when the stack is not
     *  a reagent or that reagent is already loaded. */
    private static int load(ServerPlayer sp, ItemStack stack, int bits) {
        int r = reagent(stack);
        // -1 means nothing was consumed: the stack is not a reagent, or its bit is already in the
        // mask, so each reagent can be loaded only once.
        if (r == 0 || (bits & r) != 0) return -1;
        boolean potion = stack.is(Items.POTION);
        // Creative players keep the item and get no bottle back.
        if (!sp.getAbilities().instabuild) {
            stack.shrink(1);
            if (potion) {
                ItemStack bottle = new ItemStack(Items.GLASS_BOTTLE);
                // If the inventory is full, the bottle is dropped at the player.
                if (!sp.getInventory().add(bottle)) sp.drop(bottle, false);
            }
        }
        sp.swing(InteractionHand.MAIN_HAND);
        return bits | r;
    }

    // ---- the plug-in problem -----------------------------------------

    private record Carry(ResourceKey<Level> dim, BlockPos accel, BlockPos tank, long at) {}

    private static final Map<UUID, Carry> CARRY = new ConcurrentHashMap<>();

    /**
     * Use on the accelerator with tubing or a reagent. A reagent is loaded
     * into the accelerator; tubing either completes a carry started at a
     * tank or starts a new carry from here.
     *
     * @return true when the interaction was handled
     */
    public static boolean accelHook(AcceleratorBlockEntity be, Player player,
                                    BlockPos beam, ItemStack stack) {
        boolean tubing = stack.is(TrapRegistry.VACUUM_TUBING.get());
        int r = reagent(stack);
        if (!tubing && r == 0) return false;
        // Reagents and tubing are claimed (true) even on the client, so the use is not passed on
        // to other handlers.
        if (!(player instanceof ServerPlayer sp)
                || !(player.level() instanceof ServerLevel level)) return true;

        // Tubing and reagents both need a formed accelerator.
        if (!be.isFormedLook()) {
            bar(sp, Component.translatable(M + "accel_unformed").withStyle(ChatFormatting.GOLD));
            return true;
        }
        if (r != 0) {
            int now = load(sp, stack, be.gamma());
            if (now < 0) {
                bar(sp, loaded(be.gamma()).withStyle(ChatFormatting.GRAY));
                return true;
            }
            be.setGamma(now);
            Vec3 c = Vec3.atCenterOf(beam);
            level.playSound(null, c.x, c.y, c.z, r == 2 ? SoundEvents.SLIME_BLOCK_PLACE : SoundEvents.BOTTLE_EMPTY, SoundSource.BLOCKS, 0.9f, 0.8f);
            level.playSound(null, c.x, c.y, c.z, SoundEvents.BREWING_STAND_BREW, SoundSource.BLOCKS, 0.6f, 1.3f);
            level.sendParticles(new DustParticleOptions(vec(GREEN), 1.0f), c.x, c.y + 0.6, c.z, 8, 0.25, 0.2, 0.25, 0.0);
            bar(sp, loaded(now).withStyle(now == 7 ? ChatFormatting.GREEN : ChatFormatting.AQUA));
            return true;
        }
        Carry c = CARRY.get(sp.getUUID());
        // A carry started at a tank is completed here only in the same dimension. Otherwise a new
        // accelerator-side carry replaces it, and a stored carry from elsewhere is overwritten.
        if (c != null && c.tank != null && c.dim.equals(level.dimension())) {
            plug(sp, level, c.tank, be);
            return true;
        }
        CARRY.put(sp.getUUID(), new Carry(level.dimension(), be.getBlockPos().immutable(), null, level.getGameTime()));
        level.playSound(null, sp.getX(), sp.getY(), sp.getZ(), SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 0.8f, 1.1f);
        bar(sp, Component.translatable(M + "carry_from_accel").withStyle(ChatFormatting.AQUA));
        return true;
    }

    /**
     * Use on a chamber's tank with tubing or a reagent. In a lab chamber,
     * tubing hooks the tank to the lab's own line and reagents are poured
     * straight into it. Elsewhere tubing either completes a carry started
     * at an accelerator in the same dimension or starts a new carry.
     */
    public static boolean tankUse(ServerPlayer sp, ServerLevel level, BlockPos tank, ItemStack stack) {
        if (!(level.getBlockEntity(tank) instanceof GammaTankBlockEntity tbe)) return false;
        boolean tubing = stack.is(TrapRegistry.VACUUM_TUBING.get());
        int r = reagent(stack);
        SupeFormed lab = chamberOf(level, tank);
        boolean isLab = lab != null && BannerChamber.isLab(level, lab);
        if (r != 0) {
            if (!isLab) {
                bar(sp, Component.translatable(M + "reagent_where").withStyle(ChatFormatting.GOLD));
                return true;
            }
            if (!tbe.labLine()) {
                bar(sp, Component.translatable(M + "lab_tubing_first").withStyle(ChatFormatting.GOLD));
                return true;
            }
            int now = load(sp, stack, tbe.labGamma());
            if (now < 0) {
                bar(sp, loaded(tbe.labGamma()).withStyle(ChatFormatting.GRAY));
                return true;
            }
            tbe.setLabGamma(now);
            level.playSound(null, tank, SoundEvents.BOTTLE_EMPTY, SoundSource.BLOCKS, 0.9f, 0.8f);
            level.playSound(null, tank, SoundEvents.BREWING_STAND_BREW, SoundSource.BLOCKS, 0.6f, 1.3f);
            bar(sp, loaded(now).withStyle(now == 7 ? ChatFormatting.GREEN : ChatFormatting.AQUA));
            return true;
        }
        if (!tubing) return false;
        if (tbe.hasTubing()) {
            bar(sp, Component.translatable(M + "tank_has_tubing").withStyle(ChatFormatting.GRAY));
            return true;
        }
        // In a lab chamber, tubing hooks the tank to the lab's own line at once; no carry or
        // accelerator is needed.
        if (isLab) {
            take(sp, stack);
            tbe.setLine(null, true);
            level.playSound(null, tank, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 1.0f, 0.9f);
            level.playSound(null, tank, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.7f, 1.2f);
            bar(sp, Component.translatable(M + "lab_hooked").withStyle(ChatFormatting.AQUA));
            return true;
        }
        Carry c = CARRY.get(sp.getUUID());
        // The carry is completed only if its accelerator still has a block entity. Otherwise a new
        // tank-side carry replaces it.
        if (c != null && c.accel != null && c.dim.equals(level.dimension())) {
            AcceleratorBlockEntity be = AcceleratorBlockEntity.of(level, c.accel);
            if (be != null) {
                plug(sp, level, tank, be);
                return true;
            }
        }
        CARRY.put(sp.getUUID(), new Carry(level.dimension(), null, tank.immutable(), level.getGameTime()));
        level.playSound(null, tank, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 0.8f, 1.1f);
        bar(sp, Component.translatable(M + "carry_from_tank").withStyle(ChatFormatting.AQUA));
        return true;
    }

    /**
     * Empty-hand use on a tank with tubing. Sneaking unplugs the line
     * unless a run is using it; otherwise the loaded reagents are shown.
     */
    public static boolean tankEmptyHand(ServerPlayer sp, ServerLevel level, BlockPos tank) {
        if (!(level.getBlockEntity(tank) instanceof GammaTankBlockEntity tbe) || !tbe.hasTubing()) return false;
        if (sp.isSecondaryUseActive()) {
            // A line feeding a run cannot be unplugged. check and runTick drop lines without this
            // guard.
            if (charging(level, tank)) {
                bar(sp, Component.translatable(M + "busy").withStyle(ChatFormatting.GRAY));
                return true;
            }
            dropLine(level, tank, tbe, sp);
            bar(sp, Component.translatable(M + "unplugged").withStyle(ChatFormatting.GRAY));
            return true;
        }
        if (tbe.labLine()) {
            bar(sp, loaded(tbe.labGamma()).withStyle(ChatFormatting.AQUA));
        } else {
            AcceleratorBlockEntity be = AcceleratorBlockEntity.of(level, tbe.hose());
            bar(sp, be == null
                    ? Component.translatable(M + "no_accel").withStyle(ChatFormatting.GOLD)
                    : loaded(be.gamma()).append(" ")
                .append(Component.translatable(be.running() ? M + "accel_on" : M + "accel_off"))
                .withStyle(ChatFormatting.AQUA));
        }
        return true;
    }

    /** A removed tank drops its tubing and any reagents loaded on its lab line. */
    public static void tankRemoved(net.minecraft.world.level.Level level, BlockPos pos,
                                   GammaTankBlockEntity tbe) {
        if (!(level instanceof ServerLevel server)) return;
        if (tbe.hasTubing()) {
            Block.popResource(server, pos, new ItemStack(TrapRegistry.VACUUM_TUBING.get()));
        }
        // Returns the reagents loaded on the lab line as items; for an accelerator line the loaded
        // reagents stay with the accelerator.
        for (ItemStack s : AcceleratorBlockEntity.gammaDrops(tbe.labGamma())) {
            Block.popResource(server, pos, s);
        }
    }

    private static void dropLine(ServerLevel level, BlockPos tank,
                                 GammaTankBlockEntity tbe, ServerPlayer to) {
        List<ItemStack> back = new ArrayList<>();
        back.add(new ItemStack(TrapRegistry.VACUUM_TUBING.get()));
        back.addAll(AcceleratorBlockEntity.gammaDrops(tbe.labGamma()));
        // The tubing and reagent items are collected before setLine clears the line, which also
        // clears the lab mask.
        tbe.setLine(null, false);
        tbe.setChargeSince(-1L);
        for (ItemStack s : back) {
            // With no player (to == null) or a full inventory, items pop out at the tank.
            if (to == null || !to.getInventory().add(s)) Block.popResource(level, tank, s);
        }
        level.playSound(null, tank, SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 0.7f, 0.8f);
        level.playSound(null, tank, SoundEvents.CHAIN_STEP, SoundSource.BLOCKS, 0.8f, 0.7f);
    }

    private static void plug(ServerPlayer sp, ServerLevel level, BlockPos tank, AcceleratorBlockEntity be) {
        // The carry is cleared before any check, so a failed plug (tank already tubed, too far,
        // tubing no longer in hand) means the player must start over.
        CARRY.remove(sp.getUUID());
        if (!(level.getBlockEntity(tank) instanceof GammaTankBlockEntity tbe)) return;
        if (tbe.hasTubing()) {
            bar(sp, Component.translatable(M + "tank_has_tubing").withStyle(ChatFormatting.GRAY));
            return;
        }
        Vec3 port = port(be);
        // Distance runs from the port point, not the block origin, to the tank's centre. Check
        // allows 2 extra blocks before it drops a line.
        if (port.distanceTo(Vec3.atCenterOf(tank)) > HOSE_MAX) {
            bar(sp, Component.translatable(M + "too_far", (int) HOSE_MAX).withStyle(ChatFormatting.GOLD));
            return;
        }
        ItemStack held = sp.getMainHandItem();
        // The tubing spent is the main-hand stack, checked again here since plug can be reached
        // from either end.
        if (!held.is(TrapRegistry.VACUUM_TUBING.get())) return;
        take(sp, held);
        tbe.setLine(be.getBlockPos(), false);
        level.playSound(null, port.x, port.y, port.z, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 1.0f, 0.9f);
        level.playSound(null, port.x, port.y, port.z, SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 0.7f, 1.3f);
        level.playSound(null, tank, SoundEvents.LODESTONE_COMPASS_LOCK, SoundSource.BLOCKS, 0.8f, 1.2f);
        bar(sp, Component.translatable(M + "plugged").withStyle(ChatFormatting.GREEN));
    }

    private static void take(ServerPlayer sp, ItemStack stack) {
        if (!sp.getAbilities().instabuild) stack.shrink(1);
        sp.swing(InteractionHand.MAIN_HAND);
    }

    /** Accelerator-end attach point in world space. */
    public static Vec3 port(AcceleratorBlockEntity be) {
        // The port sits in the accelerator's formed frame. portNormal points from it toward the
        // point at z 7.5.
        return be.formed().point(0.5, 1.5, 6.96);
    }

    public static Vec3 portNormal(AcceleratorBlockEntity be) {
        return be.formed().point(0.5, 1.5, 7.5).subtract(port(be)).normalize();
    }

    // ---- the brew ------------------------------------------------------

    private record Key(ResourceKey<Level> dim, BlockPos origin) {}

    private static final class Run {
        final SupeFormed formed;
        /** The tank whose line feeds this run, fixed when the run starts. */
        final BlockPos tank;
        int elapsed;

        Run(SupeFormed formed, BlockPos tank, int elapsed) {
            this.formed = formed;
            this.tank = tank;
            this.elapsed = elapsed;
        }
    }

    private static final Map<Key, Run> RUNS = new HashMap<>();

    /**
     * Game time at which a run last drew on an accelerator, keyed by
     * dimension and accelerator position.
     */
    private static final Map<String, Long> FEEDING = new ConcurrentHashMap<>();

    public static boolean charging(AcceleratorBlockEntity be) {
        Level l = be.getLevel();
        if (l == null || l.isClientSide) return false;
        Long at = FEEDING.get(l.dimension().location() + "@" + be.getBlockPos().asLong());
        // True only when a run marked this accelerator within the last 5 game ticks; FEEDING is
        // stamped on every run tick, so the flag drops about 5 ticks after a run ends or stops
        // drawing. The second check makes a stamp from a later game time (time moved backwards)
        // count as not charging.
        return at != null && l.getGameTime() - at <= 5 && l.getGameTime() >= at;
    }

    /** Whether a run is currently using this tank's line. */
    public static boolean charging(ServerLevel level, BlockPos tank) {
        for (Map.Entry<Key, Run> e : RUNS.entrySet()) {
            if (e.getKey().dim().equals(level.dimension()) && e.getValue().tank.equals(tank)) return true;
        }
        return false;
    }

    /** Charge progress 0-1 for the chamber, or -1 when no run is active. */
    public static float progress(ServerLevel level, SupeFormed f) {
        Run r = RUNS.get(new Key(level.dimension(), f.origin()));
        // This is clamped to 1, and it resumes from the fill stored in the tanks rather than from
        // 0.
        return r == null ? -1.0f : Math.min(1.0f, r.elapsed / (float) CHARGE_TICKS);
    }

    /** The chamber whose tank slots include this position, or null. */
    public static SupeFormed chamberOf(ServerLevel level, BlockPos tank) {
        // Every registered chamber in the dimension is scanned for each query.
        for (SupeFormed f : SupeMachineData.get(level).of(ChamberRegistry.MACHINE)) {
            for (int i = 0; i < 4; i++) {
                if (ChamberTanks.pos(f, i).equals(tank)) return f;
            }
        }
        return null;
    }

    /** The first tank of the chamber that has tubing, or null. */
    public static BlockPos lineTank(ServerLevel level, SupeFormed f) {
        for (int i = 0; i < 4; i++) {
            BlockPos p = ChamberTanks.pos(f, i);
            // A tank counts as the line tank if it is the first of the four slots with tubing,
            // whether that is a lab or an accelerator line.
            if (level.getBlockEntity(p) instanceof GammaTankBlockEntity tbe && tbe.hasTubing()) return p;
        }
        return null;
    }

    // ---- the run loop ----------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        int tick = server.getTickCount();

        // Active runs advance every tick; carries expire and chambers are
        // checked for a new run on slower cycles.
        for (Map.Entry<Key, Run> e : new ArrayList<>(RUNS.entrySet())) {
            ServerLevel level = server.getLevel(e.getKey().dim());
            Run r = e.getValue();
            // A run whose dimension or chamber origin is not loaded is dropped without the cut
            // sound or message. Its tank keeps its charge stamp until check clears it.
            if (level == null || !level.isLoaded(r.formed.origin())) {
                RUNS.remove(e.getKey());
                continue;
            }
            runTick(level, e.getKey(), r);
        }

        // Expired carries are swept every 20 server ticks, at offset 11. A carry also goes once
        // its dimension no longer exists.
        if (tick % 20 == 11) {
            CARRY.entrySet().removeIf(c -> {
                ServerLevel l = server.getLevel(c.getValue().dim());
                return l == null || l.getGameTime() - c.getValue().at() > CARRY_TICKS;
            });
        }
        // New runs are looked for every 10 ticks, and only in dimensions that have players.
        if (tick % 10 != 5) return;
        for (ServerLevel level : server.getAllLevels()) {
            if (level.players().isEmpty()) continue;
            for (SupeFormed f : SupeMachineData.get(level).of(ChamberRegistry.MACHINE)) {
                if (!level.isLoaded(f.origin())) continue;
                check(level, f);
            }
        }
    }

    /** Drops lines whose accelerator is gone or out of reach, and starts a
     *  run when the chamber is ready. */
    private static void check(ServerLevel level, SupeFormed f) {
        Key k = new Key(level.dimension(), f.origin());
        for (int i = 0; i < 4; i++) {
            BlockPos p = ChamberTanks.pos(f, i);
            if (!(level.getBlockEntity(p) instanceof GammaTankBlockEntity tbe)) continue;
            if (tbe.hose() != null) {
                AcceleratorBlockEntity be = AcceleratorBlockEntity.of(level, tbe.hose());
                // A line is dropped only while its accelerator position is loaded, so an unloaded
                // accelerator never drops it. It goes when the accelerator is gone or more than
                // HOSE_MAX + 2 blocks away. The 2-block slack over the plug-in limit keeps a line
                // from dropping right at the edge.
                if (level.isLoaded(tbe.hose()) && (be == null
                        || port(be).distanceTo(Vec3.atCenterOf(p)) > HOSE_MAX + 2)) {
                    dropLine(level, p, tbe, null);
                    continue;
                }
            }
            // Clear a stale charge stamp when no run is active.
            if (!RUNS.containsKey(k) && tbe.chargeSince() >= 0) tbe.setChargeSince(-1L);
        }

        // Only one run per chamber, keyed by dimension and chamber origin.
        if (RUNS.containsKey(k)) return;
        // No new run while a reaction is present in the chamber.
        if (GammaReaction.at(level, f) != null) return;
        BlockPos tank = lineTank(level, f);
        if (tank == null || !(level.getBlockEntity(tank) instanceof GammaTankBlockEntity tbe)) return;
        // A run needs all four tank slots placed and starts only when at least one of them is not
        // full.
        if (ChamberTanks.placed(level, f) < 4 || ChamberTanks.full(level, f) == 4) return;
        // 7 is all three reagent bits (1, 2 and 4). An accelerator line also needs a formed
        // accelerator with its beam on.
        if (reagents(level, tbe) != 7 || !live(level, tbe)) return;

        // Resume from the lowest fill already in the tanks, one fill step
        // per CHARGE_TICKS/4.
        int least = 4;
        // least starts at 4, and negative fills count as 0, so a slot like that restarts the run
        // from empty. Example: fills 2, 3, 1 and 4 give least 1, so the run resumes at elapsed 100
        // of 400.
        for (int i = 0; i < 4; i++) least = Math.min(least, Math.max(0, GammaTankBlock.fill(level, ChamberTanks.pos(f, i))));
        Run r = new Run(f, tank.immutable(), least * CHARGE_TICKS / 4);
        RUNS.put(k, r);
        // Back-dates the stamp by the resumed ticks, so a run that resumes at elapsed 100 reads as
        // having started 100 ticks ago.
        tbe.setChargeSince(level.getGameTime() - r.elapsed);
        ChamberTanks.sync(level, f, null);

        Vec3 top = f.point(0.5, 4.0, 0.5);
        level.playSound(null, top.x, top.y, top.z, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1.0f, 0.6f);
        level.playSound(null, top.x, top.y, top.z, SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 0.7f, 0.6f);
        say(level, f, Component.translatable(tbe.labLine() ? M + "lab_charging" : M + "charging").withStyle(ChatFormatting.GREEN));
    }

    private static void runTick(ServerLevel level, Key k, Run r) {
        SupeFormed f = r.formed;
        GammaTankBlockEntity tbe = level.getBlockEntity(r.tank) instanceof GammaTankBlockEntity t ? t : null;

        // The machine structure is only rechecked every 20 ticks.
        String why = null;
        // Tubing, structure, tanks, power and reagents are checked in that order, and only the
        // first failure is reported. The structure check runs only on elapsed values divisible by
        // 20, which includes 0.
        if (tbe == null || !tbe.hasTubing()) why = "line";
        else if (r.elapsed % 20 == 0 && !f.machine().isFormed(level, f)) why = "broken";
        else if (ChamberTanks.placed(level, f) < 4) why = "tank";
        else if (!live(level, tbe)) why = "power";
        else if (reagents(level, tbe) != 7) why = "line";
        if (why != null) {
            RUNS.remove(k);
            if (tbe != null) tbe.setChargeSince(-1L);
            Vec3 c = f.point(0.5, 4.0, 0.5);
            level.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 1.0f, 0.6f);
            level.playSound(null, c.x, c.y, c.z, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.8f, 0.8f);
            say(level, f, Component.translatable(M + "cut." + why).withStyle(ChatFormatting.RED));
            return;
        }
        // Mark the hosed accelerator as being drawn on this tick.
        if (!tbe.labLine()) {
            AcceleratorBlockEntity be = AcceleratorBlockEntity.of(level, tbe.hose());
            if (be != null) FEEDING.put(level.dimension().location() + "@" + be.getBlockPos().asLong(), level.getGameTime());
        }
        r.elapsed++;
        // Fill steps follow elapsed in quarters: with CHARGE_TICKS 400, elapsed 100 gives 1, 250
        // gives 2, 399 gives 3 and 400 gives 4. The min caps the step at 4.
        int want = Math.min(4, r.elapsed * 4 / CHARGE_TICKS);
        for (int i = 0; i < 4; i++) {
            BlockPos p = ChamberTanks.pos(f, i);
            int now = GammaTankBlock.fill(level, p);
            // Negative fill is skipped, so such a slot is never written. Tanks already at or above
            // the wanted step are left alone, so fill only rises here.
            if (now < 0 || now >= want) continue;
            GammaTankBlock.setFill(level, p, want);
            level.playSound(null, p, SoundEvents.BREWING_STAND_BREW, SoundSource.BLOCKS, 0.7f, 0.6f + 0.15f * want);
            level.playSound(null, p, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.4f, 1.4f);
        }
        fx(level, f, r, tbe);
        // Finishing is checked after the fill loop, so the last tick has already set every
        // existing tank to step 4.
        if (r.elapsed >= CHARGE_TICKS) finish(level, k, r, tbe);
    }

    /** The brew, seen: dust drifting hose→tank, dust over the tanks,
     *  a hum that rises with the charge, and sparks at the line's tank. */
    private static void fx(ServerLevel level, SupeFormed f, Run r, GammaTankBlockEntity tbe) {
        DustParticleOptions dust = new DustParticleOptions(vec(GREEN), 1.1f);
        // The strand itself: a few motes per pass hanging between accelerator and tank, sagging mid-span so it reads as line, not beam.
        if (r.elapsed % 3 == 0 && !tbe.labLine()) {
            AcceleratorBlockEntity be = AcceleratorBlockEntity.of(level, tbe.hose());
            if (be != null) {
                Vec3 a = port(be), b = Vec3.atCenterOf(r.tank);
                // k runs 0 to 1 every 25 ticks (0.04 a tick). Motes slide from port to tank and
                // sag by up to 0.8 blocks at mid-span.
                double k = r.elapsed * 0.04 % 1.0;
                Vec3 at = a.lerp(b, k).add(0.0, -0.8 * Math.sin(Math.PI * k), 0.0);
                level.sendParticles(dust, at.x, at.y, at.z, 2, 0.05, 0.05, 0.05, 0.0);
            }
        }
        if (r.elapsed % 6 == 0) {
            for (int i = 0; i < 4; i++) {
                BlockPos p = ChamberTanks.pos(f, i);
                level.sendParticles(dust, p.getX() + 0.5, p.getY() + 1.05, p.getZ() + 0.5, 1, 0.15, 0.05, 0.15, 0.0);
            }
        }
        if (r.elapsed % 40 == 0) {
            Vec3 c = f.point(0.5, 3.5, 0.5);
            level.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_AMBIENT, SoundSource.BLOCKS, 1.2f, 0.6f + 0.8f * r.elapsed / CHARGE_TICKS);
        }
        if (r.elapsed % 50 == 0) {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, r.tank.getX() + 0.5, r.tank.getY() + 0.7, r.tank.getZ() + 0.5, 6, 0.2, 0.2, 0.2, 0.1);
        }
    }

    private static void finish(ServerLevel level, Key k, Run r, GammaTankBlockEntity tbe) {
        RUNS.remove(k);
        tbe.setChargeSince(-1L);
        // On finish all of the chamber's tanks are set full, and the reagents on the feeding end
        // are spent by clearing its mask to 0.
        ChamberTanks.setFill(level, r.formed, 4);
        if (tbe.labLine()) tbe.setLabGamma(0);
        else {
            AcceleratorBlockEntity be = AcceleratorBlockEntity.of(level, tbe.hose());
            if (be != null) be.setGamma(0);
        }
        Vec3 c = r.formed.point(0.5, 4.0, 0.5);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.BLOCKS, 1.2f, 0.7f);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 1.0f, 0.6f);
        level.sendParticles(new DustParticleOptions(vec(GREEN), 1.6f), c.x, c.y, c.z, 30, 1.2, 0.4, 1.2, 0.0);
        say(level, r.formed, Component.translatable(M + "charged").withStyle(ChatFormatting.GREEN));
    }

    // ---- the gate --------------------------------------------------------

    /** Reagent bits available to the tank: the lab line's own, or those
     *  loaded in the hosed accelerator. */
    public static int reagents(ServerLevel level, GammaTankBlockEntity tbe) {
        if (tbe.labLine()) return tbe.labGamma();
        AcceleratorBlockEntity be = tbe.hose() == null ? null
                : AcceleratorBlockEntity.of(level, tbe.hose());
        return be == null ? 0 : be.gamma();
    }

    private static boolean live(ServerLevel level, GammaTankBlockEntity tbe) {
        // A lab line needs no beam; an accelerator line needs a formed
        // accelerator with its beam on.
        if (tbe.labLine()) return true;
        AcceleratorBlockEntity be = tbe.hose() == null ? null
                : AcceleratorBlockEntity.of(level, tbe.hose());
        return be != null && be.isFormedLook() && be.beamOn();
    }

    // ---- lifecycle ---------------------------------------------------------

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        RUNS.clear();
        FEEDING.clear();
        CARRY.clear();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logging out drops a half-made carry. Runs and feed stamps are cleared only when the
        // server stops.
        CARRY.remove(event.getEntity().getUUID());
    }

    // ---- talk --------------------------------------------------------------

    private static void bar(ServerPlayer sp, Component line) {
        sp.displayClientMessage(line, true);
    }

    private static void say(ServerLevel level, SupeFormed f, Component line) {
        BlockPos o = f.origin();
        for (ServerPlayer p : level.players()) {
            // Only players within 32 blocks of the chamber origin see the message.
            if (p.distanceToSqr(o.getX() + 0.5, o.getY() + 1.0, o.getZ() + 0.5) < 32 * 32) {
                p.displayClientMessage(line, true);
            }
        }
    }

    private static Vector3f vec(int rgb) {
        // Splits 0xRRGGBB into three 0 to 1 channels for dust colour.
        return new Vector3f(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f);
    }
}
