/*
 * Stand-in for cpdetector (info.monitorenter.cpdetector.io), which no package registry serves:
 * names the charset of a UTF-8 or UTF-16 byte order mark.
 */
package info.monitorenter.cpdetector.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class ByteOrderMarkDetector implements ICodepageDetector {

    @Override
    public Charset detectCodepage(InputStream in, int length) throws IOException {
        byte[] b = in.readNBytes(Math.min(3, length));
        if (b.length >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF) {
            return StandardCharsets.UTF_8;
        }
        if (b.length >= 2 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF) {
            return StandardCharsets.UTF_16BE;
        }
        if (b.length >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE) {
            return StandardCharsets.UTF_16LE;
        }
        return null;
    }
}
