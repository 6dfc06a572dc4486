/*
 * Tests of FileUtils.readTextFileContent(reader, logger, close). They check that it reads a long
 * text whole and refuses a null reader. On a read error it returns the text read so far, passes
 * the exception to the logger and still closes the reader. When the flag is false it leaves the
 * reader open.
 */
package com.ralnodor.levelmaker1.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FileUtilsTest {

    @Test
    public void readsTextLongerThanOneBufferWhole() {
        // "0;1;2;3;\n" has 9 characters, so the text is 900 characters long.
        String text = "0;1;2;3;\n".repeat(100);
        assertEquals(text, FileUtils.readTextFileContent(new InputStreamReader(new ByteArrayInputStream(text.getBytes())), null, true));
    }

    @Test
    public void aNullReaderIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> FileUtils.readTextFileContent(null, null, true));
    }

    @Test
    public void aReadErrorKeepsWhatWasReadLogsItAndStillCloses() {
        boolean[] closed = {false};
        InputStream failing = new InputStream() {
            // The stream gives five 'a' characters and then throws on every later read.
            private int left = 5;

            @Override
            public int read() throws IOException {
                if (left-- > 0) {
                    return 'a';
                }
                throw new IOException("gone");
            }

            @Override
            public int available() {
                // The post-decrement drives left to -1 on the throwing call, and Math.max keeps
                // available() from going negative.
                return Math.max(left, 0);
            }

            @Override
            public void close() {
                closed[0] = true;
            }
        };
        List<Exception> logged = new ArrayList<>();
        // The logger takes a tag, a message and the exception, and the test keeps only the
        // exception.
        String text = FileUtils.readTextFileContent(new InputStreamReader(failing), (tag, message, e) -> logged.add(e), true);
        assertEquals("aaaaa", text);
        assertEquals("gone", logged.get(0).getMessage());
        assertTrue(closed[0]);
    }

    @Test
    public void theReaderIsLeftOpenWhenAsked() throws IOException {
        InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream("3;300;3;3;".getBytes()));
        FileUtils.readTextFileContent(reader, null, false);
        // a closed reader would throw here
        assertFalse(reader.ready());
    }
}
