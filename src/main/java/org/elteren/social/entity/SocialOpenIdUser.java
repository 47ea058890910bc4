package org.elteren.social.entity;

/**
 * Represents information of the OpenId user.
 * - openId Identifier
 * - social network user first name
 * - social network user last name
 */
public abstract class SocialOpenIdUser extends SocialUser {

	private String identifier;
	private String firstName;
	private String lastName;

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

}
