/*
 * Exercises FileUtil against a per-test base folder. It covers path and URL building under a stack
 * of pushed base paths, and reading text whole, as lines, as maps and in sections of a
 * PushBackReader. It also covers writing, lock files, wildcard file operations, binary reads and
 * file logging. Section reads share one reader across calls, so whatever one call leaves unread or
 * pushes back is what the next call sees first.
 */
package discovery.common;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Test;

public class FileUtilTest extends BaseFolderTest {

	@Test
	public void pathsFollowThePushedBaseFolder() throws Exception {
		String outer = FileUtil.BasePath;
		assertEquals(base + "a.txt", FileUtil.getPath("a.txt"));
		// A path already under the base is returned unchanged rather than prefixed a second time.
		assertEquals(base + "a.txt", FileUtil.getPath(FileUtil.getPath("a.txt")));
		assertEquals("file:///" + (base + "a.txt").replace('\\', '/').replaceFirst("^/", ""), FileUtil.getURL("a.txt"));
		assertFalse(FileUtil.exists("a.txt"));
		write("a.txt", "x");
		assertTrue(FileUtil.exists("a.txt"));

		// A second base nests on the first; popping it restores the outer one exactly.
		FileUtil.pushBasePath(base + "sub/");
		assertEquals(base + "sub/b.txt", FileUtil.getPath("b.txt"));
		FileUtil.popBasePath();
		assertEquals(outer, FileUtil.BasePath);
	}

	@Test
	public void readsTextInEveryForm() throws Exception {
		write("t.txt", "a\nb\nc\n");
		assertEquals("a\nb\nc\n", FileUtil.loadText("t.txt"));
		// false drops the line ends, and a count of 2 keeps only the first two lines.
		assertEquals("abc", FileUtil.loadText("t.txt", false));
		assertEquals("a\nb\n", FileUtil.loadText("t.txt", true, 2));
		// loadString joins lines with "\n" but adds none after the last line, unlike loadText.
		assertEquals("a\nb\nc", FileUtil.loadString(FileUtil.openReader("t.txt"), true));
		assertEquals("ab", FileUtil.loadString(FileUtil.openReader("t.txt"), false));
		assertEquals(Arrays.asList("a", "b", "c"), FileUtil.loadTextList("t.txt"));

		// A leading byte order mark is stripped from the first key, an empty value stays empty,
		// and only the first "=" splits a line.
		write("m.txt", "\uFEFFk1=v1\nk2=\nk3=x=y\n");
		Map<String, String> map = FileUtil.loadTextMap("m.txt");
		assertEquals("v1", map.get("k1"));
		assertEquals("", map.get("k2"));
		assertEquals("x=y", map.get("k3"));
		assertEquals("k1", FileUtil.reverseKeyValue(map).get("v1"));
	}

	@Test
	public void readsSectionsUpToMatchingLines() throws Exception {
		write("s.txt", "[a]\n1\n[b]\n2\n");
		PushBackReader rd = FileUtil.openReader("s.txt");
		// With false, the first matching line ends the section and is returned within it; here
		// that is the very first line.
		assertEquals("[a]\n", FileUtil.loadTextPartial(rd, "\\[.*\\]", false));
		// With true, the section ends just before the matching line, which is pushed back for the
		// next read.
		assertEquals("1\n", FileUtil.loadTextPartial(rd, "\\[.*\\]", true));
		assertEquals("[b]", rd.readLine());
		rd.pushBack("[b]");
		// A null pattern reads to the end of the file.
		assertEquals(Arrays.asList("[b]", "2"), FileUtil.loadTextPartialList(rd, null, null, false));
		rd.close();

		// anti keeps a matching line from ending the section
		rd = FileUtil.openReader("s.txt");
		assertEquals("[a]\n1\n[b]\n", FileUtil.loadTextPartial(rd, "\\[.*\\]", "\\[a\\]", false));
		rd.close();
	}

	@Test
	public void failedPartialReadPushesLinesBackInFileOrder() throws Exception {
		write("t.txt", "a\nb\nc\n");
		PushBackReader rd = FileUtil.openReader("t.txt");
		// When the pattern never matches, the call returns null and every line it read is pushed
		// back in order, so the reader resumes at "a".
		assertNull(FileUtil.loadTextPartialList(rd, "zzz", null, false));
		assertEquals("a", rd.readLine());
		assertEquals("b", rd.readLine());
		assertEquals("c", rd.readLine());
		rd.close();

		rd = FileUtil.openReader("t.txt");
		assertNull(FileUtil.loadTextPartialList(rd, "zzz", null, false));
		assertEquals("a\nb\n", FileUtil.loadTextPartial(rd, "b", false));
		// A miss again leaves "c" unread.
		assertNull(FileUtil.loadTextPartial(rd, "zzz", false));
		assertEquals("c", rd.readLine());
		rd.close();
	}

	@Test
	public void writesTextAndMaps() throws Exception {
		FileUtil.saveText("new/t.txt", "hello\n");
		assertEquals("hello\n", FileUtil.loadText("new/t.txt"));

		Map<String, String> map = new HashMap<String, String>();
		map.put("a", "1");
		map.put("b", "");
		FileUtil.saveTextMap("m.txt", map);
		assertEquals(map, FileUtil.loadTextMap("m.txt"));

		OutputStreamWriter wt = FileUtil.openWriter("w.txt");
		wt.write("あ");
		FileUtil.closeWriter(wt);
		assertEquals("あ", FileUtil.loadText("w.txt", false));
	}

