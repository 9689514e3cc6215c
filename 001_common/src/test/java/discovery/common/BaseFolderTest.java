package discovery.common;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Each test works in a temporary folder of its own, pushed as FileUtil's base path and popped after.
 */
public abstract class BaseFolderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected String base;

	@Before
	public void pushBase() {
		// The trailing separator matters, because tests build expected paths as base followed by a
		// bare file name.
		base = tmp.getRoot().getAbsolutePath() + File.separator;
		FileUtil.pushBasePath(base);
	}

	@After
	public void popBase() {
		// Popping after every test keeps each pushed base from outliving its test and its folder.
		FileUtil.popBasePath();
	}

	protected void write(String name, String text) throws IOException {
		FileUtil.saveText(name, text);
	}
}
