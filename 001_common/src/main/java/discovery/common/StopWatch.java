/*
 * Measures spans in seconds from wall-clock milliseconds. The constructor starts timing; each stop
 * stores the span since the last start in time, adds it to totalTime and increments count, which
 * avg divides by. Since stop leaves startTime unchanged, repeated stops without start all measure
 * from the same point.
 */
package discovery.common;

import java.text.NumberFormat;

//======================================================================
/**
 * 処理時間集計用
 * new、start および stop で使用する。
 * totalTime に合計時間（秒）、count にカウントを保存する
 */
public class StopWatch {
	public StopWatch() {
		start();
	}
	double startTime;
	NumberFormat fmt = NumberFormat.getInstance();
	public double time = 0;			// ストップウォッチの結果
	public double totalTime = 0;	// 合計時間（秒）
	public int count = 0;			// 全体の回数（avg計算用）
	public void init() {
		time = 0;			// ストップウォッチの結果
		totalTime  = 0;	// 合計時間（秒）
		count = 0;			// 全体の回数（avg計算用）
	}
	public void start() {
		startTime = System.currentTimeMillis();
	}
	public String stop() {
		double endTime = System.currentTimeMillis();
		time = (endTime - startTime)/1000;
		totalTime += time;
		count += 1;
		return format(time);
	}
	public String total() {
		return format(totalTime);
	}
	public String avg() {
		if(count == 0) {
			return "zero count";
		}
		return format(totalTime/count);
	}
	public String toString() {
		return format(time);
	}
	public String format(double val) {
		// Rounds to two decimals before locale formatting, e.g. 1.2345 becomes 123.45, then 123,
		// then 1.23.
		val *= 100;
		val = Math.round(val);
		val /= 100;
		return fmt.format(val)+" sec";
	}
	public String count() {
		return count + " times";
	}
}
