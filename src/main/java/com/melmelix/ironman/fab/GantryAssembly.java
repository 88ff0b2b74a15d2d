package com.melmelix.ironman.fab;

import com.melmelix.ironman.design.SuitDesignData;
import com.melmelix.ironman.design.SuitDesigns;
import com.melmelix.ironman.design.SuitResearch;
import com.melmelix.ironman.lab.LabProgress;
import com.melmelix.ironman.lab.gantry.GantryDesign;
import com.melmelix.ironman.lab.gantry.SuitAssemblyGantryBlockEntity;
import com.melmelix.ironman.suitfx.deploy.DeployHooks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * The gantry's assembly sequence: adopting an open build, fitting parts (from a
 * player's hand, or all at once via {@link #fill}), mounting the exo frame, and
 * racking the finished suit with its per-part tiers. All of it runs against the
 * {@link FabBuild} session on the controller block entity.
 */

public final class GantryAssembly {

    private GantryAssembly() {}

    static void begin(FabBuild build, SuitDesignData design) {
        build.setPartList(SuitParts.of(design));
        // Part set recomputed: drop any stale mounts and reset progress.
        build.mounted = 0L;
        build.done = 0;
    }

    /** Mount the exo frame (slot 0) directly at {@code start}, without its test scene. */
    static void mountFrame(SuitAssemblyGantryBlockEntity gantry, long start) {
        FabBuild build = gantry.build();
        // Only a part-model build whose frame is not yet on can take the frame here; a null build,
        // a legacy build or an empty part list is left untouched.
        if (build == null || !build.asParts() || build.frameOn() || build.partCount() == 0) return;
        build.partAt[0] = start;
        build.partTier[0] = 1;
        build.mounted |= 1L;
        // Marking the frame legacy as well as mounted sets it apart from parts seated through
        // mount(), which never touch the legacy mask.
        build.legacy |= 1L;
        build.exoTestAt = 0L; // skip the frame test scene
        build.done = SuitParts.legacyDone(build.partList(), build.mounted);
        // Calibration is scheduled only if the frame was the last missing part; it starts 10 ticks
        // after the frame's mount time ends.
        if (build.allMounted()) build.calAt = start + build.mountTicks(0) + 10L;
        gantry.setBuild(build);
        // Only a Mark-II build records the frame milestone, and only while its owner is online on
        // this server.
        if (build.builtinMark == 2 && build.player != null && gantry.getLevel() instanceof ServerLevel lv) {
            ServerPlayer pl = lv.getServer().getPlayerList().getPlayer(build.player);
            if (pl != null) LabProgress.mark(pl, 2048);
        }
    }

    /**
     * Take an active build that predates the part model and give it the part list, carrying
     * the legacy stage flags into its parts. A build that already has parts is left alone,
     * so this can be called freely.
     */
    public static boolean adopt(MinecraftServer server, SuitAssemblyGantryBlockEntity gantry) {
        FabBuild build = gantry.build();
        // Racked, suiting-up and part-model builds are never converted, so callers can run this
        // before any part action without checking first.
        if (build == null || build.racked() || build.asParts() || build.suitingUp() || server == null) return false;
        SuitDesignData design = SuitDesigns.find(server, build.design);
        if (design == null) return false;
        List<SuitParts.Slot> slots = SuitParts.of(design);
        build.setPartList(slots);
        build.mounted = SuitParts.fromLegacy(slots, build.done);
        build.legacy = build.mounted;
        // The design tier is rounded and floored at 1, so a tier of 0.4 still gives parts at tier
        // 1.
        int tier = Math.max(1, (int) Math.round(design.tier()));
        for (int i = 0; i < slots.size(); i++) {
            build.partTier[i] = tier;   // the legacy build used the suit's tier — keep it
            build.partAt[i] = 0L;       // mounted long ago: present, no assembly scene
        }
        // An already mounted exo frame counts as tested (exoTestAt 0).
        build.exoTestAt = build.frameOn() ? 0L : -1L;
        // A legacy build that already had every stage counts as calibrated at tick 0, so it does
        // not replay calibration.
        build.calAt = build.allMounted() ? 0L : -1L;
        build.done = SuitParts.legacyDone(slots, build.mounted);
        gantry.setBuild(build);
        return true;
    }

    private static long now(SuitAssemblyGantryBlockEntity gantry) {
        // With no level loaded the clock reads 0, so time checks behave as if at the start of the
        // game.
        return gantry.getLevel() == null ? 0L : gantry.getLevel().getGameTime();
    }

