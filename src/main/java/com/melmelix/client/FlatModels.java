/*
 * Registers standalone flat item models and, once baking is done, swaps the inventory models of
 * the six stones, five guns and hofund for a wrapper. Whenever LowPerf.on() returns true, the
 * wrapper renders the flat model; otherwise it uses the original. The flat models are registered
 * at RegisterAdditional so that get() can find them later in the model manager. Wrapping runs at
 * ModifyBakingResult, so the wrapper holds the already-baked original model.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;

@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class FlatModels {

    /**
     * Every flat model that get() can return must be listed here. A wrapped name missing from this
     * list would always fall back to its original model.
     */
    private static final String[] NAMES = {
            "gauntlet", "creative_gauntlet", "mjolnir", "stormbreaker", "cosmi_rod",
            "space_stone", "mind_stone", "reality_stone", "power_stone", "time_stone", "soul_stone",
            "mauser", "hydra_rifle", "shield_rifle", "tesseract_cannon", "tesseract_cannon_empty",
            "hofund", "insurgent_rifle",
    };

    private static final String[] STONES = {
            "space_stone", "mind_stone", "reality_stone", "power_stone", "time_stone", "soul_stone",
    };

    private static final String[] GUNS = {
            "mauser", "hydra_rifle", "shield_rifle", "tesseract_cannon", "insurgent_rifle",
    };

    // Extra scale for infinity stones rendered in the NONE display context,
    // applied on top of the flat model's own transform.
    private static final float STONE_NONE_SCALE = 0.36f;

    private FlatModels() {}

    public static ModelResourceLocation location(String name) {
        // For example, "mjolnir" maps to the standalone location
        // MelmeLixMod.id("item/flat/mjolnir").
        return ModelResourceLocation.standalone(MelmeLixMod.id("item/flat/" + name));
    }

    public static BakedModel get(String name) {
        try {
            ModelManager manager = Minecraft.getInstance().getModelManager();
            BakedModel model = manager.getModel(location(name));
            // Both a null result and the manager's missing model become null, which callers treat
            // as "no flat model". Any RuntimeException thrown during the lookup also yields null.
            return model != null && model != manager.getMissingModel() ? model : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    @SubscribeEvent
    public static void register(ModelEvent.RegisterAdditional event) {
        for (String name : NAMES) event.register(location(name));
    }

    @SubscribeEvent
    public static void wrap(ModelEvent.ModifyBakingResult event) {
        Map<ModelResourceLocation, BakedModel> models = event.getModels();
        for (String stone : STONES) wrap(models, stone, true);
        for (String gun : GUNS) wrap(models, gun, false);
        wrap(models, "hofund", false);
    }

    private static void wrap(Map<ModelResourceLocation, BakedModel> models, String name, boolean stone) {
        // The key is the item's normal inventory model, not the flat path built by location().
        ModelResourceLocation key = ModelResourceLocation.inventory(MelmeLixMod.id(name));
        BakedModel original = models.get(key);
        // Absent entries are skipped. A model that is already a Flat is not wrapped a second time.
        if (original == null || original instanceof Flat) return;
        models.put(key, new Flat(original, name, stone));
    }

    static final class Flat extends BakedModelWrapper<BakedModel> {

        private final String name;
        private final boolean stone;

        Flat(BakedModel original, String name, boolean stone) {
            super(original);
            this.name = name;
            this.stone = stone;
        }

        /**
         * The lookup runs on every call, so toggling LowPerf takes effect without rebaking.
         */
        private BakedModel flat() {
            return LowPerf.on() ? get(name) : null;
        }

        @Override
        public BakedModel applyTransform(ItemDisplayContext ctx, PoseStack pose, boolean applyLeftHandTransform) {
            BakedModel flat = flat();
            // With no flat model, the call is delegated unchanged to the wrapped model.
            if (flat == null) return originalModel.applyTransform(ctx, pose, applyLeftHandTransform);
            BakedModel baked = flat.applyTransform(ctx, pose, applyLeftHandTransform);
            // The extra scale is applied after the flat model's own transform, and only for stones
            // in the NONE context.
            if (stone && ctx == ItemDisplayContext.NONE) pose.scale(STONE_NONE_SCALE, STONE_NONE_SCALE, STONE_NONE_SCALE);
            return baked;
        }

        @Override
        public boolean usesBlockLight() {
            BakedModel flat = flat();
            // This and the getters below make the same per-call choice as applyTransform, so
            // lighting, 3D flag, transforms and overrides come from whichever model is being
            // drawn.
            return flat != null ? flat.usesBlockLight() : originalModel.usesBlockLight();
        }

        @Override
        public boolean isGui3d() {
            BakedModel flat = flat();
            return flat != null ? flat.isGui3d() : originalModel.isGui3d();
        }

        @Override
        public ItemTransforms getTransforms() {
            BakedModel flat = flat();
            return flat != null ? flat.getTransforms() : originalModel.getTransforms();
        }

        @Override
        public ItemOverrides getOverrides() {
            BakedModel flat = flat();
            return flat != null ? flat.getOverrides() : originalModel.getOverrides();
        }
    }
}
