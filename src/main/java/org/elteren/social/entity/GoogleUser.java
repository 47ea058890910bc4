package org.elteren.social.entity;

import org.elteren.social.common.type.SocialEntityType;

/**
 * Represents information of the Google user.
 * - social network id
 * - social network provider
 * - social network user verified email
 * - social network user full name
 * - social network user locale
 */
public class GoogleUser extends SocialUser {


	public SocialEntityType getEntityType() {
	  return SocialEntityType.GOOGLE;
	}

}
