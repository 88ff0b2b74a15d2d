/*
 * Builds the Asgard realm one chunk at a time. place first writes the chunk's blocks from
 * AsgardGenerator, clipped to the chunk and the build height, then reshapes every written block
 * whose material connects, once all its neighbours are in place. Next it spawns the layout
 * entities that fall in this chunk, picking what to create from each spawn's kind. Last, only in
 * the chunk holding the gate's home position and only while the artifact registry has no gate
 * record, it spawns the gate and Heimdall and records the gate. Every path returns true.
 */
package com.melmelix.world.asgard;

import com.melmelix.asgardforge.ForgeTools;
import com.melmelix.asgardforge.OrcSmithEntity;
import com.melmelix.npc.NpcEntity;
import com.melmelix.registry.ModEntities;
import com.melmelix.valkyrie.PegasusEntity;
import com.melmelix.valkyrie.ValkyrieEntity;
import com.melmelix.world.ArtifactRegistry;
import com.melmelix.world.asgard.gen.AsgardGenerator;
import com.melmelix.world.asgard.gen.AsgardLayout;
import com.melmelix.world.asgard.gen.Mat;
import com.melmelix.world.asgard.wizard.ElfWizardEntity;
import com.melmelix.world.asgard.wizard.WizardRoomRefit;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.phys.Vec3;

/**
 * Instantiates the Asgard realm into the freshly minted chunk: its blocks, then its layout
 * entities, then the gate and Heimdall if this chunk owns the gate.
 */
public class AsgardRealmFeature extends Feature<NoneFeatureConfiguration> {

    /** Artifact registry key recording that the gate has been placed. */
    public static final String GATE_KEY = "asgard_gate_v2";

    public AsgardRealmFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.level();
        BlockPos origin = context.origin();
        // The arithmetic shift floors toward negative infinity, so x = -37 gives chunk -3 and x0 =
        // -48, covering -48 to -33.
        int cx = origin.getX() >> 4;
        int cz = origin.getZ() >> 4;
        int x0 = cx << 4;
        int z0 = cz << 4;
        int minY = level.getMinBuildHeight();
        // Highest writable block, inclusive, which is why the clip below rejects y > topY.
        int topY = level.getMaxBuildHeight() - 1;

        // A single mutable position is reused for every write, so anything kept past the callback
        // needs its own immutable copy.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        List<BlockPos> settle = new ArrayList<>();
        AsgardGenerator.generateChunk((x, y, z, mat) -> {
            // Every write clips to this chunk and the build height; air is only written over
            // blocks that are not already empty.
            if (x < x0 || x > x0 + 15 || z < z0 || z > z0 + 15 || y < minY || y > topY) {
                return;
            }
            pos.set(x, y, z);
            // Air only matters where it clears something, so writing it over an already empty
            // block is skipped.
            if (mat == Mat.AIR && level.isEmptyBlock(pos)) {
                return;
            }
            // UPDATE_CLIENTS sends the change to clients without neighbour updates, so connecting
            // blocks keep stale shapes until the second pass.
            level.setBlock(pos, AsgardBlocks.get(mat), Block.UPDATE_CLIENTS);
            if (mat.connects()) {
                // The copy is needed because pos changes on the next write.
                settle.add(pos.immutable()); // connecting blocks are reshaped once all writes are done
            }
        }, cx, cz);
        // Second pass: update connecting blocks' shapes from their now-placed neighbours.
        for (BlockPos p : settle) {
            BlockState s = level.getBlockState(p);
            // Runs only after the whole chunk is written, so every neighbour this chunk will place
            // already exists.
            BlockState joined = Block.updateFromNeighbourShapes(s, level, p);
            // Only states that actually change are written back.
            if (joined != s) {
                level.setBlock(p, joined, Block.UPDATE_CLIENTS);
            }
        }

