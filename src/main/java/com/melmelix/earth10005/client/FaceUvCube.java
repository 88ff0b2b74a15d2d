package com.melmelix.earth10005.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.ModelPart.Cube;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.PartDefinition;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A model cube drawn from an explicit table of quads, each face with its own
 * normal, positions and UVs, instead of the box's generated faces. Also holds
 * helpers to read model data resources and assemble parts.
 */
public final class FaceUvCube extends ModelPart.Cube {

	/**
	 * Floats per face: the normal, then four (x, y, z, u, v) corners.
	 */
	public static final int STRIDE = 3 + 4 * 5;

	/**
	 * Holds STRIDE floats per face, with the UVs already normalised to 0..1.
	 */
	private final float[] faces;
	/**
	 * One normal per face, read once from the table so compile need not rebuild them.
	 */
	private final Vector3f[] normals;

	/**
	 * A cube drawing {@code faces}; its UVs, given in texels, are divided by
	 * the texture size {@code texW} x {@code texH}.
	 */
	public FaceUvCube(final float x0, final float y0, final float z0, final float dx, final float dy,
					  final float dz, final float texW, final float texH, final float[] faces) {
		// The base box is built with no visible directions, so it adds no faces of its own; only
		// the table is drawn.
		super(0, 0, x0, y0, z0, dx, dy, dz, 0f, 0f, 0f, false, texW, texH, Set.of());
		if (faces.length % STRIDE != 0) {
			throw new IllegalArgumentException(
					"a FaceUvCube table holds " + STRIDE + " floats a face, not " + faces.length);
		}
		// Copied before the UVs are divided in place, so the caller's array is left as given.
		this.faces = faces.clone();
		this.normals = new Vector3f[faces.length / STRIDE];
		for (int f = 0; f < this.normals.length; f++) {
			final int b = f * STRIDE;
			this.normals[f] = new Vector3f(faces[b], faces[b + 1], faces[b + 2]);
			for (int k = 0; k < 4; k++) {
				// Offset 3 + 5k is corner k's x; +3 and +4 are its u and v.
				this.faces[b + 3 + 5 * k + 3] /= texW;
				this.faces[b + 3 + 5 * k + 4] /= texH;
			}
		}
	}

	/**
	 * A copy of the face table, with the UVs already divided by the texture size.
	 */
	public float[] table() {
		return faces.clone();
	}

	/**
	 * The face table itself, not a copy.
	 */
	public float[] faces() {
		// Shares the live array, so any write changes what compile draws.
		return faces;
	}

	/**
	 * The raw lines of a model data resource.
	 */
	public static List<String> text(final String name) {
		return lines(name);
	}

	@Override
	public void compile(final PoseStack.Pose pose, final VertexConsumer out, final int light,
						final int overlay, final int colour) {
		final Matrix4f m = pose.pose();
		final Vector3f n = new Vector3f();
		final Vector3f p = new Vector3f();
		for (int f = 0; f < this.normals.length; f++) {
			pose.transformNormal(this.normals[f], n);
			final float nx = n.x(), ny = n.y(), nz = n.z();
			int b = f * STRIDE + 3;
			for (int k = 0; k < 4; k++) {
				// Table positions are in model pixels; dividing by 16 gives block units, as
				// ModelPart cubes use.
				m.transformPosition(this.faces[b] / 16f, this.faces[b + 1] / 16f, this.faces[b + 2] / 16f, p);
				// The same transformed normal is used for all four corners of the face.
				out.addVertex(p.x(), p.y(), p.z(), colour, this.faces[b + 3], this.faces[b + 4], overlay, light, nx, ny, nz);
				b += 5;
			}
		}
	}

	/**
	 * A part with {@code pose} set as its initial pose and loaded.
	 */
	public static ModelPart part(final PartPose pose, final List<Cube> cubes, final Map<String, ModelPart> children) {
		final ModelPart part = new ModelPart(cubes, children);
		part.setInitialPose(pose);
		// The pose is loaded as well as stored, so the part starts posed and resetPose returns to
		// the same place.
		part.loadPose(pose);
		return part;
	}

	/**
	 * The given cube lists joined into one.
	 */
	@SafeVarargs
	public static List<Cube> join(final List<Cube>... outs) {
		final List<Cube> out = new ArrayList<>();
		for (final List<Cube> shard : outs) {
			out.addAll(shard);
		}
		return out;
	}

