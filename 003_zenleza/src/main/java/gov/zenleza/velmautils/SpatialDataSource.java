/*
 * A runtime-retained method marker whose name lets SpatialDataWriter find the method reflectively
 * as a spatial source.
 */
package gov.zenleza.velmautils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SpatialDataSource {
	String name();
}
