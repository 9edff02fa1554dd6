/*
 * Writes comma-separated diagnostic rows to GlobalState.anonLogger at FINEST level, and only when
 * isActive is set. traceHeader and trace compare original and scaled q, vd and et values and two
 * outflow figures. trace2Header and trace2 check one cell and layer's water balance against
 * gS.errthreshold. Each header's column order matches the order its row method appends values.
 */
package gov.zenleza.velmasimulator;

class WbUtil {

	public static void traceHeader(boolean isActive) {
		if (isActive) {
			StringBuilder sb = new StringBuilder();
			// The header starts with a comma, so its first field is empty and lines up with the
			// prefix that opens each row.
			sb.append(",iNow");
			sb.append(",iCell");
			sb.append(",iLayer");
			sb.append(",s2");

			sb.append(",q_orig");
			sb.append(",vd_orig");
			sb.append(",et_orig");

			sb.append(",q_scaled");
			sb.append(",vd_scaled");
			sb.append(",et_scaled");

			sb.append(",q_diff");
			sb.append(",vd_diff");
			sb.append(",et_diff");

			sb.append(",outflowA");
			sb.append(",outflowB");
			sb.append(",abDiff");

			GlobalState.anonLogger.finest(sb.toString());
		}
	}

	public static void trace(boolean isActive, String prefix, 
			int iNow, int iCell, int iLayer, double s2, double qs, double vds, double ets, double qv, double vdv, double etv, double outA, double outB) {
		if (isActive) {
			StringBuilder sb = new StringBuilder(prefix);

			sb.append("," + iNow);
			sb.append("," + iCell);
			sb.append("," + iLayer);
			sb.append("," + s2);
			
			sb.append("," + qs);
			sb.append("," + vds);
			sb.append("," + ets);
			
			sb.append("," + qv);
			sb.append("," + vdv);
			sb.append("," + etv);

			// Differences are original minus scaled: qs 2.0 and qv 1.5 give 0.5.
			sb.append("," + (qs - qv));
			sb.append("," + (vds - vdv));
			sb.append("," + (ets - etv));
			
			sb.append("," + outA);
			sb.append("," + outB);
			sb.append("," + (outA - outB));
			
			GlobalState.anonLogger.finest(sb.toString());
		}
	}

	
	public static void trace2Header(boolean isActive) {
		if (isActive) {
			StringBuilder sb = new StringBuilder();
			sb.append(",iNow");
			sb.append(",iCell");
			sb.append(",iLayer");

			sb.append(",s2");
			sb.append(",sz");
			sb.append(",qin");
			sb.append(",inf|vdl");

			sb.append(",outflowA");

			sb.append(",q");
			sb.append(",vd");
			sb.append(",et");

			sb.append(",outflowB");

			sb.append(",diff");

			GlobalState.anonLogger.finest(sb.toString());
		}
	}

	public static void trace2(boolean isActive, String prefix, 
			int iNow,
			int iCell,
			int iLayer, 
			GlobalState gS, 
			double s2,
			double infVdl,
			double q, double vd, double et) {
		if (isActive) {
			// qin is read from the lateral inflow pool for this cell and layer. It is a float and
			// is widened to double in the sum below.
			float qin = gS.getValueAt(GlobalState.SpatialPool.LATERAL_INFLOW.getKeyText(), iCell, iLayer);
			
			StringBuilder sb = new StringBuilder(prefix);

			sb.append("," + iNow);
			sb.append("," + iCell);
			sb.append("," + iLayer);
			
			sb.append("," + s2);
			sb.append("," + gS.getSzAt(iCell, iLayer));
			sb.append("," + qin);
			sb.append("," + infVdl);

			// Storage change minus inflows: s2 10, sz 8, qin 1 and infVdl 0.5 give 0.5.
			double outflowA = (s2 - gS.getSzAt(iCell, iLayer) - (qin + infVdl));
			sb.append("," + outflowA);
			
			sb.append("," + q);
			sb.append("," + vd);
			sb.append("," + et);

			double outflowB = (vd + q + et);
			sb.append("," + outflowB);

			// Balance holds when outflowA equals minus outflowB. With outflowA 0.5 and q+vd+et of
			// -0.5, diff is 0.
			double diff = Math.abs(outflowA - (-outflowB));
			sb.append("," + diff);
			if (diff > gS.errthreshold)
				sb.append(",NOT BALANCED errthreshold=" + gS.errthreshold);

			GlobalState.anonLogger.finest(sb.toString());
		}

	}

}
