package com.melmelix.kolkata.hunt;

import com.melmelix.cinema.ScreenFx;
import com.melmelix.kolkata.plan.HuntPlan;
import com.melmelix.kolkata.plan.HuntRooms;
import com.melmelix.kolkata.plan.KolkataCodes;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * C4 charges on the hunt's charge walls ({@link HuntPlan#C4_WALLS}).
 * A player arms a {@link C4WallBlock} with a charge; a beast standing in
 * front of an armed wall sets it off, which removes the wall, throws
 * debris, shakes and shoves nearby players and calls the
 * {@link #onBlast} callback. Spare charges appear at
 * {@link HuntPlan#C4_PICKUPS} via {@link #spawnNext}.
 */
public final class C4 {
    private C4() {}

    /** Blast reach in front of an armed charge. */
    public static final double FRONT = 3.6;
    /** Half-width of the blast zone beside the charge's facing. */
    public static final double SIDE = 2.4;

    public static BlockPos wall(int i) { return wall(0, i); }
    public static BlockPos wall(int room, int i) {
        int[] w = HuntPlan.C4_WALLS.get(i);
        return HuntGround.pos(room, w[0], w[1], w[2]);
    }
    /** Number of charge walls. */
    public static int walls() { return HuntPlan.C4_WALLS.size(); }
    /** Index of the charge wall at {@code pos}, or -1. */
    public static int wallIndex(BlockPos pos) {
        // Only the room that pos falls in is searched, so a position matching a wall of another
        // room still returns that wall's index only within its own room.
        int room = HuntGround.roomOf(pos);
        for (int i = 0; i < walls(); i++) if (wall(room, i).equals(pos)) return i;
        return -1;
    }
    /** World point in front of the charge wall. */
    public static Vec3 front(int i) { return front(0, i); }
    public static Vec3 front(int room, int i) {
        return HuntGround.w(room, HuntPlan.c4Front(HuntPlan.C4_WALLS.get(i)));
    }
    public static boolean isCaved(int i) { return isCaved(0, i); }
    /**
     * Bit i of CAVED[room] is set once charge wall i has been blown, so i must stay below 32; room
     * must be below the length of CAVED.
     */
    public static boolean isCaved(int room, int i) { return (HuntGround.CAVED[room] >> i & 1) != 0; }
    public static boolean isArmed(ServerLevel level, int i) { return isArmed(level, 0, i); }
    public static boolean isArmed(ServerLevel level, int room, int i) {
        BlockState s = level.getBlockState(wall(room, i));
        // A wall position that no longer holds a C4WallBlock, such as a caved wall, reads as
        // unarmed instead of failing on the missing ARMED property.
        return s.getBlock() instanceof C4WallBlock && s.getValue(C4WallBlock.ARMED);
    }

    /**
     * Both callbacks start as no-ops so they can be called without null checks; clear() puts them
     * back to no-ops when the server stops.
     */
    private static Consumer<Entity> blast = e -> {}; private static Consumer<ServerPlayer> armed = p -> {};
    /** Sets the callback run when a beast sets off a charge; null clears it. */
    public static void onBlast(Consumer<Entity> listener) {
        blast = listener != null ? listener : e -> {};
    }

    /** Whether a charge is still in play in the room: pickup, carried, armed or lying loose. */
    public static boolean available(ServerLevel level) { return available(level, 0); }
    public static boolean available(ServerLevel level, int room) {
        // The check order runs from cheapest to dearest; the loose-item scan over the whole ground
        // box comes last.
        if (pickupEntity(level, room) != null) return true;
        for (ServerPlayer p : level.players()) if (HuntGround.roomOf(p) == room
                && p.getInventory().contains(s -> s.getItem() instanceof C4ChargeItem)) return true;
        for (int i = 0; i < walls(); i++) if (isArmed(level, room, i)) return true;
        return !loose(level, room).isEmpty();
    }

    /** Charge items lying loose in the room's hunt ground. */
    private static List<ItemEntity> loose(ServerLevel level, int room) {
        // The box covers one room's hunt ground, shifted along z by the room's offset, so items in
        // other rooms are not counted or removed.
        AABB ground = new AABB(6197, 5, 11, 6252, 20, 48).move(0, 0, HuntRooms.dz(room));
        return level.getEntitiesOfClass(ItemEntity.class, ground,
            e -> e.getItem().getItem() instanceof C4ChargeItem);
    }

    /**
     * Per-room state indexed by room, so room numbers must stay below 8.
     */
    private static final UUID[] PICKUP = new UUID[8];
    private static final int[] NEXT = new int[8];

    public static ItemEntity pickupEntity(ServerLevel level, int room) {
        UUID id = PICKUP[room];
        if (id == null) return null;
        Entity e = level.getEntity(id);
        // A stored id whose entity was picked up, discarded or unloaded counts as no pickup.
        return e instanceof ItemEntity it && it.isAlive() ? it : null;
    }

    /** Places the next C4 pickup (round-robin over {@link HuntPlan#C4_PICKUPS}),
     *  glowing and never despawning, replacing the previous one.
     *  Returns the pickup world position. */
    public static Vec3 spawnNext(ServerLevel level) { return spawnNext(level, 0); }
    public static Vec3 spawnNext(ServerLevel level, int room) {
        ItemEntity old = pickupEntity(level, room);
        if (old != null) old.discard();
        List<int[]> spots = HuntPlan.C4_PICKUPS;
        // NEXT only grows and floorMod wraps it onto the spot list; with 3 spots the counts
        // 0,1,2,3 pick spots 0,1,2,0.
        int[] t = spots.get(Math.floorMod(NEXT[room]++, spots.size()));
        Vec3 at = new Vec3(6144 + t[0] + 0.5, 9.8, t[1] + 0.5 + HuntRooms.dz(room));
        ItemEntity it = new ItemEntity(level, at.x, at.y, at.z,
            new ItemStack(HuntRegistry.C4_CHARGE.get()));
        // Without unlimited lifetime the item would despawn on the normal item timer and the room
        // could lose its last charge.
        it.setUnlimitedLifetime();
        it.setGlowingTag(true); // stands out so you see it
        it.setDeltaMovement(Vec3.ZERO); // starts at rest
        // Lets a player take the charge as soon as it lands, with no usual drop delay.
        it.setNoPickUpDelay();
        level.addFreshEntity(it);
        // The new id replaces the old one only after the entity is added, so pickupEntity tracks
        // just the latest pickup.
        PICKUP[room] = it.getUUID();
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.3F, 0.5F);
        return at;
    }

    static void arm(ServerPlayer p, BlockPos pos, ItemStack stack) {
        ServerLevel level = p.serverLevel();
        int i = wallIndex(pos), room = HuntGround.roomOf(pos);
        // Clicks on a non-wall block or a wall already blown do nothing and use no charge.
        if (i < 0 || isCaved(room, i)) return;
        if (isArmed(level, room, i)) {
            p.displayClientMessage(Component.translatable(
                "hunt.melmelix.c4_armed"), true); return;
        }
        BlockState s = level.getBlockState(pos);
        // Flag 18 is 2 + 16: clients are told of the change, but neighbours get no shape updates.
        level.setBlock(pos, s.setValue(C4WallBlock.ARMED, true), 18);
        // Creative players keep their charge.
        if (!p.isCreative()) stack.shrink(1);
        level.playSound(null, pos, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 1, 1.3F);
        level.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 1, 1.8F);
        p.displayClientMessage(Component.translatable(
            "hunt.melmelix.c4_placed"), true);
        HuntGround.noise(Vec3.atCenterOf(pos), 0.25f);
        armed.accept(p);
    }

    /** True when {@code at} is inside this charge's blast zone in front of its wall. */
    static boolean inFront(int i, Vec3 at) { return inFront(HuntGround.roomOf(at), i, at); }
    static boolean inFront(int room, int i, Vec3 at) {
        int[] w = HuntPlan.C4_WALLS.get(i);
        int fc = w[3];
        // Offsets are taken from the wall block's centre; x adds the fixed 6144 world offset and z
        // adds the room's offset.
        double rx = at.x - (6144 + w[0] + 0.5);
        double rz = at.z - (w[2] + 0.5 + HuntRooms.dz(room));
        // along is the distance out from the wall in its facing; across is the sideways distance,
        // and its absolute value makes both sides count.
        double along = rx * KolkataCodes.dx(fc) + rz * KolkataCodes.dz(fc);
        double across = Math.abs(rx * KolkataCodes.dz(fc) - rz * KolkataCodes.dx(fc));
        // The lower bound of 0.30 leaves out points right at or behind the wall face; the height
        // must lie within 2 of y 9.
        return along > 0.30 && along < FRONT && across < SIDE && Math.abs(at.y - 9.0) < 2.0;
    }

    /** The charge fires. One call = one charge. */
    public static void detonate(ServerLevel level, int i, Entity beast) { detonate(level, 0, i, beast); }
    public static void detonate(ServerLevel level, int room, int i, Entity beast) {
        BlockPos pos = wall(room, i);
        int[] w = HuntPlan.C4_WALLS.get(i); int fc = w[3];
        Vec3 c = Vec3.atCenterOf(pos);
        Vec3 dir = new Vec3(KolkataCodes.dx(fc), 0, KolkataCodes.dz(fc));

        // 1) the wall is removed and its blocks thrown as debris
        HuntGround.CAVED[room] |= (1 << i);
        List<Object[]> gone = HuntGround.apply(level, room, HuntPlan.c4Box(i), true);
        HuntGround.debris(level, gone, dir, 0.75, 22);

        // 2) the fire-burst & smoke: flash, cloud, soot
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, c.x + dir.x, c.y, c.z + dir.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.EXPLOSION, c.x + dir.x * 1.5, c.y, c.z + dir.z * 1.5, 8, 1.2, 1.0, 1.2, 0);
        level.sendParticles(ParticleTypes.FLASH, c.x + dir.x, c.y, c.z + dir.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, c.x + dir.x * 2, c.y, c.z + dir.z * 2, 40, 1.6, 1.2, 1.6, 0.05);
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, c.x + dir.x * 2, c.y, c.z + dir.z * 2, 20, 1.6, 0.6, 1.6, 0.02);
        level.playSound(null, pos, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 4, 0.6F);
        level.playSound(null, pos, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 4, 0.8F);
        level.playSound(null, pos, SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 2, 0.4F);

        // 3) nearby players: screen shake, flash, and a shove with some damage up close
        for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, new AABB(pos).inflate(22))) {
            double d = p.position().distanceTo(c);
            // Shake fades with distance but never drops below 0.2; at d 9 the strength is 1.2 -
            // 0.5 = 0.7.
            ScreenFx.shake(p, 20, (float) Math.max(0.2, 1.2 - d / 18));
            if (d < 9) ScreenFx.flash(p, 0xFFE0B0, 6);
            if (d < 5 && !p.isSpectator()) {
                Vec3 away = p.position().subtract(c); away = new Vec3(away.x, 0, away.z);
                // A player standing right on the centre has no horizontal direction, so they are
                // pushed along the wall's facing instead.
                away = away.lengthSqr() < 0.001 ? dir : away.normalize();
                p.setDeltaMovement(away.x * 1.2, 0.55, away.z * 1.2);
                // Marks the velocity to be sent to the client; otherwise the server-side shove
                // would not move the player.
                p.hurtMarked = true;
                // Damage is at most 4 and always leaves at least 1 health; at 3 health the hit is
                // 2, and at 1 health there is no hit.
                float hurt = Math.min(4f, p.getHealth() - 1f);
                if (hurt > 0) p.hurt(level.damageSources().explosion(null, null), hurt);
            }
        }
        HuntGround.noise(c, 1.0f);

        // 4) the consequence
        if (beast != null) blast.accept(beast);
    }

    static void tick(ServerLevel level) {
        clock++;
        for (int room = 0; room < HuntGround.rooms(); room++) tick(level, room);
    }

    private static long clock;

    private static void tick(ServerLevel level, int room) {
        // the waiting pickup sparkles until it is taken
        ItemEntity it = pickupEntity(level, room);
        // Sparkles go out on every tenth server tick, counted by the shared clock.
        if (it != null && clock % 10 == 0) level.sendParticles(ParticleTypes.END_ROD,
            it.getX(), it.getY() + 0.5, it.getZ(), 1, 0.15, 0.2, 0.15, 0.005);
        // a beast standing in front of an armed charge sets it off
        for (int i = 0; i < walls(); i++) {
            if (isCaved(room, i) || !isArmed(level, room, i)) continue;
            Vec3 c = front(room, i);
            for (Entity b : HuntGround.beasts(level, new AABB(c, c).inflate(FRONT + 1, 3, FRONT + 1)))
                if (inFront(room, i, b.position())) { detonate(level, room, i, b); break; }
        }
    }

    /** Removes all charges from the room (pickup, loose items, player
     *  inventories) and restores every charge wall. */
    public static void reset(ServerLevel level) { reset(level, 0); }
    public static void reset(ServerLevel level, int room) {
        ItemEntity it = pickupEntity(level, room);
        if (it != null) it.discard();
        // Cleared even when the entity is gone, so a stale id is not kept.
        PICKUP[room] = null;
        for (ItemEntity x : loose(level, room)) x.discard();
        for (ServerPlayer p : level.players()) {
            if (HuntGround.roomOf(p) != room) continue;
            var inv = p.getInventory();
            for (int i = 0; i < inv.getContainerSize(); i++)
                if (inv.getItem(i).getItem() instanceof C4ChargeItem)
                    inv.setItem(i, ItemStack.EMPTY);
        }
        // The cave bits are cleared before the walls are rebuilt, and every wall is rebuilt, blown
        // or not.
        HuntGround.CAVED[room] = 0;
        for (int i = 0; i < walls(); i++)
            HuntGround.apply(level, room, HuntPlan.c4Box(i), true);
    }

    /** Server stopped: drops all static state. */
    static void clear() { Arrays.fill(PICKUP, null); Arrays.fill(NEXT, 0); clock = 0; blast = e -> {}; armed = p -> {}; }
}