    /**
     * The slot a held part could mount into: the matching un-mounted, non-universal zone —
     * or -1. Universal parts belong to the Exo Bay, and a build without its exo frame has
     * nothing to fit parts onto.
     */
    static int slotFor(SuitAssemblyGantryBlockEntity gantry, ItemStack stack) {
        FabBuild build = gantry.build();
        GantryParts.Part part = GantryParts.read(stack);
        if (build == null || part == null || build.racked() || !build.asParts()
                || build.suitingUp() || build.allMounted()) return -1;
        // Universal parts are handled by the Exo Bay and never take a gantry slot.
        if (part.type().universal()) return -1;
        if (!build.frameOn() || !GantryParts.fits(part, build.design)) return -1;
        List<SuitParts.Slot> slots = build.partList();
        for (int i = 0; i < slots.size(); i++)
            if (slots.get(i).type() == part.type() && !build.partMounted(i)) return i;
        return -1;
    }

    /**
     * Take as many parts from the stack as fit. {@code arm} marks each mounted part as
     * placed by the arm. Returns how many were taken.
     */
    static int offer(SuitAssemblyGantryBlockEntity gantry, ItemStack stack, ServerPlayer by, boolean arm) {
        if (!(gantry.getLevel() instanceof ServerLevel level)) return 0;
        // Bring any pre-part-model build onto the part list before seating the part.
        GantryAssembly.adopt(level.getServer(), gantry);
        int taken = 0;
        // The guard caps one offer at 24 mounts, which bounds the loop even if a slot somehow
        // fails to register as mounted.
        for (int guard = 0; guard < 24 && !stack.isEmpty(); guard++) {
            int i = slotFor(gantry, stack);
            if (i < 0) break;
            GantryParts.Part part = GantryParts.read(stack);
            // A single-count copy is taken before shrinking, so the build keeps one item per part
            // and the stack loses exactly one.
            mount(level, gantry, i, part.tier(), arm, stack.copyWithCount(1));
            stack.shrink(1);
            taken++;
        }
        if (taken > 0) {
            FabBuild b = gantry.build();
            if (by != null) {
                // Sync the emptied slot so the client sees the part leave the inventory.
                by.getInventory().setChanged();
                by.containerMenu.broadcastChanges();
                FabGantry.say(by, b.allMounted() ? "message.melmelix.gantry.parts_all" : "message.melmelix.gantry.parts_in",
                        ChatFormatting.AQUA, b.mountedCount(), b.partCount());
            }
        }
        return taken;
    }

    /** Start one part's mount scene in its zone and schedule calibration once all are in. */
    private static void mount(ServerLevel level, SuitAssemblyGantryBlockEntity gantry, int i, int tier,
                              boolean arm, ItemStack item) {
        FabBuild b = gantry.build();
        long now = level.getGameTime();
        long free = b.freeAt();
        // When another part is still mounting, this one starts 6 ticks after it frees up, so mount
        // scenes never overlap. With freeAt 100 and now 90, the start is 106.
        long start = free > now ? free + 6L : now; // queue behind the part still mounting
        b.partAt[i] = start;
        b.partTier[i] = tier;
        if (arm) b.byArm |= 1L << i;
        b.mounted |= 1L << i;
        // Keep the part's own item with the build.
        if (!item.isEmpty()) b.partItems.add(item);
        // The frame test scene begins 78 ticks after the frame starts mounting: 72 for the mount
        // plus a 6-tick gap.
        if (i == 0) b.exoTestAt = start + 72L + 6L; // frame test scene follows the mount
        // Calibration waits for both this part's mount and any queued part, then 10 ticks more.
        if (b.allMounted()) b.calAt = Math.max(start + b.mountTicks(i), b.freeAt()) + 10L;
        // Keep the display progress in step with the parts.
        List<SuitParts.Slot> slots = b.partList();
        b.done = SuitParts.legacyDone(slots, b.mounted);
        gantry.setBuild(b);
        // A Mark-II build records its frame/part milestones in the owner's lab progress.
        if (b.builtinMark == 2 && b.player != null) {
            ServerPlayer pl = level.getServer().getPlayerList().getPlayer(b.player);
            if (pl != null) {
                // The low four done bits together grant milestone 2048, and bits 4–7 together
                // grant 4096; a partial group grants nothing from that group.
                int add = (b.done & 0xF) == 0xF ? 2048 : 0;
                add |= (b.done & 0xF0) == 0xF0 ? 4096 : 0;
                LabProgress.mark(pl, add);
            }
        }
        BlockPos core = gantry.getBlockPos();
        Vec3 intake = GantryApi.intake(gantry);
        level.playSound(null, intake.x, intake.y, intake.z,
                i == 0 ? SoundEvents.CHAIN_PLACE : SoundEvents.ARMOR_EQUIP_IRON.value(),
                SoundSource.BLOCKS, 0.8f, i == 0 ? 0.8f : 1.1f);
        level.playSound(null, core, SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 0.45f, 1.25f);
    }

