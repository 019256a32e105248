/*
 * Stand-in for cpdetector (info.monitorenter.cpdetector.io), which no package registry serves:
 * the type that CodepageDetectorProxy asks in turn.
 */
package info.monitorenter.cpdetector.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public interface ICodepageDetector {

    /**
     * Reads at most length bytes from the start of the stream; null when it finds no charset.
     */
    Charset detectCodepage(InputStream in, int length) throws IOException;
}
