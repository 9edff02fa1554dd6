package gov.zenleza.velmautils;

/**
 * Decides whether a text typed into a dialog is acceptable, for example a new group name that
 * must be unique and a valid XML element name.
 */
public interface IStringValidator {
	boolean isValid(String candidateText);
}
