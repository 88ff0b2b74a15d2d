/*
 * Draws a rock formation as a set of ordinary blocks. Each piece is drawn through the game's block
 * renderer at its own offset inside one pose, which is first turned by the entity's interpolated
 * yaw and pitch, except in low-perf mode when the formation has not been thrown. Pieces are
 * centred on their coordinates, and the entity reports the block atlas as its texture.
 */
package com.melmelix.client;

import com.melmelix.westview.RockFormationEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * A rock formation drawn as its block pieces, rotated with the entity's
 * interpolated rotation.
 */
public class RockFormationRenderer extends EntityRenderer<RockFormationEntity> {
    public RockFormationRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(RockFormationEntity rock, float yaw, float partial,
                       PoseStack pose, MultiBufferSource buffer, int light) {
        BlockRenderDispatcher blocks = Minecraft.getInstance().getBlockRenderer();
        pose.pushPose();
        // In low-perf mode only thrown formations rotate.
        if (!LowPerf.on() || rock.thrown()) {
            // Yaw is negated for the model's turn direction; rotLerp interpolates across the wrap
            // at ±180 degrees, where a plain lerp would sweep the long way round.
            pose.mulPose(Axis.YP.rotationDegrees(
                    -Mth.rotLerp(partial, rock.yRotO, rock.getYRot())));
            pose.mulPose(Axis.XP.rotationDegrees(
                    Mth.lerp(partial, rock.xRotO, rock.getXRot())));
        }
        for (RockFormationEntity.Piece p : rock.pieces()) {
            // Each piece gets its own push and pop, so piece offsets never add up.
            pose.pushPose();
            // renderSingleBlock draws from the block's corner, so subtracting 0.5 centres it; a
            // piece at (0, 0, 0) spans -0.5 to 0.5.
            pose.translate(p.x() - 0.5F, p.y() - 0.5F, p.z() - 0.5F);
            blocks.renderSingleBlock(p.state(), pose, buffer, light,
                    OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
        pose.popPose();
        // The base render runs after the pop, so it does not pick up the formation's rotation.
        super.render(rock, yaw, partial, pose, buffer, light);
    }

    @Override
    public ResourceLocation getTextureLocation(RockFormationEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
