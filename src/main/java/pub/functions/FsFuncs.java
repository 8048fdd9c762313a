/*
 * Static helpers for slash-separated paths and file contents. They split a path into its name or
 * directory, look up a MIME type by extension, delete a file tree, copy a file, and read a whole
 * file into memory, raw or gzip-compressed. The reading helpers wrap any failure in a
 * RuntimeException, while copyFile passes checked exceptions to its caller.
 */
package pub.functions;

import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

public class FsFuncs {
	public static String getFileName(String fullFileName) {
		int pos = fullFileName.lastIndexOf('/');
		// For "a/b/c.txt" pos is 3, giving "c.txt"; a path with no slash comes back unchanged.
		return pos != -1 ? fullFileName.substring(pos + 1) : fullFileName;
	}

	public static String getMimeType(String filePath) {
		String s = filePath.toLowerCase();
		// With no dot, lastIndexOf gives -1, so ext becomes the whole lowercased path and the
		// lookup may return null.
		String ext = s.substring(s.lastIndexOf(".") + 1);
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
	}

	public static void delete(File file) {
		assert file.exists();
		if (file.isDirectory()) {
			// Children go first because a directory is only removed once empty; both asserts run
			// only when assertions are enabled.
			for (File child : file.listFiles()) {
				delete(child);
			}
		}
		
		boolean deleted = file.delete();
		assert deleted;
	}

	public static void copyFile(File fromFile, File toFile) throws Exception {
		BufferedInputStream in = null;
		BufferedOutputStream out = null;

		try {
			FileInputStream fis = new FileInputStream(fromFile);
			in = new BufferedInputStream(fis);

			FileOutputStream fos = new FileOutputStream(toFile);
			out = new BufferedOutputStream(fos);

			byte[] buf = new byte[4096];
			while (true) {
				int cb = fis.read(buf);
				if (cb == -1) break;
				out.write(buf, 0, cb);
			}
			out.flush();
		} finally {
			IoFuncs.tryClose(out);
			IoFuncs.tryClose(in);
		}
	}

	public static byte[] getContent(String path) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024);

		InputStream fis = null;
		try {
			fis = new FileInputStream(path);
			byte[] buf = new byte[4096];

			while (true) {
				int cb = fis.read(buf);
				if (cb == -1)
                    break;
				out.write(buf, 0, cb);
			}
			out.flush();
		} catch(Exception ex) {
			throw new RuntimeException(ex);
		} finally {
			IoFuncs.tryClose(fis);
		}
		// Bytes are returned after the file is closed; a missing path surfaces as a
		// RuntimeException.
		return out.toByteArray();
	}

	public static byte[] getGZippedContent(String path) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);

		InputStream fis = null;
		try {
			GZIPOutputStream out = new GZIPOutputStream(bos);

			fis = new FileInputStream(path);

			byte[] buf = new byte[4096];
			while (true) {
				int cb = fis.read(buf);
				if (cb == -1)
                    break;
				out.write(buf, 0, cb);
			}
			// finish writes the gzip trailer into bos; without it the returned bytes would be an
			// incomplete gzip stream.
			out.finish();
			out.flush();
		} catch(Exception ex) {
			throw new RuntimeException(ex);
		} finally {
			IoFuncs.tryClose(fis);
		}
		return bos.toByteArray();
	}

	public static String getDir(String filePath) {
		int lastSlashPos = filePath.lastIndexOf('/');
		// For "a/b/c.txt" this gives "a/b"; with no slash lastSlashPos is -1 and substring throws
		// StringIndexOutOfBoundsException.
		return filePath.substring(0, lastSlashPos);
	}
}
