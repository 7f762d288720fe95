/*
 * Extracts each entry of a zip archive under a target directory, creating that directory if needed
 * and skipping entries whose resolved path falls outside it.
 */
package cn.sybedor.android.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {

	public static void unzip(File zipFile, String descDir) throws IOException {
		File pathFile = new File(descDir);
		if (!pathFile.exists()) {
			pathFile.mkdirs();
		}
		// The trailing separator stops a sibling such as "out2" from passing a prefix check meant
		// for "out".
		String destPath = pathFile.getCanonicalPath() + File.separator;
		ZipFile zip = new ZipFile(zipFile);
		try {
			for (Enumeration entries = zip.entries(); entries.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) entries.nextElement();

				InputStream in = null;
				in = zip.getInputStream(entry);
				String outPath = descDir + File.separator + entry.getName();

				// The entry name is already decoded by ZipFile, so the path is checked as built.
				File file = new File(outPath);
				// Skip entries whose path would leave the target directory
				if (!file.getCanonicalPath().startsWith(destPath)) {
					in.close();
					continue;
				}
				if (!file.exists()) {
					// Parent directories are created first because entries may arrive before their
					// directory entries.
					file.getParentFile().mkdirs();
					if (entry.isDirectory()) {
						file.mkdir();
					} else {
						file.createNewFile();
					}
				}
				// Existing files are overwritten; directory entries fail this test and are only
				// created, never written.
				if (file.isFile()) {
					FileOutputStream out;
					out = new FileOutputStream(file);
					byte[] buffer = new byte[10240];
					while (true) {
						int nRead = in.read(buffer);
						if (nRead <= 0)
							break;
						out.write(buffer, 0, nRead);
					}
					in.close();
					out.close();
				}
			}
		} finally {
			zip.close();
		}
	}
}
