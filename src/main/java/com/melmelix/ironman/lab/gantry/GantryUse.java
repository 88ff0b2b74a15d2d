package com.melmelix.ironman.lab.gantry;

import com.melmelix.ability.stone.reality.mirage.Mirage;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Right-clicking the gantry core: Shift + dye re-colours the rig, items the
 * gantry accepts are offered to it, anything else gets a hint message.
 */
public final class GantryUse {
    private GantryUse() {}

    /**
     * Rig colour for a dye: each channel of the dye colour is raised by 10%
     * plus 8, capped at 255; yellow has its own fixed colour.
     */
    public static int paint(DyeColor dye) {
        // Yellow skips the brighten rule and returns the same colour the block entity and kit use
        // as their default.
        if (dye == DyeColor.YELLOW) return 0xE3B21C;
        // Example: a channel of 100 becomes (int)(100 * 1.10) + 8 = 118; any channel of 225 or
        // more caps at 255.
        int c = dye.getTextureDiffuseColor() & 0xFFFFFF,
            r = Math.min(255, (int) (((c >> 16) & 0xFF) * 1.10f) + 8),
            g = Math.min(255, (int) (((c >> 8) & 0xFF) * 1.10f) + 8),
            b = Math.min(255, (int) ((c & 0xFF) * 1.10f) + 8);
        return (r << 16) | (g << 8) | b;
    }

    static void use(Level level, BlockPos core, Player player, ItemStack held) {
        // Only the server acts, and only for a server player on a core that still has its gantry
        // block entity; the client returns without changes.
        if (!(level instanceof ServerLevel server)
                || !(player instanceof ServerPlayer sp)
                || !(level.getBlockEntity(core) instanceof SuitAssemblyGantryBlockEntity ga)) {
            return;
        }
        // Shift + dye recolours the gantry; a mirage copy cannot be painted.
        boolean painting = held.getItem() instanceof DyeItem && player.isShiftKeyDown();
        // A mirage copy ignores Shift + dye completely, so the dye is not offered to the suit
        // handling either.
        if (Mirage.isMirageBlock(server, core) && painting) return;
        if (painting && held.getItem() instanceof DyeItem dye) {
            int colour = paint(dye.getDyeColor());
            // Repainting with the colour already set costs no dye and plays no effect.
            if (colour == ga.colour()) return;
            ga.setColour(colour);
            // Creative players keep their dye.
            if (!player.getAbilities().instabuild) held.shrink(1);
            server.playSound(null, core, SoundEvents.DYE_USE,
                    SoundSource.BLOCKS, 1f, 1f);
            Vec3 at = GantryDesign.point(core, ga.facing(), 0, 1.6, 0);
            server.sendParticles(new DustParticleOptions(
                            new Vector3f(((colour >> 16) & 0xFF) / 255f,
                                    ((colour >> 8) & 0xFF) / 255f,
                                    (colour & 0xFF) / 255f), 1.2f),
                    at.x, at.y, at.z, 30, 1.6, 1.0, 1.6, 0);
            return;
        }
        // the held item is offered to the gantry's suit handling first
        if (GantrySuits.offer(sp, ga, held)) return;
        // Worked out before the dye check, but only used to choose between the two hint messages.
        boolean any = ga.build() != null || !ga.blueprints().isEmpty()
                || !ga.suits().isEmpty();
        // a dye without Shift gets the painting hint
        if (held.getItem() instanceof DyeItem) {
            AssemblyBlueprintItem.say(player,
                            "message.melmelix.gantry.paint_hint",
                            ChatFormatting.GRAY);
            return;
        }
        AssemblyBlueprintItem.say(
                player, any ? "message.melmelix.gantry.empty_hand"
                        : "message.melmelix.gantry.no_designs",
                ChatFormatting.GRAY);
    }

}
