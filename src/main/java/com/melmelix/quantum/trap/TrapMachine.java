/*
 * Describes a trap machine to the SUPE framework: the block pattern, how to find and check a
 * formed instance, its status text and when it may be started. Every lookup goes through the
 * TrapBlockEntity at the formed origin, which holds the phase, resource counts and hose state;
 * this class only reads it and forwards assembly and start calls. A missing block entity never
 * throws: status falls back to build instructions, canActivate returns false and activate does
 * nothing.
 */
package com.melmelix.quantum.trap;

import com.melmelix.ironman.lab.supe.SupeFormed;
import com.melmelix.ironman.lab.supe.SupeMachine;
import com.melmelix.quantum.QuantumStory;

import java.util.ArrayList;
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
 * The Penning trap as a SUPE machine: the structure pattern lives here, the
 * machine's state and logic in {@link TrapBlockEntity}.
 */
public final class TrapMachine extends SupeMachine {

    /**
     * Passed to the superclass and also used as the last segment of the status translation key
     * prefix.
     */
    public static final String ID = "penning_trap";

    /**
     * Offsets from the origin that match the glass blocks placed in buildParts: two chamber blocks
     * stacked above the floor centre and one tank each side at x = -2 and x = 2.
     */
    public static final BlockPos CHAMBER_LOW = new BlockPos(0, 1, 0);
    public static final BlockPos CHAMBER_HIGH = new BlockPos(0, 2, 0);
    public static final BlockPos TANK_RED = new BlockPos(-2, 1, 0);
    public static final BlockPos TANK_BLUE = new BlockPos(2, 1, 0);

    public TrapMachine() {
        // 40 is passed through unchanged; its meaning is set by SupeMachine.
        super(ID, 40);
    }

    @Override
    protected List<SupeMachine.Part> buildParts() {
        // Offsets are relative to the origin at the centre of the floor, y up. The list holds 38
        // parts: 9 floor, 2 pads, 18 in the two chamber layers, 2 tanks, 2 air, 4 cap and 1 lid.
        List<Part> out = new ArrayList<>();
        // 3x3 iron floor
        for (int x = -1; x <= 1; x++)
            for (int z = -1; z <= 1; z++)
                out.add(Part.block(x, 0, z, Blocks.IRON_BLOCK));
        out.add(Part.block(-2, 0, 0, Blocks.IRON_BLOCK)); // tank pads
        out.add(Part.block(2, 0, 0, Blocks.IRON_BLOCK));
        // Each of the two layers puts the glass chamber in the middle with copper at x = ±1,
        // packed ice at the four corners and at z = 1, and iron bars at z = -1, which totals 9
        // parts per layer.
        for (int y = 1; y <= 2; y++) {
            out.add(Part.block(0, y, 0, Blocks.GLASS)); // the chamber
            out.add(Part.block(-1, y, 0, Blocks.COPPER_BLOCK));
            out.add(Part.block(1, y, 0, Blocks.COPPER_BLOCK));
            for (int x = -1; x <= 1; x += 2) { // ice corners
                out.add(Part.block(x, y, -1, Blocks.PACKED_ICE));
                out.add(Part.block(x, y, 1, Blocks.PACKED_ICE));
            }
            out.add(Part.block(0, y, 1, Blocks.PACKED_ICE));
            out.add(Part.block(0, y, -1, Blocks.IRON_BARS));
        }
        out.add(Part.block(-2, 1, 0, Blocks.GLASS)); // the two tanks
        out.add(Part.block(2, 1, 0, Blocks.GLASS));
        out.add(Part.air(-2, 2, 0)); // the space above the tanks stays open
        out.add(Part.air(2, 2, 0));
        out.add(Part.block(-1, 3, 0, Blocks.IRON_BLOCK)); // iron cap around the top
        out.add(Part.block(1, 3, 0, Blocks.IRON_BLOCK));
        out.add(Part.block(0, 3, -1, Blocks.IRON_BLOCK));
        out.add(Part.block(0, 3, 1, Blocks.IRON_BLOCK));
        // lid over the chamber: packed ice, blue ice accepted too
        out.add(Part.of(0, 3, 0, Blocks.PACKED_ICE.defaultBlockState(),
                s -> s.is(Blocks.PACKED_ICE) || s.is(Blocks.BLUE_ICE)));
        return out;
    }

