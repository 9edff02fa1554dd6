/*
 * A runtime-retained marker for fields and methods whose configured value is ignored; its value
 * defaults to a single note saying so.
 */
package gov.zenleza.velmautils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD,ElementType.METHOD})
public @interface UnusedProperty
{
    String[] value() default "UNUSED !!! Currently the simulator ignores this value.";
}
