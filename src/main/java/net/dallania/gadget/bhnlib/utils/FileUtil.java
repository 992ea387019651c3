package net.dallania.gadget.bhnlib.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileUtil {

	/**
	 * Writes data to dirPath/fileName, replacing an earlier file of that name. Null data (a body
	 * that could not be read) writes nothing.
	 */
	public static void writeFile(byte[] data, String dirPath, String fileName) throws IOException {
		if (data == null)
			return;
		FileOutputStream out = new FileOutputStream(new File(dirPath, fileName));
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}
}
