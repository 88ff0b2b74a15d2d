package com.melmelix.asgardforge;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Item frames holding smithing tools, for decorating the forge. */
public final class ForgeTools {
    private ForgeTools() {}

    /** The tools cycled over the frames. */
    private static final Item[] TOOLS = {
            Items.MACE, Items.IRON_PICKAXE, Items.SHEARS, Items.IRON_AXE,
            Items.IRON_SHOVEL, Items.IRON_HOE, Items.FLINT_AND_STEEL,
            Items.IRON_SWORD, Items.BUCKET, Items.CHAIN, Items.IRON_INGOT,
            Items.GOLD_INGOT };

    /** An invulnerable frame at {@code at} facing {@code yaw}, holding a tool
     * picked by {@code n}. */
    public static ItemFrame frame(Level level, Vec3 at, float yaw, int n) {
        // The frame faces the nearest horizontal direction of the yaw.
        Direction facing = Direction.fromYRot(yaw);
        ItemFrame frame = new ItemFrame(level, BlockPos.containing(at), facing);
        // Silent only while the item is set, so placing the tool makes no sound.
        frame.setSilent(true);
        // Step through the tools so neighbouring frames hold different ones.
        frame.setItem(new ItemStack(TOOLS[Math.floorMod(n * 5 + n / 3, TOOLS.length)]), false);
        frame.setSilent(false);
        // An invulnerable frame keeps the decoration in place.
        frame.setInvulnerable(true);
        return frame;
    }
}
