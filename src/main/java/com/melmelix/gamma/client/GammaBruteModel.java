package com.melmelix.gamma.client;

import com.melmelix.MelmeLixMod;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * The Brute: the Gamma form's body and the Kolkata beast's. One part per {@link BruteBone},
 * named by its id and hung under its parent bone, so {@link #bone} reaches any of them and
 * {@link GammaBruteAnimator} can pose them from the animation core. Built at 2.4x.
 */
public class GammaBruteModel extends Model {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(MelmeLixMod.id("gamma_brute"), "main");

    public static final ResourceLocation TEXTURE =
            MelmeLixMod.id("textures/entity/gamma/brute.png");

    public static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/entity/gamma/brute_glow.png");

    public static final int TEX_WIDTH = 64;
    public static final int TEX_HEIGHT = 64;

    /**
     * Each bone's parent, by ordinal; null for the root. A parent always comes before its children
     * in {@link BruteBone} order, so one pass builds and finds the whole tree.
     */
    private static final BruteBone[] PARENT = new BruteBone[BruteBone.ALL.length];

    static {
        parent(BruteBone.PELVIS, BruteBone.ROOT);
        parent(BruteBone.ABDOMEN, BruteBone.PELVIS);
        parent(BruteBone.CHEST, BruteBone.ABDOMEN);
        parent(BruteBone.NECK, BruteBone.CHEST);
        parent(BruteBone.HEAD, BruteBone.NECK);
        parent(BruteBone.RIGHT_SHOULDER, BruteBone.CHEST);
        parent(BruteBone.RIGHT_ARM, BruteBone.RIGHT_SHOULDER);
        parent(BruteBone.RIGHT_FOREARM, BruteBone.RIGHT_ARM);
        parent(BruteBone.RIGHT_HAND, BruteBone.RIGHT_FOREARM);
        parent(BruteBone.RIGHT_FINGERS, BruteBone.RIGHT_HAND);
        parent(BruteBone.RIGHT_THUMB, BruteBone.RIGHT_HAND);
        parent(BruteBone.LEFT_SHOULDER, BruteBone.CHEST);
        parent(BruteBone.LEFT_ARM, BruteBone.LEFT_SHOULDER);
        parent(BruteBone.LEFT_FOREARM, BruteBone.LEFT_ARM);
        parent(BruteBone.LEFT_HAND, BruteBone.LEFT_FOREARM);
        parent(BruteBone.LEFT_FINGERS, BruteBone.LEFT_HAND);
        parent(BruteBone.LEFT_THUMB, BruteBone.LEFT_HAND);
        // the Gamma device sits on the left wrist
        parent(BruteBone.DEVICE, BruteBone.LEFT_FOREARM);
        parent(BruteBone.RIGHT_THIGH, BruteBone.PELVIS);
        parent(BruteBone.LEFT_THIGH, BruteBone.PELVIS);
    }

    private static void parent(BruteBone bone, BruteBone parent) {
        PARENT[bone.ordinal()] = parent;
    }

    public final ModelPart root;

    private final ModelPart[] bones = new ModelPart[BruteBone.ALL.length];

    public GammaBruteModel(ModelPart meshRoot) {
        super(RenderType::entityCutoutNoCull);
        this.root = meshRoot.getChild(BruteBone.ROOT.id);
        bones[BruteBone.ROOT.ordinal()] = root;
        for (BruteBone b : BruteBone.ALL) {
            BruteBone p = PARENT[b.ordinal()];
            if (p != null) {
                bones[b.ordinal()] = bones[p.ordinal()].getChild(b.id);
            }
        }
    }

    public static GammaBruteModel bake() {
        return new GammaBruteModel(createLayer().bakeRoot());
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition[] parts = new PartDefinition[BruteBone.ALL.length];
        // The hand-made geometry and bone pivots are lost: every bone is an empty part at its
        // parent's origin.
        parts[BruteBone.ROOT.ordinal()] = mesh.getRoot().addOrReplaceChild(BruteBone.ROOT.id,
                CubeListBuilder.create(), PartPose.ZERO);
        for (BruteBone b : BruteBone.ALL) {
            BruteBone p = PARENT[b.ordinal()];
            if (p != null) {
                parts[b.ordinal()] = parts[p.ordinal()].addOrReplaceChild(b.id,
                        CubeListBuilder.create(), PartPose.ZERO);
            }
        }
        return LayerDefinition.create(mesh, TEX_WIDTH, TEX_HEIGHT);
    }

    /** The part of a bone. */
    public ModelPart bone(BruteBone bone) {
        return bones[bone.ordinal()];
    }

    /** Every bone back to its rest pose. */
    public void resetPose() {
        for (ModelPart part : bones) {
            part.resetPose();
        }
    }

    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
        this.root.render(pose, buffer, light, overlay, color);
    }

    /** The layer is baked by the beast's renderer. */
    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Layers {

        private Layers() {
        }

        @SubscribeEvent
        public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
            event.registerLayerDefinition(LAYER, GammaBruteModel::createLayer);
        }
    }
}
