// Stand-in for the host's ArmedModel: only the members this mod calls.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.entity.HumanoidArm;

/** A model with hands that held items are placed in. */
public interface ArmedModel {
    void translateToHand(HumanoidArm arm, PoseStack pose);
}
