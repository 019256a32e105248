/*
 * Downloads an RSS feed over HTTP, or takes a stream that is already open, and parses it into an
 * RssFeed. The URL overload sends a GET with 15-second timeouts and passes the response body to
 * the stream overload. That overload buffers every byte in memory so the content can be scanned
 * more than once. It guesses the encoding with cpDetector, then with the universal chardet
 * detector, and otherwise uses UTF-8. It then decodes the bytes with that charset and runs them
 * through a SAX parser into RssHandler, whose result it returns.
 */
package com.teltanor.rsswidget.parser;

import com.teltanor.rsswidget.utils.AppLog;
import com.teltanor.rsswidget.utils.Catalyst;

import info.monitorenter.cpdetector.io.ASCIIDetector;
import info.monitorenter.cpdetector.io.ByteOrderMarkDetector;
import info.monitorenter.cpdetector.io.CodepageDetectorProxy;
import info.monitorenter.cpdetector.io.JChardetFacade;
import info.monitorenter.cpdetector.io.ParsingDetector;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.mozilla.universalchardet.UniversalDetector;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class RssReader {
	/**
	 * Seconds; it is multiplied by 1000 below, so the connect timeout and the socket-read timeout
	 * are both 15000 ms.
	 */
	private static final int CONNECTION_TIMEOUT = 15;
	private static final String TAG = "RssReader";
	
	public static RssFeed read(URL url) throws SAXException, IOException, URISyntaxException{
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpParams httpParameters = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 1000*CONNECTION_TIMEOUT);
		// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, 1000*CONNECTION_TIMEOUT);
		// toURI throws URISyntaxException for a URL that is not a valid URI, before any request is
		// sent.
		HttpGet getRequest = new HttpGet(url.toURI());
		try{
			HttpResponse httpResponse = httpClient.execute(getRequest);
			// An error page is not a feed
			if (httpResponse.getStatusLine().getStatusCode() >= 300) {
				throw new IOException("HTTP " + httpResponse.getStatusLine());
			}
			InputStream inputStream = httpResponse.getEntity().getContent();

			// The body is read completely inside this call, so the shutdown in the finally block
			// runs only after parsing is done.
			return read(inputStream);
		}finally{
			// Closes the connection and its socket, whether the read succeeded or failed.
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	public static RssFeed read(InputStream xml) throws SAXException, IOException
	{
		try{
			
			// Copies the whole stream into memory, one byte per read call, until read returns -1;
			// the byte array then backs a resettable stream for both detectors and the parser.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int ch = xml.read();
			while(ch > -1){
				baos.write(ch);
				ch = xml.read();  
			}
			baos.flush();
			xml.close();
			byte[] content = baos.toByteArray();

			int length = content.length;
			InputStream inputStream = new ByteArrayInputStream(content);

			String charsetEncoding = null;

			try{
				AppLog.debug(TAG, "Character-encoding detector: cpDetector");
				CodepageDetectorProxy detector = CodepageDetectorProxy.getInstance();
				detector.add(new ByteOrderMarkDetector());
				detector.add(new ParsingDetector(true));
				detector.add(JChardetFacade.getInstance());
				detector.add(ASCIIDetector.getInstance());
				// Scans up to length bytes, which is the whole content.
				Charset charset = detector.detectCodepage(inputStream, length);


				if (charset != null) {       
					charsetEncoding = charset.name();
				}
			}catch(Exception ex){
				AppLog.warn(TAG, "Problem in detecting char-encoding using cpDetector", ex);
				charsetEncoding = null;
			}
			finally{
				// A ByteArrayInputStream resets to position 0 when no mark was set, so the next
				// stage sees the content from its first byte.
				inputStream.reset();
			}

			// The second detector runs when the first left charsetEncoding null, which happens
			// when it returns a null charset or throws.
			if(Catalyst.isNullOrEmpty(charsetEncoding)){
				AppLog.debug(TAG, "Character-encoding detector: mozilla's universal chardetector");
				try{
					UniversalDetector detector = new UniversalDetector(null);
					byte[] buf = new byte[4096];
					int nread;
					// Feeds chunks of up to 4096 bytes until the data ends or the detector reports
					// that it has decided.
					while ((nread = inputStream.read(buf)) > 0 && !detector.isDone()) {
						detector.handleData(buf, 0, nread);
					}
					detector.dataEnd();
					// May be null when the detector could not decide, which leads to the UTF-8
					// default below.
					charsetEncoding = detector.getDetectedCharset();
					detector.reset();
				}catch(Exception ex){
					AppLog.warn(TAG, "Problem in detecting char-encoding using mozilla's universal chardetector" ,ex);
				}
				finally{
					inputStream.reset();
				}
			}

			if(Catalyst.isNullOrEmpty(charsetEncoding)){
				charsetEncoding = "UTF-8";
				AppLog.warn(TAG, String.format("Problem in detecting feed encoding, hence setting to default (%s)", charsetEncoding));
			}
			
			AppLog.debug(TAG, "Detected RssFeed Encoding: " + charsetEncoding);
			
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// Feeds come from the network, so external entities must not be resolved
			try{
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}catch(SAXException ignored){
			}
			RssHandler handler = new RssHandler();

			// Charset.forName throws an unchecked exception if the detected name is not supported
			// on this runtime.
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName(charsetEncoding)));
			// A byte order mark decodes to U+FEFF, which a parser reading characters may refuse
			// before the XML declaration, so it is skipped.
			reader.mark(1);
			if (reader.read() != '\uFEFF') reader.reset();
			// Handing the parser characters instead of bytes makes it use the detected charset
			// rather than its own guess.
			InputSource source = new InputSource(reader);

			xr.setContentHandler(handler);
			// Parsing runs synchronously; RssHandler collects the feed through its callbacks, and
			// its result is read afterwards.
			xr.parse(source);

			return handler.getResult();
		}catch (ParserConfigurationException e) {
			// Wrapped so that callers deal only with the declared SAXException and IOException.
			throw new SAXException(e);
		}finally{
			// The stream is closed even when reading or parsing fails.
			xml.close();
		}
	}
}