        // Entities from the layout that fall in this chunk.
        for (AsgardLayout.Spawn sp : AsgardLayout.get().spawnsFor(cx, cz)) {
            Vec3 at = new Vec3(sp.x(), sp.y(), sp.z());
            // Vanilla farm animals map straight to their entity types; every other kind gives null
            // and goes to the checks further down.
            EntityType<?> beast = switch (sp.kind()) {
                case "cow" -> EntityType.COW;
                case "sheep" -> EntityType.SHEEP;
                case "pig" -> EntityType.PIG;
                case "chicken" -> EntityType.CHICKEN;
                case "goat" -> EntityType.GOAT;
                case "rabbit" -> EntityType.RABBIT;
                default -> null;
            };
            if (beast != null) {
                // If create returns null or something that is not a Mob, the spawn is skipped.
                Entity animal = beast.create(level.getLevel());
                if (animal instanceof Mob mob) {
                    mob.moveTo(at.x, at.y, at.z, sp.yaw(), 0.0f);
                    mob.setPersistenceRequired(); // a realm resident: never despawns
                    level.addFreshEntity(mob);
                }
            } else if (sp.kind().equals("valkyrie")) {
                level.addFreshEntity(ValkyrieEntity.create(level.getLevel(), sp.roam(), at, sp.yaw()));
            } else if (sp.kind().equals("valkyrie_stand")) {
                net.minecraft.world.entity.decoration.ArmorStand stand =
                        new net.minecraft.world.entity.decoration.ArmorStand(level.getLevel(), at.x, at.y, at.z);
                stand.setYRot(sp.yaw());
                stand.setItemSlot(net.minecraft.world.entity.EquipmentSlot.HEAD,
                        new net.minecraft.world.item.ItemStack(com.melmelix.registry.ModItems.VALKYRIE_HELMET.get()));
                stand.setItemSlot(net.minecraft.world.entity.EquipmentSlot.CHEST,
                        new net.minecraft.world.item.ItemStack(com.melmelix.registry.ModItems.VALKYRIE_CHESTPLATE.get()));
                stand.setItemSlot(net.minecraft.world.entity.EquipmentSlot.LEGS,
                        new net.minecraft.world.item.ItemStack(com.melmelix.registry.ModItems.VALKYRIE_LEGGINGS.get()));
                stand.setItemSlot(net.minecraft.world.entity.EquipmentSlot.FEET,
                        new net.minecraft.world.item.ItemStack(com.melmelix.registry.ModItems.VALKYRIE_BOOTS.get()));
                level.addFreshEntity(stand);
            } else if (sp.kind().equals("pegasus")) {
                level.addFreshEntity(PegasusEntity.create(level.getLevel(), sp.roam(), at, sp.yaw()));
            } else if (sp.kind().equals("map")) {
                // The realm sheet always faces yaw 0 and ignores the spawn's yaw, while the plan
                // sheet below uses it.
                level.addFreshEntity(AsgardMapEntity.create(level.getLevel(), at, AsgardMapEntity.REALM, 0f));
            } else if (sp.kind().equals("plan")) {
                level.addFreshEntity(AsgardMapEntity.create(level.getLevel(), at, AsgardMapEntity.PALACE, sp.yaw()));
            } else if (sp.kind().equals("orc_smith")) {
                level.addFreshEntity(OrcSmithEntity.create(level.getLevel(), at, sp.yaw()));
            } else if (sp.kind().equals("elf_wizard")) {
                // This method never records the key it checks, so the wizard is spawned in every
                // chunk that has one until some other code records it.
                if (!ArtifactRegistry.get(level.getLevel()).isPlaced("asgard_elf_wizard_v1")) {
                    level.addFreshEntity(ElfWizardEntity.create(level.getLevel(), at, sp.yaw()));
                    WizardRoomRefit.spawned(level.getLevel(), BlockPos.containing(at));
                }
            } else if (sp.kind().equals("tool_frame")) {
                level.addFreshEntity(ForgeTools.frame(level.getLevel(), at, sp.yaw(), sp.roam()));
            } else if (sp.kind().equals("label")) {
                net.minecraft.world.entity.decoration.ArmorStand tag =
                        new net.minecraft.world.entity.decoration.ArmorStand(level.getLevel(), at.x, at.y, at.z);
                // The spawn's roam value serves as an index into ForgePieces.LABELS to select the
                // translation key.
                tag.setCustomName(net.minecraft.network.chat.Component.translatable(
                        "label.melmelix." + com.melmelix.world.asgard.gen.ForgePieces.LABELS[sp.roam()]));
                tag.setCustomNameVisible(true);
                tag.setInvulnerable(true);
                tag.setSilent(true);
                tag.setNoGravity(true);
                // Marker and Invisible are set by saving the stand to a tag, adding the two flags
                // and loading it back before it joins the level.
                var nbt = tag.saveWithoutId(new net.minecraft.nbt.CompoundTag());
                nbt.putBoolean("Marker", true);
                nbt.putBoolean("Invisible", true);
                tag.load(nbt);
                level.addFreshEntity(tag);
            } else if (AsgardLayout.PALACE_SPAWN_KINDS.contains(sp.kind())) {
                PalaceSpawns.place(level, sp, at);
            } else if (sp.kind().startsWith("hall_")) {
                HallProps.place(level, sp, at);
            } else {
                level.addFreshEntity(AsgardianEntity.create(level.getLevel(), AsgardianEntity.Kind.of(sp.kind()),
                        at, sp.yaw(), sp.roam()));
            }
        }

        Vec3 home = GateEntity.home();
        // Compares the chunk containing home against this one: a home x of 100.7 floors to 100,
        // and 100 >> 4 = 6, so only chunk column 6 continues past this point.
        if ((int) Math.floor(home.x) >> 4 != cx || (int) Math.floor(home.z) >> 4 != cz) {
            return true;
        }
        ArtifactRegistry registry = ArtifactRegistry.get(level.getLevel());
        // While the registry holds GATE_KEY, generating this chunk again spawns no second gate or
        // Heimdall.
        if (registry.isPlaced(GATE_KEY)) {
            return true; // the gate already exists
        }
        GateEntity gate = GateEntity.create(level.getLevel());
        level.addFreshEntity(gate);
        // Heimdall stands two blocks north of the gate centre, one block lower.
        NpcEntity heimdall = (NpcEntity) ((EntityType<?>) ModEntities.HEIMDALL.get()).create(level.getLevel());
        if (heimdall != null) {
            heimdall.moveTo(home.x, home.y - 1.0, home.z - 2.0, 0.0f, 0.0f);
            level.addFreshEntity(heimdall);
        }
        // The record is written only after the gate has been added, holding the dimension and the
        // block containing home.
        registry.placed(GATE_KEY, level.getLevel().dimension(), BlockPos.containing(home));
        return true;
    }
}
