package org.elteren.social.entity;

import org.elteren.social.common.type.SocialEntityType;

/**
 * Represents information of the logged in Social network user.
 * - social network id
 * - social network user verified email
 * - social network user full name
 * - social network user locale
 */
public abstract class SocialUser {

	private String id;
	private String email;
	private String fullName;
	private String locale;

	/**
	 * get the social network provider of this user.
	 * @return
	 */
	public abstract SocialEntityType getEntityType();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

}
