/*
 * Checks the static registry on SocialService and the parsing of ids: an instance id is valid only
 * with a known provider value before an "@". recreateInstance stores a service only under a valid
 * id that is not yet taken, and removeSocialServiceInstance frees the id. The registry is shared
 * with every other test in the JVM, so the id used here is one no login creates, and it is removed
 * again.
 */
package org.elteren.social.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.elteren.social.common.type.SocialEntityType;
import org.elteren.social.config.FaceBookConfig;
import org.junit.jupiter.api.Test;

/**
 * Tests of the service instance registry that every login rests on.
 */
class SocialServiceRegistryTest {

	private static SocialService newService() {
		// A Facebook service is stored under a mixi id below, so these tests expect the registry
		// not to check that the service matches the id's provider.
		return new FaceBookService(new FaceBookConfig("client", "secret", "http://localhost/done"), "http://localhost/");
	}

	@Test
	void instanceIdNamesAKnownProviderBeforeTheAt() {
		assertTrue(SocialService.isValidInstanceId("facebook@123"));
		assertTrue(SocialService.isValidInstanceId("YAHOO_JP@abc"));
		assertFalse(SocialService.isValidInstanceId("myspace@123"));
		assertFalse(SocialService.isValidInstanceId("facebook"));
		assertFalse(SocialService.isValidInstanceId("12"));
		assertFalse(SocialService.isValidInstanceId(" "));
		assertFalse(SocialService.isValidInstanceId(null));

		assertEquals(SocialEntityType.LIVEDOOR, SocialService.getSocialEntityTypeById("livedoor@user"));
		assertNull(SocialService.getSocialEntityTypeById("livedoor"));
		assertNull(SocialService.getSocialEntityTypeById("myspace@user"));
		assertNull(SocialService.getSocialEntityTypeById(null));
	}

	@Test
	void entityTypeIsFoundByItsValueIgnoringCase() {
		assertEquals(SocialEntityType.YAHOOJP, SocialEntityType.getByValue("yahoo_jp"));
		assertEquals(SocialEntityType.TWITTER, SocialEntityType.getByValue("Twitter"));
		assertNull(SocialEntityType.getByValue("yahoojp"));
		assertNull(SocialEntityType.getByValue(null));
	}

	@Test
	void recreateStoresOnlyAValidIdThatIsNotTaken() {
		SocialService first = newService();
		SocialService second = newService();

		assertTrue(SocialService.recreateInstance("mixi@registry", first));
		assertSame(first, SocialService.getServiceInstance("mixi@registry"));
		// A taken id is refused with false, and the first service stays stored.
		assertFalse(SocialService.recreateInstance("mixi@registry", second));
		assertSame(first, SocialService.getServiceInstance("mixi@registry"));

		SocialService.removeSocialServiceInstance("mixi@registry");
		assertNull(SocialService.getServiceInstance("mixi@registry"));

		// An id without "@" is refused and stores nothing.
		assertFalse(SocialService.recreateInstance("registry", first));
		assertNull(SocialService.getServiceInstance("registry"));
	}
}
