/*
 * Wraps a string map loaded from a ".def" text file and reads typed settings from it that describe
 * how to recognize and split one category of XML. loadAll gathers each named def in the working
 * directory, and find, getNames and getDisplayNames work over that array. isMatch tests raw XML
 * against the comma-separated patterns, while getFileName, getID and getLastModified pull fields
 * out of one item through ConvertXML's text search. The prefix list is parsed once and cached per
 * instance, and dates use a per-instance formatter.
 */
package discovery.common;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CategoryDef {

	public Map<String, String> map;

	public static CategoryDef[] loadAll() throws IOException {

		List<CategoryDef> defs = new ArrayList<CategoryDef>();

		String[] files = FileUtil.getFiles("./*.def");
		for (String path : files) {
			CategoryDef cat = new CategoryDef();
			cat.map = FileUtil.loadTextMap(path);
			// Files with no "name" key are dropped, so every def returned here has a non-null
			// name().
			if (cat.name() == null) {
				continue;
			}
			defs.add(cat);
		}
		return defs.toArray(new CategoryDef[0]);
	}

	public static String[] getNames(CategoryDef[] catList) {

		List<String> names = new ArrayList<String>();

		for (CategoryDef def : catList) {
			names.add(def.name());
		}

		return names.toArray(new String[0]);
	}

	public static String[] getDisplayNames(CategoryDef[] catList) {

		List<String> names = new ArrayList<String>();

		for (CategoryDef def : catList) {
			names.add(def.displayName());
		}

		return names.toArray(new String[0]);
	}

	/**
	 * Each entry is tested on display name and then on name, and the first entry matching either
	 * one wins; no match gives null.
	 */
	public static CategoryDef find(CategoryDef[] catList, String name) {

		for (CategoryDef def : catList) {
			if (def.displayName().equals(name)) {
				return def;
			}
			if (def.name().equals(name)) {
				return def;
			}
		}
		return null;
	}

	public static CategoryDef load(String type) throws IOException {
		CategoryDef cat = new CategoryDef();
		String path = type + ".def";
		cat.map = FileUtil.loadTextMap(path);
		// The name is forced to the requested type whatever the file says, so save() writes back
		// to the same file.
		cat.map.put("name", type);
		return cat;
	}

	public void save() throws IOException {
		FileUtil.saveTextMap(name() + ".def", map);
	}

	public String name() {
		return map.get("name");
	}

	public String displayName() {
		String dname = map.get("displayName");
		return (dname == null) ? name() : dname;
	}

	public String pattern() {
		return map.get("pattern");
	}

	/**
	 * Each pattern matches either as a tag start or as a quoted value: pattern "feed,rss" accepts
	 * XML containing "<feed" or "\"rss\"".
	 */
	public boolean isMatch(String xml) {
		String patternStr = pattern();
		if (patternStr == null) {
			return false;
		}
		String[] patterns = patternStr.split(",");

		xml = xml.trim();

		for (String pattern : patterns) {
			if (xml.contains("<" + pattern)) {
				return true;
			}
			if (xml.contains('"' + pattern + '"')) {
				return true;
			}
		}

		return false;
	}

	public String itemTag() {
		return map.get("itemTag");
	}

	public String idAttr() {
		return map.get("idAttr");
	}

	public int offset() {
		// A missing or non-numeric value makes parseInt throw NumberFormatException.
		return Integer.parseInt(map.get("offset"));
	}

	public String prefix() {
		return map.get("prefix");
	}

	public String remove() {
		return map.get("remove");
	}

	public String externalURL() {
		return map.get("externalURL");
	}

	public Date lastModified() {
		String val = map.get("lastModified");
		// A missing value falls back to an early fixed default, while an unparseable value gives a
		// far-future moment in the default time zone.
		if (val == null) {
			val = "1900-01-01T00:00:00";
		}
		try {
			return df.parse(val);
		} catch (ParseException e) {
			Calendar cal = Calendar.getInstance();
			cal.set(2999, Calendar.DECEMBER, 31, 23, 59, 59);
			return cal.getTime();
		}
	}

	public void setLastModified(Date date) {
		String value = df.format(date);
		map.put("lastModified", value);
	}

	public String lastModifiedField() {
		return map.get("lastModifiedField");
	}

	/**
	 * When idAttr is empty or the literal "xxx", the id is one more than the count of .xml files
	 * already in the name() folder, so 4 files give "5". Otherwise the first occurrence of idAttr
	 * is read, skipping offset characters. With prefix "a,b", listNum 1 yields "b" plus the id; a
	 * listNum past the list leaves the id bare.
	 */
	public String getID(String body, int listNum) {

		String idAttr = idAttr();

		String id = null;

		if (StrUtil.isNullOrEmpty(idAttr) || idAttr.equals("xxx")) {
			id = (fileCount() + 1) + "";
		} else {
			id = getField(body, idAttr, 0, offset());
		}

		// Parsed once on first use, so later edits to the prefix key are not seen by this
		// instance.
		if (prefixes == null) {
			String prefix = prefix();
			prefixes = prefix != null ? prefix.split(",") : new String[] { "" }; 
		}
		if (prefixes != null && prefixes.length > listNum) {
			return prefixes[listNum] + id;
		}

		return id;
	}

	private String[] prefixes = null;

	private int fileCount() {
		return FileUtil.getFiles(name() + "/*.xml").length;
	}

	public String getFileName(String body, int listNum) {
		if (body == null) {
			return null;
		}

		String id = getID(body, listNum);

		if (id == null) {
			return null;
		}
		id = id.replace('/', '_').replace(':', '_');
		
		id = id.replace("/", "").replace("#", "");
		
		return id + ".xml";
	}
	
	public Date getLastModified(String xml) {

		String fieldName = lastModifiedField();

		String dateField = getField(xml, fieldName, 0, 0);

		Date date;

		try {
			// No configured field, or the field absent from the XML, gives a fixed default date;
			// an unparseable value gives the current time.
			if (dateField == null) {
				return df.parse("2001-01-01T00:00:00");
			}

			date = df.parse(dateField);

		} catch (ParseException e) {
			date = new Date();
		}

		return date;
	}

	private DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * A name starting with "<" is looked up as an element, otherwise as an attribute; idx is the
	 * 0-based occurrence, and offset only applies to attributes.
	 */
	protected String getField(String xml, String fieldName, int idx, int offset) {

		if (fieldName == null) {
			return null;
		}
		if (fieldName.startsWith("<")) {
			return ConvertXML.findElement(xml, fieldName, idx);
		}
		return ConvertXML.findAttribute(xml, fieldName, idx, offset);
	}

	public String displayXSL() {
		return map.get("displayXSL");
	}
}