    /** A player uses a part item on the gantry. Returns true if the part was handled. */
    static boolean usePart(ServerPlayer player, SuitAssemblyGantryBlockEntity gantry, ItemStack held) {
        GantryParts.Part part = GantryParts.read(held);
        if (part == null) return false;
        // Adopting first lets the state checks below see a legacy build as a part-model build.
        GantryAssembly.adopt(player.server, gantry);
        if (part.type().universal()) {
            ExoBay.usePart(player, gantry, held);
            return true;
        }
        FabBuild b = gantry.build();
        if (b == null || b.racked()) {
            FabGantry.say(player, "message.melmelix.gantry.part_no_build", ChatFormatting.YELLOW);
            return true;
        }
        if (!FabGantry.mayManage(player, b)) {
            FabGantry.say(player, "message.melmelix.fab.not_yours", ChatFormatting.RED);
            return true;
        }
        // A build that is suiting up swallows the click silently so the part is not used
        // elsewhere.
        if (b.suitingUp()) return true;
        if (b.allMounted()) {
            FabGantry.say(player, "message.melmelix.gantry.parts_all", ChatFormatting.AQUA,
                    b.mountedCount(), b.partCount());
            return true;
        }
        if (!b.frameOn()) {
            FabGantry.say(player, "message.melmelix.gantry.part_need_exo", ChatFormatting.YELLOW);
            return true;
        }
        if (!GantryParts.fits(part, b.design)) {
            FabGantry.say(player, "message.melmelix.gantry.part_other_suit", ChatFormatting.YELLOW, b.name);
            return true;
        }
        int taken = offer(gantry, held, player, false);
        if (taken == 0) {
            FabGantry.say(player, "message.melmelix.gantry.part_not_needed", ChatFormatting.YELLOW,
                    Component.translatable(part.type().nameKey()));
            return true;
        }
        // Also take any other fitting parts from the inventory.
        Inventory inv = player.getInventory();
        for (int s = 0; s < inv.getContainerSize(); s++) {
            ItemStack other = inv.getItem(s);
            // The held stack and frame items are skipped; each other part stack is offered in turn
            // and takes only what still fits.
            if (other != held && GantryParts.is(other) && !ExoBay.isFrame(other)) offer(gantry, other, player, false);
        }
        return true;
    }

    static int fill(SuitAssemblyGantryBlockEntity gantry) {
        if (!(gantry.getLevel() instanceof ServerLevel level)) return 0;
        GantryAssembly.adopt(level.getServer(), gantry);
        FabBuild b = gantry.build();
        if (b == null || !b.asParts() || b.racked() || b.suitingUp()) return 0;
        com.melmelix.ironman.design.SuitDesignData design =
                com.melmelix.ironman.design.SuitDesigns.find(level.getServer(), b.design);
        // With the design gone, filled parts fall back to tier 2.
        int tier = design == null ? 2 : Math.max(1, (int) Math.round(design.tier()));
        int n = 0;
        if (!b.frameOn()) {
            // The frame must be mounted before anything can fit around it.
            if (!ExoArmor.stored(gantry)) ExoArmor.store(gantry, ExoArmor.set(), true);
            mountFrame(gantry, level.getGameTime());
            // mountFrame stores a new build state, so the local copy is re-read before filling
            // further slots.
            b = gantry.build();
            n++;
        }
        // Slot 0 is the frame and is handled above, so filling starts at slot 1.
        for (int i = 1; i < b.partCount(); i++) {
            if (b.partMounted(i)) continue;
            // Filled parts carry no item.
            mount(level, gantry, i, tier, false, ItemStack.EMPTY);
            b.legacy |= 1L << i;
            n++;
        }
        if (n > 0) gantry.setBuild(b);
        return n;
    }

    /** Progress/status for a click on the active rig (core). */
    static void tell(ServerPlayer player, SuitAssemblyGantryBlockEntity gantry) {
        // A caller must only use this with an active build, since a null build is not checked.
        FabBuild b = gantry.build();
        long now = now(gantry);
        if (!b.frameOn()) {
            FabGantry.say(player, "message.melmelix.gantry.need_exo", ChatFormatting.YELLOW);
        } else if (!b.allMounted()) {
            List<SuitParts.Slot> slots = b.partList();
            for (int i = 0; i < slots.size(); i++) {
                if (!b.partMounted(i)) {
                    FabGantry.say(player, "message.melmelix.gantry.need_part", ChatFormatting.YELLOW,
                            Component.translatable(slots.get(i).type().nameKey()), b.mountedCount(), b.partCount());
                    break;
                }
            }
        } else if (!b.ready(now)) {
            // Stowing once calibration has run its course, else still calibrating.
            FabGantry.say(player, b.calAt >= 0 && now >= b.calAt + 220L
                    ? "message.melmelix.gantry.stowing" : "message.melmelix.gantry.calibrating",
                    ChatFormatting.AQUA);
        } else {
            FabGantry.say(player, "message.melmelix.gantry.ready", ChatFormatting.GREEN, b.name);
        }
    }

