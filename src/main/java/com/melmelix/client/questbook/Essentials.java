/*
 * Holds the quest book's list of essential builds. Each entry pairs an icon with a block layout
 * made of parts placed relative to the origin, and may also carry the items it needs and a
 * finished preview with a bounding box. Layouts, icons and previews sit behind suppliers, so
 * registry lookups run only when the book calls them. The caller uses shown() to pick visible
 * entries and reads each preview's bounds from the layout, widened where the rendered model
 * reaches further. Every placed state and the chair position face the fixed south front, so
 * layouts and previews line up.
 */
package com.melmelix.client.questbook;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.lab.computer.LabComputerBlock;
import com.melmelix.ironman.lab.computer.LabComputerRegistry;
import com.melmelix.ironman.lab.computer.LabComputers;
import com.melmelix.ironman.lab.computer.LabMonitorBlock;
import com.melmelix.ironman.lab.computer.client.LabComputerRenderer;
import com.melmelix.ironman.lab.generator.ArcPattern;
import com.melmelix.ironman.lab.generator.client.ArcGeneratorRenderer;
import com.melmelix.ironman.workshop.AdvancedWorkbenchBlock;
import com.melmelix.ironman.workshop.MakeshiftWorkbenchBlock;
import com.melmelix.ironman.workshop.OldLaptopBlock;
import com.melmelix.ironman.workshop.SuitGantryBlock;
import com.melmelix.ironman.workshop.Workshop;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

final class Essentials {
	private Essentials() {
	}

	record Part(BlockPos pos, BlockState state) {
	}

	/**
	 * The bit values are 1, 2, 4 and 8, and every crafted entry shares 8, which shown() uses to
	 * hide them as a group. Keys come from the id: for example, "old_laptop" gives
	 * "essentials.melmelix.old_laptop.desc".
	 */
	record Entry(String id, Supplier<ItemStack> icon, Supplier<List<Part>> parts, Supplier<List<ItemStack>> required, Supplier<Finished> finished, boolean recipe, int bit, ResourceLocation recipeId) {
		String descKey() { return "essentials.melmelix." + id + ".desc"; }

		String nameKey() { return "essentials.melmelix." + id; }
	}

	interface Drawer {
		void draw(PoseStack pose, MultiBufferSource.BufferSource buffers, float animTime);
	}

	/**
	 * The bounds hold six floats in block units, in the order minX, minY, minZ, maxX, maxY, maxZ.
	 */
	record Finished(Drawer drawer, float[] bounds) {
	}

	private static final Direction FRONT = Direction.SOUTH;

	/**
	 * Order matters, because shown() tests ALL.get(0). A null required or finished supplier means
	 * that part is absent, and entries with no recipe pass a null recipe id.
	 */
	static final List<Entry> ALL = List.of(
			crafted("makeshift_workbench", () -> new ItemStack((ItemLike) Workshop.WORKBENCH_ITEM.get()),
					() -> Workshop.WORKBENCH.get().defaultBlockState().setValue(MakeshiftWorkbenchBlock.FACING, FRONT)),
			crafted("suit_gantry", () -> new ItemStack((ItemLike) Workshop.SUIT_GANTRY_ITEM.get()),
					() -> Workshop.SUIT_GANTRY.get().defaultBlockState().setValue(SuitGantryBlock.FACING, FRONT)),
			crafted("old_laptop", () -> new ItemStack((ItemLike) Workshop.OLD_LAPTOP_ITEM.get()),
					() -> Workshop.OLD_LAPTOP.get().defaultBlockState().setValue(OldLaptopBlock.FACING, FRONT)),
			new Entry("advanced_workbench", () -> new ItemStack((ItemLike) Workshop.ADVANCED_WORKBENCH_ITEM.get()), Essentials::workbench,
					AdvancedWorkbenchBlock::required, null, true, 1, AdvancedWorkbenchBlock.RECIPE_ID),
			new Entry("arc_generator", () -> new ItemStack(ArcPattern.block('P').asItem()), Essentials::arcGenerator,
					null, Essentials::arcGeneratorFinished, false, 2, null),
			// Not craftable; taught from its finished build.
			new Entry("lab_computer", () -> new ItemStack((ItemLike) LabComputerRegistry.LAB_COMPUTER_ITEM.get()), Essentials::labComputer,
					null, Essentials::labComputerFinished, false, 4, null));

