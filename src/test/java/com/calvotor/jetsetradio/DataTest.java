/*
 * Checks the engine's access to packaged files. Open gives an id, read fills a caller buffer, seek
 * follows the stdio origins and close drops the id. Every test runs after a full launch.
 */
package com.calvotor.jetsetradio;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class DataTest extends GameTest {

	private final JetsetradioData data = new JetsetradioData();
	private final byte[] buffer = new byte[5];

	@Before
	public void start() throws Exception {
		launch();
	}

	private String read(int id) {
		// A negative count means failure and reads as the empty string; otherwise at most 5 bytes
		// are returned.
		int n = data.ReadFile(id, buffer, buffer.length);
		return n < 0 ? "" : new String(buffer, 0, n);
	}

	@Test
	public void engineOpensReadsAndClosesAPackagedFile() {
		int id = data.OpenFile("engine.dat");
		assertEquals(1, id);
		assertEquals(20, data.GetFileSize(id));
		assertEquals("01234", read(id));
		data.CloseFile(id);
		assertEquals(-1, data.GetFileSize(id));
		// Ids are not reused: after id 1 is closed, the next open gets 2.
		assertEquals(2, data.OpenFile("engine.dat"));
	}

	@Test
	public void seekFollowsTheStdioOrigins() {
		int id = data.OpenFile("engine.dat");
		// The reads show the 20 bytes "0123456789ABCDEFGHIJ". Set 10 reads ABCDE and ends at 15.
		// Current +2 gives 17 and a short read of 3 bytes. Current -4 gives 16. End 5 gives 15.
		// The unknown origin 9 still returns 0 and leaves the position at 0.
		assertEquals(0, data.SeekFile(id, 10, 0));
		assertEquals("ABCDE", read(id));
		assertEquals(0, data.SeekFile(id, 2, 1));
		assertEquals("HIJ", read(id));
		assertEquals(0, data.SeekFile(id, -4, 1));
		assertEquals("GHIJ", read(id));
		assertEquals(0, data.SeekFile(id, 5, 2));
		assertEquals("FGHIJ", read(id));
		assertEquals(0, data.SeekFile(id, 0, 0));
		assertEquals(0, data.SeekFile(id, 7, 9));
		assertEquals("01234", read(id));
	}

	@Test
	public void unknownFilesAndIdsFail() {
		// A missing file gives id 0, while every call on an unknown id gives -1.
		assertEquals(0, data.OpenFile("missing.dat"));
		assertEquals(-1, data.ReadFile(7, buffer, 5));
		assertEquals(-1, data.SeekFile(7, 0, 0));
		assertEquals(-1, data.GetFileSize(7));
	}
}
