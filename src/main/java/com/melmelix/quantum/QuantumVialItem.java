/*
 * One item class serves all four vials; the kind given at registration only chooses which tooltip
 * lines appear.
 */
package com.melmelix.quantum;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * The Quantum Realm's vials — no behaviour, just a kind and tooltip text.
 */
public class QuantumVialItem extends Item {
    public enum Kind { EMPTY, MATRIX, RED, BLUE }

    private final Kind kind;

    public QuantumVialItem(Kind kind, Properties properties) {
        super(properties);
        this.kind = kind;
    }

    public Kind kind() {
        return kind;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines,
            TooltipFlag flag) {
        // Builds a key such as item.melmelix.molecular_matrix.desc and then appends 1 or 2; the
        // switch covers every Kind, so adding a kind fails to compile until it gets a case here.
        String base = "item.melmelix." + switch (kind) {
            case EMPTY -> "empty_vial";
            case MATRIX -> "molecular_matrix";
            case RED -> "p_particles_red";
            case BLUE -> "p_particles_blue";
        } + ".desc";
        lines.add(Component.translatable(base + "1").withStyle(ChatFormatting.GRAY));
        // Empty vials show one grey line; the other three kinds add a darker second line.
        if (kind != Kind.EMPTY) {
            lines.add(Component.translatable(base + "2").withStyle(ChatFormatting.DARK_GRAY));
        }
    }
}
