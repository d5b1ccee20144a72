/*
 * Checks RxCr password hashing with a stored salt.
 */
package belsatec.tools;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class RxCrTest {

	@Test
	void hashIsCheckedWithTheStoredSalt() {
		String stored = RxCr.crypt("s3cret");
		// Passing the stored hash as the first argument reuses its salt, so the same password
		// reproduces it exactly and any other text does not.
		assertEquals(stored, RxCr.crypt(stored, "s3cret"));
		assertNotEquals(stored, RxCr.crypt(stored, "s3cret "));
		assertNotEquals(stored, RxCr.crypt("s3cret"), "each new hash has its own salt");
		assertTrue(stored.length() >= 14, "compared in full by the login");
	}

	@Test
	void anOlderHashWithoutPrefixIsCheckedInItsOwnForm() {
		// crypt(3) of "s3cret" with the salt "ab"
		assertEquals("abhWCwoTZY2c6", RxCr.crypt("abhWCwoTZY2c6", "s3cret"));
	}
}
