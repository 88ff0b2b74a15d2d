/*
 * Defines the particle accelerator as a SupeMachine. It builds a fixed part list from a computed
 * 40-cell ring of radius 6 around a deepslate core, and it supplies the unlock rule and the status
 * text. The machine's live state sits in the AcceleratorBlockEntity at the formed origin. find,
 * isFormed, status, canActivate and activate all reach that entity through core, and onFormed
 * hands assembly to it.
 */
package com.melmelix.ironman.accelerator;

import com.melmelix.ironman.lab.computer.LabComputerRegistry;
import com.melmelix.ironman.lab.supe.SupeFormed;
import com.melmelix.ironman.lab.supe.SupeMachine;
import com.melmelix.quantum.QuantumStory;
import com.melmelix.quest.StoryMode;
import com.melmelix.story.ChapterProgress;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The particle accelerator: a ring of iron and titanium blocks with a glass
 * window, deepslate posts below, and a deepslate core at the centre.
 */
public final class AcceleratorMachine extends SupeMachine {
    public static final String ID = "particle_accelerator";

    /**
     * Radius of the ring's centre line, in blocks from the core.
     */
    public static final int R = 6;
    /** Number of cells in the ring. */
    public static final int RING_CELLS = 40;
    /** The glass window: the first ring cell, one block up. */
    public static final BlockPos WINDOW = new BlockPos(0, 1, -R);
    /**
     * RIG_FOOT is the core position and RIG_TOP the titanium block directly above it, both
     * relative to the origin.
     */
    public static final BlockPos RIG_FOOT = BlockPos.ZERO;
    public static final BlockPos RIG_TOP = new BlockPos(0, 1, 0);

    /** The ring cells as {x, z}, ordered clockwise starting north. */
    public static final List<int[]> RING = ring();

    /**
     * Keeps each cell in the square from -7 to 7 whose distance from the centre is within 0.5 of
     * 6. For example, (3,5) at about 5.83 and (4,5) at about 6.40 are kept, while (5,5) at about
     * 7.07 is dropped. Any count other than 40 throws when the class loads.
     */
    private static List<int[]> ring() {
        List<int[]> cells = new ArrayList<>();
        for (int x = -R - 1; x <= R + 1; x++) {
            for (int z = -R - 1; z <= R + 1; z++) {
                if (Math.abs(Math.sqrt(x * x + z * z) - R) < 0.5) {
                    cells.add(new int[]{x, z});
                }
            }
        }
        // Sort by angle, clockwise from north.
        cells.sort(Comparator.comparingDouble(c -> {
            // Angle measured from the -z direction: (0,-6) gives 0 and (6,0) gives π/2, so with +x
            // east and -z north the order runs clockwise as seen from above.
            double a = Math.atan2(c[1], c[0]) - Math.atan2(-1, 0);
            // Wraps negative angles into the range 0 to 2π. For example, (-1,-6) comes out near
            // 6.12 and sorts last, right before the window cell.
            return a < 0 ? a + 2 * Math.PI : a;
        }));
        if (cells.size() != RING_CELLS) {
            throw new IllegalStateException("accelerator ring: " + cells.size() + " cells");
        }
        // Immutable, so the shared ring order cannot be changed by callers.
        return List.copyOf(cells);
    }

    /** Ring cells on an axis or a diagonal carry a post below them. */
    public static boolean post(int x, int z) {
        // For example, (0,-6), (6,0) and (4,4) carry posts, while (3,5) does not.
        return x == 0 || z == 0 || Math.abs(x) == Math.abs(z);
    }

    /** Any of the six deepslate variants counts. */
    public static boolean deepslate(BlockState s) {
        return s.is(Blocks.DEEPSLATE) || s.is(Blocks.COBBLED_DEEPSLATE)
                || s.is(Blocks.POLISHED_DEEPSLATE) || s.is(Blocks.DEEPSLATE_BRICKS)
                || s.is(Blocks.DEEPSLATE_TILES) || s.is(Blocks.CHISELED_DEEPSLATE);
    }

    public AcceleratorMachine() {
        super(ID, 30);
    }

