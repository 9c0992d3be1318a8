/*
 * Unpacks every entry of the zip at zipFile under location. It reads the entries in order from one
 * stream and copies each file through a shared 8 KB buffer. Existing files are overwritten, and
 * both streams are closed before any I/O error propagates.
 */
package mobi.lordarel.helpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip file, its folders included, under a location.
 */
public class Decompress {
	private String zipFile;
	private String location;

	public Decompress(String zipFile, String location) {
		this.zipFile = zipFile;
		this.location = location;
	}

	public void unzip() throws IOException {
		ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
		try {
			byte[] buffer = new byte[8192];
			ZipEntry ze;
			while ((ze = zin.getNextEntry()) != null) {
				File out = new File(location, ze.getName());
				if (ze.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// An entry such as js/app.js may come without a js/ entry, so its parent folders
				// are made here.
				out.getParentFile().mkdirs();
				FileOutputStream fout = new FileOutputStream(out);
				try {
					int len;
					while ((len = zin.read(buffer)) > 0) {
						fout.write(buffer, 0, len);
					}
				} finally {
					fout.close();
				}
			}
		} finally {
			zin.close();
		}
	}
}
