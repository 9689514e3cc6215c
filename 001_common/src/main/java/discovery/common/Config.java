/*
 * Holds the settings from Config.properties and exposes them through typed accessors. reload locks
 * the file before reading it and then calls changeLock with this instance; addTopology and
 * addRegister edit the map and raise changed. save writes the file only when changed is set, and
 * in every case releases the lock and clears the flag, so a change is stored by calling reload,
 * then the add methods, then save.
 */
package discovery.common;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

public class Config {

	public Map<String, String> map;

	public static final String configFile = "Config.properties";

	public enum Types {
		DC, DS, RG, IS
	};

	public static Config load() throws IOException {
		Config conf = new Config();
		conf.map = FileUtil.loadTextMap(configFile);
		return conf;
	}

	public boolean reload() throws IOException {
		String path = FileUtil.getPath(configFile);
		FileUtil.getLock(path, configFile);
		map = FileUtil.loadTextMap(path);
		return FileUtil.changeLock(configFile, this);
	}

	public boolean save() throws IOException {
		boolean ret = false;
		try {
			if (changed) {
				FileUtil.saveTextMap(configFile, map);
				ret = true;
			}
		} finally {
			releaseLock();
		}
		return ret;
	}

	/**
	 * Set only by the add methods and cleared by releaseLock; save skips the write while it is
	 * false.
	 */
	public boolean changed = false;

	public void releaseLock() {
		FileUtil.releaseLock(this);
		changed = false;
	}

	public Types type() {
		// valueOf throws if "type" is missing or is not exactly one of the four constant names.
		return Types.valueOf(map.get("type"));
	}

	public String name() {
		return map.get("name");
	}

	public String url() {
		return map.get("url");
	}

	public String registerStr() {
		return map.get("register");
	}

	public String[] register() {
		String reg = registerStr();
		// A missing key gives a shared empty array; entries are returned untrimmed.
		return (reg == null) ? emptyStrArray : reg.split(",");
	}

	private static String emptyStrArray[] = {};

	public String primaryServer() {
		return map.get("primary");
	}

	public String version() {
		String version = map.get("version");
		return StrUtil.isNullOrEmpty(version) ? "1.0" : version;
	}

	public String topology() {
		return map.get("TOPOLOGY");
	}

	public String[] topologyList() {
		return makeTopologyList(topology());
	}		

	/**
	 * Entries are stored as name() plus "/" plus path, so with name "nodeA" and path "x/y" the new
	 * entry is "nodeA/x/y". Any stored entry ending in "/x/y" counts as a duplicate, whatever its
	 * owner. Returns true only when the list was extended.
	 */
	public boolean addTopology(String path) {

		String[] list = topologyList();

		for (String item : list) {
			// The match is by suffix from a '/', because stored entries carry a leading "name/"
			// that the argument lacks.
			if (item.endsWith("/" + path)) {
				return false; // 登録済
			}
		}

		String entry = name() + '/' + path;

		list = Arrays.copyOf(list, list.length + 1);
		list[list.length - 1] = entry;

		String topology = StrUtil.listToString("", Arrays.asList(list), "", ", ");

		map.put("TOPOLOGY", topology);
		changed = true;
		return true;
	}

	public static String[] makeTopologyList(String topology) {

		// A null setting yields an empty list, and each item is trimmed so spaces after commas do
		// not count.
		if (topology == null) {
			return new String[0];
		}

		String[] list = topology.split(",");

		for (int i = 0; i < list.length; i++) {
			String item = list[i];
			list[i] = item.trim();
		}

		return list;
	}

	public boolean addRegister(String url) {

		// Comparison is done on trimmed values, and the new URL is appended after a comma to the
		// raw stored string.
		url = url.trim();
		
		String[] registers = register();
		for (String item : registers) {
			if (item.trim().equals(url)) {
				return false; // 登録済 
			}
		}
		String registerStr = registerStr();
		if (registerStr != null) {
			registerStr += "," + url;
		} else {
			registerStr = url;
		}
		map.put("register", registerStr);
		changed = true;
		return true;
	}
}
