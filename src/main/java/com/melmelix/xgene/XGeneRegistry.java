package com.melmelix.xgene;

import com.melmelix.registry.ModTabs;
import com.melmelix.xgene.optic.OpticOutput;
import com.melmelix.xgene.optic.OpticVisorItem;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the X-GENE vials, the Optic Visor, and the optic output.
 */
public final class XGeneRegistry {
	public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melmelix");

	/** One vial item per {@link XGene.Variant}. */
	private static final Map<XGene.Variant, DeferredItem<XGeneItem>> VIALS =
			new EnumMap<>(XGene.Variant.class);

	static {
		// The variant is captured per iteration, so each supplier builds a vial for its own
		// variant when the register fires.
		for (XGene.Variant variant : XGene.Variant.values()) {
			VIALS.put(variant, ITEMS.register(variant.itemId(),
					() -> new XGeneItem(variant, new Item.Properties().stacksTo(1).rarity(Rarity.EPIC))));
		}
	}

	/** The optic blast vial. */
	public static final DeferredItem<XGeneItem> X_GENE_OPTIC_BLAST = VIALS.get(XGene.Variant.OPTIC_BLAST);

	public static final DeferredItem<OpticVisorItem> OPTIC_VISOR = ITEMS.register("optic_visor",
			() -> new OpticVisorItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));

	private XGeneRegistry() {
	}

	/** The vial item for a variant. */
	public static DeferredItem<XGeneItem> vial(XGene.Variant variant) {
		return VIALS.get(variant);
	}

	/** A fresh stack of one vial variant. */
	public static net.minecraft.world.item.ItemStack stack(XGene.Variant variant) {
		// Calling get() before the items are registered fails, so use this only after
		// registration.
		return new net.minecraft.world.item.ItemStack(vial(variant).get());
	}

	/** Registers the items, the optic output, and the creative-tab entries. */
	public static void register(IEventBus modBus) {
		ITEMS.register(modBus);
		OpticOutput.register(modBus);
		modBus.addListener(XGeneRegistry::fillTab);
	}

	private static void fillTab(BuildCreativeModeTabContentsEvent event) {
		// The vial items are added only to the main tab, in enum order, followed by the visor.
		if (event.getTabKey() == ModTabs.MAIN.getKey()) {
			for (XGene.Variant variant : XGene.Variant.values()) {
				event.accept(vial(variant).get());
			}
			event.accept(OPTIC_VISOR.get());
		}
	}
}
