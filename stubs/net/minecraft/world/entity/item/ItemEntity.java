// Stand-in for the host's ItemEntity: only the members this mod calls.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;

public class ItemEntity extends Entity implements TraceableEntity {
    private static final int INFINITE_PICKUP_DELAY = 32767;
    private static final int INFINITE_LIFETIME = -32768;

    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;
    private UUID thrower;
    private Entity cachedThrower;
    private UUID target;
    public int lifespan = 6000;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, 0.0, 0.2, 0.0);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(dx, dy, dz);
        setItem(stack);
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack stack) {
        this.item = stack;
    }

    public int getAge() {
        return age;
    }

    public void setPickUpDelay(int ticks) {
        this.pickupDelay = ticks;
    }

    public void setDefaultPickUpDelay() {
        this.pickupDelay = 10;
    }

    public void setNoPickUpDelay() {
        this.pickupDelay = 0;
    }

    public void setNeverPickUp() {
        this.pickupDelay = INFINITE_PICKUP_DELAY;
    }

    public boolean hasPickUpDelay() {
        return pickupDelay > 0;
    }

    public void setUnlimitedLifetime() {
        this.age = INFINITE_LIFETIME;
    }

    public void setExtendedLifetime() {
        this.age = -6000;
    }

    public void setThrower(Entity thrower) {
        this.cachedThrower = thrower;
        this.thrower = thrower == null ? null : thrower.getUUID();
    }

    public void setTarget(UUID target) {
        this.target = target;
    }

    public UUID getTarget() {
        return target;
    }

    /**
     * Returns only the entity given to setThrower, so null after loading; the game also looks the
     * thrower up by UUID.
     */
    @Override
    public Entity getOwner() {
        return cachedThrower;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    /** A dropped item falls. */
    @Override
    protected double getDefaultGravity() {
        return 0.04;
    }

    /**
     * Unlike the game's tick, this one never merges nearby stacks, floats in liquids, slows by
     * block friction or posts the expiry event that can extend the lifespan.
     */
    @Override
    public void tick() {
        // The item may take over the entity's tick.
        if (item.getItem().onEntityItemUpdate(item, this)) return;
        super.tick();
        if (item.isEmpty()) {
            discard();
            return;
        }
        if (pickupDelay > 0 && pickupDelay != INFINITE_PICKUP_DELAY) pickupDelay--;
        if (age != INFINITE_LIFETIME) age++;
        setDeltaMovement(getDeltaMovement().add(0.0, -getGravity(), 0.0));
        if (getDeltaMovement().lengthSqr() > 1.0E-7) move(net.minecraft.world.entity.MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getDeltaMovement().scale(0.98));
        if (!level().isClientSide() && age >= lifespan) discard();
    }

    /** A player touching the item picks up what fits, unless the pickup event or the delay says no. */
    @Override
    public void playerTouch(Player player) {
        if (level().isClientSide()) return;
        TriState may = NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Pre(player, this, TriState.DEFAULT)).getCanPickup();
        if (may.isFalse()) return;
        if (may.isDefault() && (pickupDelay > 0 || target != null && !target.equals(player.getUUID()))) return;
        ItemStack before = item.copy();
        // The game also awards the pickup stat and plays the take animation, which this stub
        // skips.
        player.getInventory().add(item);
        if (item.getCount() == before.getCount()) return;
        NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Post(player, this, before));
        if (item.isEmpty()) discard();
    }

    /**
     * Health and lifespan are not saved, unlike the game.
     */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putShort("Age", (short) age);
        tag.putShort("PickupDelay", (short) pickupDelay);
        if (thrower != null) tag.putUUID("Thrower", thrower);
        if (target != null) tag.putUUID("Owner", target);
        if (!item.isEmpty() && level() != null) tag.put("Item", item.save(registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        age = tag.getShort("Age");
        if (tag.contains("PickupDelay")) pickupDelay = tag.getShort("PickupDelay");
        if (tag.hasUUID("Thrower")) thrower = tag.getUUID("Thrower");
        if (tag.hasUUID("Owner")) target = tag.getUUID("Owner");
        if (tag.contains("Item") && level() != null) item = ItemStack.parseOptional(registryAccess(), tag.getCompound("Item"));
    }
}
