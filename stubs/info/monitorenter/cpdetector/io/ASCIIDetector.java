/*
 * Stand-in for cpdetector (info.monitorenter.cpdetector.io), which no package registry serves:
 * gives US-ASCII when every byte is below 0x80.
 */
package info.monitorenter.cpdetector.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class ASCIIDetector implements ICodepageDetector {

    private static final ASCIIDetector INSTANCE = new ASCIIDetector();

    private ASCIIDetector() {
    }

    public static ASCIIDetector getInstance() {
        return INSTANCE;
    }

    @Override
    public Charset detectCodepage(InputStream in, int length) throws IOException {
        for (byte b : in.readNBytes(length)) {
            if ((b & 0x80) != 0) {
                return null;
            }
        }
        return StandardCharsets.US_ASCII;
    }
}
