// Stand-in for the host's ItemAttributeModifierEvent: only the members this mod calls.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

/** The attribute modifiers of one stack; listeners add, replace or clear them. */
public class ItemAttributeModifierEvent extends Event {
    private final ItemStack itemStack;
    private final List<Entry> modifiers;

    public ItemAttributeModifierEvent(ItemStack itemStack, List<Entry> modifiers) {
        this.itemStack = itemStack;
        this.modifiers = new ArrayList<>(modifiers);
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    public List<Entry> getModifiers() {
        // This stub returns the live list, so callers can change it directly. The host's event
        // returns a read-only view, and changes must go through the add, replace and clear
        // methods.
        return modifiers;
    }

    public boolean addModifier(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
        for (Entry e : modifiers) {
            if (e.attribute().equals(attribute) && e.modifier().id().equals(modifier.id())) return false;
        }
        modifiers.add(new Entry(attribute, modifier, slot));
        return true;
    }

    public void replaceModifier(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
        modifiers.removeIf(e -> e.attribute().equals(attribute) && e.modifier().id().equals(modifier.id()));
        modifiers.add(new Entry(attribute, modifier, slot));
    }

    public void clearModifiers() {
        modifiers.clear();
    }

    public record Entry(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
    }
}
