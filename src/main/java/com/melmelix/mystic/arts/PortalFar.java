package com.melmelix.mystic.arts;

import com.melmelix.MelmeLixMod;
import com.melmelix.mystic.arts.client.portal.SceneClient;
import com.melmelix.mystic.portal.PortalView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.Deflater;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Server side of the far-destination scene.
 *
 * Bakes coarse top-surface tiles (height + block state per cell, biome tints per chunk) of the
 * chunks around a portal's destination and streams them to the viewing player in deflated
 * batches. Tiles are cached per destination dimension and shared by every viewer. Chunks that
 * are not loaded get a PORTAL region ticket, limited per tick by the far-loads config value.
 */
@EventBusSubscriber(modid = "melmelix")
public final class PortalFar {

	/** side: which face of the portal is viewed (negative = back); have == 0 means the client
	 * holds no tiles for this session; reach: requested radius in chunks. */
	public record Req(int portal, int side, int have, int reach) implements CustomPacketPayload {
		public static final Type<Req> TYPE = new Type<>(MelmeLixMod.id("arts_far_req"));
		public static final StreamCodec<FriendlyByteBuf, Req> CODEC = StreamCodec.of(
				(buf, m) -> {
					buf.writeVarInt(m.portal);
					buf.writeByte(m.side);
					buf.writeVarInt(m.have);
					buf.writeVarInt(m.reach);
				},
				buf -> new Req(buf.readVarInt(), buf.readByte(), buf.readVarInt(), buf.readVarInt()));
		@Override public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/** A batch of baked far tiles; data is the deflated output of pack(). doneFront = distance in
	 * blocks out to which the front tiles have been delivered. */
	public record Tiles(int portal, int cx0, int cz0, int minY, int doneFront,
						int radius, byte[] data) implements CustomPacketPayload {
		/**
		 * Decoding rejects arrays over 1 MiB; the sender does not check this limit, so one batch
		 * must stay below it once deflated.
		 */
		public static final int MAX_BYTES = 1 << 20;
		public static final Type<Tiles> TYPE = new Type<>(MelmeLixMod.id("arts_far_tiles"));
		public static final StreamCodec<FriendlyByteBuf, Tiles> CODEC = StreamCodec.of(
				(buf, m) -> {
					buf.writeVarInt(m.portal);
					buf.writeInt(m.cx0);
					buf.writeInt(m.cz0);
					buf.writeInt(m.minY);
					buf.writeVarInt(m.doneFront);
					buf.writeVarInt(m.radius);
					buf.writeByteArray(m.data);
				},
				buf -> new Tiles(buf.readVarInt(), buf.readInt(), buf.readInt(), buf.readInt(),
						buf.readVarInt(), buf.readVarInt(), buf.readByteArray(MAX_BYTES)));
		@Override public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/** One baked chunk: top-surface block state + height per cell, biome tints. */
	private record Tile(long at, int grid, short[] height, int[] state,
						int grass, int foliage, int water) {
	}

	/** A streaming session; keyed by player+portal, 60 ticks without a request retires it. */
	private static final class Job {
		final UUID player;
		final UUID portal;
		final int entityId;
		final ResourceKey<Level> dim;
		final int cx0, cz0;
		final int radius;
		final double px, pz, nx, nz;
		int side;
		int[] order;      // packed dx,dz; front tiles first, then back
		int front;
		int next;
		final Set<Integer> sent = new HashSet<>();
		final Map<Integer, Long> pending = new HashMap<>();   // packed -> tick requested
		long asked;       // keep-alive
		long born;        // tick of the last full restart
		int lastDone = -1;

		Job(UUID player, UUID portal, int entityId, ResourceKey<Level> dim, Vec3 at,
			float yaw, int radius, long now) {
			this.player = player;
			this.portal = portal;
			this.entityId = entityId;
			this.dim = dim;
			this.px = at.x;
			this.pz = at.z;
			this.cx0 = Mth.floor(at.x) >> 4;
			this.cz0 = Mth.floor(at.z) >> 4;
			this.radius = radius;
			double rad = yaw * Mth.DEG_TO_RAD;
			this.nx = -Math.sin(rad);
			this.nz = Math.cos(rad);
			this.born = now;
		}

		double near(int packed) {
			// Offsets are stored biased by 128 in one byte each, so dx and dz must stay within
			// -128..127; the 48-chunk radius clamp keeps them well inside.
			int dx = (packed >> 8) - 128, dz = (packed & 0xFF) - 128;
			double x0 = (cx0 + dx) * 16.0, z0 = (cz0 + dz) * 16.0;
			// Distance from the destination point to the nearest edge of the chunk square, 0 when
			// the point lies inside it. Example: px = 5, chunk x0 = 32 gives ex = 27.
			double ex = Math.max(0, Math.max(x0 - px, px - (x0 + 16)));
			double ez = Math.max(0, Math.max(z0 - pz, pz - (z0 + 16)));
			return Math.sqrt(ex * ex + ez * ez);
		}

		void order(int side) {
			this.side = side;
			List<int[]> front = new ArrayList<>(), back = new ArrayList<>();
			for (int dx = -radius; dx <= radius; dx++)
				for (int dz = -radius; dz <= radius; dz++) {
					// The extra "+ radius" rounds the disc outward so the edge chunks on the axes
					// are not clipped. Example: radius 4 keeps dx = 4, dz = 1 (17 <= 20).
					if (dx * dx + dz * dz > radius * radius + radius) continue;
					int packed = ((dx + 128) << 8) | (dz + 128);
					double vx = (cx0 + dx) * 16.0 + 8.0 - px;
					double vz = (cz0 + dz) * 16.0 + 8.0 - pz;
					double len = Math.sqrt(vx * vx + vz * vz);
					// Cosine between the portal normal and the tile direction, flipped when the
					// back face is viewed; the 1e-6 floor avoids dividing by zero for the centre
					// chunk.
					double facing = (vx * nx + vz * nz) * side / Math.max(1e-6, len);
					// Close tiles always count as ahead, so they are first in line regardless
					// of the cone.
					boolean it = len < 48 || facing > (len > 320 ? 0.8 : 0.34);
					(it ? front : back).add(new int[]{packed, (int) (len * 16)});
				}
			Comparator<int[]> byDist = Comparator.comparingInt(a -> a[1]);
			front.sort(byDist);
			back.sort(byDist);
			order = new int[front.size() + back.size()];
			int i = 0;
			for (int[] a : front) order[i++] = a[0];
			for (int[] a : back) order[i++] = a[0];
			this.front = front.size();
			this.next = 0;
		}
	}

	private static final Map<String, Job> JOBS = new HashMap<>();
	private static final Map<ResourceKey<Level>, Map<Long, Tile>> CACHE = new HashMap<>();
	private static final long TILE_TTL = 20 * 120;
	/**
	 * Caps the outstanding tickets per job, so a single session cannot hold more than 96 chunks
	 * loaded.
	 */
	private static final int MAX_PENDING = 96;
	/** Tiles per packet. */
	private static final int SEND_A_TICK = 40;

	private PortalFar() {
	}

	static void request(ServerPlayer p, Req m) {
		int radius = ArtsConfig.i(ArtsConfig.SCENE_FAR);
		if (radius <= 0 || !ArtsConfig.b(ArtsConfig.PORTAL_SCENE)) return;
		Entity e = p.serverLevel().getEntity(m.portal());
		if (!(e instanceof PortalView pv) || e.distanceToSqr(p) > 128.0 * 128.0) return;
		ServerLevel dest = p.server.getLevel(pv.portalDestDim());
		if (dest == null) return;

		long now = p.server.getTickCount();
		String key = p.getUUID() + ":" + e.getUUID();
		Job j = JOBS.get(key);
		int side = m.side() < 0 ? -1 : 1;
		if (j == null) {
			// Bound how many job slots one player can hold: at most three sessions stay
			// alive — the least-recently-asked one gives way.
			String prefix = p.getUUID() + ":";
			List<String> mine = new ArrayList<>();
			for (String k : JOBS.keySet()) if (k.startsWith(prefix)) mine.add(k);
			// Removing the least recently asked job means its next request starts a fresh session
			// with a new order and an empty sent set.
			if (mine.size() >= 3) {
				mine.sort(Comparator.comparingLong(k -> JOBS.get(k).asked));
				JOBS.remove(mine.get(0));
			}
			j = new Job(p.getUUID(), e.getUUID(), m.portal(), pv.portalDestDim(),
					pv.portalDestPos(), pv.portalDestYaw(),
					Mth.clamp(Math.min(radius, m.reach()), 4, 48), now);
			j.order(side);
			JOBS.put(key, j);
		} else if (j.side != side) {
			j.order(side);
		}
		// have == 0 means the client holds nothing for this session: if tiles were already
		// sent, re-serve them all. The 2 s grace avoids firing before the first batch of a
		// fresh session could have arrived.
		if (m.have() == 0 && !j.sent.isEmpty() && now - j.born > SEND_A_TICK) {
			j.sent.clear();
			j.next = 0;
			j.born = now;
			j.lastDone = -1;
		}
		j.asked = now;
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		if (JOBS.isEmpty()) return;
		MinecraftServer server = event.getServer();
		long now = server.getTickCount();
		for (Iterator<Job> it = JOBS.values().iterator(); it.hasNext(); ) {
			Job j = it.next();
			ServerPlayer p = server.getPlayerList().getPlayer(j.player);
			ServerLevel dest = server.getLevel(j.dim);
			// now < asked catches a tick counter that went backwards, which would otherwise keep
			// the job alive forever.
			if (p == null || dest == null || now - j.asked > 60 || now < j.asked) {
				it.remove();
				continue;
			}
			try {
				serve(j, p, dest, now);
			} catch (RuntimeException ex) {
				it.remove();
			}
		}
		// The cache is swept every 256 ticks; serve also rejects expired hits on read, so the
		// sweep only bounds memory.
		if ((now & 0xFF) == 0) {
			for (Map<Long, Tile> m : CACHE.values())
				m.values().removeIf(t -> now - t.at > TILE_TTL || now < t.at);
		}
	}

	private static void serve(Job j, ServerPlayer p, ServerLevel dest, long now) {
		Map<Long, Tile> cache = CACHE.computeIfAbsent(j.dim, k -> new HashMap<>());
		List<Integer> out = new ArrayList<>();
		List<Tile> tiles = new ArrayList<>();

		// Bake ticketed chunks that have loaded since; give up on those still missing after
		// 200 ticks.
		for (Iterator<Map.Entry<Integer, Long>> it = j.pending.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<Integer, Long> en = it.next();
			int packed = en.getKey();
			LevelChunk chunk = dest.getChunkSource().getChunkNow(
					j.cx0 + (packed >> 8) - 128, j.cz0 + (packed & 0xFF) - 128);
			if (chunk != null) {
				Tile t = tile(dest, chunk, j, packed, now);
				cache.put(chunk.getPos().toLong(), t);
				out.add(packed);
				tiles.add(t);
				j.sent.add(packed);
				it.remove();
			} else if (now - en.getValue() > 200) {
				it.remove();
				j.sent.add(packed);     // never reached
			}
		}

		// Walk the order list: cache hits and loaded chunks are sent, unloaded front tiles get a
		// ticket (up to the configured loads per tick), unloaded back tiles are skipped.
		int loads = ArtsConfig.i(ArtsConfig.SCENE_FAR_LOADS);
		int asked = 0;
		while (j.next < j.order.length && out.size() < SEND_A_TICK) {
			int packed = j.order[j.next];
			if (j.sent.contains(packed) || j.pending.containsKey(packed)) {
				j.next++;
				continue;
			}
			int cx = j.cx0 + (packed >> 8) - 128, cz = j.cz0 + (packed & 0xFF) - 128;
			long pos = ChunkPos.asLong(cx, cz);
			Tile t = cache.get(pos);
			// The same now < at check treats entries from a reset tick counter as stale.
			if (t != null && (now - t.at > TILE_TTL || now < t.at)) t = null;
			// The cache is shared across jobs with different centres, so a cached tile baked at
			// another resolution is re-baked for this job.
			if (t == null || t.grid != res(j, packed)) {
				LevelChunk chunk = dest.getChunkSource().getChunkNow(cx, cz);
				if (chunk != null) {
					t = tile(dest, chunk, j, packed, now);
					cache.put(pos, t);
				}
			}
			if (t != null) {
				out.add(packed);
				tiles.add(t);
				j.sent.add(packed);
				j.next++;
				continue;
			}
			// Back tiles and runs with loads <= 0 never create tickets; if they are unloaded they
			// are skipped for good in this pass.
			if (j.next >= j.front || loads <= 0) {
				j.next++;
				continue;
			}
			// Break rather than skip, so the same front tile is retried next tick once budget or
			// pending room frees up.
			if (asked >= loads || j.pending.size() >= MAX_PENDING) break;
			dest.getChunkSource().addRegionTicket(TicketType.PORTAL,
					new ChunkPos(cx, cz), 0, new BlockPos(cx << 4 | 8, 0, cz << 4 | 8));
			j.pending.put(packed, now);
			asked++;
			j.next++;
		}

		// Completion = the distance frontier we've baked out to.
		double done = j.next < j.front ? j.near(j.order[j.next]) : j.radius * 16.0;
		for (int packed : j.pending.keySet()) done = Math.min(done, j.near(packed));
		int doneBlocks = (int) Math.max(0, done);
		// A packet goes out only when there are new tiles or the frontier moved, so idle ticks
		// send nothing.
		if (out.isEmpty() && doneBlocks == j.lastDone) return;
		j.lastDone = doneBlocks;

		PacketDistributor.sendToPlayer(p,
				new Tiles(j.entityId, j.cx0, j.cz0, dest.getMinBuildHeight(), doneBlocks,
						j.radius, pack(out, tiles)));
	}

	/** Cells per side by chunk distance from the centre: 16 within 5 chunks, 8 within 13,
	 * 4 beyond. */
	private static int res(Job j, int packed) {
		int dx = Math.abs((packed >> 8) - 128), dz = Math.abs((packed & 0xFF) - 128);
		int d = Math.max(dx, dz);
		return d <= 5 ? 16 : d <= 13 ? 8 : 4;
	}

	/** Top-surface bake of the 16x16 column, grid*grid cells: for each column scan down from the
	 * world-surface heightmap at most 6 blocks for a block with a model shape or fluid; each cell
	 * keeps the highest hit among its columns. Cells without a hit get height Short.MIN_VALUE. */
	private static Tile tile(ServerLevel level, LevelChunk chunk, Job j, int packed, long now) {
		int grid = res(j, packed);
		// step is 1, 2 or 4 blocks, so grid * step always covers the 16 columns exactly.
		int step = 16 / grid;
		short[] height = new short[grid * grid];
		int[] state = new int[grid * grid];
		int min = level.getMinBuildHeight();
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		int x0 = chunk.getPos().getMinBlockX(), z0 = chunk.getPos().getMinBlockZ();
		for (int cz = 0; cz < grid; cz++)
			for (int cx = 0; cx < grid; cx++) {
				int best = Integer.MIN_VALUE;
				BlockState top = null;
				for (int dz = 0; dz < step; dz++)
					for (int dx = 0; dx < step; dx++) {
						int x = cx * step + dx, z = cz * step + dz;
						int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
						BlockState s = null;
						// The scan stops at min, so a column that is all air near the surface
						// yields no hit rather than reading below the world.
						for (int k = 0; k < 6 && y >= min; k++, y--) {
							BlockState q = chunk.getBlockState(pos.set(x0 + x, y, z0 + z));
							if (!q.isAir() && (q.getRenderShape() == RenderShape.MODEL
									|| !q.getFluidState().isEmpty())) {
								s = q;
								break;
							}
						}
						// When the scan finds nothing, y has been decremented and is ignored
						// because s is null; on a hit, y is the hit height.
						if (s != null && y > best) {
							best = y;
							top = s;
						}
					}
				int i = cx + cz * grid;
				// Short.MIN_VALUE marks no hit; real heights are clamped to ±32000 so they can
				// never collide with that marker.
				height[i] = top == null ? Short.MIN_VALUE : (short) Mth.clamp(best, -32000, 32000);
				state[i] = top == null ? 0 : Block.getId(top);
			}

		// The biome is sampled at the chunk centre at sea level, clamped into the build range, so
		// one tint set describes the whole tile.
		pos.set(x0 + 8, Mth.clamp(level.getSeaLevel(), min, level.getMaxBuildHeight() - 1), z0 + 8);
		Biome b = level.getBiome(pos).value();
		return new Tile(now, grid, height, state,
				b.getGrassColor(pos.getX(), pos.getZ()), b.getFoliageColor(), b.getWaterColor());
	}

	/** varint tileCount, varint paletteSize, paletteSize varints (block state ids), then per
	 * tile: u8 dx+128, u8 dz+128, u8 grid, 3 bytes each grass, foliage and water rgb,
	 * grid*grid heights (i16 BE, INT16_MIN = none), grid*grid palette indices (u16 BE).
	 * The whole buffer is deflated. */
	private static byte[] pack(List<Integer> where, List<Tile> tiles) {
		Map<Integer, Integer> index = new HashMap<>();
		List<Integer> palette = new ArrayList<>();
		// Palette index 0 is always state id 0, which is also what cells without a hit store.
		palette.add(0);
		index.put(0, 0);
		for (Tile t : tiles)
			for (int s : t.state)
				if (!index.containsKey(s)) {
					index.put(s, palette.size());
					palette.add(s);
				}

		ByteArrayOutputStream raw = new ByteArrayOutputStream(4096 + tiles.size() * 1100);
		varint(raw, tiles.size());
		varint(raw, palette.size());
		for (int s : palette) varint(raw, s);
		for (int i = 0; i < tiles.size(); i++) {
			Tile t = tiles.get(i);
			int packed = where.get(i);
			raw.write(packed >> 8);
			raw.write(packed & 0xFF);
			raw.write(t.grid);
			rgb(raw, t.grass);
			rgb(raw, t.foliage);
			rgb(raw, t.water);
			for (short h : t.height) {
				raw.write(h >> 8 & 0xFF);
				raw.write(h & 0xFF);
			}
			for (int s : t.state) {
				// Indices above 65535 are clamped to fit u16; each batch holds at most 40 tiles,
				// so 40 * 256 cells bound the distinct states far below that.
				int k = Math.min(0xFFFF, index.get(s));
				raw.write(k >> 8 & 0xFF);
				raw.write(k & 0xFF);
			}
		}
		// Compression level 1 (fastest).
		Deflater def = new Deflater(1);
		try {
			def.setInput(raw.toByteArray());
			def.finish();
			ByteArrayOutputStream out = new ByteArrayOutputStream(raw.size() / 4 + 256);
			byte[] buf = new byte[8192];
			while (!def.finished()) out.write(buf, 0, def.deflate(buf));
			return out.toByteArray();
		} finally {
			// end() frees the native zlib memory even if deflating throws.
			def.end();
		}
	}

	private static void rgb(ByteArrayOutputStream out, int c) {
		out.write(c >> 16 & 0xFF);
		out.write(c >> 8 & 0xFF);
		out.write(c & 0xFF);
	}

	private static void varint(ByteArrayOutputStream out, int v) {
		// Unsigned LEB128: 7 bits per byte, high bit set when more follow. The >>> shift makes
		// negative values end after 5 bytes.
		while ((v & ~0x7F) != 0) {
			out.write(v & 0x7F | 0x80);
			v >>>= 7;
		}
		out.write(v);
	}

	@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
	public static final class Registration {
		private Registration() {
		}

		@SubscribeEvent
		public static void register(RegisterPayloadHandlersEvent event) {
			// The registrar version string must match on both sides, or the channel is rejected.
			PayloadRegistrar r = event.registrar("mysticfar1");
			// Handling runs on the main thread, since request touches entities and the shared JOBS
			// map, which tick also iterates there.
			r.playToServer(Req.TYPE, Req.CODEC, (Req m, IPayloadContext ctx) -> ctx.enqueueWork(() -> {
				if (ctx.player() instanceof ServerPlayer sp) request(sp, m);
			}));
			r.playToClient(Tiles.TYPE, Tiles.CODEC,
					(Tiles m, IPayloadContext ctx) -> ctx.enqueueWork(() -> SceneClient.receive(m)));
		}
	}
}
