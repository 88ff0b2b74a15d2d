package com.melmelix.kolkata.hunt;

import com.melmelix.kolkata.plan.HuntPlan;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** The hunt ground's breakable obstacles: lookup by id or name, smashing them with sound, smoke and debris, and
 *  rebuilding them. Which obstacles are down is kept per room as a bit mask in {@link HuntGround#SMASHED}. */
public final class Obstacles {
    private Obstacles() {}

    public record Obstacle(int id, String name, AABB box, Vec3 at) {}

    /** Every obstacle, in the plan's order. */
    public static List<Obstacle> all() {
        List<Obstacle> out = new ArrayList<>();
        // Ids run from 0 to one less than the plan's obstacle count, so every id in the list is
        // valid for get and smash.
        for (int i = 0; i < HuntPlan.OBSTACLES.length; i++) out.add(get(i));
        return out;
    }

    /** The chase obstacles, ids 1 to 12. */
    public static List<Obstacle> chase() {
        List<Obstacle> out = new ArrayList<>();
        // Ids 1 to 12 are fixed here, so the plan must have at least 13 obstacles or get throws.
        for (int i = 1; i <= 12; i++) out.add(get(i));
        return out;
    }

    /**
     * Room 0 is the one the room-less overloads all act on.
     */
    public static Obstacle get(int id) { return get(0, id); }

    public static Obstacle get(int room, int id) {
        // No range check here: an id or room outside the plan's arrays throws rather than
        // returning null.
        return new Obstacle(id, HuntPlan.OBSTACLE_NAMES[id],
                HuntGround.box(room, HuntPlan.OBSTACLES[id]), HuntGround.w(room, HuntPlan.OBSTACLE_AT[id]));
    }

    /** The id of the obstacle with this name, or -1 when there is none. */
    public static int id(String name) {
        // Exact, case-sensitive match; the first matching index wins when names repeat.
        for (int i = 0; i < HuntPlan.OBSTACLE_NAMES.length; i++) if (HuntPlan.OBSTACLE_NAMES[i].equals(name)) return i;
        return -1;
    }

    public static boolean isSmashed(int id) { return isSmashed(0, id); }

    /**
     * Bit id of the room's long mask, so ids must stay below 64 to get their own bit.
     */
    public static boolean isSmashed(int room, int id) { return ((HuntGround.SMASHED[room] >> id) & 1L) != 0; }

    /** Smash an obstacle by name. False when the name is unknown or it is already smashed. */
    public static boolean smash(ServerLevel level, String name) { return smash(level, 0, name); }

    public static boolean smash(ServerLevel level, int room, String name) {
        int id = id(name);
        // The id check runs first, so an unknown name never reaches the smash path.
        return id >= 0 && smash(level, room, id, null);
    }

    public static boolean smash(ServerLevel level, int id) {
        return smash(level, id, (Vec3) null);
    }

    /** Smash an obstacle, scattering the debris along {@code heading} flattened to the horizontal (null uses the
     *  direction from the obstacle's anchor point to its box centre). False when the id or room is out of range or
     *  the obstacle is already smashed. */
    public static boolean smash(ServerLevel level, int id, Vec3 heading) {
        return smash(level, 0, id, heading);
    }

    public static boolean smash(ServerLevel level, int room, int id, Vec3 heading) {
        if (id < 0 || id >= HuntPlan.OBSTACLES.length) return false;
        // The bit is set before any blocks change, so a second call made while this one is still
        // running is refused.
        if (room < 0 || room >= HuntGround.SMASHED.length || isSmashed(room, id)) return false;
        HuntGround.SMASHED[room] |= 1L << id;

        Obstacle o = get(room, id);
        Vec3 mid = o.box().getCenter();
        Vec3 dir = heading != null ? heading : mid.subtract(o.at());
        // Vertical part dropped so debris fans out sideways; a zero or straight-down heading falls
        // back to +x below.
        dir = new Vec3(dir.x, 0, dir.z);
        // Under a length of 0.01 normalizing would be unstable, so +x is used instead.
        dir = dir.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : dir.normalize();

        List<Object[]> gone = HuntGround.apply(level, room, HuntPlan.OBSTACLES[id], true);
        // Walls get heavier debris and more of it: speed 0.9 and 30 pieces against 0.6 and 14.
        boolean wall = id == 0 || id == 13 || id == 14 || id == 15;
        HuntGround.debris(level, gone, dir, wall ? 0.9 : 0.6, wall ? 30 : 14);

        // The impact: glass shatters, metal rings, walls and everything else crash — and everything kicks up smoke.
        boolean glass = id == 3 || id == 11;
        // Ids 13 and 15 are both wall and metal, so they play the metal and the crash sounds
        // together.
        boolean metal = id == 2 || id == 7 || id == 8 || id == 9 || id == 13 || id == 6 || id == 15;
        BlockPos at = BlockPos.containing(mid);
        if (glass) {
            level.playSound(null, at, SoundEvents.GLASS_BREAK, SoundSource.BLOCKS, 2.5f, 0.7f);
            level.playSound(null, at, SoundEvents.GLASS_BREAK, SoundSource.BLOCKS, 2.5f, 0.5f);
        }
        if (metal) {
            level.playSound(null, at, SoundEvents.ZOMBIE_ATTACK_IRON_DOOR, SoundSource.BLOCKS, 2.5f, 0.55f);
            level.playSound(null, at, SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 1.6f, 0.45f);
        }
        // Any obstacle that is neither glass nor metal still gets an impact sound.
        if (wall || (!glass && !metal)) {
            level.playSound(null, at, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, wall ? 3f : 1.6f, wall ? 0.55f : 0.75f);
            level.playSound(null, at, SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR, SoundSource.BLOCKS, 2f, 0.6f);
        }
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, mid.x, mid.y, mid.z, wall ? 30 : 12,
                o.box().getXsize() * 0.3, o.box().getYsize() * 0.3, o.box().getZsize() * 0.3, 0.02);
        level.sendParticles(ParticleTypes.POOF, mid.x, mid.y, mid.z, wall ? 40 : 16,
                o.box().getXsize() * 0.3, o.box().getYsize() * 0.3, o.box().getZsize() * 0.3, 0.08);
        HuntGround.noise(mid, 1f);
        return true;
    }

    /** Rebuild an obstacle and mark it standing again. */
    public static void reset(ServerLevel level, int id) { reset(level, 0, id); }

    public static void reset(ServerLevel level, int room, int id) {
        // Unlike smash, nothing is range-checked here, and rebuilding a standing obstacle just
        // reapplies its blocks.
        HuntGround.SMASHED[room] &= ~(1L << id);
        HuntGround.apply(level, room, HuntPlan.OBSTACLES[id], true);
    }

    /** Reset the chase, including obstacle 0. */
    public static void resetChase(ServerLevel level) {
        HuntGround.resetChase(level);
        // Obstacle 0 is rebuilt after HuntGround.resetChase.
        reset(level, 0);
    }
}
