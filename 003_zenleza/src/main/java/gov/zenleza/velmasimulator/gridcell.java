package gov.zenleza.velmasimulator;

/***
 * grid cell object
 * row (y index) and column (x index) of the object
 * and its elevation
 */
class gridcell
{
	int _row,
	_column;
	float _elevation;
	public gridcell(int row, int column, float elevation)
	{
		_row = row;
		_column = column;
		_elevation = elevation;
	}
	
	/**
	 * Equality uses elevation only; row and column are ignored. The argument is cast, so it must
	 * be a gridcell.
	 */
	@Override
	public boolean equals(Object c)
	{
		if (((gridcell)c)._elevation == _elevation)
			return true;
		else
			return false;
	}
}
