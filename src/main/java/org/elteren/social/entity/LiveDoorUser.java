package org.elteren.social.entity;

import org.elteren.social.common.type.SocialEntityType;

/**
 * Represents information of the LiveDoor user.
 * - social network id
 * - social network provider
 * - social network user verified email
 * - social network user full name
 * - social network user locale
 * - openId Identifier
 */
public class LiveDoorUser extends SocialOpenIdUser {


	public SocialEntityType getEntityType() {
	  return SocialEntityType.LIVEDOOR;
	}

}
