package torrotor.renderer;

import javax.media.j3d.Appearance;
import javax.media.j3d.Material;
import javax.vecmath.Color3f;

/** Shapes shown in the 3D view. */
public class ControlledShape3D {

	/** A lit appearance of the colour (r, g, b from 0 to 1). */
	public static Appearance createAppearance(float r, float g, float b) {
		Color3f color = new Color3f(r, g, b);
		Appearance appearance = new Appearance();
		appearance.setMaterial(new Material(color, new Color3f(0, 0, 0), color, new Color3f(1, 1, 1), 64f));
		return appearance;
	}
}
