package org.elteren.social.entity;

import org.elteren.social.common.type.SocialEntityType;

/**
 * Represents information of the Mixi user.
 * - social network id
 * - social network provider
 * - social network user verified email
 * - social network user full name
 * - social network user locale
 * - openId Identifier
 */
public class MixiUser extends SocialOpenIdUser {


	public SocialEntityType getEntityType() {
	  return SocialEntityType.MIXI;
	}

}
