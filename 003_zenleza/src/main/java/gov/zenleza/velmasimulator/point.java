package gov.zenleza.velmasimulator;

/***
 * x and y
 * just used to store two values
 */
class point
{
	int _x,
		_y;
	point(int x, int y)
	{
		_x = x;
		_y = y;
	}
	
	/**
	 * Equal when both coordinates match. The argument is cast, so it must be a point.
	 */
	@Override
	public boolean equals(Object p)
	{
		if (((point)p)._x == _x && ((point)p)._y == _y)
			return true;
		else
			return false;
	}
}
