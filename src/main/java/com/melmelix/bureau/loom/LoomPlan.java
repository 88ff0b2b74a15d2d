package com.melmelix.bureau.loom;

import com.melmelix.MelmeLixMod;
import com.melmelix.bureau.BureauCodes;
import com.melmelix.bureau.BureauHooks;
import com.melmelix.bureau.BureauLayout;
import com.melmelix.bureau.BureauPalette;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Bureau Loom: its sounds, registration, the block lookup for its build
 * and the position tests around it.
 */
public final class LoomPlan {
    private LoomPlan() {}

    /**
     * All Loom sounds live in the mod namespace and become real only after register() attaches
     * this to the mod bus.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");

    private static DeferredHolder<SoundEvent, SoundEvent> sound(String path) {
        // Variable-range events scale their reach with playback volume, unlike FLARE below.
        return SOUNDS.register(path, () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id(path)));
    }

    public static final DeferredHolder<SoundEvent, SoundEvent> CHOIR = sound("bureau.loom_choir");
    public static final DeferredHolder<SoundEvent, SoundEvent> HUM = sound("bureau.loom_hum");
    /** Fixed-range event, audible out to 900 blocks. */
    public static final DeferredHolder<SoundEvent, SoundEvent> FLARE =
            SOUNDS.register("bureau.loom_flare",
                    () -> SoundEvent.createFixedRangeEvent(MelmeLixMod.id("bureau.loom_flare"), 900.0f));
    public static final DeferredHolder<SoundEvent, SoundEvent> DOOR_OPEN = sound("bureau.loom_door_open");
    public static final DeferredHolder<SoundEvent, SoundEvent> DOOR_SHUT = sound("bureau.loom_door_shut");
    public static final DeferredHolder<SoundEvent, SoundEvent> ATOMIZE = sound("bureau.loom_atomize");
    public static final DeferredHolder<SoundEvent, SoundEvent> WARN = sound("bureau.loom_warn");

    public static void register(IEventBus modBus) {
        // Must run during mod construction; the holders above cannot be resolved before the
        // registry fires.
        SOUNDS.register(modBus);
        modBus.addListener(LoomAtomize::payloads);
        // Hands the block lookup to the shared hooks so other Bureau code can place the Loom
        // without depending on this package.
        BureauHooks.setLoom(LoomPlan::at);
    }

    /** The block of the Loom's build at (x,y,z), or null where it has none. */
    public static BlockState at(int x, int y, int z) {
        int code = LoomShape.code(x, y, z);
        // Null tells callers to leave the position untouched rather than place air.
        return code == BureauCodes.NONE ? null : BureauPalette.state(code);
    }

    /** Whether the Loom's build touches the given chunk. */
    public static boolean touches(int chunkX, int chunkZ) {
        return LoomShape.touches(chunkX, chunkZ);
    }

    /** Within 11 blocks horizontally of the platform's centre and near y=41. */
    public static boolean onPlatform(Entity e) {
        double dx = e.getX() - 0.5;
        // The platform centre sits at x=0.5 and PLAT_Z+0.5, the middle of its centre block.
        double dz = e.getZ() - (LoomShape.PLAT_Z + 0.5);
        // 121 is 11 squared, comparing squared distances to avoid a square root; y must lie within
        // 4 blocks of 41.
        return dx * dx + dz * dz <= 121.0 && Math.abs(e.getY() - 41.0) < 4.0;
    }

    /** On the gangway between the platform and the start of the Loom. */
    public static boolean onGangway(Entity e) {
        // A 7-block-wide strip about x=0.5, running from just past the platform's 10-block reach
        // to one block beyond START_Z.
        return Math.abs(e.getX() - 0.5) <= 3.5
                && e.getZ() <= LoomShape.START_Z + 1 && e.getZ() > LoomShape.PLAT_Z + 10
                && Math.abs(e.getY() - 41.0) < 3.0;
    }

    /** Distance from a point to the Loom. */
    public static double distanceToLoom(double x, double y, double z) {
        return LoomSpace.distanceToLoom(x, y, z);
    }

    /** The Loom's region box. */
    public static BureauLayout.Box region() {
        return BureauLayout.LOOM_REGION;
    }
}
