/*
 * Stand-in for cpdetector (info.monitorenter.cpdetector.io), which no package registry serves:
 * names the encoding that the XML declaration gives.
 */
package info.monitorenter.cpdetector.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParsingDetector implements ICodepageDetector {

    private static final Pattern DECLARATION =
            Pattern.compile("^\\s*<\\?xml[^>]*?encoding\\s*=\\s*[\"']([A-Za-z][A-Za-z0-9._-]*)[\"']");

    /**
     * @param verbose unused: this detector writes no log
     */
    public ParsingDetector(boolean verbose) {
    }

    @Override
    public Charset detectCodepage(InputStream in, int length) throws IOException {
        // the declaration is ASCII in every encoding that this detector can name
        String head = new String(in.readNBytes(Math.min(1024, length)), StandardCharsets.ISO_8859_1);
        Matcher m = DECLARATION.matcher(head);
        if (m.find() && Charset.isSupported(m.group(1))) {
            return Charset.forName(m.group(1));
        }
        return null;
    }
}
