/*
 * Formats elapsed milliseconds: under 1000 as e.g. "250.0 ms", otherwise seconds with two
 * decimals, so 1500 gives "1.50 sec".
 */
package hr.selsano.smtp.utils;

public class Elapsed {
	public static String getString(long start) {
		return getString(start, System.currentTimeMillis());
	}
	
	public static String getString(long start, long stop) {
		Double elapsed = new Double(stop-start);
		if (elapsed < 1000) {
			return elapsed.toString() + " ms";
		}
		else {
			elapsed = elapsed/1000.0;
			return String.format("%.2f sec", elapsed);
		}
	}
}
