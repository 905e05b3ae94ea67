/*
 * Server response page, built entirely by Page from the given input stream.
 */
package city;

import java.io.IOException;
import java.io.InputStream;

// Страница ответа сервера.
public class Response extends Page {
    public Response(Main app, InputStream is) throws IOException {
        super(app, is);
    }
}
