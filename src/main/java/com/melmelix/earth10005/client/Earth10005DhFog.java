/*
 * Each client tick checks whether the client has entered or left Earth-10005, and acts only when
 * that changes: on entry it writes fog overrides into Distant Horizons' settings by reflection,
 * and on exit it clears them. The Distant Horizons API class is loaded on the first change. If
 * that class is missing, or any reflective step throws, state becomes -1 and the handler does
 * nothing more for the session. Each config value that set writes is recorded in SET, so the exit
 * and failure paths clear only those.
 */
package com.melmelix.earth10005.client;

import com.melmelix.earth10005.Earth10005;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Distant Horizons compatibility — makes LOD terrain match the haze
 * drawn by {@link Earth10005Haze}.
 *
 * <p>While the client is in Earth-10005, the Distant Horizons fog settings are
 * changed through its public API by reflection: vanilla fog on, DH fog on,
 * default fog colour, and DH's far-fog ending near a fixed block distance.
 * Every changed value is tracked and cleared when the client leaves this
 * dimension.</p>
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class Earth10005DhFog {
    private static final Logger LOG = LoggerFactory.getLogger("MelmeLix/DH");
    private static final String ENUMS = "com.seibel.distanthorizons.api.enums.rendering.";
    /**
     * Turned into a fraction of the Distant Horizons render distance: at 64 chunks this is 110 /
     * (64 * 16) ≈ 0.107.
     */
    private static final double FAR_FOG_END_BLOCKS = 110.0;

    /** 0 = uninitialized, 1 = ready, -1 = unavailable. */
    private static int state;
    private static Class<?> delayed;
    private static boolean applied;
    private static int retry;
    /**
     * Config value objects written by set, in write order; they are cleared in that same order.
     */
    private static final List<Object> SET = new ArrayList<>();

    private Earth10005DhFog() {}

    @SubscribeEvent
    public static void onClientTick(final ClientTickEvent.Post event) {
        // Once marked unavailable, the tick does nothing more for the rest of the session.
        if (state < 0) return;

        final Minecraft mc = Minecraft.getInstance();
        final boolean want = mc.level != null
                && Earth10005.isLevel(mc.level);
        // Acts only on a change: applied tells whether the overrides are currently in force.
        if (want == applied) return;
        // Counts down the ticks to wait after the config service was not ready.
        if (retry > 0) {
            retry--;
            return;
        }

        if (state == 0) {
            try {
                // Passing initialize=true runs the class's static setup now. LinkageError is also
                // caught, so a broken or mismatched jar counts as absent.
                delayed = Class.forName("com.seibel.distanthorizons.api.DhApi$Delayed", true,
                        Earth10005DhFog.class.getClassLoader());
                state = 1;
            } catch (final ClassNotFoundException | LinkageError absent) {
                state = -1;
                return;
            }
        }

        try {
            if (!want) {
                for (final Object value : SET) clear(value);
                SET.clear();
                applied = false;
                LOG.info("Distant Horizons fog: player settings restored (left Earth-10005)");
                return;
            }

            // A static field, so it is read with a null receiver.
            final Object configs = delayed.getField("configs").get(null);
            if (configs == null) {
                retry = 20; // config service not ready yet; do not mark permanent failure
                return;
            }
            final Object fog = call(call(configs, "graphics"), "fog");
            // If enableVanillaFog is missing or its setter returns false, the inverted
            // disableVanillaFog setting is set to false, which has the same effect.
            if (!set(fog, "enableVanillaFog", Boolean.TRUE))
                set(fog, "disableVanillaFog", Boolean.FALSE);
            // drawMode is only tried when enableDhFog cannot be set.
            if (!set(fog, "enableDhFog", Boolean.TRUE))
                set(fog, "drawMode", constant("EDhApiFogDrawMode", "FOG_ENABLED"));
            set(fog, "color", constant("EDhApiFogColorMode", "USE_DEFAULT_FOG_COLOR"));

            // Far fog starts at once and is fully thick at FAR_FOG_END_BLOCKS.
            // Values are normalized to the selected DH render distance; missing
            // fields are tolerated.
            final Object far = tryCall(fog, "farFog");
            if (far != null) {
                // Used when the render distance cannot be read or is not positive.
                double end = 0.1;
                final Object chunks = tryCall(tryCall(call(configs, "graphics"), "chunkRenderDistance"), "getValue");
                // The result is clamped to [0.005, 1]: at 4 chunks, 110 / 64 ≈ 1.72 becomes 1.0.
                if (chunks instanceof Number num && num.doubleValue() > 0.0)
                    end = FAR_FOG_END_BLOCKS / (num.doubleValue() * 16.0);
                set(far, "farFogStartDistance", 0.0);
                set(far, "farFogEndDistance", Math.max(0.005, Math.min(1.0, end)));
                set(far, "farFogMinThickness", 0.0);
                set(far, "farFogMaxThickness", 1.0);
                set(far, "farFogFalloff", constant("EDhApiFogFalloff", "LINEAR"));
            }
            // Set even if some set calls returned false; only exceptions abort the apply.
            applied = true;
            LOG.info("Distant Horizons fog: Earth-10005 dust applied ({} values)", SET.size());
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError e) {
            // On failure every value written so far is cleared, and each clear's own error is
            // swallowed so one bad value cannot stop the rest.
            state = -1;
            for (final Object value : SET) {
                try { clear(value); }
                catch (final ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
            }
            SET.clear();
            applied = false;
            LOG.warn("Distant Horizons found but its fog API didn't answer as expected; Earth-10005 fog compat off ({})",
                    e.toString());
        }
    }

    /**
     * Returns false when the group or value is null (for example, a missing enum constant), when
     * the setting is absent, or when setValue returns Boolean false. A non-boolean result counts
     * as success. The value is recorded once setValue has been invoked, even if it returned false.
     */
    private static boolean set(final Object group, final String name, final Object requested) {
        if (group == null || requested == null) return false;
        try {
            final Object value = call(group, name);
            final Object coerced = coerce(value, requested);
            final Object result = method(value.getClass(), "setValue", 1).invoke(value, coerced);
            SET.add(value);
            return !(result instanceof Boolean ok) || ok;
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError absent) {
            return false;
        }
    }

    /**
     * Converts a number to the boxed type of the setting's current or default value, falling back
     * to Float: a requested 0.0 against an Integer setting becomes 0.
     */
    private static Object coerce(final Object value, final Object requested) {
        if (!(requested instanceof Number number)) return requested;
        Object current = tryCall(value, "getValue");
        if (current == null) current = tryCall(value, "getDefaultValue");
        if (current instanceof Double) return number.doubleValue();
        if (current instanceof Integer) return number.intValue();
        if (current instanceof Long) return number.longValue();
        return number.floatValue();
    }

    /**
     * Prefers clearValue; if it is absent, setValue(null) is used instead.
     */
    private static void clear(final Object value) throws ReflectiveOperationException {
        try {
            method(value.getClass(), "clearValue", 0).invoke(value);
        } catch (final NoSuchMethodException absent) {
            method(value.getClass(), "setValue", 1).invoke(value, (Object) null);
        }
    }

    /**
     * Returns null when the enum class or constant is missing, so the set call that uses it is
     * skipped.
     */
    private static Object constant(final String enumName, final String constant) {
        try {
            @SuppressWarnings({ "rawtypes", "unchecked" })
            final Enum value = Enum.valueOf((Class<Enum>) Class.forName(ENUMS + enumName, true,
                    Earth10005DhFog.class.getClassLoader()), constant);
            return value;
        } catch (final ClassNotFoundException | IllegalArgumentException | LinkageError absent) {
            return null;
        }
    }

    private static Object call(final Object value, final String name)
            throws ReflectiveOperationException {
        return method(value.getClass(), name, 0).invoke(value);
    }

    /**
     * Passes null through and turns any failure into null, so chained lookups can end early.
     */
    private static Object tryCall(final Object value, final String name) {
        if (value == null) return null;
        try { return call(value, name); }
        catch (final ReflectiveOperationException | RuntimeException | LinkageError absent) { return null; }
    }

    /** Prefer DH's public API interfaces over same-named private impl methods. */
    private static Method method(final Class<?> type, final String name, final int params)
            throws NoSuchMethodException {
        // Methods from directly implemented interfaces are returned first, and without
        // setAccessible.
        for (final Class<?> iface : type.getInterfaces()) {
            for (final Method candidate : iface.getMethods()) {
                if (candidate.getName().equals(name) && candidate.getParameterCount() == params) {
                    return candidate;
                }
            }
        }
        for (final Method candidate : type.getMethods()) {
            if (candidate.getName().equals(name) && candidate.getParameterCount() == params) {
                // Public methods of the implementing class are made accessible before use.
                candidate.setAccessible(true);
                return candidate;
            }
        }
        // Moves up to the superclass, so interfaces declared there are searched before that
        // class's own methods.
        if (type.getSuperclass() != null) return method(type.getSuperclass(), name, params);
        throw new NoSuchMethodException(type.getName() + "." + name);
    }
}
