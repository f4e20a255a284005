package soltevan.grapher.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import javafx.geometry.Point3D;

import org.junit.jupiter.api.Test;

class TriangleTriangleIntersectTest {
	
	/**
	 * Nine numbers, three per corner.
	 */
	private static Point3D[] tri(double... c) {
		return new Point3D[] {new Point3D(c[0], c[1], c[2]), new Point3D(c[3], c[4], c[5]), new Point3D(c[6], c[7], c[8])};
	}
	
	/** The plane z = 0 and the plane x = 0.5 cross along the line x = 0.5, z = 0. */
	@Test
	void crossingPlanesGiveTheirSegment() {
		// The floor is the right triangle with legs of 2 in z = 0, so at x = 0.5 it covers y from
		// 0 to 1.5.
		Point3D[] floor = tri(0, 0, 0, 2, 0, 0, 0, 2, 0);
		Point3D[] wall = tri(0.5, -1, -1, 0.5, 3, -1, 0.5, 0.5, 1);
		Point3D[] line = TriangleTriangleIntersect.findTriTriIntersectionLine(floor, wall);
		// A null second end point means no segment.
		assertNotNull(line[1]);
		// The segment is where the wall's crossing (y from 0 to 2) overlaps the floor (y from 0 to 1.5).
		double y0 = Math.min(line[0].getY(), line[1].getY()), y1 = Math.max(line[0].getY(), line[1].getY());
		assertEquals(0, y0, 1e-9);
		assertEquals(1.5, y1, 1e-9);
		for (Point3D p : line) {
			assertEquals(0.5, p.getX(), 1e-9);
			assertEquals(0, p.getZ(), 1e-9);
		}
	}
	
	@Test
	void noSegmentWhenApartCoplanarOrTouching() {
		Point3D[] floor = tri(0, 0, 0, 2, 0, 0, 0, 2, 0);
		// the wall's plane crosses the floor's plane beyond the floor's edge
		assertNull(TriangleTriangleIntersect.findTriTriIntersectionLine(floor, tri(3, -1, -1, 3, 3, -1, 3, 0.5, 1))[1]);
		// The floor and a copy lifted to z = 1 are parallel.
		assertNull(TriangleTriangleIntersect.findTriTriIntersectionLine(floor, tri(0, 0, 1, 2, 0, 1, 0, 2, 1))[1]);
		// A smaller triangle lying inside the floor's plane still gives no segment.
		assertNull(TriangleTriangleIntersect.findTriTriIntersectionLine(floor, tri(0.5, 0.5, 0, 1, 0.5, 0, 0.5, 1, 0))[1]);
		// only a corner of the other triangle touches the floor
		assertNull(TriangleTriangleIntersect.findTriTriIntersectionLine(floor, tri(0.5, 0.5, 0, 1, 0.5, 1, 0.5, 1, 1))[1]);
	}
}
