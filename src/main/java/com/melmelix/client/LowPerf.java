package com.melmelix.client;

import com.melmelix.ClientConfig;
import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;

/**
 * Live view of the Low Performance Mode client setting. {@link #sync()} copies the
 * config value into a volatile field that render code can read cheaply; when the
 * value changes, the world renderer is rebuilt and registered listeners run on the
 * render thread.
 */
public final class LowPerf {
    private static volatile boolean on;

    private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();

    private LowPerf() {
    }

    /** Whether Low Performance Mode is currently in effect. Cheap; call anywhere. */
    public static boolean on() {
        return on;
    }

    /**
     * Run when Low Performance Mode changes, on the render thread, right after
     * the world has been rebuilt.
     */
    public static void onChange(Runnable listener) {
        LISTENERS.add(listener);
    }

    /**
     * The particle budget a call site should actually spawn with: a quarter of the
     * authored count (rounded up) under the setting, at least one particle, and
     * zero stays zero.
     */
    public static int particles(int n) {
        // For n > 0 this gives ceil(n / 4) under the setting, e.g. 1 → 1, 5 → 2, 8 → 2; zero and
        // negative counts pass through unchanged.
        return on && n > 0 ? Math.max(1, (n + 3) / 4) : n;
    }

    /** Pulls the latest saved value then rebuilds the world iff it changed. */
    static void sync() {
        boolean now;

        try {
            // Before the config loads the current value is kept and no rebuild happens.
            if (!ClientConfig.SPEC.isLoaded()) {
                return;
            }

            now = ClientConfig.LOW_PERFORMANCE_MODE.get();
        } catch (RuntimeException e) {
            // Config not readable right now; keep the current value.
            return;
        }

        // Only an actual change triggers a rebuild, so calling sync often is cheap.
        if (now == on) {
            return;
        }

        // Set before scheduling, so render code sees the new value even before the rebuild runs.
        on = now;

        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return;
        }

        // Rebuild on the render thread.
        mc.execute(LowPerf::changed);
    }

    private static void changed() {
        Minecraft mc = Minecraft.getInstance();
        // Without a loaded level there is nothing to recompile; listeners still run.
        if (mc.level != null && mc.levelRenderer != null) {
            // Discard and recompile every section.
            mc.levelRenderer.allChanged();
        }

        for (Runnable listener : LISTENERS) {
            try {
                listener.run();
            } catch (RuntimeException e) {
                LogUtils.getLogger().warn("Low Performance Mode listener failed", e);
            }
        }
    }
}