    /** The deliverable set: base CustomSuitItems plus the build's per-part tiers stamped on. */
    static List<ItemStack> pieces(SuitDesignData design, FabBuild build) {
        List<ItemStack> pieces = new ArrayList<>(CustomSuitItem.set(design));
        List<SuitParts.Slot> slots = build.asParts() ? build.partList() : SuitParts.of(design);
        Map<String, Integer> tiers = new HashMap<>();
        // The suit sits at its design tier; only plates of another tier need retiering.
        int base = Math.max(1, (int) Math.round(design.tier()));
        boolean differs = false;
        for (int i = 0; i < slots.size() && i < build.partTier.length; i++) {
            if (build.partTier[i] > 0) {
                tiers.put(slots.get(i).key(), build.partTier[i]);
                // Only plate parts at a tier other than the base trigger retiering; non-plate
                // tiers are stamped but do not force it.
                differs |= slots.get(i).type().plate && build.partTier[i] != base;
            }
        }
        SuitState.stampNew(pieces, slots, tiers, base);
        if (differs) SuitState.retier(pieces);
        return pieces;
    }

    /** Rack a finished suit at the active build (core). Returns true if racked. */
    static boolean rack(ServerPlayer player, SuitAssemblyGantryBlockEntity gantry) {
        FabBuild b = gantry.build();
        if (b == null || b.racked() || b.suitingUp() || !b.ready(now(gantry))) return false;
        // The rack holds at most 30 suits; a full rack leaves the build in place.
        if (gantry.suits().size() >= 30) {
            FabGantry.say(player, "message.melmelix.fab.rack_full", ChatFormatting.YELLOW, 30);
            return false;
        }
        var design = SuitDesigns.find(player.server, b.design);
        if (design == null) { FabGantry.say(player, "message.melmelix.fab.design_gone", ChatFormatting.RED); return false; }
        List<ItemStack> pieces = pieces(design, b);
        SuitState.setCharge(pieces, 1f, now(gantry));
        gantry.suits().add(pieces);
        // The blueprint goes back to the player, and is dropped at their feet when the inventory
        // is full.
        if (!b.blueprint.isEmpty() && !player.getInventory().add(b.blueprint.copy()))
            player.drop(b.blueprint.copy(), false);
        if (design.builtin()) SuitResearch.markBuilt(player.server, player.getUUID(), design.builtinMark());
        DeployHooks.onSuitBuilt(player, design);
        // The build is cleared only after the pieces are racked and the blueprint is returned, so
        // a refused rack never loses the build.
        gantry.setBuild(null);
        gantry.suitsChanged();
        ServerLevel lv = player.serverLevel();
        BlockPos core = gantry.getBlockPos();
        lv.playSound(null, core, SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 0.6f, 0.8f);   // docking locks
        lv.playSound(null, core, SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.BLOCKS, 0.8f, 0.9f); // rack sealed
        FabGantry.say(player, "message.melmelix.gantry.racked", ChatFormatting.AQUA,
                b.name, gantry.suits().size(), 30);
        return true;
    }

    /** Repair FX at a part's anchor: sparks and crits, a smoke wisp for weld repairs, and an
     * anvil or smithing sound — swaps get fewer sparks and an armor-equip sound. */
    static void repairFx(SuitAssemblyGantryBlockEntity gantry, SuitParts.Type type, int index, boolean swap) {
        if (!(gantry.getLevel() instanceof ServerLevel level) || type == null) return;
        float[] anchor = GantryApi.anchorLocal(type.region, index);
        Vec3 at = GantryDesign.point(gantry.getBlockPos(), gantry.facing(), anchor[0], anchor[1], anchor[2]);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, swap ? 6 : 14, 0.08, 0.08, 0.08, 0.2);
        level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 4, 0.1, 0.1, 0.1, 0.12);
        // Only weld repairs (repair 2) that are not swaps give off smoke.
        if (type.repair == 2 && !swap)
            level.sendParticles(ParticleTypes.SMOKE, at.x, at.y + 0.05, at.z, 5, 0.03, 0.05, 0.03, 0.01);
        level.playSound(null, at.x, at.y, at.z,
                swap ? SoundEvents.ARMOR_EQUIP_NETHERITE.value()
                        : type.repair == 0 ? SoundEvents.ANVIL_USE : SoundEvents.SMITHING_TABLE_USE,
                SoundSource.BLOCKS,
                swap ? 0.8f : 0.45f, swap ? 1.0f : (type.repair == 0 ? 1.5f : 1.3f));
    }
}
