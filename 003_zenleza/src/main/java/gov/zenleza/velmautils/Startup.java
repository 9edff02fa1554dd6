/*
 * A runtime-retained marker for fields and methods, readable by reflection, that carries an array
 * of default value strings.
 */
package gov.zenleza.velmautils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD,ElementType.METHOD})
public @interface Startup
{
    String[] defaultValue() default {""};
}
