package org.elteren.social.service;

/** 
 * This is super class for all OAuth based Social Service.
 * 
 */
public abstract class OAuthSocialService extends  SocialService {

	public OAuthSocialService(String currentDomain) {
		super(currentDomain);
	}

}