    @Override
    public boolean unlocked(ServerPlayer player) {
        return QuantumStory.machinesUnlocked(player);
    }

    /** The trap's block entity at the origin of {@code formed}, or null if there is none. */
    static TrapBlockEntity core(BlockGetter level, SupeFormed formed) {
        // A null formed, no block entity, or a block entity of another type at the origin all give
        // null.
        return formed != null && level.getBlockEntity(formed.origin()) instanceof TrapBlockEntity be ? be : null;
    }

    @Override
    public SupeFormed find(BlockGetter level, BlockPos pos) {
        // Any position resolves to the core through TrapBlockEntity.of, and the result is the
        // SupeFormed the core has stored, not one freshly matched against the pattern.
        TrapBlockEntity be = TrapBlockEntity.of(level, pos);
        return be == null ? null : be.formed();
    }

    @Override
    public boolean isFormed(BlockGetter level, SupeFormed formed) {
        TrapBlockEntity be = core(level, formed);
        // The origin already matched through core, so only the rotation is compared; a core whose
        // stored rotation differs counts as not formed.
        return be != null && be.formed().rot() == formed.rot();
    }

    @Override
    public void onFormed(ServerLevel level, SupeFormed formed, ServerPlayer player) {
        TrapBlockEntity.assemble(level, formed, player);
    }

    @Override
    public List<Component> status(ServerPlayer player, SupeFormed formed) {
        TrapBlockEntity be = core(player.serverLevel(), formed);
        List<Component> out = new ArrayList<>();
        String k = "gui.melmelix.supe.penning_trap.";
        // Before a core exists, the hint shows the 32 and 16 that the assembly lines below use as
        // requirements.
        if (be == null) {
            out.add(Component.translatable(k + "build").withStyle(ChatFormatting.GRAY));
            out.add(Component.translatable(k + "supplies", 32, 16)
                    .withStyle(ChatFormatting.GRAY));
            return out;
        }
        if (be.phase() == TrapBlockEntity.ASSEMBLY) {
            out.add(Component.translatable(k + "needs").withStyle(ChatFormatting.GOLD));
            // Each count is green once it reaches its need and red below it, e.g. 20 copper of 32
            // is red, 16 redstone of 16 is green.
            out.add(line(k + "copper", be.copper(), 32));
            out.add(line(k + "redstone", be.redstone(), 16));
            return out;
        }
        // The phase value is appended to the key, so each phase needs its own translation entry.
        out.add(Component.translatable(k + "phase." + be.phase()).withStyle(ChatFormatting.AQUA));
        if (be.phase() == TrapBlockEntity.IDLE || be.phase() == TrapBlockEntity.LOADED) {
            // No hose gives the none key; otherwise linked or stowed. The colour is decided by
            // linked alone.
            out.add(Component.translatable(k + (!be.hasHose() ? "hose.none"
                    : be.linked() ? "hose.linked" : "hose.stowed"))
                    .withStyle(be.linked() ? ChatFormatting.DARK_GREEN : ChatFormatting.GRAY));
            out.add(Component.translatable(k + "how").withStyle(ChatFormatting.GRAY));
        } else if (be.phase() == TrapBlockEntity.READY) {
            out.add(Component.translatable(k + "doses", be.red(), be.blue()).withStyle(ChatFormatting.GRAY));
        }
        return out;
    }

    private static Component line(String key, int have, int need) {
        return Component.translatable(key, have, need)
                .withStyle(have >= need ? ChatFormatting.DARK_GREEN : ChatFormatting.DARK_RED);
    }

    @Override
    public boolean canActivate(ServerPlayer player, SupeFormed formed) {
        TrapBlockEntity be = core(player.serverLevel(), formed);
        // Activation needs the LOADED phase plus either a linked hose or nano being true; any
        // other phase refuses.
        return be != null && be.phase() == TrapBlockEntity.LOADED && (be.linked() || be.nano());
    }

    @Override
    public void activate(ServerPlayer player, SupeFormed formed) {
        TrapBlockEntity be = core(player.serverLevel(), formed);
        // The core is looked up again here, so a trap whose core has gone since canActivate simply
        // does not start.
        if (be != null) be.start(player);
    }
}
