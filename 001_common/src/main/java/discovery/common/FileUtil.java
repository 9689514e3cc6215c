package discovery.common;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

//======================================================================
/**
 * ファイル処理に関するユーティリティクラス
 * アプリケーション毎にBasePathを設定することで、
 * 複雑なフォルダ構成でもカレントフォルダを行き来する必要がなくなる。
 */
public class FileUtil {
	private FileUtil() {
	}

	// 基準パス
	static public String BasePath = new File(".").getAbsolutePath();
	static {
		// 末尾の . を削除
		int length = BasePath.length() - 1;
		// new File(".").getAbsolutePath() ends in "." after the separator, so dropping the last
		// character leaves a path ending in the separator; getPath relies on that to join by plain
		// concatenation.
		BasePath = BasePath.substring(0, length);
	}

	private static Stack<String> BasePathStack = new Stack<String>();

	/**
	 * ファイルI/Oのエンコーディング。デフォルトは"UTF-8"
	 */
	public static String Encoding = "UTF-8";

	/**
	 * ファイルのパスを計算する
	 * @param path カレントフォルダからの相対パスを指定する
	 * @return パスを返す。"C:/Work/..." など
	 */
	public static String getPath(String path) {
		// A path that already starts with BasePath is returned unchanged, so calling getPath twice
		// does not prefix the base again.
		if(path.startsWith(BasePath)) return path;
		return BasePath+path;
	}

	/**
	 * ファイルのURLを計算する
	 * @param path ファイルのパスを指定する
	 * @return パスを返す。"file:///Work/..." など
	 */
	public static String getURL(String path) {
		path = getPath(path);
		path = path.replace('\\', '/');
		// Only a "C:/" drive prefix is stripped; other drive letters stay in the URL.
		if(path.startsWith("C:/")) {
			path = path.substring(3);
		}
		if(path.startsWith("/")) {
			path = path.substring(1);
		}
		return "file:///"+path;
	}

	
	/**
	 * 新しい基準パスを設定する。
	 * @param path 新しい基準パスの名前
	 */
	public static void pushBasePath(String path) {
		// Each push must be matched by one popBasePath; pop on an empty stack throws
		// EmptyStackException.
		BasePathStack.push(BasePath);
		BasePath = path;
	}

	/**
	 * 基準パスを最後のものに戻す。
	 */
	public static void popBasePath() {
		BasePath = BasePathStack.pop();
	}

	/**
	 * ファイルの内容をテキストとして読み込む。
	 * @param path 読み込むファイル名
	 * @return テキストファイルの内容
	 * @throws IOException ファイルのI/Oに失敗した場合
	 */
	public static String loadText(String path) throws IOException {
		return loadText(path, true);
	}

	/**
	 * ファイルの内容をテキストとして読み込む。
	 * @param path 読み込むファイル名
	 * @param cr 各行の末尾に改行文字を付加するかどうか。true: 付加する、false: 付加しない
	 * @return テキストファイルの内容
	 * @throws IOException ファイルのI/Oに失敗した場合
	 */
	public static String loadText(String path, boolean cr) throws IOException {
		return loadText(path, cr, -1);
	}

	/**
	 * ファイルの内容をテキストとして読み込む。
	 * @param path 読み込むファイル名
	 * @param cr 各行の末尾に改行文字を付加するかどうか。true: 付加する、false: 付加しない
	 * @param count 読み込む行数。負の値の場合は全ての行を読み込む。
	 * @return テキストファイルの内容
	 * @throws IOException ファイルのI/Oに失敗した場合
	 */
	public static String loadText(String path, boolean cr, int count) throws IOException {
		// 入力ストリームの用意
		BufferedReader rd = openReader(path);
		// If reading throws, closeReader is never reached and the reader stays open.
		String ret = loadText(rd, cr, count);
		// ファイルをクローズする
		closeReader(rd);
		return ret;
	}

