// Stand-in for the host's ArmorItem: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;

public class ArmorItem extends Item implements Equipable {
    protected final Type type;
    protected final Holder<ArmorMaterial> material;

    public ArmorItem(Holder<ArmorMaterial> material, Type type, Item.Properties properties) {
        super(withArmorModifiers(material, type, properties));
        this.material = material;
        this.type = type;
    }

    private static Item.Properties withArmorModifiers(Holder<ArmorMaterial> material, Type type, Item.Properties properties) {
        if (properties.components.containsKey(DataComponents.ATTRIBUTE_MODIFIERS)) {
            return properties;
        }
        ArmorMaterial m = material.value();
        EquipmentSlotGroup group = EquipmentSlotGroup.bySlot(type.getSlot());
        ResourceLocation id = ResourceLocation.withDefaultNamespace("armor." + type.getName());
        ItemAttributeModifiers.Builder builder = ItemAttributeModifiers.builder()
                .add(Attributes.ARMOR, new AttributeModifier(id, m.getDefense(type), AttributeModifier.Operation.ADD_VALUE), group)
                .add(Attributes.ARMOR_TOUGHNESS, new AttributeModifier(id, m.toughness(), AttributeModifier.Operation.ADD_VALUE), group);
        if (m.knockbackResistance() > 0) {
            builder.add(Attributes.KNOCKBACK_RESISTANCE,
                    new AttributeModifier(id, m.knockbackResistance(), AttributeModifier.Operation.ADD_VALUE), group);
        }
        return properties.attributes(builder.build());
    }

    public Type getType() {
        return type;
    }

    public Holder<ArmorMaterial> getMaterial() {
        return material;
    }

    @Override
    public EquipmentSlot getEquipmentSlot() {
        return type.getSlot();
    }

    /**
     * A use click puts the piece on: its slot takes it and the hand gets what the slot held (a creative
     * player keeps the piece when the slot was empty); the same piece already worn is not put on again.
     */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        ItemStack worn = player.getItemBySlot(getEquipmentSlot());
        // Unlike the game, the swap is not refused when the worn piece's enchantments prevent
        // armour changes, and the match ignores stack counts.
        if (ItemStack.isSameItemSameComponents(held, worn)) return InteractionResultHolder.fail(held);
        player.setItemSlot(getEquipmentSlot(), held.copy());
        return InteractionResultHolder.sidedSuccess(!worn.isEmpty() ? worn : player.isCreative() ? held : ItemStack.EMPTY,
                level.isClientSide());
    }

    @Override
    public int getEnchantmentValue() {
        return material.value().enchantmentValue();
    }

    @Override
    public boolean isValidRepairItem(ItemStack stack, ItemStack repairCandidate) {
        return material.value().repairIngredient().get().test(repairCandidate);
    }

    public ResourceLocation getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot,
            ArmorMaterial.Layer layer, boolean innerModel) {
        return null;
    }

    public enum Type {
        /**
         * The factors for helmet, leggings and boots here are each one below the game's 11, 15 and
         * 13, so a helmet with multiplier 15 lasts 150, not 165.
         */
        HELMET(EquipmentSlot.HEAD, "helmet", 10),
        CHESTPLATE(EquipmentSlot.CHEST, "chestplate", 16),
        LEGGINGS(EquipmentSlot.LEGS, "leggings", 14),
        BOOTS(EquipmentSlot.FEET, "boots", 12),
        BODY(EquipmentSlot.BODY, "body", 16);

        private final EquipmentSlot slot;
        private final String name;
        private final int durabilityFactor;

        Type(EquipmentSlot slot, String name, int durabilityFactor) {
            this.slot = slot;
            this.name = name;
            this.durabilityFactor = durabilityFactor;
        }

        public EquipmentSlot getSlot() {
            return slot;
        }

        public String getName() {
            return name;
        }

        public int getDurability(int multiplier) {
            return durabilityFactor * multiplier;
        }
    }
}
