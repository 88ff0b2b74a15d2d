/*
 * Registers the ancestral soil block, the heart herb sprout crop, the soil's block item and the
 * herb essence item under the melmelix namespace, and handles two game events for the herb.
 * register must be called with the mod event bus so both deferred registers attach. knows decides
 * who may learn about cultivation. onPlayerTick uses knows to send a hint message only when
 * ChapterProgress.setMark accepts the hint key.
 */
package com.melmelix.panther.cultivate;

import com.melmelix.cinema.SceneCam;
import com.melmelix.quest.StoryMode;
import com.melmelix.siege.SiegeQuest;
import com.melmelix.story.ChapterProgress;
import com.melmelix.world.wakanda.region.RegionRegistry;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@EventBusSubscriber(modid = "melmelix")
public final class HerbCultivation {
    private HerbCultivation() { }

    /**
     * Both registers stay inert until register attaches them to the mod bus.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("melmelix");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");

    // faintly glowing purple soil the herb sprout grows on
    public static final DeferredBlock<AncestralSoilBlock> ANCESTRAL_SOIL = BLOCKS.register(
            "ancestral_soil",
            () -> new AncestralSoilBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PURPLE)
                    .strength(0.6F)
                    .sound(SoundType.ROOTED_DIRT)
                    .lightLevel(state -> 3)));

    /**
     * Light is 10 once AGE reaches HerbSproutBlock.MAX and 2 while growing; a piston push destroys
     * the sprout instead of moving it.
     */
    public static final DeferredBlock<HerbSproutBlock> HERB_SPROUT = BLOCKS.register(
            "heart_herb_sprout", () -> new HerbSproutBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PURPLE)
                    .noCollission()
                    .instabreak()
                    .sound(SoundType.CROP)
                    .lightLevel(state -> state.getValue(HerbSproutBlock.AGE) >= HerbSproutBlock.MAX ? 10 : 2)
                    .pushReaction(PushReaction.DESTROY)));

    // the soil's block item, with a tooltip explaining what it is for
    public static final DeferredItem<BlockItem> ANCESTRAL_SOIL_ITEM = ITEMS.register(
            "ancestral_soil", () -> new BlockItem(ANCESTRAL_SOIL.get(), new Item.Properties()) {
                // The soil block is fetched inside the supplier, so it is resolved only when this
                // item is built. Two translated lines follow whatever the parent adds: a light
                // purple description, then a gray how-to line.
                @Override
                public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                            List<Component> tooltip, TooltipFlag flag) {
                    super.appendHoverText(stack, context, tooltip, flag);
                    tooltip.add(Component.translatable("tooltip.melmelix.ancestral_soil")
                            .withStyle(ChatFormatting.LIGHT_PURPLE));
                    tooltip.add(Component.translatable("tooltip.melmelix.ancestral_soil.how")
                            .withStyle(ChatFormatting.GRAY));
                }
            });

    public static final DeferredItem<HerbEssenceItem> HERB_ESSENCE = ITEMS.register(
            "heart_herb_essence",
            () -> new HerbEssenceItem(new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON)));

    static final String HINT = "hc.hint.hall";

    /**
     * Without this call neither register is attached to the mod bus, so none of these blocks or
     * items exist.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(HerbCultivation::fillTab);
    }

    /**
     * Registered as a listener but changes no tab, so these items get no creative-tab entries from
     * here.
     */
    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // adds nothing
    }

    /**
     * Whether this player may know about herb cultivation: creative
     * players, anyone with story mode off, or anyone who finished the
     * siege quest.
     */
    public static boolean knows(ServerPlayer p) {
        // A null player or a missing server counts as not knowing; otherwise any one of the three
        // conditions is enough.
        return p != null && p.server != null
                && (p.isCreative() || StoryMode.off(p.server) || SiegeQuest.done(p));
    }

    /**
     * Sends a one-time hint about the herb harvest to a knowing,
     * non-creative player, checked every 200 ticks.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Passes only on ticks whose count leaves 77 after division by 200 (77, 277, 477), so the
        // later lookups run once per 200 ticks per player.
        if (p.tickCount % 200 != 77) return;
        if (p.isSpectator() || SceneCam.playing(p)) return;
        // knows admits creative players, but the hint goes only to non-creative players who
        // qualify through story mode being off or the finished siege quest.
        if (!knows(p) || p.isCreative()) return;
        if (!ChapterProgress.setMark(p, HINT)) return;
        p.sendSystemMessage(Component.translatable("message.melmelix.herb_harvest.hint")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /**
     * Only the plain potion item counts, so splash and lingering water bottles return false, as
     * does a potion without contents.
     */
    static boolean waterBottle(ItemStack s) {
        if (!s.is(Items.POTION)) return false;
        PotionContents c = s.get(DataComponents.POTION_CONTENTS);
        return c != null && c.is(Potions.WATER);
    }

    static boolean flower(ItemStack s) {
        return !s.isEmpty() && s.is(RegionRegistry.HEART_HERB_ITEM.get());
    }

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        // A heart herb stack gets one gray line after its existing tooltip lines.
        if (flower(event.getItemStack())) {
            event.getToolTip().add(Component.translatable(
                    "tooltip.melmelix.heart_herb.hall").withStyle(ChatFormatting.GRAY));
        }
    }
}
