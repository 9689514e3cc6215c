/*
 * Extends BufferedReader so that lines already read can be handed back and read again. Pushed
 * lines come back last-in-first-out before any new line, and a leading U+FEFF is stripped from
 * every returned line.
 */
package discovery.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Stack;

//======================================================================
/**
 * １行読み込んで、１行戻す
 * だけの機能しかない。
 * ファイル解析の時の２度読みを防ぐためのもの
 */
public class PushBackReader extends BufferedReader {
	public PushBackReader(Reader in) {
		super(in);
	}
	// プッシュバック用スタック
	private Stack<String> stack = new Stack<String>();
	/**
	 * １行戻す。
	 * 一度戻した行が次に　readLine時に読み込まれる。
	 * @param line
	 */
	public void pushBack(String line) {
		stack.push(line);
	}
	/** 
	 * １行読み込む
	 * 戻した行がある場合は、戻した行を先に読み込む
	 */
	public String readLine() throws IOException {
		String line;
		// The wrapped reader is read only once every pushed line has been returned.
		if(stack.empty()) {
			line = super.readLine();
		}
		else {
			line = stack.pop();
		}
		// 最初の一文字がBOM(U+FEFF)の場合があるのでそれを除去する
		if(line != null && line.length()  > 0 && line.charAt(0) == 0xFEFF) {
			line = line.substring(1);
		}
		return line;
	}
}
