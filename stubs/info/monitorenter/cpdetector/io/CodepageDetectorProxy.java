/*
 * Stand-in for cpdetector (info.monitorenter.cpdetector.io), which no package registry serves:
 * asks its detectors in the order added and gives the first charset found.
 */
package info.monitorenter.cpdetector.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CodepageDetectorProxy implements ICodepageDetector {

    private static final CodepageDetectorProxy INSTANCE = new CodepageDetectorProxy();

    // one detector of each kind, in the order first added
    private final Map<Class<?>, ICodepageDetector> detectors = new LinkedHashMap<>();

    private CodepageDetectorProxy() {
    }

    public static CodepageDetectorProxy getInstance() {
        return INSTANCE;
    }

    public synchronized boolean add(ICodepageDetector detector) {
        return detectors.putIfAbsent(detector.getClass(), detector) == null;
    }

    @Override
    public synchronized Charset detectCodepage(InputStream in, int length) throws IOException {
        byte[] head = in.readNBytes(length);
        for (ICodepageDetector detector : detectors.values()) {
            Charset charset = detector.detectCodepage(new ByteArrayInputStream(head), head.length);
            if (charset != null) {
                return charset;
            }
        }
        return null;
    }
}
