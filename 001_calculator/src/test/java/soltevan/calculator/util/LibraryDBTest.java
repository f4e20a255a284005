package soltevan.calculator.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LibraryDBTest {
	private static File file;

	@BeforeAll
	static void init() {
		LicenseSMC.init();
		// the build folder's home has no app-data folder yet
		new File(Util.getAppDataDir()).mkdirs();
		file = new File(Util.getAppDataDir() + "Library.cfg");
	}

	@AfterEach
	void reset() {
		file.delete();
		LibraryDB.instance = null;
	}

	@Test
	void librarySurvivesRestartAndStartsEmptyWithoutFile() throws Exception {
		file.delete();
		LibraryDB.instance = null;
		assertTrue(LibraryDB.getInstance().getList(2).isEmpty());

		LibraryDB.getInstance().add(0, new LibraryInfo("Geometry", "Shapes"));
		LibraryDB.getInstance().add(2, new LibraryInfo("area(r)=pi*r^2", "Circle area", "Geometry", "Circle"));
		LibraryDB.save();
		LibraryDB.instance = null;

		LibraryInfo area = LibraryDB.getInstance().get(2, "area(r)");
		assertEquals("Geometry / Circle / area(r)", area.toPathString());
		assertEquals("Circle area", area.getDescription());
		assertEquals("Shapes", LibraryDB.getInstance().get(0, "Geometry").getDescription());

		// an unreadable file also gives an empty library
		Files.writeString(file.toPath(), "not a library");
		LibraryDB.instance = null;
		assertTrue(LibraryDB.getInstance().getList(0).isEmpty());
	}

	@Test
	void lookupsFollowTypeAndFunctionName() {
		LibraryDB db = LibraryDB.getInstance();
		LibraryInfo area = new LibraryInfo(" area(r) = pi*r^2\n\n  area(a, b)=a*b \n", "", "Geometry", "Circle");
		LibraryInfo g = new LibraryInfo("g=9.81", "", "Physics", "Gravity");
		db.add(2, area);
		db.add(2, g);
		db.add(1, new LibraryInfo("Circle", "", "Geometry"));

		assertEquals("area(r)", area.getName());
		assertArrayEquals(new String[] {"area(r) = pi*r^2", "area(a, b)=a*b"}, area.getFunctionsAsArray());
		assertFalse(area.isVariable());
		assertTrue(g.isVariable());
		assertEquals("Geometry / Circle", db.get(1, "Circle").toPathString());

		assertSame(area, db.getFunction("area"));
		assertSame(area, db.getFunction("area(r)"));
		assertSame(g, db.getFunction("g"));
		assertNull(db.getFunction("are"));
		assertNull(db.getFunction(null));
		assertNull(db.get(1, "All"));
		assertNull(db.get(1, null));
		assertNull(db.get(2, "Circle"));

		// names clash only within one type
		assertTrue(db.contains(1, new LibraryInfo("Circle", "other", "Physics")));
		assertFalse(db.contains(0, new LibraryInfo("Circle", "")));

		db.remove(2, "g");
		assertNull(db.getFunction("g"));
	}
}