	/**
	 * 入力ストリームから文字列を読み込む。
	 * @param rd 読み込み元のBufferedReader
	 * @param cr 各行の末尾に改行文字を付加するかどうか。true: 付加する、false: 付加しない
	 * @param count 読み込む行数。負の値の場合は全ての行を読み込む。
	 * @return 読み込んだ文字列
	 * @throws IOException ファイルのI/Oに失敗した場合
	 */
	public static String loadText(BufferedReader rd, boolean cr, int count) throws IOException {
		StringBuffer ret = new StringBuffer();
		// 全ての行を読み込む
		for(String ln = rd.readLine(); ln != null && count != 0; ln = rd.readLine()) {
			ret.append(ln);
			if(cr) ret.append("\n");
			if(count > 0) count--;
		}
		return ret.toString();
	}

	/**
	 * 入力ストリームからテキストを読み込む。
	 * 最後の一文字を取り除く。
	 * @param rd 読み込み元のBufferedReader
	 * @param cr 各行の末尾に改行文字を付加するかどうか。true: 付加する、false: 付加しない
	 * @return 読み込んだ文字列
	 * @throws IOException ファイルのI/Oに失敗した場合
	 */
	public static String loadString(BufferedReader rd, boolean cr) throws IOException {
		StringBuffer ret = new StringBuffer();

		// 全ての行を読み込む
		for(String ln = rd.readLine(); ln != null; ln = rd.readLine()) {
			ret.append(ln);
			if(cr) ret.append("\n");
		}
		// With cr true this drops the trailing newline of the last line; with cr false it drops
		// the last real character. Empty input stays empty.
		int last = ret.length() - 1;
		if(last >= 0) ret.deleteCharAt(last);
		return ret.toString();
	}

	/**
	 * ファイルの内容をStringのListに読み込む。
	 * 読み込みの際CR文字は取り除かれる
	 * @param path 読み込むファイル名
	 * @return Stringのリスト
	 * @throws IOException ファイルのI/Oに失敗した場合
	 */
	public static List<String> loadTextList(String path) throws IOException {
		List<String> ret = new ArrayList<String>();
		// 入力ストリームの用意
		BufferedReader rd = openReader(path);

		// 全ての行を読み込む
		for(String ln = rd.readLine(); ln != null; ln = rd.readLine()) {
			ret.add(ln);
		}

		// ファイルをクローズする
		closeReader(rd);
		return ret;
	}

	/**
	 * ファイルの内容をStringのMapに読み込む。
	 * "=" の左側がキーとなり右側が値になるような形式のファイルを想定している。
	 * 例：
	 * walk-forward=C:\Work\WalkForward.dat
	 * @param path 読み込むファイル名
	 * @return キーと値のMap
	 * @throws IOException ファイルのI/Oに失敗した場合
	 */
	public static Map<String,String> loadTextMap(String path) throws IOException {
		return loadTextMap(path,false);
	}
	public static Map<String,String> loadTextMap(String path, boolean lock) throws IOException {
		Map<String,String> ret = new HashMap<String,String>();
		// 入力ストリームの用意
		BufferedReader rd = openReader(path);
		// The lock taken under the path key is moved to the reader, so closeReader on that reader
		// deletes the lock file.
		if(lock) changeLock(path, rd);
		
		try {
			// 全ての行を読み込む
			for(String ln = rd.readLine(); ln != null; ln = rd.readLine()) {
				// '=' で分割
				// Only the first '=' splits, so "a=b=c" gives value "b=c".
				String[] kv = ln.split("=", 2);
				String k = kv[0];
				// 最初の一文字がBOM(U+FEFF)の場合があるのでそれを除去する
				if(k.length() > 0 && k.charAt(0) == 0xFEFF) {
					k = k.substring(1);
				}
				String v = (kv.length > 1)?kv[1]:"";	// 右側がない時は空文字列
				ret.put(k, v);
			}
		} finally {
			// ファイルをクローズする
			closeReader(rd);
		}
		return ret;
	}
	
