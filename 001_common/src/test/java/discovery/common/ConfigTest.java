/*
 * Checks Config as read from its key=value file in the base folder, and its edits. load() only
 * reads the file, while new Config() followed by reload() also takes a lock file next to it, which
 * save() releases. addRegister and addTopology set changed only when they actually add something.
 */
package discovery.common;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class ConfigTest extends BaseFolderTest {

	private void writeConfig() throws Exception {
		// The TOPOLOGY entries have spaces after their commas; they come back trimmed.
		write(Config.configFile, "type=DS\nname=ds1\nurl=http://localhost:8080\nprimary=http://p\n"
			+ "register=http://a,http://b\nTOPOLOGY=ds1/x, ds1/y\n");
	}

	@Test
	public void readsAServersConfig() throws Exception {
		writeConfig();
		Config conf = Config.load();
		assertEquals(Config.Types.DS, conf.type());
		assertEquals("ds1", conf.name());
		assertEquals("http://localhost:8080", conf.url());
		assertEquals("http://p", conf.primaryServer());
		// version is "1.0" when the file does not set it.
		assertEquals("1.0", conf.version());
		assertArrayEquals(new String[] { "http://a", "http://b" }, conf.register());
		assertArrayEquals(new String[] { "ds1/x", "ds1/y" }, conf.topologyList());
		assertArrayEquals(new String[0], Config.makeTopologyList(null));

		write(Config.configFile, "type=RG\nversion=2.1\n");
		conf = Config.load();
		assertEquals("2.1", conf.version());
		assertArrayEquals(new String[0], conf.register());
		assertArrayEquals(new String[0], conf.topologyList());
	}

	@Test
	public void updatesRegistersAndTopologyUnderALockAndSaves() throws Exception {
		writeConfig();
		File lock = new File(base + Config.configFile + ".lock");
		Config conf = new Config();
		assertTrue(conf.reload());
		assertTrue(lock.exists());
		// The address is trimmed before it is added, and a topology entry gets the server's name
		// and a slash in front: "z" becomes "ds1/z".
		assertTrue(conf.addRegister(" http://c "));
		assertTrue(conf.addTopology("z"));
		assertTrue(conf.save());
		assertFalse(lock.exists());

		Config saved = Config.load();
		assertArrayEquals(new String[] { "http://a", "http://b", "http://c" }, saved.register());
		assertArrayEquals(new String[] { "ds1/x", "ds1/y", "ds1/z" }, saved.topologyList());
	}

	@Test
	public void refusesWhatIsAlreadyThereAndSavesOnlyAChange() throws Exception {
		writeConfig();
		Config conf = new Config();
		assertTrue(conf.reload());
		assertFalse(conf.addRegister("http://b "));
		assertFalse(conf.addTopology("y"));
		assertFalse(conf.changed);
		// With nothing changed, save writes nothing and returns false, yet the lock is still gone.
		assertFalse(conf.save());
		assertFalse(new File(base + Config.configFile + ".lock").exists());

		write(Config.configFile, "name=n\n");
		conf = Config.load();
		assertTrue(conf.addRegister("http://first"));
		// With no register yet, the first address makes up the whole list.
		assertEquals("http://first", conf.registerStr());
		conf.releaseLock();
		assertFalse(conf.changed);
	}
}
