package com.melmelix.rider.moves.kit2;

import com.melmelix.MelmeLixMod;
import com.melmelix.rider.chain.ChainVortexNet;
import com.melmelix.rider.moves.RiderMoves;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Kit 2 registration surface: the held item, the sounds, the effect ids,
 * the network payloads, the server config and the moves.
 */
public final class Kit2 {
    private Kit2() {}

    /** The one held item — the hellfire shotgun. */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");

    /**
     * Single item, fire resistant, that does not stack.
     */
    public static final DeferredItem<HellShotgunItem> HELLFIRE_SHOTGUN =
            ITEMS.register("hellfire_shotgun", () -> new HellShotgunItem(
                    new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant()));

    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");

    public static final DeferredHolder<SoundEvent, SoundEvent> BLAST  = sound("rider.kit.blast");
    public static final DeferredHolder<SoundEvent, SoundEvent> EXPLODE= sound("rider.kit.explode");
    public static final DeferredHolder<SoundEvent, SoundEvent> BREAK  = sound("rider.kit.break");
    public static final DeferredHolder<SoundEvent, SoundEvent> LOAD   = sound("rider.kit.load");
    public static final DeferredHolder<SoundEvent, SoundEvent> CLOSE  = sound("rider.kit.close");
    public static final DeferredHolder<SoundEvent, SoundEvent> MANIFEST = sound("rider.kit.manifest");
    public static final DeferredHolder<SoundEvent, SoundEvent> LEAP   = sound("rider.kit.leap");
    public static final DeferredHolder<SoundEvent, SoundEvent> SLAM   = sound("rider.kit.slam");
    public static final DeferredHolder<SoundEvent, SoundEvent> DASH   = sound("rider.kit.dash");
    public static final DeferredHolder<SoundEvent, SoundEvent> UPPERCUT = sound("rider.kit.uppercut");
    public static final DeferredHolder<SoundEvent, SoundEvent> CIRCLE_SLAM = sound("rider.kit.circle_slam");
    public static final DeferredHolder<SoundEvent, SoundEvent> CIRCLE_LOOP = sound("rider.kit.circle_loop");
    public static final DeferredHolder<SoundEvent, SoundEvent> CIRCLE_END  = sound("rider.kit.circle_end");

    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
        // Variable range: the volume passed at play time sets how far the sound carries.
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(
                MelmeLixMod.id(name)));
    }

    // === Kit 2 effect ids ==================================================================
    /** The circle wall — origin = cast point, param = (radius, height, remaining ticks);
     *  sent with scale 1 on cast and resent with scale 0 to refresh a standing wall. */
    public static final int FX_CIRCLE = 50;
    /** Ends a standing circle wall. */
    public static final int FX_CIRCLE_END = 51;

    /** The shotgun burst. */
    public static final int FX_GUN_BURST = 52;

    /** The uppercut column. */
    public static final int FX_UPPERCUT = 53;

    /** The breaker shockwave — origin = slam point, param = (radius, ring ticks, 3.6). */
    public static final int FX_BREAKER_WAVE = 54;

    /** Status id set on targets held by the circle. */
    public static final int STATUS_CAPTIVE = 50;

    /**
     * Mod-bus wiring: the registers, the network payloads and the Kit 2 server config.
     */
    public static void register(IEventBus modBus,
                                ModContainer container) {
        ITEMS.register(modBus);
        SOUNDS.register(modBus);
        // Both payload sets are registered from here, the chain vortex ones included.
        modBus.addListener(Kit2Net::payloads);
        modBus.addListener(ChainVortexNet::payloads);
        container.registerConfig(ModConfig.Type.SERVER,
                Kit2Config.SPEC, "melmelix-rider-kit2-server.toml");
    }

    /** Registers the Kit 2 moves (gun → breaker → rush → circle). */
    public static void moves() {
        RiderMoves.register(new HellShotgun());
        RiderMoves.register(new DamnationBreaker());
        RiderMoves.register(new VengeanceRush());
        RiderMoves.register(new DamnationCircle());
    }
}