    /**
     * Parts sit relative to the core at the origin: the core and the posts at y 0, the ring at y
     * 1. The ring has glass at index 0, then iron at odd indices and titanium at even ones.
     */
    @Override
    protected List<Part> buildParts() {
        List<Part> out = new ArrayList<>();
        BlockState deep = Blocks.DEEPSLATE.defaultBlockState();
        // Plain deepslate is the block placed, but any of the six variants matches.
        out.add(Part.of(0, 0, 0, deep, AcceleratorMachine::deepslate));
        for (int i = 0; i < RING.size(); i++) {
            int[] c = RING.get(i);
            if (post(c[0], c[1])) {
                out.add(Part.of(c[0], 0, c[1], deep, AcceleratorMachine::deepslate));
            }
            if (i == 0) {
                out.add(Part.block(c[0], 1, c[1], Blocks.BLUE_STAINED_GLASS)); // the window
            } else if (i % 2 == 1) {
                out.add(Part.block(c[0], 1, c[1], Blocks.IRON_BLOCK));
            } else {
                out.add(Part.block(c[0], 1, c[1], LabComputerRegistry.TITANIUM_BLOCK.get()));
            }
        }
        // Titanium above the core, and a clear line from it to the window.
        out.add(Part.block(0, 1, 0, LabComputerRegistry.TITANIUM_BLOCK.get()));
        // z from -5 to -1 covers the cells between the titanium at (0,1,0) and the window at
        // (0,1,-6), all of which must be air.
        for (int z = -R + 1; z <= -1; z++) {
            out.add(Part.air(0, 1, z));
        }
        return out;
    }

    @Override
    public boolean unlocked(ServerPlayer player) {
        // Unlocked for everyone while story mode is off; otherwise after Chapter 33 or through the
        // quantum story unlock. A null player or server gives false.
        return player != null && player.server != null && (StoryMode.off(player.server)
                || ChapterProgress.ch33Done(player) || QuantumStory.machinesUnlocked(player));
    }

    /**
     * Null when formed is null or when the origin holds no accelerator block entity; callers treat
     * that as not built.
     */
    static AcceleratorBlockEntity core(BlockGetter level, SupeFormed f) {
        return f != null && level.getBlockEntity(f.origin()) instanceof AcceleratorBlockEntity be ? be : null;
    }

    @Override
    public SupeFormed find(BlockGetter level, BlockPos pos) {
        // Resolves the block entity for pos through of and returns its stored formed record, or
        // null if there is none.
        AcceleratorBlockEntity be = AcceleratorBlockEntity.of(level, pos);
        return be == null ? null : be.formed();
    }

    @Override
    public boolean isFormed(BlockGetter level, SupeFormed formed) {
        AcceleratorBlockEntity be = core(level, formed);
        // Formed only while the core still exists and its stored rotation equals the one given.
        return be != null && be.formed().rot() == formed.rot();
    }

    @Override
    public void onFormed(ServerLevel level, SupeFormed formed, ServerPlayer player) {
        AcceleratorBlockEntity.assemble(level, formed, player);
    }

    @Override
    public List<Component> status(ServerPlayer player, SupeFormed formed) {
        // With no core, the player gets build instructions and the supply totals of 64 copper and
        // 4 vibranium, matching the assembly lines below.
        AcceleratorBlockEntity be = core(player.serverLevel(), formed);
        List<Component> out = new ArrayList<>();
        String k = "gui.melmelix.supe.particle_accelerator.";
        if (be == null) {
            out.add(Component.translatable(k + "build").withStyle(ChatFormatting.GRAY));
            out.add(Component.translatable(k + "supplies", 64,
                    4).withStyle(ChatFormatting.GRAY));
            return out;
        }
        // During assembly, each need is shown as have/need, with the crystal counted as 0 or 1.
        if (be.phase() == AcceleratorBlockEntity.ASSEMBLY) {
            out.add(Component.translatable(k + "needs").withStyle(ChatFormatting.GOLD));
            out.add(line(k + "copper", be.copper(), 64));
            out.add(line(k + "crystal", be.hasCrystal() ? 1 : 0, 1));
            out.add(line(k + "vibranium", be.vibranium(), 4));
            return out;
        }
        out.add(Component.translatable(k + "phase." + be.phase()).withStyle(ChatFormatting.AQUA));
        // The vibranium count is hidden in the READY and LOCKED phases.
        if (be.phase() != AcceleratorBlockEntity.READY && be.phase() != AcceleratorBlockEntity.LOCKED) {
            out.add(line(k + "vibranium", be.vibranium(), 4));
        }
        if (be.phase() == AcceleratorBlockEntity.IDLE) {
            out.add(Component.translatable(k + "how").withStyle(ChatFormatting.GRAY));
        }
        return out;
    }

    /**
     * Green once have reaches need, red before: for example, 40 of 64 copper shows red.
     */
    private static Component line(String key, int have, int need) {
        return Component.translatable(key, have, need)
                .withStyle(have >= need ? ChatFormatting.DARK_GREEN : ChatFormatting.DARK_RED);
    }

    @Override
    public boolean canActivate(ServerPlayer player, SupeFormed formed) {
        AcceleratorBlockEntity be = core(player.serverLevel(), formed);
        // Activation is allowed only while the core sits in the IDLE phase.
        return be != null && be.phase() == AcceleratorBlockEntity.IDLE;
    }

    @Override
    public void activate(ServerPlayer player, SupeFormed formed) {
        AcceleratorBlockEntity be = core(player.serverLevel(), formed);
        // A missing core makes activation do nothing.
        if (be != null) be.start(player);
    }
}
