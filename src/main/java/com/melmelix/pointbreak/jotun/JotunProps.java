package com.melmelix.pointbreak.jotun;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Server-side flying block props. Each tick every live prop integrates velocity, gravity and air drag and moves its
 * {@link Display.BlockDisplay}; a prop is discarded when its lifetime runs out, and the oldest ones are discarded once
 * {@link #CAP} props are live. The list is cleared on {@link ServerStoppedEvent}.
 */
@EventBusSubscriber(modid = "melmelix")
public final class JotunProps {

    private JotunProps() {
    }

    private static final class Prop {
        final Display.BlockDisplay display;
        Vec3 pos;
        Vec3 vel;
        final double gravity;
        int life;

        Prop(Display.BlockDisplay display, Vec3 pos, Vec3 vel, double gravity, int life) {
            this.display = display;
            this.pos = pos;
            this.vel = vel;
            this.gravity = gravity;
            this.life = life;
        }
    }

    private static final List<Prop> PROPS = new ArrayList<>();
    private static final int CAP = 260;

    /** Spawn an actor at {@code at} with velocity {@code vel} (per tick) and the given gravity & lifetime (ticks). */
    public static Display.BlockDisplay spawn(ServerLevel level, BlockState state, Vec3 at, float sx, float sy, float sz,
                                             Vec3 vel, double gravity, int life) {
        // Oldest-first eviction: index 0 is always the earliest spawn, so at the cap of 260 the
        // first prop is discarded before a new one is made.
        while (PROPS.size() >= CAP) {
            Prop old = PROPS.remove(0);
            old.display.discard();
        }
        Display.BlockDisplay display = new Display.BlockDisplay(EntityType.BLOCK_DISPLAY, level);
        CompoundTag tag = new CompoundTag();
        tag.put("block_state", NbtUtils.writeBlockState(state));
        CompoundTag tf = new CompoundTag();
        // Centre the block horizontally on its position, so a tumbling stone doesn't swing round a corner.
        tf.put("translation", floats(-sx / 2f, 0f, -sz / 2f));
        tf.put("left_rotation", floats(0f, 0f, 0f, 1f));
        tf.put("scale", floats(sx, sy, sz));
        tf.put("right_rotation", floats(0f, 0f, 0f, 1f));
        tag.put("transformation", tf);
        // Two ticks of teleport interpolation smooth the per-tick moveTo steps on the client.
        tag.putInt("teleport_duration", 2);
        tag.putFloat("view_range", 2.0f);
        display.load(tag);
        display.moveTo(at.x, at.y, at.z, 0, 0);
        display.addTag("melmelix_jotun_actor");
        // A display the level refuses is never tracked, so the caller gets null and nothing is
        // ticked.
        if (!level.addFreshEntity(display)) { return null; }
        // The prop keeps its own position and velocity; the display's position is only written to,
        // never read back.
        PROPS.add(new Prop(display, at, vel, gravity, life));
        return display;
    }

    /** Loose a falling block: from the centre of the given cell with the given velocity, under gravity. */
    public static void loose(ServerLevel level, BlockState state, BlockPos pos, Vec3 vel, double gravity, int life) {
        // The 0.5 offsets centre the prop on the cell in X and Z while Y stays at the cell floor,
        // matching the bottom-centred translation in spawn.
        spawn(level, state, new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5), 0.92f, 0.92f, 0.92f, vel, gravity, life);
    }

    private static ListTag floats(float... values) {
        ListTag list = new ListTag();
        for (float f : values) { list.add(FloatTag.valueOf(f)); }
        return list;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (PROPS.isEmpty()) { return; }
        final Iterator<Prop> it = PROPS.iterator();
        while (it.hasNext()) {
            final Prop prop = it.next();
            // Life is decremented before the test, so a prop spawned with life 1 is removed on its
            // first tick without moving; one removed elsewhere is also dropped here.
            if (prop.display.isRemoved() || --prop.life <= 0) {
                prop.display.discard();
                it.remove();
                continue;
            }
            // Gravity is subtracted before drag, so both components are damped by 0.98. From rest
            // with gravity 0.04, the first tick gives vy = -0.0392.
            prop.vel = new Vec3(prop.vel.x * 0.98, (prop.vel.y - prop.gravity) * 0.98, prop.vel.z * 0.98);
            prop.pos = prop.pos.add(prop.vel);
            prop.display.moveTo(prop.pos.x, prop.pos.y, prop.pos.z, 0, 0);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The displays are not discarded here; only the references are dropped so none carry into
        // the next server run.
        PROPS.clear();
    }
}
