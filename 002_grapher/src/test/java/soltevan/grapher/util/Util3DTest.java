package soltevan.grapher.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javafx.geometry.Point3D;
import javafx.scene.transform.Transform;

import org.junit.jupiter.api.Test;

class Util3DTest {
	
	/** Vector cones are turned from (0,-1,0) onto the vector, including parallel and opposite ones. */
	@Test
	void fromVectorToVectorTurnsOntoTarget() {
		Point3D from = new Point3D(0, -1, 0);
		// (0,-2,0) points the same way as from and (0,3,0) the opposite way, where their cross
		// product is zero.
		for (Point3D to : new Point3D[] {new Point3D(1, 2, 3), new Point3D(0, -2, 0), new Point3D(0, 3, 0)}) {
			Transform t = Util3D.fromVectorToVector(from, to);
			// deltaTransform drops translation, and normalizing means only the direction is
			// compared.
			assertEquals(0, t.deltaTransform(from).normalize().distance(to.normalize()), 1e-9, to.toString());
		}
	}
}
