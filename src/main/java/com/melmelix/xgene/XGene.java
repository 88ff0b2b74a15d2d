package com.melmelix.xgene;

import com.melmelix.accessory.CoreSlot;
import com.melmelix.gauntlet.GemAbility;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Shared meaning of X-GENE vials: which abilities each variant grants and
 * which variant a stack or a player's core slot holds.
 */
public final class XGene {
	private XGene() {
	}

	/** An X-GENE variant. Each grants one or more abilities. */
	public enum Variant {
		/** An optic blast and an optic beam. */
		OPTIC_BLAST("optic_blast", 0xE8283A, ChatFormatting.RED,
				List.of(GemAbility.OPTIC_BLAST, GemAbility.OPTIC_BEAM));

		/** Stable id suffix used in item registry names and tooltip keys. */
		public final String id;
		/** The vial's accent colour (0xRRGGBB). */
		public final int color;
		/** The chat colour used for the vial's tooltip title line. */
		public final ChatFormatting chat;
		/**
		 * This is the list passed to the constructor, returned as is by abilities(); List.of makes
		 * it immutable for the single constant here.
		 */
		private final List<GemAbility> abilities;

		Variant(String id, int color, ChatFormatting chat, List<GemAbility> abilities) {
			this.id = id;
			this.color = color;
			this.chat = chat;
			this.abilities = abilities;
		}

		/** The abilities this variant grants. */
		public List<GemAbility> abilities() {
			return abilities;
		}

		/** The item registry path of this vial, without the namespace. */
		public String itemId() {
			return "x_gene_" + id;
		}

		/** Reads the variant off an item stack, or {@code null} for non-X-GENE stacks. */
		public static Variant of(ItemStack stack) {
			// A null, an empty stack, and any item that is not an XGeneItem all give null, so
			// callers can null-check once.
			return stack != null && !stack.isEmpty()
					&& stack.getItem() instanceof XGeneItem x ? x.variant() : null;
		}
	}

	/** Whether a stack is any X-GENE variant. */
	public static boolean is(ItemStack stack) {
		return Variant.of(stack) != null;
	}

	/** The variant currently in the player's Core power slot, or {@code null} if none. */
	public static Variant worn(Player player) {
		// A null player returns null before CoreSlot is ever called.
		return player == null ? null : Variant.of(CoreSlot.get(player));
	}

	/** The accent colour to show for a stack: its variant's colour, or the optic blast colour. */
	public static int color(ItemStack stack) {
		Variant v = Variant.of(stack);
		// Non-vial stacks fall back to the optic blast colour, so callers always get a usable
		// colour and never null.
		return (v == null ? Variant.OPTIC_BLAST : v).color;
	}

	/** Every ability granted by any X-GENE variant, without duplicates. */
	public static List<GemAbility> allAbilities() {
		List<GemAbility> out = new java.util.ArrayList<>();
		for (Variant v : Variant.values())
			for (GemAbility a : v.abilities())
				if (!out.contains(a))
					out.add(a);
		// The returned list is unmodifiable.
		return List.copyOf(out);
	}
}
