package com.melmelix.client;

import java.lang.reflect.Method;

/**
 * Shader pack compatibility (Iris and its ports). Whether a shader pack is in use and whether
 * the current pass is its shadow pass, so glow and effect geometry can switch to emissive types
 * or be skipped.
 *
 * <p>The pack loader's API is reached reflectively, so there is no compile-time or loading link;
 * if it is absent or does not answer as expected, no pack is ever reported.
 */
public final class ShaderCompat {

    /** 0 = untried, 1 = ready, -1 = permanently unavailable (no loader or its API changed). */
    private static int state;
    private static Object api;
    private static Method inUse;
    private static Method shadow;

    private ShaderCompat() {}

    private static boolean ready() {
        if (state == 0) {
            try {
                Class<?> c = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                api = c.getMethod("getInstance").invoke(null);
                inUse = c.getMethod("isShaderPackInUse");
                shadow = c.getMethod("isRenderingShadowPass");
                state = 1;
            } catch (Throwable t) {
                state = -1;
            }
        }
        return state > 0;
    }

    private static boolean ask(Method m) {
        if (!ready()) return false;
        try {
            return (Boolean) m.invoke(api);
        } catch (Throwable t) {
            // The API misbehaved once: it stays off for the rest of the session.
            state = -1;
            return false;
        }
    }

    /** Whether a shader pack is loaded and rendering. */
    public static boolean shaderPackOn() {
        return ask(inUse);
    }

    /** Whether the pack is rendering its shadow map right now; never without a pack. */
    public static boolean shadowPass() {
        return shaderPackOn() && ask(shadow);
    }

    /**
     * Whether a level may be handed a night copy of its dimension type (for packs that light the
     * sky by the time of day): only while a shader pack is on.
     */
    public static boolean dimensionCopyOk() {
        return shaderPackOn();
    }
}
