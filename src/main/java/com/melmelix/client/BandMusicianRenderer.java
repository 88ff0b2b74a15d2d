/*
 * Draws each band musician with the player model and picks its skin by role index. It poses the
 * model from the entity's bow and song state, read against the level's game time. The renderer and
 * the nested model read only role(), bowUntil(), song() and songStart(). The bow pose wins over
 * the playing pose, and with neither the mob stands still.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.knowhere.casino.band.BandMusicianEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * A casino band musician on the player model, in the skin of its part, playing while a song
 * runs (drumming, a horn raised to the lips, plucking, keys, the singer's open arms) and bowing
 * at the end.
 */
public class BandMusicianRenderer extends HumanoidMobRenderer<BandMusicianEntity, PlayerModel<BandMusicianEntity>> {

    /**
     * This holds one skin per role index, so role() must stay within 0..COUNT-1 and KEYS_BY_ROLE
     * must have at least COUNT entries.
     */
    private static final ResourceLocation[] SKINS = new ResourceLocation[BandMusicianEntity.COUNT];

    static {
        for (int i = 0; i < SKINS.length; i++) {
            SKINS[i] = MelmeLixMod.id("textures/entity/npc/band_" + BandMusicianEntity.KEYS_BY_ROLE[i] + ".png");
        }
    }

    public BandMusicianRenderer(EntityRendererProvider.Context ctx) {
        // The false passed to super gives the wide-arm player model; 0.5 is the shadow radius.
        super(ctx, new Model(ctx.bakeLayer(ModelLayers.PLAYER)), 0.5F);
    }

    @Override
    public ResourceLocation getTextureLocation(BandMusicianEntity e) {
        return SKINS[e.role()];
    }

    static final class Model extends PlayerModel<BandMusicianEntity> {
        Model(ModelPart root) { super(root, false); }

        @Override
        public void setupAnim(BandMusicianEntity e, float ls, float lsa, float age, float yaw, float pitch) {
            // Limb swing and its amount are passed as 0, so the legs never walk, and the poses
            // below overwrite the base pose.
            super.setupAnim(e, 0, 0, age, yaw, pitch);
            long now = e.level().getGameTime();
            if (now < e.bowUntil()) {
                // A deep bow, arms hanging.
                body.xRot = 0.6f;
                head.xRot = 0.9f;
                head.y = 3f;
                rightArm.xRot = leftArm.xRot = -0.3f;
            } else if (!e.song().isEmpty()) {
                // The fractional part of age adds the partial tick; for example, age 120.25 adds
                // 0.25, which keeps the motion smooth between game ticks.
                float t = now - e.songStart() + (age - (int) age);
                // At 0.8 radians per tick, one beat cycle takes about 7.85 ticks.
                float beat = Mth.sin(t * 0.8f);
                switch (e.role()) {
                    case BandMusicianEntity.DRUMS -> {
                        // The opposite signs make the sticks alternate: at beat 1 the right arm
                        // sits at -0.55 and the left at -1.25.
                        rightArm.xRot = -0.9f + 0.35f * beat;
                        leftArm.xRot = -0.9f - 0.35f * beat;
                    }
                    case BandMusicianEntity.HORN -> {
                        rightArm.xRot = -1.6f;
                        leftArm.xRot = -1.5f;
                        rightArm.yRot = -0.3f;
                        leftArm.yRot = 0.5f;
                        head.xRot = -0.15f + 0.05f * beat;
                    }
                    case BandMusicianEntity.BASS -> {
                        rightArm.xRot = -0.6f + 0.15f * beat;
                        leftArm.xRot = -1.1f;
                        leftArm.yRot = 0.6f;
                    }
                    case BandMusicianEntity.KEYS -> {
                        rightArm.xRot = -1.0f + 0.1f * beat;
                        leftArm.xRot = -1.0f - 0.1f * beat;
                    }
                    // Covers the singer and any role value not matched above.
                    default -> {
                        // The singer sways, arms open.
                        rightArm.zRot = 0.5f + 0.1f * beat;
                        leftArm.zRot = -0.5f - 0.1f * beat;
                        body.zRot = 0.05f * beat;
                    }
                }
            }
            // The outer skin layers copy their base parts so they move with the pose.
            hat.copyFrom(head);
            jacket.copyFrom(body);
            rightSleeve.copyFrom(rightArm); leftSleeve.copyFrom(leftArm);
            rightPants.copyFrom(rightLeg);  leftPants.copyFrom(leftLeg);
        }
    }
}
