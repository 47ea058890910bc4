package org.elteren.social.common.type;

/**
 * Enum for service execution result.
 * FAIL or SUCCESS
 */
public enum ResponseStatus {
	SUCCESS, FAIL
}
