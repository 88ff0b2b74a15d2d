package com.melmelix.ironman.suitfx.flight.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the thruster jets at the suit's soles, palms and back while flying.
 *
 * ModelPart.translateAndRotate walks the part's transform like the renderer,
 * so each jet point follows the limb pose.
 */
public class ThrusterJetLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    // Jet points and directions in model-part space.
    private static final Vector3f PALM = new Vector3f(0.0F, 0.6875F, 0.0F);
    /**
     * Offsets are in block units within the limb's part space, and positive Y runs down the limb
     * toward the sole.
     */
    private static final Vector3f SOLE = new Vector3f(0.0F, 0.7875F, 0.0F);
    private static final Vector3f DOWN = new Vector3f(0f, 1f, 0f);
    // Back thrusters exhaust aft (+Z) and downward.
    private static final Vector3f BACK_DIR = new Vector3f(0f, 0.45f, 1f);

    public ThrusterJetLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffer, int light,
                       AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                       float partial, float age, float headYaw, float headPitch) {
        if (!SuitFlightClient.flying(player) || player.isInvisible()) return;
        // Skip the shader shadow pass: the additive flame has no place in the depth buffer.
        if (com.melmelix.client.ShaderCompat.shadowPass()) return;

        PlayerModel<AbstractClientPlayer> model = getParentModel();
        // The capacity of 6 covers the most this adds: two soles, two palms and two back nozzles.
        List<ThrusterFx.Emit> jets = new ArrayList<>(6);
        float s = 1f;
        // soles
        jets.add(root(pose, model.rightLeg, SOLE, DOWN, s));
        jets.add(root(pose, model.leftLeg, SOLE, DOWN, s));
        // palms, unless the hands are busy
        if (!com.melmelix.ironman.suitfx.flight.SuitFlight.handsBusy(player)) {
            int palms = com.melmelix.ironman.suitfx.flight.SuitFlight.palms(player);
            // palms encodes which hand fires: 2 means both, 1 means right only, -1 means left
            // only, and any other value means none.
            if (palms == 2 || palms == 1) jets.add(root(pose, model.rightArm, PALM, DOWN, 0.8f));
            if (palms == 2 || palms == -1) jets.add(root(pose, model.leftArm, PALM, DOWN, 0.8f));
        }
        // back thrusters, when the suit has them: one nozzle each side of the spine
        if (com.melmelix.ironman.suitfx.flight.SuitFlight.backThrusters(player)) {
            // Each nozzle sits 3 pixels either side of the spine, 5 down and 2.6 behind, divided
            // by 16 to give block units.
            jets.add(root(pose, model.body, new Vector3f(-3f / 16f, 5f / 16f, 2.6f / 16f), BACK_DIR, 0.85f));
            jets.add(root(pose, model.body, new Vector3f(3f / 16f, 5f / 16f, 2.6f / 16f), BACK_DIR, 0.85f));
        }
        // safety: skip the whole suit when it sits more than 256 blocks away
        if (jets.get(0).at().lengthSquared() > 65536f) return;

        // Particle emission is computed relative to the camera position.
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        ThrusterFx.emitted(player, jets, cam);
        // Jet positions are already transformed, so draw them with an identity pose.
        pose.pushPose();
        // The identity pose stops the emitted points from being transformed by the player's pose a
        // second time.
        pose.setIdentity();
        ThrusterFx.jets(pose, buffer, player, jets, partial);
        pose.popPose();
    }

    /**
     * One joint walk, two results: where the offset sits, and which way the
     * jet fires — both through the part's transform.
     */
    private static ThrusterFx.Emit root(PoseStack pose, ModelPart part, Vector3f offset, Vector3f dir, float size) {
        pose.pushPose();
        part.translateAndRotate(pose);
        Matrix4f m = pose.last().pose();
        // The offset and dir are copied before the transform because JOML transforms in place,
        // which would otherwise change the shared constants.
        Vector3f at = m.transformPosition(new Vector3f(offset));
        // The direction is normalized because the part's transform may include scale.
        Vector3f d = m.transformDirection(new Vector3f(dir)).normalize();
        pose.popPose();
        return new ThrusterFx.Emit(at, d, size);
    }
}
