package fr.brarivan.dsl.viewpoint.collab.common.internal.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.UUID;

import org.junit.Test;

public class TokenManagerTest {

	@Test
	public void generatesATokenAndHashesItInSha256Hex() {
		final TokenManager tokenManager = new TokenManager();
		final String token = String.valueOf(tokenManager.generate());
		assertEquals(token, UUID.fromString(token).toString());
		assertNotEquals(token, String.valueOf(tokenManager.generate()));

		// The digest of "abc" holds the bytes 0x01, 0x03 and 0x00, written with their leading zero.
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
				String.valueOf(tokenManager.encrypt("abc".toCharArray()).orElseThrow()));
	}
}
