package tool;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Properties read from a stream in the given encoding, such as the UTF-16 language files.
 */
public class UnicodeProperties extends Properties {

    public void load(InputStream in, String encoding) throws IOException {
        // An unknown encoding name throws UnsupportedEncodingException, which is an IOException.
        // The stream is not closed here.
        load(new InputStreamReader(in, encoding));
    }
}
