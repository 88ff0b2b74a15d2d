/*
 * Defines the vita pod multiblock. buildParts lays out 27 parts over offsets x and z from -1 to 1
 * and y from 0 to 2. The other methods look up the VitaPodBlockEntity at the formed record's
 * origin through pod, so a pod counts as built only while that block entity exists there. Status
 * and activation branch on the block entity's state number: 0, 1 or any other value.
 */
package com.melmelix.ironman.lab.supe.vita;

import com.melmelix.ironman.lab.computer.LabComputerRegistry;
import com.melmelix.ironman.lab.supe.SupeFormed;
import com.melmelix.ironman.lab.supe.SupeMachine;
import com.melmelix.ironman.lab.supe.SupeMachines;
import com.melmelix.ironman.lab.supe.SupeRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The vita pod multiblock: two 3x3 layers of vibranium (centre), titanium (edges) and iron
 * (corners), topped by a 3x3 layer of upward-facing lightning rods.
 */
public final class VitaPodMachine extends SupeMachine {

    public static final String ID = "vita_pod";

    public VitaPodMachine() {
        super(ID, 10);
    }

    @Override
    public boolean unlocked(ServerPlayer player) {
        return afterQuest(player, "kid_from_brooklyn");
    }

    @Override
    protected List<Part> buildParts() {
        List<Part> out = new ArrayList<>();
        // The rod is given as a full block state with FACING set to UP, while the two lower layers
        // are given by block only.
        BlockState rod = Blocks.LIGHTNING_ROD.defaultBlockState()
                .setValue(net.minecraft.world.level.block.LightningRodBlock.FACING, Direction.UP);
        for (int y = 0; y <= 2; y++) {
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    // The top layer is all rods. Below it, (0, 0) is vibranium, any other spot
                    // with x or z equal to 0, such as (0, -1) or (1, 0), is titanium, and the
                    // corners, such as (1, 1), are iron. That gives each lower layer 1 vibranium,
                    // 4 titanium and 4 iron.
                    if (y == 2) out.add(Part.state(x, y, z, rod));
                    else if (x == 0 && z == 0)
                        out.add(Part.block(x, y, z, LabComputerRegistry.VIBRANIUM_BLOCK.get()));
                    else if (x == 0 || z == 0)
                        out.add(Part.block(x, y, z, LabComputerRegistry.TITANIUM_BLOCK.get()));
                    else out.add(Part.block(x, y, z, Blocks.IRON_BLOCK));
                }
            }
        }
        return out;
    }

    /** The pod behind {@code f}, or null if it isn't one. */
    static VitaPodBlockEntity pod(BlockGetter level, SupeFormed f) {
        // Null covers both a null record and an origin whose block entity isn't a pod, and every
        // caller treats null as "not built".
        return f != null && level.getBlockEntity(f.origin()) instanceof VitaPodBlockEntity be ? be : null;
    }

    @Override
    public SupeFormed find(BlockGetter level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        // On the core pod block, the block entity's own formed record is returned without any
        // rotation check.
        if (s.is(SupeRegistry.VITA_POD.get())
                && level.getBlockEntity(pos) instanceof VitaPodBlockEntity be) return be.formed();
        // Part blocks resolve only in a ServerLevel, by scanning the records stored at pos. The
        // first record of this machine that still passes isFormed wins, and on any other level
        // null is returned.
        if (s.is(SupeRegistry.VITA_POD_PART.get()) && level instanceof ServerLevel server) {
            for (SupeFormed f : SupeMachines.recordedAt(server, pos)) {
                if (f.machine() == this && isFormed(level, f)) return f;
            }
        }
        return null;
    }

    @Override
    public boolean isFormed(BlockGetter level, SupeFormed f) {
        VitaPodBlockEntity be = pod(level, f);
        // A pod formed with another rotation isn't this one.
        return be != null && be.formed().rot() == f.rot();
    }

    @Override
    public void onFormed(ServerLevel level, SupeFormed f, ServerPlayer player) {
        // The block entity is set up from the record before the base class handling runs.
        VitaPodBlockEntity.form(level, f);
        super.onFormed(level, f, player);
    }

    @Override
    public List<net.minecraft.network.chat.Component> status(ServerPlayer player, SupeFormed f) {
        VitaPodBlockEntity be = pod(player.serverLevel(), f);
        List<net.minecraft.network.chat.Component> out = new ArrayList<>();
        if (be == null) {
            out.add(net.minecraft.network.chat.Component.translatable("gui.melmelix.supe.vita_pod.build")
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
            return out;
        }
        // State 0 is idle, waiting for activation. State 1 is armed and loading. Any other value
        // is shown as running.
        switch (be.state()) {
            case 0 -> out.add(net.minecraft.network.chat.Component
                    .translatable("gui.melmelix.supe.vita_pod.idle").withStyle(net.minecraft.ChatFormatting.GRAY));
            case 1 -> {
                if (be.loaded()) {
                    out.add(net.minecraft.network.chat.Component
                            .translatable("gui.melmelix.supe.vita_pod.ready")
                            .withStyle(net.minecraft.ChatFormatting.DARK_GREEN));
                } else {
                    out.add(net.minecraft.network.chat.Component
                            .translatable("gui.melmelix.supe.vita_pod.needs")
                            .withStyle(net.minecraft.ChatFormatting.GOLD));
                    // Speed and strength are each shown against a target of 2. A value of 1 is
                    // drawn dark red, and 2 or more dark green.
                    out.add(net.minecraft.network.chat.Component
                            .translatable("gui.melmelix.supe.vita_pod.speed", be.speed(),
                                    2).withStyle(be.speed() >= 2
                                    ? net.minecraft.ChatFormatting.DARK_GREEN : net.minecraft.ChatFormatting.DARK_RED));
                    out.add(net.minecraft.network.chat.Component
                            .translatable("gui.melmelix.supe.vita_pod.strength", be.strength(),
                                    2).withStyle(be.strength() >= 2
                                    ? net.minecraft.ChatFormatting.DARK_GREEN : net.minecraft.ChatFormatting.DARK_RED));
                    out.add(net.minecraft.network.chat.Component
                            .translatable("gui.melmelix.supe.vita_pod.how")
                            .withStyle(net.minecraft.ChatFormatting.GRAY));
                }
            }
            default -> out.add(net.minecraft.network.chat.Component
                    .translatable("gui.melmelix.supe.vita_pod.running")
                    .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
        }
        return out;
    }

    @Override
    public boolean canActivate(ServerPlayer player, SupeFormed f) {
        VitaPodBlockEntity be = pod(player.serverLevel(), f);
        // Only an idle pod, state 0, can be activated. activate itself checks only for a missing
        // block entity, so it does not repeat this state test.
        return be != null && be.state() == 0;
    }

    @Override
    public void activate(ServerPlayer player, SupeFormed f) {
        VitaPodBlockEntity be = pod(player.serverLevel(), f);
        if (be != null) be.arm(player);
    }
}
