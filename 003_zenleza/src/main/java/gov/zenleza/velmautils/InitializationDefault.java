package gov.zenleza.velmautils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Gives the text a parameter field or method takes when its properties supply no value; the
 * lines of an array value are joined with commas.
 * <P>Runtime retention lets reflection read the text.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD,ElementType.METHOD})
public @interface InitializationDefault
{
	String[] value();
}
