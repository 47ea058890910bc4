package org.elteren.social.common.type;

/**
 * Represents list of supported Social network Identity services.
 * used to identify service invocation and perform corresponding execution.
 *
 */
public enum SocialEntityType {
	FACEBOOK("facebook",1), TWITTER("twitter",5), GOOGLE("google",2), YAHOOJP("yahoo_jp",3), MIXI("mixi",4),LIVEDOOR("livedoor",6);
	private String value;
	private int id;

	private SocialEntityType(String value, int id) {
		this.value = value;
		this.id = id;
	}

	/**
	 * Get {@link SocialEntityType} by value.
	 *
	 * @param text
	 * @return {@link SocialEntityType}, null if not found
	 */
	public static SocialEntityType getByValue(String text) {
		if (text != null) {
			for (SocialEntityType entityType : SocialEntityType.values()) {
				if (entityType.getValue().trim().equalsIgnoreCase(text)) {
					return entityType;
				}
			}
		}
		return null;
	}

	/**
	 * get human readable value for the enum.
	 * @return
	 */
	public String getValue() {
		return value;
	}

	/**
	 * returns enum associated ID.
	 * @return
	 */
	public int getId() {
		return id;
	}
}
