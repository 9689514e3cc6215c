/*
 * Checks StopWatch: each start and stop pair adds a lap to a running total and count, times are
 * shown in seconds to two decimals in the default locale, and the average reads "zero count" until
 * a lap exists and again after init.
 */
package discovery.common;

import static org.junit.Assert.*;

import java.text.NumberFormat;

import org.junit.Test;

public class StopWatchTest {

	@Test
	public void timesAndAverages() throws Exception {
		StopWatch sw = new StopWatch();
		assertEquals("zero count", sw.avg());
		sw.start();
		Thread.sleep(30);
		assertTrue(sw.stop().endsWith(" sec"));
		assertTrue(sw.time >= 0.03);
		sw.start();
		sw.stop();
		assertEquals("2 times", sw.count());
		assertEquals(sw.format(sw.totalTime), sw.total());
		assertEquals(sw.format(sw.totalTime / 2), sw.avg());
		assertEquals(NumberFormat.getInstance().format(1.23) + " sec", sw.format(1.2345));
		sw.init();
		assertEquals("0 times", sw.count());
		assertEquals("zero count", sw.avg());
	}
}