	/**
	 * ファイル中の正規表現マッチにより部分的に読み込む
	 * @param rd 読み込み元のPushBackReader
	 * @param delimiter 読み込みを終える行の正規表現
	 * @param pre trueの場合、マッチした行は含めずに読み戻す
	 * @return 読み込んだ文字列
	 * @throws IOException ファイルのI/Oに失敗した場合
	 */
	public static String loadTextPartial(PushBackReader rd, String delimiter, boolean pre) throws IOException {
		return loadTextPartial(rd, delimiter, null, pre);
	}
	public static String loadTextPartial(PushBackReader rd, String delimiter, String anti, boolean pre) throws IOException {
		List<String> lines = loadTextPartialList(rd, delimiter, anti, pre);
		if(lines == null) return null;	// no match: the lines went back to the reader
		StringBuffer ret = new StringBuffer();
		for(String ln : lines) {
			ret.append(ln).append("\n");
		}		
		return ret.toString();
	}
	public static List<String> loadTextPartialList(PushBackReader rd, String delimiter, String anti, boolean pre) throws IOException {
		List<String> lines = new ArrayList<String>();
		// 全ての行を読み込む
		boolean match = false;
		for(String ln = rd.readLine(); ln != null; ln = rd.readLine()) {
			// A null delimiter never matches, so the loop reads to end of input and returns every
			// line.
			match = (delimiter != null)?ln.matches(delimiter):false;	// マッチ？
			// A line matching anti never ends the read, even if it also matches delimiter.
			if(anti != null && ln.matches(anti)) match = false;	// アンチ
			// With pre, the matching line goes back to the reader and is left out of the result,
			// so the next read starts on it.
			if(match && pre) {
				rd.pushBack(ln);
				break;
			}
			lines.add(ln);
			if(match) break;
		}
		// No match means every read line is pushed back. The stack is last-in-first-out, so they
		// are pushed last first, and later reads return them in file order.
		if(delimiter != null && !match) {
			// delimiterを指定したにもかかわらず、マッチしなかった場合は null を返す
			for(int i = lines.size() - 1; i >= 0; i--) {
				rd.pushBack(lines.get(i));
			}
			return null;
		}
		return lines;
	}
	
	/**
	 * 出力ストリームをオープンする。
	 * エンコーディングは Encoding が使用される
	 * @param fname オープンするファイル名
	 * @return オープンした OutputStreamWriter を返す
	 * @throws IOException ファイルのオープンに失敗した場合
	 */
	public static OutputStreamWriter openWriter(String fname) throws IOException {
		fname = getPath(fname);
		// 出力ディレクトリの作成
		String dirName = getPathOnly(fname);
		File dir = new File(dirName);
		// mkdir creates only the last directory level, so the parent folders must already exist.
		if(!dir.exists()) dir.mkdir();	// ディレクトリを作成
		return new OutputStreamWriter(new FileOutputStream(fname), Encoding);
	}

	/**
	 * 入力ストリームをオープンする。
	 * エンコーディングは Encoding が使用される
	 * @param path オープンするファイル名
	 * @return オープンした PushBackReader を返す
	 * @throws IOException ファイルのオープンに失敗した場合
	 */
	public static PushBackReader openReader(String path) throws IOException {
		path = getPath(path);
		// 入力ストリームの用意
		FileInputStream stream = new FileInputStream(path);
		return openReader(stream);
	}

