package com.melmelix.quantum.realm.chronopolis.client;

import com.melmelix.earth10005.client.FaceUvCube;
import com.melmelix.quantum.conqueror.client.ConquerorModel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/**
 * ChronoGuardian mask, built from the "quantum_mask" model, with a lit
 * pass that draws only its emissive head cubes.
 */
public final class HelmetModel {
    /* ═════ VISOR GEOMETRY (model units) ═════ */
    public static final float WIN_X0 = -3.3f, WIN_X1 = 3.3f; // screen horizontal band
    public static final float WIN_Y0 = -6.2f, WIN_Y1 = -3.4f; // screen vertical band
    /** Visor face plane. */
    public static final float SHIELD_Z = -4.7f;

    private HelmetModel() {}

    /**
     * These are the part names the mask model is loaded with; they match the HumanoidModel part
     * names.
     */
    private static final String[] PARTS = {
            "head","hat","body","right_arm","left_arm","right_leg","left_leg" };
    /** Mask copy for the lit pass, loaded on first use; LIT marks its emissive cubes. */
    private static ModelPart lit;
    /**
     * The map is keyed by identity, so cubes are matched by instance, not equals. It is filled
     * only when lit is loaded.
     */
    private static final Map<ModelPart.Cube, Boolean> LIT = new IdentityHashMap<>();

    public static HumanoidModel<LivingEntity> create() {
        return new HumanoidModel<>(ConquerorModel.load("quantum_mask", null, PARTS));
    }

    /** The lit pass — only the emissive cubes of the head, at brightness k. */
    public static void glow(PoseStack pose, VertexConsumer vc, float k) {
        // The lit copy is loaded separately from create() with LIT passed in, so only this copy's
        // cubes are in LIT.
        if (lit == null) lit = ConquerorModel.load("quantum_mask", LIT, PARTS);
        int c = Math.max(0, Math.min(255, (int) (k * 255f)));
        int color = 0xFF000000 | c << 16 | c << 8 | c;
        lit.getChild("head").visit(pose, (last, path, index, cube) -> {
            // Cubes that are not FaceUvCube, or not marked TRUE in LIT, are skipped.
            if (cube instanceof FaceUvCube fc && Boolean.TRUE.equals(LIT.get(cube)))
                ConquerorModel.emit(last, fc, vc, color);
        });
    }
}
