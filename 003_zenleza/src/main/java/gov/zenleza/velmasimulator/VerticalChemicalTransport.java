/*
 * Moves dissolved quantities up and down between the four soil layers of a grid cell by solving a
 * coupled linear system for the new layer values. verticalFlow handles one quantity in one cell.
 * It scales per-layer down and up exchange factors from GlobalState by a flow fraction, eliminates
 * layers 1 and 4, solves for layer 2, then back-substitutes layers 3, 4 and 1. c_vertical runs the
 * same elimination on every listed cell for NH4, dissolved organic carbon, dissolved organic
 * nitrogen and nitrate, each with its own scale factor, and writes the results back through
 * GlobalState setters. Local arrays keep layers at indices 1..4, while GlobalState and
 * SoilParameters use layer indices 0..3.
 */
package gov.zenleza.velmasimulator;

public class VerticalChemicalTransport {
	/**
	 * Solves the vertical exchange of a dissolved quantity between the four soil layers of a cell.
	 * Layer values are stored at indices 1..4 of the arrays.
	 */
	public static void verticalFlow(int cellId,float flowFraction,double[] oldMassByLayer,double[] resultMassByLayer,VelmaSimulatorEngine simEngine) {
		GlobalState gS=simEngine.getGlobalState();
		// Sized 5 so that layers sit at indices 1..4; index 0 is never read or written, here or in
		// resultMassByLayer.
		double[] dnFactorsByLayer = new double[4+1];
		double[] upFactorsByLayer = new double[4+1];
		SoilParameters soil = gS.getSoilAt(cellId);
		
					// Layer indices 0..3 map to z1..z4, and layer 1 is the top layer.
					double z1=soil.getLayerThickness(0);
					double z2=soil.getLayerThickness(1);
					double z3=soil.getLayerThickness(2);
					double z4=soil.getLayerThickness(3);	
					
					for (int iLayer=1;iLayer<5;iLayer++) {
						// Each factor is the cell's global exchange value for that layer times
						// flowFraction, so a flowFraction of 0 makes every factor 0.
						dnFactorsByLayer[iLayer]=flowFraction*gS.vdf[cellId][iLayer-1];
						upFactorsByLayer[iLayer]=flowFraction*gS.vuf[cellId][iLayer-1];
					}
									
					// Layer 1 is eliminated as x1 = a1*x2 + a2, using only its exchange with layer
					// 2 over the combined thickness z1+z2.
					double a1=upFactorsByLayer[2]/(z1+z2+dnFactorsByLayer[1]);
					double a2=(oldMassByLayer[1]*(z1+z2-dnFactorsByLayer[1])+oldMassByLayer[2]*upFactorsByLayer[2])/(z1+z2+dnFactorsByLayer[1]);
					// Layer 4 is eliminated the same way as x4 = a3*x3 + a4, using its exchange
					// with layer 3 over z3+z4.
					double a3=dnFactorsByLayer[3]/(z3+z4+upFactorsByLayer[4]);
					double a4=(oldMassByLayer[4]*(z3+z4-upFactorsByLayer[4])+oldMassByLayer[3]*dnFactorsByLayer[3])/(z3+z4+upFactorsByLayer[4]);
					
					// b1, a5 and a6 give the layer 2 to 3 relation x3 = (a6 - b1*x2)/a5, which is
					// used below to recover layer 3.
					double b1=1+upFactorsByLayer[2]/(z1+z2)-a1*(dnFactorsByLayer[1]/(z1+z2));
					double a5=1+(dnFactorsByLayer[3]/(z3+z4))-a3*(upFactorsByLayer[4]/(z3+z4));
					double a6=oldMassByLayer[1]*(dnFactorsByLayer[1]/(z1+z2))+oldMassByLayer[2]*(1-upFactorsByLayer[2]/(z1+z2))+oldMassByLayer[3]*
							(1-dnFactorsByLayer[3]/(z3+z4))+oldMassByLayer[4]*(upFactorsByLayer[4]/(z3+z4))+a2*(dnFactorsByLayer[1]/(z1+z2))+
							a4*(upFactorsByLayer[4]/(z3+z4));
					double b2=1+(dnFactorsByLayer[3]/(z3+z4))+upFactorsByLayer[3]/(z2+z3)-a3*(upFactorsByLayer[4]/(z3+z4));
					// Substituting that relation into the balance across z2+z3 leaves a0*x2 = b3.
					// With all factors zero, a1=a3=0, a2=old1, a4=old4, b1=a5=b2=1, a6=old2+old3,
					// a0=-1 and b3=-old2, so x2=old2 and every layer comes back unchanged.
					double a0=-b1*b2/a5-dnFactorsByLayer[2]/(z2+z3);
					double b3=oldMassByLayer[2]*(dnFactorsByLayer[2]/(z2+z3))+oldMassByLayer[3]*(1-dnFactorsByLayer[3]/(z3+z4)-upFactorsByLayer[3]/(z2+z3))
							+oldMassByLayer[4]*(upFactorsByLayer[4]/(z3+z4))+a4*(upFactorsByLayer[4]/(z3+z4))-a6*b2/a5;
					// A zero a0 would divide by zero, so layer 2 keeps its old value in that case.
					if (a0==0) {
						resultMassByLayer[2] = oldMassByLayer[2];
					}
					else {
						resultMassByLayer[2] = b3/a0;
					}
					// Layer 2 gets only the negative clamp, and the clamped value is what layers 3
					// and 1 are computed from.
					if (resultMassByLayer[2]<0) {
						resultMassByLayer[2]=0;
					}
					// The order is fixed by the elimination: layer 3 needs layer 2, layer 4 needs
					// layer 3, and layer 1 needs layer 2.
					resultMassByLayer[3]=-b1/a5*resultMassByLayer[2]+a6/a5;
					if (resultMassByLayer[3]<0) {
						resultMassByLayer[3]=0;
					}
					// A result more than 1e10 times the old value falls back to the old value. If
					// the old value is 0 and the new one is positive, the division gives infinity,
					// so the result reverts to 0. A 0/0 gives NaN, which fails the comparison and
					// keeps 0.
					if ((resultMassByLayer[3]/oldMassByLayer[3]) > Math.pow(10, 10)) {
						resultMassByLayer[3] = oldMassByLayer[3];
					}
					// Uses layer 3 after both of its guards have been applied.
					resultMassByLayer[4]=a3*resultMassByLayer[3]+a4;
					if (resultMassByLayer[4]<0) {
						resultMassByLayer[4]=0;
					}
					if ((resultMassByLayer[4]/oldMassByLayer[4]) > Math.pow(10, 10)) {
						resultMassByLayer[4] = oldMassByLayer[4];
					}
					// Layer 1 is computed last but depends only on layer 2, not on layers 3 or 4.
					resultMassByLayer[1]=a1*resultMassByLayer[2]+a2;
					if (resultMassByLayer[1]<0) {
						resultMassByLayer[1]=0;
					}
					if ((resultMassByLayer[1]/oldMassByLayer[1]) > Math.pow(10, 10)) {
						resultMassByLayer[1] = oldMassByLayer[1];
					}
	}
	/**
	 * Runs the verticalFlow solve for every listed cell and four species, using each species' own
	 * GlobalState factor in place of flowFraction, and stores the results in place.
	 */
	@Deprecated
	public static void c_vertical(
			GlobalState gS
	) {
		double[] dnf = new double[4+1];
		double[] upf = new double[4+1];
		//Ammonia values before and after transport
		double[] nh4T1 = new double[4+1];
		double[] nh4T2 = new double[4+1];
				
		//Dissolved organic carbon values before and after transport
		double[] docT1 = new double[4+1];
		double[] docT2 = new double[4+1];
								
		//Dissolved organic nitrogen values before and after transport
		double[] donT1 = new double[4+1];
		double[] donT2 = new double[4+1];
										
		//Nitrate values before and after transport
		double[] no3T1 = new double[4+1];
		double[] no3T2 = new double[4+1];
		// getSidCount() cells are listed, at one-based positions 1..getSidCount().
		for(int i = 1; i <= gS.getSidCount(); i++)
		{
			int yo, xo;
			// The list value is split by ncol into row yo and column xo. For example, ncol 10 and
			// value 37 give yo 3, xo 7 and iCell 37 again.
			yo = gS.getSidValueAt(i)/gS.ncol;
			xo = gS.getSidValueAt(i)-(yo*gS.ncol);
			int iCell = yo*gS.ncol + xo;

			// A mismatch is logged as severe and aborts the whole pass with a RuntimeException.
			// Cells handled earlier in the loop are already updated by then.
			if(iCell != gS.getSidValueAt(i))
			{
				StringBuilder sb = new StringBuilder();
				sb.append("gS.sid[" + i  + "]=" + gS.getSidValueAt(i));
				sb.append(" xo=" + xo);
				sb.append(" yo=" + yo);
				sb.append(" iCell=" + iCell);
				GlobalState.anonLogger.severe(sb.toString());
				throw new RuntimeException(sb.toString());
			}
			
			{
				SoilParameters soil = gS.getSoilAt(iCell);
				
			double z1 = soil.getLayerThickness(0);
			double z2 = soil.getLayerThickness(1);
			double z3 = soil.getLayerThickness(2);
			double z4 = soil.getLayerThickness(3);
			// All four species are read into the T1 arrays before any solve. The dnf and upf
			// values filled here use qf_din and serve the NH4 solve.
			for(int k = 1; k < 5; k++)
			{
				dnf[k] = gS.qf_din*gS.vdf[iCell][k-1];
				upf[k] = gS.qf_din*gS.vuf[iCell][k-1];
				docT1[k] = gS.getDocAt(iCell, k-1);
				nh4T1[k] = gS.getNh4At(iCell, k-1);
				donT1[k] = gS.getDonAt(iCell, k-1);
				no3T1[k] = gS.getNo3At(iCell, k-1);
			}
			
			
			//Ammonia DIN first and then do the DOCT1 computations
			double a1 = upf[2]/(z1 + z2 + dnf[1]);
			double a2 = (nh4T1[1]*(z1 + z2 - dnf[1])+nh4T1[2]*upf[2])/(z1 + z2 + dnf[1]);
			double a3 = dnf[3]/(z3+z4+upf[4]);
			// Algebraically the same a4 as in the other species blocks, with the nh4T1[4] terms
			// written out separately.
			double a4 = (nh4T1[4]*(z3+z4)-nh4T1[4]*upf[4]+nh4T1[3]*dnf[3])/(z3+z4+upf[4]);

			double b1 = 1 + upf[2]/(z1 + z2) - a1*(dnf[1]/(z1+z2));
			double a5 = 1 + (dnf[3]/(z3+z4)) - a3*(upf[4]/(z3+z4));
			double a6 = nh4T1[1]*(dnf[1]/(z1 + z2)) + nh4T1[2]*(1-upf[2]/(z1 + z2)) + nh4T1[3]*(1 - dnf[3]/(z3+z4))
				+ nh4T1[4]*(upf[4]/(z3+z4))+a2*(dnf[1]/(z1+z2))+a4*(upf[4]/(z3+z4));
			double b2 = 1 + (dnf[3]/(z3+z4)) + upf[3]/(z2 + z3) - a3*(upf[4]/(z3 + z4));
			double a0 = -b1*b2/a5 - dnf[2]/(z2+z3);
			double b3 = nh4T1[2]*(dnf[2]/(z2+z3)) + nh4T1[3]*(1 - dnf[3]/(z3+z4) - upf[3]/(z2+z3))
				+nh4T1[4]*(upf[4]/(z3+z4)) + a4*(upf[4]/(z3+z4)) - a6*b2/a5;
			
			// Same zero-a0 fallback and back-substitution order as in verticalFlow, applied to
			// NH4.
			if(a0==0) nh4T2[2]=nh4T1[2];
			else nh4T2[2] = (b3/a0);
			if (nh4T2[2]<0) {
				nh4T2[2]=0;
			}
			nh4T2[3] = -b1/a5*nh4T2[2] + a6/a5;
			if (nh4T2[3]<0) {
				nh4T2[3]=0;
			}
			if (nh4T2[3]/nh4T1[3] > Math.pow(10, 10)) {
				nh4T2[3] =nh4T1[3];
			}
			nh4T2[4] = a3*nh4T2[3]+ a4;
			if (nh4T2[4]<0) {
				nh4T2[4]=0;
			}
			if (nh4T2[4]/nh4T1[4] > Math.pow(10, 10)) {
				nh4T2[4] =nh4T1[4];
			}
			nh4T2[1] = a1*nh4T2[2] + a2;
			if (nh4T2[1]<0) {
				nh4T2[1]=0;
			}
			if (nh4T2[1]/nh4T1[1] > Math.pow(10, 10)) {
				nh4T2[1] =nh4T1[1];
			}

			//Now onto Dissolved Organic Carbon
			for(int k = 1; k < 5; k++)
			{
				// dnf and upf are overwritten for each species, so each solve must come right
				// after its own refill.
				dnf[k] = gS.qf_doc*gS.vdf[iCell][k-1];
				upf[k] = gS.qf_doc*gS.vuf[iCell][k-1];
			}

			a1 = upf[2]/(z1+z2+dnf[1]);
			a2 = (docT1[1]*(z1+z2-dnf[1]) + docT1[2]*upf[2])/(z1+z2+dnf[1]);
			a3 = dnf[3]/(z3+z4+upf[4]);
			a4 = (docT1[4]*(z3+z4-upf[4])+docT1[3]*dnf[3])/(z3+z4+upf[4]);

			b1 = 1 + upf[2]/(z1+z2) - a1*(dnf[1]/(z1+z2));
			a5 = 1 + (dnf[3]/(z3+z4)) - a3*(upf[4]/(z3+z4));
			a6 = docT1[1]*(dnf[1]/(z1+z2)) + docT1[2]*(1-upf[2]/(z1+z2)) + docT1[3]*(1 - dnf[3]/(z3+z4)) + docT1[4]*(upf[4]/(z3+z4)) + a2*(dnf[1]/(z1+z2)) + a4*(upf[4]/(z3+z4));
			b2 = 1 + (dnf[3]/(z3+z4)) + upf[3]/(z2+z3) - a3*(upf[4]/(z3+z4));
			a0 = -b1*b2/a5 - dnf[2]/(z2+z3);
			b3 = docT1[2]*(dnf[2]/(z2+z3)) + docT1[3]*(1-dnf[3]/(z3+z4)-upf[3]/(z2+z3)) + docT1[4]*(upf[4]/(z3+z4)) + a4*(upf[4]/(z3+z4)) - a6*b2/a5;
					
			// The DOC solve reads only docT1, so the NH4 results computed above do not affect it.
			if(a0==0) docT2[2]=docT1[2];
			else docT2[2] = (b3/a0);
			if (docT2[2]<0) {
				docT2[2]=0;
			}
			docT2[3] = -b1/a5*docT2[2] + a6/a5;
			if (docT2[3]<0) {
				docT2[3]=0;
			}
			if (docT2[3]/docT1[3] > Math.pow(10, 10)) {
				docT2[3] =docT1[3];
			}
			docT2[4] = a3*docT2[3]+ a4;
			if (docT2[4]<0) {
				docT2[4]=0;
			}
			if (docT2[4]/docT1[4] > Math.pow(10, 10)) {
				docT2[4] =docT1[4];
			}
			docT2[1] = a1*docT2[2] + a2;
			if (docT2[1]<0) {
				docT2[1]=0;
			}
			if (docT2[1]/docT1[1] > Math.pow(10, 10)) {
				docT2[1] =docT1[1];
			}

			//Now onto Dissolved Organic Nitrogen
			for(int k = 1; k < 5; k++)
			{
				// The DON solve uses qf_don and reads only donT1.
				dnf[k] = gS.qf_don*gS.vdf[iCell][k-1];
				upf[k] = gS.qf_don*gS.vuf[iCell][k-1];
			}

			a1 = upf[2]/(z1+z2+dnf[1]);
			a2 = (donT1[1]*(z1+z2-dnf[1]) + donT1[2]*upf[2])/(z1+z2+dnf[1]);
			a3 = dnf[3]/(z3+z4+upf[4]);
			a4 = (donT1[4]*(z3+z4-upf[4])+donT1[3]*dnf[3])/(z3+z4+upf[4]);

			b1 = 1 + upf[2]/(z1+z2) - a1*(dnf[1]/(z1+z2));
			a5 = 1 + (dnf[3]/(z3+z4)) - a3*(upf[4]/(z3+z4));
			a6 = donT1[1]*(dnf[1]/(z1+z2)) + donT1[2]*(1-upf[2]/(z1+z2)) + donT1[3]*(1 - dnf[3]/(z3+z4)) + donT1[4]*(upf[4]/(z3+z4)) + a2*(dnf[1]/(z1+z2)) + a4*(upf[4]/(z3+z4));
			b2 = 1 + (dnf[3]/(z3+z4)) + upf[3]/(z2+z3) - a3*(upf[4]/(z3+z4));
			a0 = -b1*b2/a5 - dnf[2]/(z2+z3);
			b3 = donT1[2]*(dnf[2]/(z2+z3)) + donT1[3]*(1-dnf[3]/(z3+z4)-upf[3]/(z2+z3)) + donT1[4]*(upf[4]/(z3+z4)) + a4*(upf[4]/(z3+z4)) - a6*b2/a5;
					
			if(a0==0) donT2[2]=donT1[2];
			else donT2[2] = (b3/a0);
			if (donT2[2]<0) {
				donT2[2]=0;
			}
			donT2[3] = -b1/a5*donT2[2] + a6/a5;
			if (donT2[3]<0) {
				donT2[3]=0;
			}
			if (donT2[3]/donT1[3] > Math.pow(10, 10)) {
				donT2[3] =donT1[3];
			}
			donT2[4] = a3*donT2[3]+ a4;
			if (donT2[4]<0) {
				donT2[4]=0;
			}
			if (donT2[4]/donT1[4] > Math.pow(10, 10)) {
				donT2[4] =donT1[4];
			}
			donT2[1] = a1*donT2[2] + a2;
			if (donT2[1]<0) {
				donT2[1]=0;
			}
			if (donT2[1]/donT1[1] > Math.pow(10, 10)) {
				donT2[1] =donT1[1];
			}

			//And finally onto nitrates (NO3)
			for(int k = 1; k < 5; k++)
			{
				// The nitrate solve uses qf_NO3; the clamps and ratio guards match the other three
				// species.
				dnf[k] = gS.qf_NO3*gS.vdf[iCell][k-1];
				upf[k] = gS.qf_NO3*gS.vuf[iCell][k-1];
			}

			a1 = upf[2]/(z1+z2+dnf[1]);
			a2 = (no3T1[1]*(z1+z2-dnf[1]) + no3T1[2]*upf[2])/(z1+z2+dnf[1]);
			a3 = dnf[3]/(z3+z4+upf[4]);
			a4 = (no3T1[4]*(z3+z4-upf[4])+no3T1[3]*dnf[3])/(z3+z4+upf[4]);

			b1 = 1 + upf[2]/(z1+z2) - a1*(dnf[1]/(z1+z2));
			a5 = 1 + (dnf[3]/(z3+z4)) - a3*(upf[4]/(z3+z4));
			a6 = no3T1[1]*(dnf[1]/(z1+z2)) + no3T1[2]*(1-upf[2]/(z1+z2)) + no3T1[3]*(1 - dnf[3]/(z3+z4)) + no3T1[4]*(upf[4]/(z3+z4)) + a2*(dnf[1]/(z1+z2)) + a4*(upf[4]/(z3+z4));
			b2 = 1 + (dnf[3]/(z3+z4)) + upf[3]/(z2+z3) - a3*(upf[4]/(z3+z4));
			a0 = -b1*b2/a5 - dnf[2]/(z2+z3);
			b3 = no3T1[2]*(dnf[2]/(z2+z3)) + no3T1[3]*(1-dnf[3]/(z3+z4)-upf[3]/(z2+z3)) + no3T1[4]*(upf[4]/(z3+z4)) + a4*(upf[4]/(z3+z4)) - a6*b2/a5;
					
			if(a0==0) no3T2[2]=no3T1[2];
			else no3T2[2] = (b3/a0);
			if (no3T2[2]<0) {
				no3T2[2]=0;
			}
			no3T2[3] = -b1/a5*no3T2[2] + a6/a5;
			if (no3T2[3]<0) {
				no3T2[3]=0;
			}
			if (no3T2[3]/no3T1[3] > Math.pow(10, 10)) {
				no3T2[3] =no3T1[3];
			}
			no3T2[4] = a3*no3T2[3]+ a4;
			if (no3T2[4]<0) {
				no3T2[4]=0;
			}
			if (no3T2[4]/no3T1[4] > Math.pow(10, 10)) {
				no3T2[4] =no3T1[4];
			}
			no3T2[1] = a1*no3T2[2] + a2;
			if (no3T2[1]<0) {
				no3T2[1]=0;
			}
			if (no3T2[1]/no3T1[1] > Math.pow(10, 10)) {
				no3T2[1] =no3T1[1];
			}

			//Now we update ammonia, dissolved organic carbon (DOCT1), dissolved organic nitrogen (DONT1), and
			//							nitrates (NO3 for short) for the cell's four layers, starting at the top.
			for(int k = 0; k < 4; k++) {
				// Writes happen only after all four solves, and array index k+1 is converted back
				// to layer index k.
				gS.setNh4At(iCell, k, nh4T2[k +1]);
				gS.setDocAt(iCell, k, docT2[k + 1]);
				gS.setDonAt(iCell, k, donT2[k + 1]);
				gS.setNo3At(iCell, k, no3T2[k + 1]);
			}
			}
		}	
	}
}
