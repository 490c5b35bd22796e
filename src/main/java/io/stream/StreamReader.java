/*
 * Contract for reading the content of an input stream into a byte array.
 */
package io.stream;

import java.io.InputStream;

public interface StreamReader {

    byte[] readBytes(InputStream inputStream);
}
