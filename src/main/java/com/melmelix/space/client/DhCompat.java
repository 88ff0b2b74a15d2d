package com.melmelix.space.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.space.SpaceSystem;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Distant Horizons compatibility. Pauses DH's LOD rendering and distant world generation while the
 * client is in a void level, and restores them when it leaves.
 *
 * <p>DH's API is reached reflectively, so there is no compile-time or loading link, and the whole
 * thing turns itself off if DH is absent or its API doesn't answer as expected. A tick where the
 * wanted state already matches what was applied is a single compare.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class DhCompat {

    private static final Logger LOG = LoggerFactory.getLogger("MelmeLix/DH");

    /** 0 = untried, 1 = ready, -1 = permanently unavailable (DH absent or its API changed). */
    private static int state;
    private static Class<?> delayed;
    /** The state we've actually written to DH's config, so a no-op tick is a single compare. */
    private static boolean applied;
    /** Ticks to wait before DH's config object is retried (it can be null before it is ready). */
    private static int retry;

    private DhCompat() {}

    /**
     * Whether {@code dimension} is one we want Distant Horizons off in: the space dimension, the
     * stations level and the ships level.
     */
    public static boolean voidLevel(ResourceKey<Level> dimension) {
        return dimension.equals(SpaceSystem.SPACE)
                || dimension.location().equals(MelmeLixMod.id("stations"))
                || dimension.location().equals(MelmeLixMod.id("ships"));
    }

    /** Idle-until-it-matters: DH is read and written only on a tick where the wanted state changed. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Once DH is found absent or its API misbehaves, the class stays off for the rest of the
        // session; nothing resets state to 0.
        if (state < 0) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // No level (menus, loading) counts as not void, so leaving a world clears any override
        // that was applied.
        boolean want = mc.level != null && voidLevel(mc.level.dimension());
        // Checked before the retry countdown, so the countdown only runs down while a change is
        // still pending.
        if (want == applied) {
            return;
        }
        // Retries are spaced out, here 20 ticks (about a second at 20 ticks per second), so a null
        // config is not polled every frame.
        if (retry > 0) {
            retry--;
            return;
        }
        if (state == 0) {
            try {
                // Initialising the class here surfaces a broken DH install as LinkageError, which
                // marks the compat off instead of throwing later.
                delayed =
                        Class.forName(
                                "com.seibel.distanthorizons.api.DhApi$Delayed",
                                true,
                                DhCompat.class.getClassLoader());
                state = 1;
            } catch (ClassNotFoundException | LinkageError e) {
                state = -1;
                return;
            }
        }
        try {
            // Looked up afresh on every change rather than cached, because configs can be null at
            // first and filled in later.
            Field configs = delayed.getField("configs");
            Object cfg = configs.get(null);
            if (cfg == null) {
                retry = 20; // DH's config isn't available yet; try again later
                return;
            }
            Object graphics = call(cfg, "graphics");
            Object generator = call(cfg, "worldGenerator");
            // Force off when entering a void world; clear the override on exit so the player's own
            // setting comes back.
            set(call(graphics, "renderingEnabled"), want ? Boolean.FALSE : null);
            set(call(generator, "enableDistantWorldGeneration"), want ? Boolean.FALSE : null);
            // Recorded only after both entries were written; if either write throws, state goes to
            // -1 and no further attempt is made.
            applied = want;
            LOG.info(
                    "Distant Horizons LODs {} for {}",
                    want ? "paused" : "restored",
                    mc.level == null ? "-" : mc.level.dimension().location());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Any reflective failure disables the compat for good, so a changed DH API logs one
            // warning rather than one per tick.
            state = -1;
            LOG.warn("Distant Horizons found but its API didn't answer as expected; LOD compat off ({})",
                    e.toString());
        }
    }

    /** {@code obj.method()} for a no-argument method found by {@link #method}. */
    private static Object call(Object obj, String method) throws ReflectiveOperationException {
        // Resolves against the runtime class of obj, so a null result from an earlier call shows
        // up here as a RuntimeException.
        return method(obj.getClass(), method, 0).invoke(obj);
    }

    /** {@code entry.setValue(v)} or, for {@code null}, {@code entry.clearValue()}. */
    private static void set(Object entry, Boolean value) throws ReflectiveOperationException {
        if (value == null) {
            try {
                // Clearing, rather than writing true, lets the player's own DH setting come back.
                method(entry.getClass(), "clearValue", 0).invoke(entry);
                return;
            } catch (NoSuchMethodException ignored) {
                // no clearValue: fall back to setValue(null)
            }
        }
        method(entry.getClass(), "setValue", 1).invoke(entry, value);
    }

    /**
     * Resolves a method on the direct interfaces of {@code type} first, then its public methods,
     * then its superclasses.
     */
    private static Method method(Class<?> type, String name, int params) throws NoSuchMethodException {
        for (Class<?> itf : type.getInterfaces()) {
            // Interface methods come first: reflecting on a public interface method works even
            // when the implementing class is not public.
            for (Method m : itf.getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == params) {
                    return m;
                }
            }
        }
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == params) {
                // Methods found on the class itself may belong to a non-public type, so access is
                // forced before they are returned.
                m.setAccessible(true);
                return m;
            }
        }
        if (type.getSuperclass() != null) {
            return method(type.getSuperclass(), name, params);
        }
        // Reached only after the superclass chain runs out, so the message names the topmost class
        // searched.
        throw new NoSuchMethodException(type.getName() + "." + name);
    }
}