	/**
	 * Builds a one-block entry at the origin that needs exactly its own icon item, with bit 8 and
	 * recipe id "r247_" plus the id. A null block supplier yields an empty parts list.
	 */
	private static Entry crafted(String id, Supplier<ItemStack> icon, Supplier<BlockState> block) {
		return new Entry(id, icon, () -> block == null ? List.of() : List.of(new Part(BlockPos.ZERO, block.get())),
				() -> List.of(icon.get()), null, true, 8, MelmeLixMod.id("r247_" + id));
	}

	/**
	 * When the first entry is unknown, every bit-8 entry is dropped, including that first entry
	 * itself. Otherwise the unmodifiable ALL is returned as it is.
	 */
	static List<Entry> shown() {
		if (QuestBookClient.essentialKnown(ALL.get(0))) return ALL;
		List<Entry> out = new ArrayList<>(ALL.size());
		for (Entry e : ALL) if (e.bit() != 8) out.add(e);
		return out;
	}

	// Preview drawn by the generator's own renderer; bounds raised to at least 6.5 blocks tall.
	private static Finished arcGeneratorFinished() {
		float[] b = bounds(arcGenerator());
		// Index 4 is maxY, so the preview gets room for a model taller than its block pattern.
		b[4] = Math.max(b[4], 6.5F);
		return new Finished((pose, buffers, t) -> {
			pose.pushPose();
			// The finally block pops the pose even if the renderer throws, which keeps the shared
			// stack balanced.
			try {
				pose.translate(0.5F, 0.0F, 0.5F);
				ArcGeneratorRenderer.renderPreview(pose, buffers, 0xF000F0, t, true);
			} finally {
				pose.popPose();
			}
		}, b);
	}

	// Bounds grow to include the chair one block in front and to at least two blocks tall.
	private static Finished labComputerFinished() {
		float[] b = bounds(labComputer());
		// With FRONT as south the chair sits at (0,0,1). A tower-only box of {0,0,0,1,1,1} would
		// grow to {0,0,0,1,2,2}.
		BlockPos chair = BlockPos.ZERO.relative(FRONT);
		b[0] = Math.min(b[0], chair.getX());
		b[2] = Math.min(b[2], chair.getZ());
		b[3] = Math.max(b[3], chair.getX() + 1);
		b[5] = Math.max(b[5], chair.getZ() + 1);
		b[4] = Math.max(b[4], 2);
		return new Finished((pose, buffers, t) -> {
			LabComputerRenderer.renderPreview(pose, buffers, 0xF000F0, FRONT, t);
			buffers.endBatch(); // flush the preview's draws right away
		}, b);
	}

	private static float[] bounds(List<Part> parts) {
		// Sentinel extremes let the first part set every field. Each part fills a unit cube, so
		// the maxima add one.
		float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
		for (Part p : parts) {
			b[0] = Math.min(b[0], p.pos().getX());
			b[1] = Math.min(b[1], p.pos().getY());
			b[2] = Math.min(b[2], p.pos().getZ());
			b[3] = Math.max(b[3], p.pos().getX() + 1);
			b[4] = Math.max(b[4], p.pos().getY() + 1);
			b[5] = Math.max(b[5], p.pos().getZ() + 1);
		}
		// This check runs after the loop because an empty list would leave the sentinels in place.
		// In that case a unit cube is returned.
		if (parts.isEmpty()) return new float[]{0, 0, 0, 1, 1, 1};
		return b;
	}

	private static List<Part> workbench() {
		List<Part> out = new ArrayList<>();
		for (AdvancedWorkbenchBlock.Placed p : AdvancedWorkbenchBlock.layout(FRONT))
			out.add(new Part(p.offset(), p.state()));
		return out;
	}

	private static List<Part> arcGenerator() {
		List<Part> out = new ArrayList<>(ArcPattern.ENTRIES.size());
		for (ArcPattern.Entry e : ArcPattern.ENTRIES)
			out.add(new Part(new BlockPos(e.x(), e.y(), e.z()), ArcPattern.block(e.kind()).defaultBlockState()));
		return out;
	}

	private static List<Part> labComputer() {
		List<Part> out = new ArrayList<>(5);
		BlockPos tower = BlockPos.ZERO;
		out.add(new Part(tower, LabComputerRegistry.LAB_COMPUTER.get().defaultBlockState()
				.setValue(LabComputerBlock.FACING, FRONT)));
		List<BlockPos> spots = LabComputers.monitorSpots(tower, FRONT);
		BlockState monitor = LabComputerRegistry.LAB_MONITOR.get().defaultBlockState().setValue(LabMonitorBlock.FACING, FRONT);
		// The loop places at most four monitors, and fewer if monitorSpots returns fewer spots.
		for (int i = 0; i < 4 && i < spots.size(); i++)
			out.add(new Part(spots.get(i), monitor));
		return out;
	}
}
