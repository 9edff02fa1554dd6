package gov.zenleza.velmautils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Hand-made 24 x 24 reference grid (30 m cells) with its outlet at x=4, y=16 (cell 388).
 *
 * The flow map was drawn first. A main channel runs west along row 16 to the grid's edge, with a
 * one-row north bank (row 15) draining south into it and a south bank (rows 17-21 up to column 15,
 * rows 17-18 beyond) draining north. At x=15 a tributary joins from the north: a three-column
 * valley (rows 5-14) below a seven-column head bowl (rows 2-4), its channel in column 15 and its
 * banks draining sideways into it. Everything else drains away from the watershed, so the outlet
 * collects 162 cells. The elevations were then set so that every cell's steepest descent is the
 * drawn one, with no ties: channels drop about 2 m a cell, banks rise steeply from them.
 *
 * The confluence at x=15, y=16 splits the watershed into three reaches: the tributary above its
 * last cell (x=15, y=15; 52 cells), the main channel above x=16 (27 cells) and the rest (83).
 * The user outlets instead cut the tributary at x=15, y=10 (39 cells above) and the main channel
 * at x=16 (27 cells), leaving 96 in the outlet's reach.
 */
public class Reference_OR_BlueRiver_WS10 {

	public static final String demDataText =
		"ncols 24\n" +
		"nrows 24\n" +
		"xllcorner 558832.11763088\n" +
		"yllcorner 4896005.08068300\n" +
		"cellsize 30\n" +
		"NODATA_value -9999\n" +
		"988.0 990.0 992.0 994.0 996.0 998.0 1000.0 1002.0 1004.0 1006.0 1008.0 1010.0 964.6 961.6 957.5 951.8 957.5 961.6 964.6 1026.0 1028.0 1030.0 1032.0 1034.0\n" +
		"918.3 921.4 924.4 927.5 930.7 934.2 938.2 943.2 949.9 958.7 969.0 981.0 973.0 973.0 973.0 973.0 973.0 973.0 973.0 981.0 969.0 958.4 949.4 942.6\n" +
		"917.6 920.7 923.7 926.8 929.9 933.1 936.7 941.0 946.8 955.0 966.4 979.0 969.0 962.9 957.9 952.2 957.9 962.9 969.0 979.0 966.2 954.6 946.2 940.4\n" +
		"916.9 920.0 923.0 926.0 929.1 932.2 935.5 939.2 943.9 950.8 961.7 977.0 967.0 960.9 956.4 950.4 956.4 960.9 967.0 977.0 961.5 950.3 943.3 938.6\n" +
		"916.2 919.3 922.3 925.4 928.4 931.4 934.5 937.8 941.6 946.9 956.0 975.0 965.0 959.0 955.1 949.4 955.1 959.0 965.0 975.0 955.6 946.3 940.9 937.2\n" +
		"915.5 918.6 921.6 924.7 927.7 930.7 933.7 936.8 940.0 943.7 948.6 957.1 965.0 965.0 956.7 948.4 956.5 965.0 965.0 957.1 948.2 943.0 939.2 936.2\n" +
		"914.8 917.9 920.9 924.0 927.0 930.0 933.0 936.0 939.1 942.3 945.7 949.5 953.3 956.3 953.7 947.4 953.5 956.1 953.1 949.1 945.1 941.4 938.2 935.6\n" +
		"914.1 917.2 920.3 923.3 926.3 929.3 932.3 935.3 938.3 941.4 944.7 948.5 952.6 957.0 953.0 946.4 952.8 957.0 952.4 948.0 944.0 940.4 937.5 935.0\n" +
		"913.4 916.5 919.6 922.6 925.7 928.7 931.6 934.6 937.6 940.6 943.7 947.3 951.4 956.0 951.8 945.4 951.5 955.0 951.1 946.7 942.8 939.5 936.8 934.6\n" +
		"912.8 915.8 918.9 921.9 925.0 928.0 931.0 934.0 936.9 939.8 942.8 946.2 950.0 954.0 950.4 944.4 950.4 953.9 950.0 945.5 941.8 938.7 936.2 934.2\n" +
		"912.1 915.1 918.1 921.2 924.3 927.3 930.3 933.3 936.3 939.2 942.0 945.2 949.0 952.0 949.4 943.4 949.4 954.7 949.0 944.2 940.8 938.0 935.8 933.9\n" +
		"911.4 914.4 917.4 920.5 923.6 926.6 929.6 932.6 935.6 938.5 941.3 944.2 948.3 953.6 948.7 941.4 947.6 953.4 947.2 942.8 940.0 937.4 935.4 933.7\n" +
		"910.7 913.7 916.7 919.8 922.9 925.9 928.9 932.0 935.0 938.0 940.6 943.0 946.6 952.8 947.0 939.5 945.6 951.4 945.2 941.6 939.4 936.9 935.1 933.6\n" +
		"910.0 913.0 916.0 919.1 922.3 925.3 928.3 931.3 934.3 937.5 940.2 942.1 944.6 950.8 945.0 937.5 943.6 949.4 943.2 940.6 939.1 936.5 934.9 933.5\n" +
		"909.3 912.3 915.3 918.3 921.6 924.6 927.6 930.6 933.6 936.9 939.9 941.6 942.6 953.0 943.0 935.6 941.6 948.6 941.2 940.2 939.0 936.0 934.8 933.5\n" +
		"908.6 911.6 914.6 917.5 920.9 923.9 926.9 929.9 932.8 936.2 939.8 941.8 942.0 943.0 938.9 933.6 938.6 941.6 940.6 940.3 939.1 940.0 942.0 944.0\n" +
		"892.5 894.4 896.3 898.3 900.2 902.1 904.0 906.0 907.9 909.9 911.8 913.8 915.7 917.7 919.7 921.7 923.7 925.8 927.8 928.8 929.8 930.8 933.7 938.0\n" +
		"898.5 900.4 902.3 904.3 906.2 908.1 910.1 912.0 914.0 915.9 917.9 919.9 921.8 923.8 925.8 927.8 930.1 932.1 934.0 935.9 935.9 934.6 942.0 944.0\n" +
		"904.5 906.4 908.4 910.3 912.2 914.1 916.1 918.1 920.0 922.0 924.0 926.0 928.0 930.0 932.0 934.0 940.2 939.2 940.0 942.0 944.0 946.0 935.0 932.7\n" +
		"910.5 912.4 914.4 916.3 918.2 920.2 922.2 924.2 926.2 928.2 930.2 932.2 934.2 936.2 938.2 940.2 955.1 939.8 938.8 937.7 936.3 935.0 933.6 932.3\n" +
		"916.5 918.4 920.4 922.3 924.3 926.3 928.3 930.3 932.4 934.4 936.4 938.4 940.4 942.4 944.4 946.3 954.3 943.6 939.4 937.8 936.4 935.0 933.6 932.3\n" +
		"923.2 924.4 926.4 928.4 930.4 932.5 934.5 936.6 938.6 940.6 942.6 944.6 946.6 948.6 950.6 952.3 960.3 948.1 941.5 938.5 936.6 935.1 933.6 932.3\n" +
		"928.0 927.4 929.4 931.4 933.4 935.5 937.5 939.6 941.6 943.6 945.6 947.6 949.6 951.6 953.0 955.0 957.0 951.5 949.9 951.6 953.6 957.1 959.1 964.1\n" +
		"934.0 924.0 925.2 926.6 928.2 930.0 931.8 933.7 935.6 937.5 939.5 941.5 943.5 945.4 947.3 949.1 947.3 943.8 941.1 938.1 936.2 934.7 933.2 970.1\n";

