/*
 * Tests Registration's local check: without a key it runs as a demo until its time limit, and a
 * key it cannot verify is refused with the details attached.
 */
package com.nortetix.license.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

class RegistrationTest {

	private static Registration registration() {
		return new Registration((byte) 6, (byte) 6, "6.5", (short) Registration.MIRRORSYNC_PRODUCT_ID, new Date(), null);
	}

	@Test
	void demoLicenseWorksUntilTheDemoTimeRunsOut() throws Exception {
		Registration registration = registration();
		registration.checkLicense();
		assertTrue(registration.isDemo());
		assertTrue(registration.getLicenseInfo().contains("Type: Demo"));

		Registration expired = registration();
		// A 1 ms demo time followed by a 5 ms sleep makes sure the demo has run out before the
		// check.
		expired.setDemoTimeoutMillis(1);
		Thread.sleep(5);
		assertThrows(ExpiredLicenseException.class, expired::checkLicense);
	}

	@Test
	void anyKeyIsRefused() {
		Registration registration = registration();
		registration.setInfo("Acme Ltd", "AAAA-BBBB-CCCC");
		// The exception carries the rejected key and the licensee name, and the registration no
		// longer counts as a demo.
		InvalidLicenseException e = assertThrows(InvalidLicenseException.class, registration::checkLicense);
		assertEquals("AAAA-BBBB-CCCC", e.getLicenseKey());
		assertEquals("Acme Ltd", e.getLicensedTo());
		assertFalse(registration.isDemo());
	}
}
