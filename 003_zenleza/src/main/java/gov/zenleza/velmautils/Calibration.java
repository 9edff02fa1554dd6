package gov.zenleza.velmautils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Provides a generic way to identify calibration parameters.
* <P>Calibration annotation marks fields or methods as calibration parameters.
* <P>The optional sequence parameter allows the order of the calibration parameters to be
* controlled (default value of -1).
*/
@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.FIELD, ElementType.METHOD } )
public @interface Calibration {
    //used to control sequence of calibration properties
    int sequence() default -1;
}
