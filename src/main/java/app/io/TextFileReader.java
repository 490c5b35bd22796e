/*
 * Reads a whole file as UTF-8 text into one string; readLine strips line terminators, so the lines
 * are joined with no separator between them.
 */
package app.io;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class TextFileReader {

	public static String readFile(String path) throws IOException {

		StringBuffer buffer = new StringBuffer();
		FileInputStream in = new FileInputStream(path);
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

		try {
			String line;
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
			}
		} finally {
			// Closing the reader also closes the stream beneath it.
			reader.close();
		}

		return buffer.toString();
	}
}
