// Stand-in for the host's ItemStack: only the members this mod calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.ItemAbility;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ItemAttributeModifierEvent;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    /**
     * Goes through the save tag. Unlike the host's codec, the count is not limited to 1 to 99.
     */
    public static final Codec<ItemStack> CODEC = CompoundTag.CODEC.xmap(
            tag -> parse(null, tag).orElseThrow(() -> new IllegalArgumentException("Not an item stack: " + tag)),
            stack -> (CompoundTag) stack.save(null));
    /**
     * The same codec, without the host's strict checks, such as the count against the max stack
     * size.
     */
    public static final Codec<ItemStack> STRICT_CODEC = CODEC;
    public static final Codec<ItemStack> OPTIONAL_CODEC = CompoundTag.CODEC.xmap(
            tag -> parseOptional(null, tag), stack -> (CompoundTag) stack.saveOptional(null));
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> {
                if (stack.isEmpty()) {
                    buf.writeVarInt(0);
                } else {
                    buf.writeVarInt(stack.getCount());
                    // Sends the whole save tag, unlike the host, which sends the item id and a
                    // component patch, so the byte format differs from the game's.
                    buf.writeNbt((CompoundTag) stack.save(null));
                }
            },
            buf -> {
                int count = buf.readVarInt();
                if (count <= 0) {
                    return EMPTY;
                }
                ItemStack stack = parseOptional(null, buf.readNbt());
                stack.setCount(count);
                return stack;
            });
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> {
                if (stack.isEmpty()) {
                    throw new IllegalArgumentException("Empty ItemStack not allowed");
                }
                OPTIONAL_STREAM_CODEC.encode(buf, stack);
            },
            buf -> {
                ItemStack stack = OPTIONAL_STREAM_CODEC.decode(buf);
                if (stack.isEmpty()) {
                    throw new IllegalArgumentException("Empty ItemStack not allowed");
                }
                return stack;
            });
    public static final StreamCodec<RegistryFriendlyByteBuf, List<ItemStack>> OPTIONAL_LIST_STREAM_CODEC = StreamCodec.of(
            (buf, list) -> {
                buf.writeVarInt(list.size());
                for (ItemStack stack : list) {
                    OPTIONAL_STREAM_CODEC.encode(buf, stack);
                }
            },
            buf -> {
                int n = buf.readVarInt();
                List<ItemStack> list = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    list.add(OPTIONAL_STREAM_CODEC.decode(buf));
                }
                return list;
            });

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;
    private Entity entityRepresentation;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this(item == null ? null : item.asItem(), count,
                item == null || item.asItem() == null ? new HashMap<>() : new HashMap<>(item.asItem().components()));
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public Holder<Item> getItemHolder() {
        return BuiltInRegistries.ITEM.wrapAsHolder(getItem());
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return getItemHolder().is(tag);
    }

    public boolean is(Holder<Item> holder) {
        return getItem() == holder.value();
    }

    public Stream<TagKey<Item>> getTags() {
        return getItemHolder().tags();
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public void limitSize(int max) {
        if (!isEmpty() && count > max) {
            setCount(max);
        }
    }

    public ItemStack copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        return new ItemStack(item, count, new HashMap<>(components));
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    public ItemStack copyAndClear() {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = copy();
        setCount(0);
        return copy;
    }

    public ItemStack split(int amount) {
        int n = Math.min(amount, getCount());
        ItemStack taken = copyWithCount(n);
        shrink(n);
        return taken;
    }

    public void consume(int amount, LivingEntity entity) {
        if (!(entity instanceof Player player) || !player.hasInfiniteMaterials()) {
            shrink(amount);
        }
    }

    // data components

    /** An emptied stack (count 0) answers as having no components, as on the host (the map is kept). */
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return isEmpty() ? null : (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return !isEmpty() && components.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (this == EMPTY) {
            return null;
        }
        return value == null ? (T) components.remove(type) : (T) components.put(type, value);
    }

    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> updater) {
        T value = getOrDefault(type, fallback);
        return set(type, updater.apply(value));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        if (this == EMPTY) {
            return null;
        }
        return (T) components.remove(type);
    }

    // names, durability and looks

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    public Component getDisplayName() {
        return getHoverName();
    }

    public String getDescriptionId() {
        return getItem().getDescriptionId(this);
    }

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged());
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    public int getDamageValue() {
        return Math.max(0, Math.min(getOrDefault(DataComponents.DAMAGE, 0), getMaxDamage()));
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage())));
    }

    public boolean isDamageableItem() {
        // Ignores the unbreakable component, which on the host makes an item not damageable.
        return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE);
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        if (!isDamageableItem() || amount <= 0) {
            return;
        }
        if (entity instanceof Player player && player.hasInfiniteMaterials()) {
            return;
        }
        // Unlike the host, this runs on either side, Unbreaking does not lower the amount, and a
        // break gives the wearer no break effect.
        amount = getItem().damageItem(this, amount, entity, broken -> { });
        int damage = getDamageValue() + amount;
        if (damage >= getMaxDamage()) {
            shrink(1);
            setDamageValue(0);
        } else {
            setDamageValue(damage);
        }
    }

    public float getDestroySpeed(BlockState state) {
        return getItem().getDestroySpeed(this, state);
    }

    public boolean isCorrectToolForDrops(BlockState state) {
        return getItem().isCorrectToolForDrops(this, state);
    }

    public boolean hasFoil() {
        Boolean glint = get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE);
        return glint != null ? glint : getItem().isFoil(this);
    }

    public boolean isEnchanted() {
        ItemEnchantments enchantments = get(DataComponents.ENCHANTMENTS);
        return enchantments != null && !enchantments.isEmpty();
    }

    public ItemEnchantments getEnchantments() {
        return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
    }

    public int getEnchantmentLevel(Holder<Enchantment> enchantment) {
        return getEnchantments().getLevel(enchantment);
    }

    /** The stack's modifiers for the slot, after the listeners of ItemAttributeModifierEvent changed them. */
    public void forEachModifier(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        List<ItemAttributeModifierEvent.Entry> entries = new ArrayList<>();
        // Unlike the host, modifiers granted by enchantments are not added.
        for (ItemAttributeModifiers.Entry e : getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY).modifiers()) {
            entries.add(new ItemAttributeModifierEvent.Entry(e.attribute(), e.modifier(), e.slot()));
        }
        for (ItemAttributeModifierEvent.Entry e : NeoForge.EVENT_BUS.post(new ItemAttributeModifierEvent(this, entries)).getModifiers()) {
            if (e.slot().test(slot)) action.accept(e.attribute(), e.modifier());
        }
    }

    public UseAnim getUseAnimation() {
        return getItem().getUseAnimation(this);
    }

    public int getUseDuration(LivingEntity entity) {
        return getItem().getUseDuration(this, entity);
    }

    public Optional<TooltipComponent> getTooltipImage() {
        // Always empty, whereas the host asks the item for its tooltip image.
        return Optional.empty();
    }

    public boolean canElytraFly(LivingEntity entity) {
        return getItem().canElytraFly(this, entity);
    }

    public boolean elytraFlightTick(LivingEntity entity, int flightTicks) {
        return getItem().elytraFlightTick(this, entity, flightTicks);
    }

    public boolean canPerformAction(ItemAbility ability) {
        return getItem().canPerformAction(this, ability);
    }

    public Entity getEntityRepresentation() {
        return entityRepresentation;
    }

    public void setEntityRepresentation(Entity entity) {
        this.entityRepresentation = entity;
    }

    // comparing

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!isSameItem(a, b)) {
            return false;
        }
        if (a.isEmpty() && b.isEmpty()) {
            return true;
        }
        return a.components.equals(b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) {
            return true;
        }
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    // saving

    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) {
            throw new IllegalStateException("Cannot encode empty ItemStack");
        }
        CompoundTag tag = new CompoundTag();
        tag.putString("id", String.valueOf(BuiltInRegistries.ITEM.getKey(item)));
        tag.putInt("count", count);
        CompoundTag parts = new CompoundTag();
        // The registries argument is not used, and components are encoded with plain NBT ops
        // rather than the host's registry-aware ops.
        Registry<DataComponentType<?>> types = BuiltInRegistries.registry(Registries.DATA_COMPONENT_TYPE);
        for (Map.Entry<DataComponentType<?>, Object> e : components.entrySet()) {
            // Only components that differ from the item's defaults are written. A default removed
            // from the stack is not recorded, unlike the host's patch, so it comes back on load.
            if (Objects.equals(e.getValue(), item.components().get(e.getKey()))) {
                continue;
            }
            ResourceLocation id = types.getKey(e.getKey());
            Tag value = encodeComponent(e.getKey(), e.getValue());
            // A component that fails to encode or has no registered id is silently left out, where
            // the host's save fails.
            if (id != null && value != null) {
                parts.put(id.toString(), value);
            }
        }
        if (!parts.isEmpty()) {
            tag.put("components", parts);
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T> Tag encodeComponent(DataComponentType<T> type, Object value) {
        if (type.codec() != null) {
            return type.codec().encodeStart(NbtOps.INSTANCE, (T) value).result().orElse(null);
        }
        if (value instanceof CustomData data) {
            return data.copyTag();
        }
        if (value instanceof Integer i) {
            return IntTag.valueOf(i);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T> void decodeComponent(ItemStack stack, DataComponentType<T> type, Tag value) {
        if (type.codec() != null) {
            type.codec().parse(NbtOps.INSTANCE, value).result().ifPresent(v -> stack.set(type, v));
        } else if (type == DataComponents.CUSTOM_DATA && value instanceof CompoundTag data) {
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        } else if (value instanceof NumericTag n && (type == DataComponents.DAMAGE || type == DataComponents.MAX_DAMAGE)) {
            stack.set((DataComponentType<Integer>) type, n.getAsInt());
        }
    }

    public Tag saveOptional(HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : save(registries);
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag compound) || !compound.contains("id")) {
            return Optional.empty();
        }
        ResourceLocation id = ResourceLocation.tryParse(compound.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
            return Optional.empty();
        }
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), compound.contains("count") ? compound.getInt("count") : 1);
        CompoundTag parts = compound.getCompound("components");
        Registry<DataComponentType<?>> types = BuiltInRegistries.registry(Registries.DATA_COMPONENT_TYPE);
        for (String key : parts.getAllKeys()) {
            DataComponentType<?> type = types.get(ResourceLocation.parse(key));
            if (type != null) {
                decodeComponent(stack, type, parts.get(key));
            }
        }
        return Optional.of(stack);
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
