/*
 * Carries one part of a pocket page from server to client: header counters, a part number and a
 * continuation flag, then at most PAGE cell entries, all written field by field by a hand-built
 * codec.
 */
package com.melmelix.ability.stone.space;

import com.melmelix.MelmeLixMod;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

/**
 * Часть страницы вида ведра: счётчики, номер части, признак продолжения
 * ({@link #more}) и ячейки.
 */
public record PocketViewPayload(int menu, int total, int used, int capacity, int row, int rows,
								int part, boolean more, List<Entry> entries)
		implements CustomPacketPayload {
	/** Наибольшее число ячеек в одной записи. */
	public static final int PAGE = 54;
	public static final int PART_BYTES = 256 * 1024;
	public static final Type<PocketViewPayload> TYPE = new Type<>(MelmeLixMod.id("pocket_view"));

	/** Одна ячейка вида: ключ, предмет-прототип и сколько в ячейке. */
	public record Entry(long id, ItemStack item, int count) {
		/**
		 * Items go through ItemStack.STREAM_CODEC, which rejects empty stacks, so every entry must
		 * hold a real item.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, Entry> CODEC = StreamCodec.composite(
				ByteBufCodecs.VAR_LONG, Entry::id,
				ItemStack.STREAM_CODEC, Entry::item,
				ByteBufCodecs.VAR_INT,  Entry::count,
				Entry::new);
	}

	/**
	 * The decoder reads the fields in exactly the order the encoder writes them; changing one side
	 * without the other breaks the packet.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, PocketViewPayload> CODEC = StreamCodec.of(
			(buf, p) -> {
				buf.writeVarInt(p.menu());
				buf.writeVarInt(p.total());
				buf.writeVarInt(p.used());
				buf.writeVarInt(p.capacity());
				buf.writeVarInt(p.row());
				buf.writeVarInt(p.rows());
				buf.writeVarInt(p.part());
				buf.writeBoolean(p.more());
				// The list codec caps entries at PAGE, so a part with more than 54 entries fails
				// to encode.
				Entry.CODEC.apply(ByteBufCodecs.list(PAGE)).encode(buf, p.entries());
			},
			buf -> new PocketViewPayload(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
					buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readBoolean(),
					Entry.CODEC.apply(ByteBufCodecs.list(PAGE)).decode(buf)));

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