	/**
	 * Each line of the resource as comma-separated floats; an empty line gives
	 * an empty table.
	 */
	public static float[][] tables(final String name) {
		final List<String> lines = lines(name);
		final float[][] out = new float[lines.size()][];
		for (int k = 0; k < out.length; k++) {
			final String line = lines.get(k);
			// This check is needed because splitting "" gives one empty field, which would make
			// parseFloat throw.
			final String[] nums = line.isEmpty() ? new String[0] : line.split(",");
			final float[] t = new float[nums.length];
			for (int i = 0; i < t.length; i++) {
				t[i] = Float.parseFloat(nums[i]);
			}
			out[k] = t;
		}
		return out;
	}

	/**
	 * Builds a part hierarchy under {@code def}, one part per line: name, parent
	 * line index (negative for {@code def}), pose kind (0 none, 1 offset,
	 * 2 offset and rotation), six pose values, then boxes of eight fields each
	 * (texture offset u, v, then origin and size).
	 */
	public static void parts(final PartDefinition def, final String name) {
		final List<String> lines = lines(name);
		final PartDefinition[] made = new PartDefinition[lines.size()];

		for (int k = 0; k < made.length; k++) {
			// Fields: 0 name, 1 parent, 2 pose kind, 3 to 8 pose values, boxes from 9 on. The six
			// pose fields are always present, even when unused.
			final String[] f = lines.get(k).split(",");
			CubeListBuilder cubes = CubeListBuilder.create();
			for (int b = 9; b < f.length; b += 8) {
				cubes = cubes.texOffs(Integer.parseInt(f[b]), Integer.parseInt(f[b + 1]))
						.addBox(Float.parseFloat(f[b + 2]), Float.parseFloat(f[b + 3]), Float.parseFloat(f[b + 4]),
								Float.parseFloat(f[b + 5]), Float.parseFloat(f[b + 6]), Float.parseFloat(f[b + 7]));
			}
			final int kind = Integer.parseInt(f[2]);
			// Any kind other than 0 or 1 is read as offset and rotation.
			final PartPose pose = kind == 0 ? PartPose.ZERO
					: kind == 1 ? PartPose.offset(Float.parseFloat(f[3]), Float.parseFloat(f[4]), Float.parseFloat(f[5]))
					: PartPose.offsetAndRotation(Float.parseFloat(f[3]), Float.parseFloat(f[4]), Float.parseFloat(f[5]),
					Float.parseFloat(f[6]), Float.parseFloat(f[7]), Float.parseFloat(f[8]));
			final int parent = Integer.parseInt(f[1]);
			// A parent must come on an earlier line. A later index finds null here, and one past
			// the end throws.
			made[k] = (parent < 0 ? def : made[parent]).addOrReplaceChild(f[0], cubes, pose);
		}
	}

	/**
	 * The lines of the gzip-compressed ASCII resource
	 * {@code assets/melmelix/modeldata/<name>.gz}.
	 */
	private static List<String> lines(final String name) {
		// The leading slash makes the path relative to the classpath root, not this class's
		// package.
		final String res = "/assets/melmelix/modeldata/" + name + ".gz";
		try (InputStream raw = FaceUvCube.class.getResourceAsStream(res)) {
			if (raw == null) {
				throw new IllegalStateException("missing " + res);
			}
			try (BufferedReader in = new BufferedReader(
					new InputStreamReader(new GZIPInputStream(raw), StandardCharsets.US_ASCII))) {
				final List<String> out = new ArrayList<>();
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					out.add(line);
				}
				return out;
			}
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The children map for one {@link #part}, given as {@code name1, part1,
	 * name2, part2…} so a part tree reads like the model it is.
	 */
	public static Map<String, ModelPart> children(final Object... nameThenPart) {
		// An odd count is refused; otherwise the last name would read past the end. A wrong type
		// fails with a ClassCastException.
		if (nameThenPart.length % 2 != 0) {
			throw new IllegalArgumentException("children come as name, part pairs");
		}
		// Keeps the given order of the children.
		final Map<String, ModelPart> out = new LinkedHashMap<>();
		for (int i = 0; i < nameThenPart.length; i += 2) {
			out.put((String) nameThenPart[i], (ModelPart) nameThenPart[i + 1]);
		}
		return out;
	}
}