	@Test
	public void locksAreHeldMovedAndReleased() throws Exception {
		File lock = new File(base + "d.txt.lock");
		// A lock is a file named after the target plus ".lock", held under an owner key. The same
		// owner may take it again, while another owner may not.
		assertTrue(FileUtil.getLock("d.txt", "one"));
		assertTrue(lock.exists());
		assertTrue(FileUtil.getLock("d.txt", "one"));
		assertFalse(FileUtil.getLock("d.txt", "two"));

		// changeLock moves the lock to a new owner key; an unknown key returns false, and the old
		// key no longer releases the lock.
		assertFalse(FileUtil.changeLock("none", "two"));
		assertTrue(FileUtil.changeLock("one", "two"));
		FileUtil.releaseLock("one");
		assertTrue(lock.exists());
		FileUtil.releaseLock("two");
		assertFalse(lock.exists());

		write("x.lock", "");
		write("y.lock", "");
		// An empty argument here removes both lock files in the base folder.
		FileUtil.deleteLock("");
		assertEquals(0, FileUtil.getFiles("*.lock").length);
	}

	@Test
	public void loadTextMapWithLockReleasesItWhenTheReaderCloses() throws Exception {
		write("m.txt", "a=1\n\nb=2\n");
		// The lock is taken with the file name as owner, which is what loadTextMap with true
		// releases once its reader closes; after that, another owner can lock the file.
		assertTrue(FileUtil.getLock("m.txt", "m.txt"));
		// a blank line is read as an empty key, not an end to the load
		assertEquals("2", FileUtil.loadTextMap("m.txt", true).get("b"));
		assertFalse(new File(base + "m.txt.lock").exists());
		assertTrue(FileUtil.getLock("m.txt", "other"));
		FileUtil.releaseLock("other");
	}

	@Test
	public void worksOnFilesByWildcard() throws Exception {
		write("src/a.txt", "a");
		write("src/b.txt", "b");
		write("src/c.xml", "c");
		new File(base + "dst").mkdir();
		String[] names = FileUtil.getFiles("src/*.txt");
		Arrays.sort(names);
		assertArrayEquals(new String[] { "a.txt", "b.txt" }, names);
		// A missing folder gives null, not an empty array.
		assertNull(FileUtil.getFiles("missing/*.txt"));

		assertEquals(2, FileUtil.copyAll("src/*.txt", "dst/"));
		// copyAll returns the number of files copied (0 for a missing folder), and each copy keeps
		// its source's modification time.
		assertEquals(0, FileUtil.copyAll("missing/*.txt", "dst/"));
		assertEquals("a", FileUtil.loadText("dst/a.txt", false));
		assertEquals(new File(base + "src/a.txt").lastModified(), new File(base + "dst/a.txt").lastModified());
		assertTrue(FileUtil.copy(base + "src/c.xml", base + "dst/c.xml"));
		// A folder is not copied.
		assertFalse(FileUtil.copy(base + "src", base + "dst/src"));

		assertTrue(FileUtil.rename(base + "dst/c.xml", base + "dst/d.xml"));
		assertTrue(FileUtil.exists("dst/d.xml"));
		assertTrue(FileUtil.delete("dst/*.txt"));
		assertEquals(1, FileUtil.getFiles("dst/*").length);
		assertTrue(FileUtil.delete("dst/d.xml"));
		// Deleting a file that is already gone returns false.
		assertFalse(FileUtil.delete("dst/d.xml"));

		assertEquals("/w/x/", FileUtil.getPathOnly("/w/x/f.tar.gz"));
		assertEquals("f.tar.gz", FileUtil.getFileName("/w/x/f.tar.gz", true));
		// Only the last extension is dropped.
		assertEquals("f.tar", FileUtil.getFileName("/w/x/f.tar.gz", false));
	}

	@Test
	public void readsBinaryFilesAndStreams() throws Exception {
		// The 2500 bytes need many reads of at most 100 bytes below, so the arrays match only if
		// loadByteAll joins partial reads.
		byte[] data = new byte[2500];
		for (int i = 0; i < data.length; i++) data[i] = (byte) i;
		Files.write(new File(base + "b.bin").toPath(), data);
		assertArrayEquals(data, FileUtil.loadByteAll("b.bin"));
		assertArrayEquals("あい".getBytes(StandardCharsets.UTF_8),
			FileUtil.loadByteAll(FileUtil.openStringInputStream("あい")));
		// An empty stream gives null rather than an empty array.
		assertNull(FileUtil.loadByteAll(FileUtil.openStringInputStream("")));
		// a stream that gives at most 100 bytes a read
		assertArrayEquals(data, FileUtil.loadByteAll(new FilterInputStream(new ByteArrayInputStream(data)) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 100));
			}
		}));

		BufferedReader rd = FileUtil.openReader(FileUtil.openStringInputStream("x\ny"));
		assertEquals("x\ny", FileUtil.loadString(rd, true));
	}

	@Test
	public void logsToAFile() throws Exception {
		String file = base + "test.log";
		Logger logger = FileUtil.getLogger("discovery.common.FileUtilTest", file, Level.ALL);
		logger.fine("logged line");
		// The handlers are closed before the file is read, so the logged text is flushed to the
		// file first.
		for (java.util.logging.Handler h : logger.getHandlers()) {
			h.close();
			logger.removeHandler(h);
		}
		assertTrue(FileUtil.loadText(file).contains("logged line"));
	}
}
