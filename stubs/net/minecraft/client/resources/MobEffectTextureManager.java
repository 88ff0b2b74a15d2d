// Stand-in for the host's MobEffectTextureManager: only the members this mod calls.
package net.minecraft.client.resources;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;

public class MobEffectTextureManager {
    private final TextureAtlas atlas = new TextureAtlas(ResourceLocation.withDefaultNamespace("textures/atlas/mob_effects.png"));

    public TextureAtlasSprite get(Holder<MobEffect> effect) {
        // Ignores the effect: every effect gets one sprite, unlike Minecraft.
        return atlas.getSprite(ResourceLocation.withDefaultNamespace("mob_effect"));
    }
}
