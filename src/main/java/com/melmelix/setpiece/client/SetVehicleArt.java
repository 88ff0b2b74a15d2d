package com.melmelix.setpiece.client;

import com.melmelix.setpiece.SetVehicleEntity;
import com.melmelix.setpiece.SetVehicleKind;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

/**
 * Registry of per-variant art for set vehicles.
 *
 * <p>{@link SetVehicleRenderer} asks this registry for whatever art is bound to the
 * vehicle's {@link SetVehicleKind} and draws it, without knowing what it is.
 *
 * <p>An {@link Art} gets the live entity, the partial tick, the pose already rotated
 * to the vehicle's body and the vertex consumers, and draws everything else itself.
 */
public final class SetVehicleArt {

    private SetVehicleArt() {
    }

    /** Draw one vehicle. The pose is already rotated to the vehicle. */
    public interface Art {

        /**
         * Called every frame with the pose already pushed and rotated; the caller pops it
         * afterwards, so an art may transform it freely.
         */
        void render(SetVehicleEntity vehicle, float partialTick, PoseStack pose,
                    MultiBufferSource buffers, int light);
    }

    private static final Map<SetVehicleKind, Function<EntityRendererProvider.Context, Art>> FACTORIES =
            new EnumMap<>(SetVehicleKind.class);

    /** Bind an art factory to a vehicle variant. Re-registering replaces the factory. */
    public static synchronized void register(SetVehicleKind kind,
                                             Function<EntityRendererProvider.Context, Art> factory) {
        // A null kind would fail here, since an EnumMap rejects null keys.
        FACTORIES.put(kind, factory);
    }

    /** A snapshot for {@link SetVehicleRenderer} to bind its instances from. */
    public static synchronized Map<SetVehicleKind, Function<EntityRendererProvider.Context, Art>> all() {
        // A copy, so a caller can read it outside the lock while another thread registers.
        return new EnumMap<>(FACTORIES);
    }
}
