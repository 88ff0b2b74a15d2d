package com.melmelix.knowhere.casino.bar;

import com.melmelix.ability.stone.reality.mirage.Mirage;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * <h1>The glass on the rail</h1>
 *
 * <p>An entity that <i>is</i> the drink while it travels: it slides from
 * {@code FROM} to {@code TO}, clinks on arrival and is then handed over —
 * into the customer's inventory if they're within reach and there's room,
 * else dropped at their feet, or here if they're gone.</p>
 */
public class BarGlassEntity extends Entity {

    private static final EntityDataAccessor<ItemStack> ITEM =
            SynchedEntityData.defineId(BarGlassEntity.class, EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<Vector3f> FROM =
            SynchedEntityData.defineId(BarGlassEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3f> TO =
            SynchedEntityData.defineId(BarGlassEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Integer> T0 =
            SynchedEntityData.defineId(BarGlassEntity.class, EntityDataSerializers.INT);
    /** slide duration in ticks */
    private static final EntityDataAccessor<Integer> LEN =
            SynchedEntityData.defineId(BarGlassEntity.class, EntityDataSerializers.INT);

    /** how close, in blocks, the customer must be to get the drink straight into the inventory */
    private static final double REACH = 5.0;

    private UUID customer;
    private boolean delivered;
    private int rest;

    public BarGlassEntity(EntityType<? extends BarGlassEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    public static BarGlassEntity slide(ServerLevel level, ItemStack drink, Vec3 from, Vec3 to, UUID customer) {
        BarGlassEntity g = new BarGlassEntity(BarRegistry.GLASS.get(), level);
        g.entityData.set(ITEM, drink.copy());
        g.entityData.set(FROM, new Vector3f((float) from.x, (float) from.y, (float) from.z));
        g.entityData.set(TO, new Vector3f((float) to.x, (float) to.y, (float) to.z));
        // Start time and length are synced, so the client computes the same position from game
        // time without per-tick position packets.
        g.entityData.set(T0, (int) level.getGameTime());
        // Slide time is about 5.5 ticks per block, never below 8. Example: 4 blocks rounds 22.0 to
        // 22 ticks; 1 block gives 8.
        int len = (int) Math.max(8, Math.round(from.distanceTo(to) * 5.5));
        g.entityData.set(LEN, len);
        g.customer = customer;
        g.setPos(from.x, from.y, from.z);
        g.setYRot((float) Math.toDegrees(Math.atan2(to.z - from.z, to.x - from.x)));
        return g;
    }

    public ItemStack item() {
        return entityData.get(ITEM);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(ITEM, ItemStack.EMPTY);
        builder.define(FROM, new Vector3f());
        builder.define(TO, new Vector3f());
        builder.define(T0, 0);
        builder.define(LEN, 20);
    }

    /** 0..1 along the run, decelerating into the hand — shared so client and server agree on arrival */
    public float progress(float partial) {
        // Length is clamped to at least 1, so the division below never divides by zero.
        int len = Math.max(1, entityData.get(LEN));
        float t = ((int) level().getGameTime() - entityData.get(T0) + partial) / len;
        t = Math.max(0, Math.min(1, t));
        // Example: halfway in time, t = 0.5, gives 1 - 0.25 = 0.75 of the distance covered.
        return 1 - (1 - t) * (1 - t); // ease-out: lands gently in the hand
    }

    public Vec3 at(float partial) {
        Vector3f a = entityData.get(FROM);
        Vector3f b = entityData.get(TO);
        float p = progress(partial);
        return new Vec3(a.x + (b.x - a.x) * p, a.y + (b.y - a.y) * p, a.z + (b.z - a.z) * p);
    }

    public boolean sliding(float partial) {
        return progress(partial) < 1;
    }

    @Override
    public void tick() {
        super.tick();
        Vec3 p = at(0);
        setPos(p.x, p.y, p.z);
        if (level().isClientSide || !(level() instanceof ServerLevel server)) return;

        // never strand the cargo: a glass that lingers too long is handed over anyway
        if (tickCount > 600) { // 30s safety valve
            hand(server, true);
            return;
        }
        if (!sliding(0)) {
            // The clink plays only on the first tick at rest. The drink is handed over on the
            // sixth resting tick.
            if (rest++ == 0) {
                server.playSound(null, getX(), getY(), getZ(), BarRegistry.CLINK.get(),
                        SoundSource.NEUTRAL, 0.8f, 0.95f + random.nextFloat() * 0.1f);
            }
            if (rest >= 6) hand(server, true);
        }
    }

    /** inventory first, feet second; Mirage glasses hand over nothing */
    private void hand(ServerLevel server, boolean go) {
        // Guards against handing over twice, since tick and remove can both reach here.
        if (delivered) return;
        delivered = true;
        ItemStack drink = Mirage.isMirage(this) ? ItemStack.EMPTY : item().copy();
        ServerPlayer p = customer == null ? null
                : server.getServer().getPlayerList().getPlayer(customer);
        if (!drink.isEmpty()) {
            // The player must be in this level, alive and under 5 blocks away, squared to 25, for
            // the drink to go straight into the inventory.
            if (p != null && p.level() == server && p.distanceToSqr(this) < REACH * REACH && p.isAlive()) {
                // within reach — pocket it, or drop it at their feet if full
                if (p.getInventory().add(drink)) {
                    server.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.ITEM_PICKUP,
                            SoundSource.PLAYERS, 0.3f, 1.4f + random.nextFloat() * 0.3f);
                    p.inventoryMenu.broadcastChanges();
                } else {
                    drop(server, drink, p.position());
                }
            } else if (p != null && p.level() == server && p.isAlive()) {
                drop(server, drink, p.position());
            } else {
                drop(server, drink, position());
            }
        }
        // go is false when called from remove, which is already removing the entity, so discard
        // must not run again.
        if (go) discard();
    }

    private static void drop(ServerLevel server, ItemStack drink, Vec3 at) {
        ItemEntity e = new ItemEntity(server, at.x, at.y + 0.3, at.z, drink);
        e.setDeltaMovement(Vec3.ZERO);
        e.setPickUpDelay(0);
        server.addFreshEntity(e);
    }

    @Override
    public void remove(RemovalReason reason) {
        // any removal other than being killed still delivers the drink
        if (!level().isClientSide && !delivered && level() instanceof ServerLevel server
                && reason != RemovalReason.KILLED) {
            hand(server, false);
        }
        super.remove(reason);
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Never saved, so on chunk unload remove() hands the drink over instead of leaving a glass
        // to restore later.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
