/*
 * Registers per-frame renderers for the Hydra jet and bomber set vehicles, which draw the model
 * every frame but spawn particles at most once per entity tick. The state bits are read once per
 * frame and passed to both particles and render, so both see the same state.
 */
package com.melmelix.flashback.sets.hydra.client;

import com.melmelix.setpiece.SetVehicleEntity;
import com.melmelix.setpiece.SetVehicleKind;
import com.melmelix.setpiece.client.SetVehicleArt;

import java.util.Map;
import java.util.WeakHashMap;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class HydraSetsClient {
    private HydraSetsClient() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        SetVehicleArt.register(SetVehicleKind.HYDRA_JET, ctx -> {
            // Each factory call gets its own map, so the tick record belongs to that renderer
            // instance.
            Map<SetVehicleEntity, Integer> ticked = new WeakHashMap<>();
            return (v, partial, pose, buffers, light) -> {
                int bits = v.state();
                // Emit particles once per entity tick, not once per frame.
                if (tick(ticked, v)) HydraJetArt.particles(
                        v.level(), v.position(), v.getYRot(), bits);
                HydraJetArt.render(pose, buffers, light, partial, bits);
            };
        });
        SetVehicleArt.register(SetVehicleKind.BOMBER, ctx -> {
            Map<SetVehicleEntity, Integer> ticked = new WeakHashMap<>();
            return (v, partial, pose, buffers, light) -> {
                int bits = v.state();
                if (tick(ticked, v)) BomberArt.particles(
                        v.level(), v.position(), v.getYRot(), bits);
                BomberArt.render(pose, buffers, light, partial, bits);
            };
        });
    }

    /**
     * Returns true on the first call for each new tickCount of the vehicle.
     * Weak keys let vehicles that are no longer referenced drop out of the map.
     */
    private static boolean tick(Map<SetVehicleEntity, Integer> ticked,
            SetVehicleEntity v) {
        Integer last = ticked.get(v);
        // last is unboxed for ==, so values are compared; frames at tickCount 40, 40, 41 return
        // true, false, true. A vehicle missing from the map always returns true.
        if (last != null && last == v.tickCount) return false;
        ticked.put(v, v.tickCount);
        return true;
    }
}
