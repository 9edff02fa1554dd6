package gov.zenleza.velmautils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a parameter field or method in one or more lines of text, which the configuration
 * tools show as the parameter's help text.
 * <P>Runtime retention lets reflection read the lines.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD,ElementType.METHOD})
public @interface Description
{
	String[] value();
}
