/*
 * Checks CategoryDef against the .def key=value files each test writes into its own base folder.
 * It covers loading every definition or one by name, finding one by name or display name, and
 * saving one back. It also covers matching XML text against a definition's patterns and deriving
 * IDs, file names and dates from an XML entry.
 */
package discovery.common;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class CategoryDefTest extends BaseFolderTest {

	private static final String XML = "<?xml version=\"1.0\"?>\n<feed kind=\"news\">\n"
		+ "<entry id=\"ab-12/3:4#\"><updated>2020-05-06T07:08:09</updated></entry>\n</feed>\n";

	@Test
	public void loadsFindsAndSavesDefinitions() throws Exception {
		write("a.def", "name=a\ndisplayName=Alpha\n");
		write("b.def", "name=b\n");
		write("c.def", "pattern=x\n");
		// c.def has no name key, so loadAll leaves it out and returns two of the three files;
		// load("c") below still names it after its file.
		CategoryDef[] all = CategoryDef.loadAll();
		assertEquals(2, all.length);
		List<String> names = Arrays.asList(CategoryDef.getNames(all));
		assertTrue(names.contains("a") && names.contains("b"));
		assertTrue(Arrays.asList(CategoryDef.getDisplayNames(all)).contains("Alpha"));
		assertEquals("a", CategoryDef.find(all, "Alpha").name());
		// b.def sets no displayName, so the name is returned in its place.
		assertEquals("b", CategoryDef.find(all, "b").displayName());
		assertNull(CategoryDef.find(all, "zzz"));

		CategoryDef c = CategoryDef.load("c");
		assertEquals("c", c.name());
		c.map.put("displayName", "Gamma");
		c.save();
		assertEquals("Gamma", CategoryDef.find(CategoryDef.loadAll(), "Gamma").displayName());
	}

	@Test
	public void matchesXmlAndDerivesIdsFileNamesAndDates() throws Exception {
		write("news.def", "pattern=rss,news\nidAttr=id\noffset=3\nprefix=p0-,p1-\nlastModifiedField=<updated\n");
		CategoryDef cat = CategoryDef.load("news");
		assertTrue(cat.isMatch(XML));
		assertTrue(cat.isMatch("  <rss version=\"2.0\"/>"));
		assertFalse(cat.isMatch("<feed kind=\"newsy\"/>"));

		// idAttr=id picks "ab-12/3:4#" and offset=3 drops "ab-". The index chooses a prefix from
		// the comma list: 0 gives "p0-", 1 gives "p1-", and 2 has no prefix, so the bare ID
		// remains.
		assertEquals("p0-12/3:4#", cat.getID(XML, 0));
		assertEquals("p1-12/3:4#", cat.getID(XML, 1));
		assertEquals("12/3:4#", cat.getID(XML, 2));
		// The file name turns "/" and ":" into "_" and drops "#", so "p0-12/3:4#" becomes
		// "p0-12_3_4.xml".
		assertEquals("p0-12_3_4.xml", cat.getFileName(XML, 0));
		assertNull(cat.getFileName(null, 0));

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		assertEquals(df.parse("2020-05-06T07:08:09"), cat.getLastModified(XML));
		// With no updated element the date falls back to 2001-01-01, while a category never
		// stamped reports 1900-01-01.
		assertEquals(df.parse("2001-01-01T00:00:00"), cat.getLastModified("<feed/>"));
		assertEquals(df.parse("1900-01-01T00:00:00"), cat.lastModified());
		Date now = df.parse("2024-02-03T04:05:06");
		cat.setLastModified(now);
		assertEquals(now, cat.lastModified());
		cat.map.put("lastModified", "garbage");
		// A stored value that does not parse yields a date later than the one just set.
		assertTrue(cat.lastModified().after(now));
	}

	@Test
	public void idFallsBackToTheCountOfXmlFilesWithoutAnIdAttribute() throws Exception {
		write("docs.def", "idAttr=xxx\n");
		write("docs/1.xml", "<a/>");
		write("docs/2.xml", "<a/>");
		write("docs/note.txt", "");
		CategoryDef cat = CategoryDef.load("docs");
		// No entry has an xxx attribute, so the ID is one more than the count of .xml files under
		// docs: two such files give "3", and note.txt is not counted.
		assertEquals("3", cat.getID(XML, 0));
		cat.map.remove("idAttr");
		assertEquals("3.xml", cat.getFileName(XML, 0));
		// With no pattern key nothing matches.
		assertFalse(cat.isMatch(XML));
	}
}
