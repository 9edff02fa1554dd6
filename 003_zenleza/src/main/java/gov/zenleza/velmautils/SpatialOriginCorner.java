package gov.zenleza.velmautils;

/**
 * The grid corner at which a spatial file's first data row and column stand.
 */
public enum SpatialOriginCorner {
	NORTHWEST,
	NORTHEAST,
	SOUTHWEST,
	SOUTHEAST
}
