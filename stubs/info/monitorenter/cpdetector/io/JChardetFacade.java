/*
 * Stand-in for cpdetector (info.monitorenter.cpdetector.io), which no package registry serves:
 * hands the bytes on to jchardet and gives the charset that it settles on.
 */
package info.monitorenter.cpdetector.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.mozilla.intl.chardet.nsDetector;
import org.mozilla.intl.chardet.nsPSMDetector;

public final class JChardetFacade implements ICodepageDetector {

    private static final JChardetFacade INSTANCE = new JChardetFacade();

    private JChardetFacade() {
    }

    public static JChardetFacade getInstance() {
        return INSTANCE;
    }

    @Override
    public Charset detectCodepage(InputStream in, int length) throws IOException {
        byte[] buf = in.readNBytes(length);
        final String[] found = {null};
        nsDetector detector = new nsDetector(nsPSMDetector.ALL);
        detector.Init(charset -> found[0] = charset);
        // pure ASCII is left to the ASCII detector
        if (detector.isAscii(buf, buf.length)) {
            return null;
        }
        detector.DoIt(buf, buf.length, false);
        detector.DataEnd();
        return found[0] != null && Charset.isSupported(found[0]) ? Charset.forName(found[0]) : null;
    }
}
