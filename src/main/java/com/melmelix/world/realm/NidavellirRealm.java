/*
 * Defines the Nidavellir realm. The block at each position comes from a string spec in
 * NidavellirShape, which is parsed once and cached, and the realm reports its height range, the
 * chunks it reaches and the landing point. populate places the forge, Eitri and the item props in
 * whichever chunk holds each of them, skipping any that are already present. Public constants give
 * fixed positions and radii around the origin, with the floor at y=158.
 */
package com.melmelix.world.realm;

import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/** Nidavellir: a star-shaped forge realm whose blocks come from
 *  NidavellirShape, plus the forge, Eitri and the item fixtures. */
public class NidavellirRealm extends Realm {
  public static final int FLOOR = 158;
  public static final Vec3 STAR = new Vec3(0.5, FLOOR + 6.5, 0.5);
  public static final double STAR_R  = 150;
  public static final double RI      = 300;
  /**
   * RO is 346; touches uses it as the outer radius.
   */
  public static final double RO      = RI + 46;
  public static final double WALL_TOP = FLOOR + 40;

  /**
   * This refers to the same array object as NidavellirRings.RADIUS; it is not a copy.
   */
  public static final double[] RING_R = NidavellirRings.RADIUS;

  public static final double BEAM_Y = FLOOR + 6.5, BEAM_R = 5;
  /**
   * This evaluates to (305.5, 159, 0.5), on the floor just past RI along +x.
   */
  public static final Vec3 TARGET = new Vec3(RI + 5.5, FLOOR + 1, 0.5);
  public static final double TARGET_R = 2.2;
  public static final double STAND_RING_R = 6.2;
  public static final Vec3 HOLD = new Vec3(RI + 5.5, FLOOR + 5.5, 0.5);
  /** Forge pedestal and the mold position on it. */
  public static final int PEDESTAL_X = (int) (RI + 11);
  /**
   * PEDESTAL_X is 311, so the mold sits at (311.5, 161, 0.5), and populate places the forge in the
   * chunk that holds this point.
   */
  public static final Vec3 MOLD = new Vec3(PEDESTAL_X + 0.5, FLOOR + 3, 0.5);
  public static final Vec3[][] CHUTES;
  /** Eitri's spawn point. */
  public static final Vec3 EITRI = new Vec3(RI + 8.5, FLOOR + 1, -6.5);

  static {
    // Each row of NidavellirShape.CHUTES holds six numbers, read as two endpoints (x, y, z, then
    // x, y, z).
    double[][] c = NidavellirShape.CHUTES;
    CHUTES = new Vec3[c.length][];
    for (int i = 0; i < c.length; i++)
      CHUTES[i] = new Vec3[] { new Vec3(c[i][0], c[i][1], c[i][2]),
                               new Vec3(c[i][3], c[i][4], c[i][5]) };
  }

  /** Radii of older layouts. */
  public static final double OLD_RO = 110, OLD_GIMBAL_R = 132;

  public static final double OLD2_RI = 200, OLD2_RO = 236, OLD2_GIMBAL_R = 141;

  public static final double OLD_STAR_R = 90;

  private static final Logger LOGGER = LogUtils.getLogger();
  /**
   * Parsed states are cached by spec string, including the fallback for specs that failed to
   * parse, so a stored spec is not parsed again.
   */
  private static final Map<String, BlockState> STATES = new ConcurrentHashMap<>();

  public static BlockState state(String spec) {
    BlockState s = STATES.get(spec);
    if (s != null) return s;
    try {
      // Parsing uses the built-in block registry and does not allow NBT in the spec.
      s = net.minecraft.commands.arguments.blocks.BlockStateParser
          .parseForBlock(net.minecraft.core.registries.BuiltInRegistries.BLOCK.asLookup(),
              spec, false).blockState();
    } catch (Exception e) {
      LOGGER.error("Nidavellir: bad block '{}'", spec, e);
      // A parse failure is logged with its spec and replaced by deepslate tiles instead of
      // propagating.
      s = Blocks.DEEPSLATE_TILES.defaultBlockState();
    }
    STATES.put(spec, s);
    return s;
  }

  @Override public int minY() { return 16; }
  @Override public int maxY() { return 316; }
  @Override public boolean touches(int chunkX, int chunkZ) {
    // Each axis clamps 0 into the chunk's block range, which gives the chunk's nearest point to
    // the origin. For chunkX 21 (x 336..351) with chunkZ 0 the distance is 336, within RO+3=349;
    // chunkX 22 starts at 352 and is left out.
    double nx = Math.max(chunkX * 16, Math.min(0, chunkX * 16 + 15));
    double nz = Math.max(chunkZ * 16, Math.min(0, chunkZ * 16 + 15));
    return Math.hypot(nx, nz) <= RO + 3;
  }

  @Override public BlockState at(int x, int y, int z) {
    String s = NidavellirShape.at(x, y, z);
    // A null spec means the realm places no block at this position.
    return s == null ? null : state(s);
  }

  @Override public BlockPos landing() { return new BlockPos(304, FLOOR + 1, 9); }