	/**
	 * 与えられた InputStream を入力ストリームとしてオープンする。
	 * エンコーディングは Encoding が使用される
	 * @param stream オープンする InputStream
	 * @return オープンした PushBackReader を返す
	 */
	public static PushBackReader openReader(InputStream stream) {
		PushBackReader reader = null;
		try {
			// If Encoding is not supported, the exception is only printed and null is returned.
			reader = new PushBackReader(new InputStreamReader(stream, Encoding));
		}
		catch(UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return reader;
	}

	/**
	 * 入力ストリームをクローズする
	 * @param rd 開いていたストリーム
	 * @throws IOException ファイルのクローズに失敗した場合
	 */
	public static void closeReader(BufferedReader rd) throws IOException {
		if(rd == null) return;
		rd.close();
		// The reader itself is the lock key, so this releases only a lock moved to it by
		// changeLock.
		releaseLock(rd);
	}

	/**
	 * 出力ストリームをクローズする
	 * @param wt 開いていたストリーム
	 * @throws IOException ファイルのクローズに失敗した場合
	 */
	public static void closeWriter(OutputStreamWriter wt) throws IOException {
		wt.close();
		releaseLock(wt);
	}
	
	/**
	 * Maps a lock key to its ".lock" file path. The map is shared by the whole class and has no
	 * synchronization.
	 */
	protected static Map<Object,String> lockMap = new HashMap<Object,String>();
	/**
	 * ロックを取得する。
	 * 既にロックを取得している場合は、何もせずtrue
	 * ロックが取得されていない場合、以下を繰り返す。規定回数で成功しない場合はfalse
	 * 	指定パスに".lock"を付けたLOCKファイルを作成する。既にファイルがある場合（=ロック中）は
	 * 	1秒待つ
	 * ロックが完了した場合は、キーとロックファイルのパスをロックマップに追加
	 * @param path ロック対象のパス
	 * @param key ロックキー
	 * @return ロックを取得できた場合はtrue
	 */
	public static boolean getLock(String path, Object key) {
		// 既にロックを取得している場合は、何もせずtrue
		if(lockMap.get(key) != null) return true;	
		
		// ロックファイル名
		path = getPath(path)+".lock";
		File file = new File(path);
		try {
			// 5秒だけ待つ
			int tryCount = 5;
			// createNewFile creates the file only if it is absent, in one step, so only one caller
			// can make the lock file.
			while(!file.createNewFile()) {
				// The count is checked before it is lowered and fails only below 0, so there are
				// up to 7 create attempts and about 6 seconds of waiting.
				if(tryCount-- < 0) return false;
				Thread.sleep(1000);
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		lockMap.put(key, path);
		return true;
	}

	/**
	 * Fails when prev holds no lock. Otherwise the same lock file moves to the next key.
	 */
	public static boolean changeLock(Object prev, Object next) {
		String path = lockMap.get(prev);
		if(path == null) return false;
		lockMap.remove(prev);
		lockMap.put(next, path);
		return true;
	}

	/**
	 * ロックを解除する。
	 * 	キーに対応するLOCKファイルを削除する
	 * @param key ロックキー
	 */
	public static void releaseLock(Object key) {
		String path = lockMap.get(key);
		if(path == null) return;
		
		File file = new File(path);
		file.delete();
		lockMap.remove(key);
	}

	/**
	 * 対象フォルダのロックファイル(*.lock)を削除する
	 * @param path
	 */
	public static void deleteLock(String path) {
		path = path + "*.lock";
		delete(path);
	}
	
	/**
	 * テキストファイルとして保存する
	 * @param fname ファイル名
	 * @param text 保存する文字列
	 * @throws IOException ファイルI/Oに失敗した場合
	 */
	public static void saveText(String fname, String text) throws IOException {
		// 出力ストリームの用意
		OutputStreamWriter writer = openWriter(fname);
		writer.write(text);

		// ファイルをクローズする
		closeWriter(writer);
	}

	/**
	 * テキストファイルとして保存する(MAP)
	 * @param fileName ファイル名
	 * @param map 保存するキーと値
	 * @throws IOException ファイルI/Oに失敗した場合
	 */
	public static void saveTextMap(String fileName, Map<String,String> map) throws IOException {
		// 出力内容の作成
		StringBuffer sb = new StringBuffer();
		// Values are written without escaping, so a value containing a newline cannot be read back
		// by loadTextMap unchanged.
		Iterator<String> itr = map.keySet().iterator();
		while(itr.hasNext()) {
			String key = itr.next();
			String value = map.get(key);
			sb.append(key).append('=').append(value).append('\n');
		}
		// ファイルの出力
		saveText(fileName, sb.toString());
	}

	/**
	 * パスからフォルダパス名を取得する
	 * @param path
	 * @return
	 */
	public static String getPathOnly(String path) {
		// "/" を探す
		int pos = path.lastIndexOf('/')+1;
		// Only '/' counts as a separator. A path without '/' gives "" here.
		return path.substring(0,pos);
	}

	/**
	 * パスからファイル名を取得する
	 * @param path
	 * @param hasExt 拡張子もファイル名に含めるかどうか
	 * @return
	 */
	public static String getFileName(String path, boolean hasExt) {
		// "/" を探す
		int pos = path.lastIndexOf('/')+1;
		String fileName = path.substring(pos);
		if(!hasExt) {
			// 拡張子を排除
			pos = fileName.lastIndexOf('.');
			if(pos >= 0) fileName = fileName.substring(0,pos);
		}
		return fileName;
	}

	/**
	 * 対象パスにマッチする全てのファイルを取得する
	 * @param path
	 * @return
	 */
	public static String[] getFiles(String path) {
		List<String> ret = new ArrayList<String>();
		path = getPath(path);
		// "/" を探す
		int pos = path.lastIndexOf('/')+1;
		String pattern = path.substring(pos);
		pattern = makePattern(pattern);
		// ファイル名を抽出
		String dirPath = getPathOnly(path);

		File dir = new File(dirPath);
		String[] names = dir.list();
		// File.list returns null when the folder does not exist or cannot be read.
		if(names == null) return null;
		for(int i = 0; i < names.length; i++) {
			String name = names[i];
			if(name.matches(pattern)) ret.add(name); 
		}
		return ret.toArray(new String[0]);
	}
	
	/**
	 * 対象パスにマッチする全てのファイルを削除する
	 * @param path
	 */
	public static boolean delete(String path) {
		String fullPath = getPath(path);
		// Without '*', the path is treated as one file name; other regex characters are not
		// handled as wildcards.
		if(fullPath.indexOf('*') < 0) {
			// ワイルドカード指定されていないので、ファイルを１つだけ削除する
			File file = new File(fullPath);
			return file.delete();
					
		}
		String[] names = getFiles(path);
		if(names == null) return false;
		// ファイル名を抽出
		String dirPath = getPathOnly(fullPath);
		boolean done = false;
		for(int i = 0; i < names.length; i++) {
			String name = names[i];
			File file = new File(dirPath+name);
			// done holds only the result of the last file deleted, not of all of them.
			if(file.isFile()) done = file.delete();
		}
		return done;
	}

	public static boolean rename(String org, String dst) {
		File orgFile = new File(org);
		File dstFile = new File(dst);
		return orgFile.renameTo(dstFile);
	}
	
	/**
	 * 対象パスにマッチする全てのファイルをコピーする
	 * src側はマッチする全てのファイルを対象にする。
	 * dstはコピー先のフォルダを指定する。dst側にワイルドカードは指定できない
	 * @param srcPath
	 * @param destDir
	 * @return コピーできた件数
	 */
	public static int copyAll(String srcPath, String destDir) {
		int count = 0;
		srcPath = getPath(srcPath);
		destDir = getPath(destDir);
		// ファイル名を抽出
		String path = getPathOnly(srcPath);
		String[] files = getFiles(srcPath);
		// getFiles returns null for a missing source folder.
		if(files == null) return count;
		for(int i = 0; i < files.length; i++) {
			// コピー元とコピー先
			String fileName = files[i];
			String srcFile = path+fileName;
			String dstFile = destDir+fileName;
			// １つ分のファイルコピー
			if(copy(srcFile, dstFile)) count++;
		}
		return count;
	}
	
	/**
	 * ファイルコピー
	 * コピー先の更新日時はコピー元に合わせる
	 */
	public static boolean copy(String srcPath, String dstPath)  {
		boolean result = false;
		FileChannel srcChannel = null;
		FileChannel destChannel = null;
		File srcFile = null;
		File dstFile = null;
		long time = 0;
		try { 
			srcFile = new File(srcPath);
			time = srcFile.lastModified();
			if(srcFile.isDirectory()){
				return result;
			}
			dstFile = new File(dstPath);
			srcChannel = new FileInputStream(srcFile).getChannel();
			destChannel = new FileOutputStream(dstFile).getChannel();
			// バイナリーファイルコピー
			// transferTo may move fewer bytes than asked, so it is called until all are moved,
			// or until it moves none (the source shrank), which would otherwise loop forever.
			long size = srcChannel.size();
			for(long pos = 0, moved = 1; pos < size && moved > 0; pos += moved) {
				moved = srcChannel.transferTo(pos, size - pos, destChannel);
			}
			result = true;
		} catch(IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// If opening a stream failed, the channel is null. close then throws, and the
				// catch sets result to false.
				srcChannel.close();
			} catch(Exception e) {
				result = false;
			}
			try {
				destChannel.close();
				// The modified time is set only after the destination is closed, so the copy's
				// time matches the source.
				dstFile.setLastModified(time);
			} catch(Exception e) {
				result = false;
			}
		}
		return result;
	}
	
	// ワイルドカード付きのファイル名を正規表現に変換する
	private static String makePattern(String pattern) {
		// Only '.' and '*' are converted, e.g. "a*.lock" gives "a.*\.lock". Other regex characters
		// in the name keep their regex meaning.
		return pattern.replace(".", "\\.").replace("*", ".*");
	}

	/**
	 * バイナリファイルをbyte配列として読み込む
	 * @param path
	 * @return
	 * @throws IOException
	 */
	public static byte[] loadByteAll(String path) throws IOException
	{   
	  path = getPath(path);
     InputStream is = new FileInputStream(path); 
 		return loadByteAll(is);
	}
	public static byte[] loadByteAll(InputStream is) throws IOException
	{   
		List<byte[]> list = new ArrayList<byte[]>();
		int lastSize = 0;
		while(true) {
			byte[] buf = new byte[1024];
			// readNBytes fills the block unless the stream ends, even where a single read would
			// return fewer bytes, and gives 0 at the end.
			int size = is.readNBytes(buf, 0, buf.length);
			if(size <= 0) {
				is.close();
				int count = list.size();
				// Empty input returns null, not an empty array.
				if(count <= 0) return null;
				// Every block but the last is a full 1024 bytes. For example, 3 blocks with
				// lastSize 200 give 2*1024+200 = 2248 bytes.
				int total = (count - 1) * 1024 + lastSize;
				byte[] result = new byte[total];
				for(int i = 0; i < list.size(); i++) {
					byte[] block = list.get(i);
					int blockSize = (i < list.size() - 1)?1024:lastSize;
					System.arraycopy(block, 0, result, i*1024, blockSize);
				}
				return result;
			}
			lastSize = size;
			list.add(buf);
		}
	}

	/**
	 * String からの入力ストリームを生成
	 * @param input
	 * @return
	 */
	public static InputStream openStringInputStream(String input) {
		try {
			return new ByteArrayInputStream(input.getBytes("UTF-8"));
		}
		catch(Exception e) {
			return null;
		}
	}
	
	public static Logger getLogger(String classPath, String fileName, Level logLevel){
		Logger logger = Logger.getLogger(classPath);
		FileHandler fh;
		try {
			// Each call adds a new FileHandler, so calling this twice for one logger writes each
			// record twice.
			fh = new FileHandler(fileName); // ログファイルの名前
			logger.addHandler(fh);
			logger.setLevel(logLevel);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return logger;
	}
	public static boolean exists(String fileName) {
		fileName = getPath(fileName);
		File file = new File(fileName);
		return file.exists();
	}
	public static Map<String,String> reverseKeyValue(Map<String,String> org) {
		Map<String,String> dst = new HashMap<String,String>();
		for(String key : org.keySet()) {
			String value = org.get(key);
			// Values that repeat collapse into one key, and the last key read wins in HashMap
			// order.
			dst.put(value, key);
		}
		return dst;
	}
}
