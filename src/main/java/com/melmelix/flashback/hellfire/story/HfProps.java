package com.melmelix.flashback.hellfire.story;

import com.melmelix.flashback.hellfire.HellfireRegistry;
import com.melmelix.flashback.hellfire.StuntCopterEntity;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Places the Hellfire story's vehicle props - the semis and the attack
 * helicopter - and drives their moving parts.
 *
 * <p>The props are reached by class name and reflection, so the story still
 * runs when a prop is not in the build: a missing semi is left out, and a
 * missing attack helicopter is replaced by the stunt copter.</p>
 */
public final class HfProps {

    private HfProps() {
    }

    /**
     * Each lookup runs at most once: the flag is set before the search, so a missing prop is not
     * searched for again on later calls.
     */
    private static final Logger LOG = LogUtils.getLogger();

    private static final String PKG = "com.melmelix.flashback.hellfire.";

    private static Method semiSpawn;
    private static Method copterSpawn;
    private static boolean semiLooked;
    private static boolean copterLooked;

    /**
     * Returns null when the class or method is absent or the class fails to link, so callers treat
     * "not in the build" and "failed to load" alike.
     */
    private static Method find(String cls, String name, Class<?>... args) {
        try { return Class.forName(cls).getMethod(name, args); }
        catch (ReflectiveOperationException | LinkageError e) { return null; }
    }

    /**
     * Places a semi through its static spawn method. Returns null when the prop is absent, the
     * call throws, or it returns something that is not an entity.
     */
    public static Entity semi(ServerLevel level, Vec3 at, float yaw, int paint, boolean trailer) {
        if (!semiLooked) {
            semiLooked = true;
            semiSpawn = find(PKG + "SemiTruckEntity", "spawn",
                    ServerLevel.class, Vec3.class, float.class, int.class, boolean.class);
            if (semiSpawn == null)
                LOG.info("Infinity Bound: Hellfire story: no semi truck prop yet (VX); the semis are left out");
        }
        if (semiSpawn == null) return null;
        try {
            // A null receiver because spawn is called as a static method.
            Object e = semiSpawn.invoke(null, level, at, yaw, paint, trailer);
            return e instanceof Entity en ? en : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOG.warn("Infinity Bound: couldn't place a semi truck", e);
            return null;
        }
    }

    /**
     * Place an attack helicopter, falling back to a stunt copter when the
     * attack helicopter prop is missing or fails to spawn.
     */
    public static Entity attackCopter(ServerLevel level, Vec3 at, float yaw) {
        // Any failure of the attack helicopter falls through to the stunt copter below: absent,
        // thrown, or a non-entity result. So this never returns null.
        if (!copterLooked) {
            copterLooked = true;
            copterSpawn = find(PKG + "AttackCopterEntity", "spawn",
                    ServerLevel.class, Vec3.class, float.class);
        }
        if (copterSpawn != null) {
            try {
                Object e = copterSpawn.invoke(null, level, at, yaw);
                if (e instanceof Entity en) return en;
            } catch (ReflectiveOperationException | RuntimeException e) {
                LOG.warn("Infinity Bound: couldn't place an attack helicopter", e);
            }
        }
        StuntCopterEntity c = new StuntCopterEntity(HellfireRegistry.STUNT_COPTER.get(), level);
        c.moveTo(at.x, at.y, at.z, yaw, 0f);
        level.addFreshEntity(c);
        return c;
    }

    /** Spin an entity's rotor, if it carries one. */
    public static void rotor(Entity e, float speed) {
        // The stunt copter is known here, so it is called directly rather than by name.
        if (e instanceof StuntCopterEntity c) { c.setRotor(speed); return; }
        // getMethod finds only public methods, so a non-public setRotor counts as missing and is
        // skipped silently.
        call(e, "setRotor", float.class, speed);
    }

    /** Mark a vehicle as crashed, if it supports that. */
    public static void crashed(Entity bike, boolean crashed) {
        call(bike, "setCrashed", boolean.class, crashed);
    }

    /** Switch a semi's lights. */
    public static void lights(Entity semi, boolean on) {
        call(semi, "setLights", boolean.class, on);
    }

    /**
     * Does nothing for a null entity or one with no such method. Other failures are only logged at
     * debug level, so a prop call never stops the story.
     */
    private static void call(Entity e, String name, Class<?> arg, Object value) {
        if (e == null) return;
        try {
            java.lang.reflect.Method m = e.getClass().getMethod(name, arg);
            m.invoke(e, value);
        } catch (NoSuchMethodException ignored) {
            // A vehicle with no such part simply has none.
        } catch (ReflectiveOperationException | RuntimeException ex) {
            LOG.debug("Infinity Bound: {} failed on {}", name, e, ex);
        }
    }
}
