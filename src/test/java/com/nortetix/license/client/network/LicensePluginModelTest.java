package com.nortetix.license.client.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.Registration;
import com.nortetix.stubs.LicenseServerStandIn;
import com.nortetix.util.PropertiesHolder;

import java.io.File;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicensePluginModelTest {
	private static final String SERVER_PROPERTY = "com.nortetix.license.serverBaseUrl";

	@TempDir
	File dir;

	@AfterEach
	void clearServer() {
		System.clearProperty(SERVER_PROPERTY);
	}

	private static LicenseParams params(Registration registration) {
		return new LicenseParams(registration, null, true, null, 7, false, true, true);
	}

	private static Registration registration() {
		return new Registration((byte) 6, (byte) 6, "6.5", (short) Registration.MIRRORSYNC_PRODUCT_ID, new Date(), null);
	}

	@Test
	void keyIsRefusedByTheModelAndByTheServer() throws Exception {
		try (LicenseServerStandIn server = new LicenseServerStandIn(0)) {
			System.setProperty(SERVER_PROPERTY, server.getBaseUrl());
			Registration registration = registration();
			registration.setInfo("Acme Ltd", "AAAA-BBBB-CCCC");
			LicenseParams params = params(registration);
			LicensePluginModel model = LicensePluginModel.getLicensePluginModel(params, new PropertiesHolder(new File(dir, "license.properties"), false));
			assertThrows(InvalidLicenseException.class, model::checkLicense);
			model.close(1000);

			OnlineModel online = new OnlineModel(params);
			InvalidLicenseException refused = assertThrows(InvalidLicenseException.class, () -> online.contactServer(null));
			assertEquals("INVALID - License key 'AAAA-BBBB-CCCC' for product 57 is not registered", refused.getMessage());
			// a heartbeat for a session the server does not know falls back to a handshake
			assertThrows(InvalidLicenseException.class, () -> online.contactServer("old-session"));
		}
	}

	@Test
	void demoRunsWithoutTheServer() throws Exception {
		Registration registration = registration();
		registration.checkLicense();
		LicensePluginModel model = LicensePluginModel.getLicensePluginModel(params(registration), new PropertiesHolder(new File(dir, "license.properties"), false));
		assertEquals("demo", model.checkLicense());
		model.close(1000);
	}
}
