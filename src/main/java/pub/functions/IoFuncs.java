/*
 * Closes a Closeable unless it is null, printing rather than throwing any exception from close.
 */
package pub.functions;

import java.io.Closeable;

public class IoFuncs {
	public static void tryClose(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