  /** Places the forge, Eitri and the item fixtures in the chunk that holds
   *  them, unless they are already there. */
  @Override public void populate(net.minecraft.world.level.WorldGenLevel level,
                                 net.minecraft.world.level.ChunkPos chunk) {
    // Both the forge check and the Eitri check search this 48-block box around the mold, which
    // also contains Eitri's spot.
    net.minecraft.world.phys.AABB near = new net.minecraft.world.phys.AABB(MOLD, MOLD).inflate(48);
    if (inChunk(chunk, MOLD.x, MOLD.z)
        && level.getEntitiesOfClass(com.melmelix.forge.ForgeEntity.class, near).isEmpty())
      level.addFreshEntity(com.melmelix.forge.ForgeEntity.create(level.getLevel()));

    // Summoned Eitri entities are ignored here, so one of them does not prevent the fixed Eitri
    // from being placed.
    if (inChunk(chunk, EITRI.x, EITRI.z)
        && level.getEntitiesOfClass(com.melmelix.npc.NpcEntity.class, near,
          e -> e.getType() == com.melmelix.registry.ModEntities.EITRI.get()
              && !com.melmelix.npc.Summoned.is(e)).isEmpty()) {
      var eitri = com.melmelix.registry.ModEntities.EITRI.get().create(level.getLevel());
      if (eitri != null) {
        eitri.moveTo(EITRI.x, EITRI.y, EITRI.z, 20f, 0f);
        eitri.setYHeadRot(20f);
        level.addFreshEntity(eitri);
      }
    }

    // Each fixture is matched to a chunk by the centre of its block.
    for (NidavellirShape.Fixture f : NidavellirShape.FIXTURES)
      if (inChunk(chunk, f.x() + 0.5, f.z() + 0.5))
        fixture(level, f);
  }

  /** One item prop: armor stand or item frame, built from NBT. */
  private static void fixture(net.minecraft.world.level.WorldGenLevel level,
                              NidavellirShape.Fixture f) {
    // An entity of the same kind already in the fixture's block cell means the fixture was already
    // placed.
    net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
        f.x(), f.y(), f.z(), f.x() + 1, f.y() + 1, f.z() + 1);
    Class<? extends net.minecraft.world.entity.Entity> kind = f.frame()
        ? net.minecraft.world.entity.decoration.ItemFrame.class
        : net.minecraft.world.entity.decoration.ArmorStand.class;
    if (!level.getEntitiesOfClass(kind, box).isEmpty()) return;
    var tag = new net.minecraft.nbt.CompoundTag();
    var pos = new net.minecraft.nbt.ListTag();
    pos.add(net.minecraft.nbt.DoubleTag.valueOf(f.x() + 0.5));
    // Frames are centred in their block on every axis, while stands sit on the block's floor.
    pos.add(net.minecraft.nbt.DoubleTag.valueOf(f.y() + (f.frame() ? 0.5 : 0.0)));
    pos.add(net.minecraft.nbt.DoubleTag.valueOf(f.z() + 0.5));
    tag.put("Pos", pos);
    var rot = new net.minecraft.nbt.ListTag();
    rot.add(net.minecraft.nbt.FloatTag.valueOf(f.yaw()));
    rot.add(net.minecraft.nbt.FloatTag.valueOf(0f));
    tag.put("Rotation", rot);
    tag.putBoolean("Invulnerable", true);
    if (f.frame()) {
      tag.putString("id", "minecraft:item_frame");
      tag.putInt("TileX", f.x()); tag.putInt("TileY", f.y()); tag.putInt("TileZ", f.z());
      tag.putByte("Facing", (byte) f.facing());
      tag.putBoolean("Fixed", true);
      // A frame shows only the first item listed.
      tag.put("Item", item(f.items()[0]));
    } else {
      tag.putString("id", "minecraft:armor_stand");
      tag.putBoolean("ShowArms", true);
      tag.putInt("DisabledSlots", 4144959); // lock every slot
      String[] it = f.items();
      var armour = new net.minecraft.nbt.ListTag(); // [feet, legs, chest, head]
      // Item entries are read in the order feet, legs, chest, head, then main hand; missing
      // entries become empty tags.
      for (int i = 0; i < 4; i++) armour.add(item(i < it.length ? it[i] : ""));
      tag.put("ArmorItems", armour);
      var hands = new net.minecraft.nbt.ListTag(); // [mainhand, offhand]
      hands.add(item(it.length > 4 ? it[4] : ""));
      hands.add(item(""));
      tag.put("HandItems", hands);
    }
    // The entity type comes from the id tag, and nothing is added if creation fails.
    net.minecraft.world.entity.EntityType.create(tag, level.getLevel())
        .ifPresent(level::addFreshEntity);
  }

  private static net.minecraft.nbt.CompoundTag item(String id) {
    var t = new net.minecraft.nbt.CompoundTag();
    // An empty id gives an empty compound with no id or count.
    if (!id.isEmpty()) { t.putString("id", "minecraft:" + id); t.putInt("count", 1); }
    return t;
  }
}