	/** The drawn flow map, one string per row. */
	static final String[] flowMap = {
		"........................",
		".<<<<<<<<<<<^^^^^^^>>>>.",
		".<<<<<<<<<<<>>>v<<<>>>>.",
		".<<<<<<<<<<<>>>v<<<>>>>.",
		".<<<<<<<<<<<>>>v<<<>>>>.",
		".<<<<<<<<<<<vv>v<vv>>>>.",
		".<<<<<<<<<<<<<>v<>>>>>>.",
		".<<<<<<<<<<<<<>v<>>>>>>.",
		".<<<<<<<<<<<<<>v<>>>>>>.",
		".<<<<<<<<<<<<<>v<>>>>>>.",
		".<<<<<<<<<<<<<>v<>>>>>>.",
		".<<<<<<<<<<<<<>v<>>>>>>.",
		".<<<<<<<<<<<<<>v<>>>>>>.",
		".<<<<<<<<<<<<<>v<>>>>>>.",
		".<<<<<<<<<<<<<>v<>>>>>>.",
		".vvvvvvvvvvvvvvvvvvvvvv.",
		".<<<<<<<<<<<<<<<<<<<<<<.",
		".^^^^^^^^^^^^^^^^^^^^^^.",
		".^^^^^^^^^^^^^^^^^^^^^>.",
		".^^^^^^^^^^^^^^^>>>>>>>.",
		".^^^^^^^^^^^^^^^>>>>>>>.",
		".^^^^^^^^^^^^^^^>>>>>>>.",
		".vvvvvvvvvvvvvvvvvvvvvv.",
		"........................"
	};

	private static final ReferenceGrid grid = new ReferenceGrid(demDataText, flowMap);

	/** The outlet, x=4 y=16. */
	static final int outlet = 16 * 24 + 4;

	/** The DEM's elevations by cell index. */
	public static final double[] demStdFlat = grid.dem;

	/** The 162 cells that drain to the outlet. */
	public static final int[] deliJpdemExp = ReferenceGrid.toArray(grid.getWatershed(outlet));

	/** Flow accumulation of the watershed above the outlet (1 outside it). */
	public static final double[] facc = grid.getFacc(outlet, null);

	/**
	 * Reach outlets found at the confluence: the outlet, then the two channel cells draining into
	 * the confluence at x=15 y=16, the tributary's x=15 y=15 (cell 375) and the main channel's
	 * x=16 y=16 (cell 400).
	 */
	static final List<Integer> autoOutlets = Collections.unmodifiableList(Arrays.asList(outlet, 15 * 24 + 15, 16 * 24 + 16));

	/** Reach of each cell by the confluence outlets (NODATA outside the watershed). */
	public static final int[] autoDlnReachIds = grid.getReachIds(autoOutlets);

	/** User reach outlets: the outlet, the main channel at x=16 y=16, the tributary at x=15 y=10. */
	public static final List<Integer> userOutlets = Collections.unmodifiableList(Arrays.asList(outlet, 16 * 24 + 16, 10 * 24 + 15));

	/** Reach of each cell by the user outlets (NODATA outside the watershed). */
	public static final int[] userDlnReachIds = grid.getReachIds(userOutlets);
}
