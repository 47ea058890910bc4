package org.elteren.social.entity;

import org.elteren.social.common.type.SocialEntityType;

/**
 * Represents information of the Facebook user.
 * - social network id
 * - social network provider
 * - openId Identifier
 */
public class FaceBookUser extends SocialUser {


	public SocialEntityType getEntityType() {
	  return SocialEntityType.FACEBOOK;
	}

}
