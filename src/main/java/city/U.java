package city;

import java.io.IOException;
import java.io.InputStream;

// Страница ответа сервера.
public class U extends C {
    public U(Main app, InputStream is) throws IOException {
        super(app, is);
    }
}
