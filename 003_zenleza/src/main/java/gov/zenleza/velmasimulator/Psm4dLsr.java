/*
 * Simulates the daily soil nitrogen and carbon cycle for each cell and soil layer, and moves the
 * dissolved NH4, NO3, DON and DOC pools with the water, both laterally and vertically. For each
 * cell, processBeforeLayers resets the per-cell Psm4dData. processLayer then adds to that data for
 * each layer, and processAfterLayers reads it, so these three calls must run in that order. The
 * layer pass decomposes detritus and humus, then nitrifies, denitrifies and takes up NH4 and NO3,
 * and writes the new pools back to GlobalState. Lateral transport fills per-layer outflow
 * fractions into shared LocalStepState arrays at cell start, pushes shares to lower neighbours in
 * lateralFlow, and removes them from the source in lateralFlowCellEnd. Denitrification can instead
 * be deferred to doDenitrification after water transport, which reuses the CO2 carbon that
 * processLayer stored.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Pair;

import java.util.Map;
import java.util.logging.Logger;

/**
 * A single instance keeps no per-cell state. Its only fields are the four pool keys. Per-cell
 * accumulators arrive as the Psm4dData argument and per-step counters as the Psm4dSummaryData
 * argument, and transport fractions live in LocalStepState arrays keyed by the enums below.
 */
public class Psm4dLsr implements IChemicalProcess, IVerticalTransport, ILateralTransport, ISurfaceProcess, ICellTransport {

	/**
	 * The four dissolved-pool keys are resolved once per instance, and verticalFlow uses them to
	 * read and write the pools through getValueAt and setValueAt.
	 */
	private final String nh4PoolKeyText = GlobalState.SpatialPool.NH4.getKeyText();
	private final String no3PoolKeyText = GlobalState.SpatialPool.NO3.getKeyText();
	private final String donPoolKeyText = GlobalState.SpatialPool.DON.getKeyText();
	private final String docPoolKeyText = GlobalState.SpatialPool.DOC.getKeyText();
	
	
	/**
	 * Key for the humus carbon decomposed in a layer. processLayer writes it into the step state
	 * once per layer, so the stored value is always that of the most recently processed layer.
	 */
	public enum SharedStateType {
		HUMUS_DECOMPOSED_CARBON;
		public String getKeyText() {
			return this.toString();
		}
	}
	
	/**
	 * Keys of the eight arrays that verticalFlowStart allocates with layerCount + 1 slots. T1
	 * holds each dissolved pool before vertical transport and T2 holds it after, with soil layer i
	 * stored at index i + 1.
	 */
	public enum VFlowSharedStateType {
		NH4_T1, NH4_T2,
		DON_T1, DON_T2,
		DOC_T1, DOC_T2,
		NO3_T1, NO3_T2;
		
		public String getKeyText() {
			return this.toString();
		}
	}

	/**
	 * Keys of the per-layer lateral outflow fractions (0 to 1) for each dissolved pool. A
	 * cell-start hook fills them, lateralFlow uses them to move mass downhill, and
	 * lateralFlowCellEnd removes the same fraction from the source.
	 */
	public enum HFlowSharedState {
		FWW_NH4, FWW_NO3, FWW_DON, FWW_DOC;
		
		public String getKeyText() {
			return this.toString();
		}
	}
	
	/**
	 * Chooses the nitrification formula in processLayer. With DEL_GROSSO_XLS_2013, the share of
	 * nitrified N lost as N2O also comes from the soil parameters instead of the fixed 0.020.
	 */
	public enum NitrificationFunctionType {
		PARTON_1996,
		PARTON_2001,
		DEL_GROSSO_XLS_2013,
	}
	
	/**
	 * Returns a new per-cell accumulator; the process hooks cast their data argument to Psm4dData,
	 * so the two types must match.
	 */
	@Override
	public IChemicalProcessData newDataInstance() {
		return new Psm4dData();
	}

	/**
	 * Returns a new per-step summary holder; processStart resets its counters, processEnd reports
	 * them, and the hooks cast it to Psm4dSummaryData.
	 */
	@Override
	public IChemicalProcessSummaryData newSummaryDataInstance() {
		return new Psm4dSummaryData();
	}
	
	// Potter's decomposition function
	protected static double getPotterDecompositionAmount(double nitrogenAmount, double decayFactor, double moisture, 
			double temperature, double microbeCefficiency) {
		
		// Daily decomposed N is pool × maximum decay, scaled by the moisture and temperature
		// scalars and by (1 − microbe efficiency). Example: pool 10, decay 0.01, moisture 0.77
		// (scalar ≈ 0.764), 30 °C (scalar 1) and efficiency 0.4 give 10 × 0.01 × 0.764 × 1 × 0.6 ≈
		// 0.046. Both scalars return 0 outside their ranges (negative moisture, temperature above
		// 50), so decomposition stops there.
		double decayAmount = nitrogenAmount * decayFactor;
		double moistureFactor = getMoistureScalar(moisture);
		double temperatureFactor = getTemperatureScalar(temperature);
		double decompositionAmount = decayAmount * moistureFactor * temperatureFactor * (1.0 - microbeCefficiency);
		
		return decompositionAmount;
	}

	/**
	 * Nitrification = (K1 × humus-derived NH4 + Kmax × NH4 pool) × the soil's WFPS, temperature
	 * and pH effects, all taken from SoilParameters and GlobalState. processLayer passes the NH4
	 * share of humus decomposition as the first amount and the NH4 pool after deposition as the
	 * second, both in g N/m². The result is not capped here; processLayer checks it against the
	 * available NH4.
	 */
	protected static double getNitrificationAmountDelGrossoXls2013(int iCell, int iLayer, 
		double humusDecompositionAmount, double nh4PoolAmount, 
		GlobalState gS) {
	
		SoilParameters soil = gS.getSoilAt(iCell);
		
		// Calculate based on Del Grosso XLS and R script

		double wfps = gS.getVolumetricSoilMoistureAt(iCell, iLayer);
		
		// The three effects multiply together, so any one of them at zero switches nitrification
		// off for this layer.
		double wfpsEffect = soil.getNitrificationWfpsEffect(wfps);
		
		double temperatureEffect = gS.getNitrificationTemperatureEffect(iCell, iLayer);
		
		double pHeffect = soil.getNitrificationPhEffect(gS);
		
		// Nitrification rate
		double nitrificationAmount  = ( (soil.getNitrificationK1() * humusDecompositionAmount)
				  + (soil.getNitrificationKmax() * nh4PoolAmount) ) 
				  * wfpsEffect * temperatureEffect * pHeffect;
		
		// A NaN from any effect would spread into the NH4 and NO3 pools, so the run stops here and
		// the message carries the inputs.
		if (Double.isNaN(nitrificationAmount)) {
			String nanMsg = String.format("NaN TRAPPED! nitrificationAmount=%1$s wfps=%2$s wfpsEffect=%3$s temperatureEffect=%4$s pHeffect=%5$s", nitrificationAmount, wfps, wfpsEffect, temperatureEffect, pHeffect);
			throw new RuntimeException(nanMsg);
		}

		return nitrificationAmount;
	}

	/**
	 * Returns (N2, N2O) fluxes in g N/m²/day for one layer, from the CO2 carbon respired there and
	 * the NO3 present, both in g/m². Both amounts are converted to µg per g of soil. The smaller
	 * of a NO3 limit and a CO2 limit is scaled by a WFPS response, and that total is split by an
	 * N2:N2O ratio before converting back. The caller caps the pair at the available NO3.
	 */
	protected static Pair<Double, Double> getDenitrificationAmountDelGrossoXls2013(int iCell, int iLayer, 
			double fromCo2SoilRespiration, double fromNo3, 
			GlobalState gS) {
		
		// Calculate based on Del Grosso XLS and R script
		
		SoilParameters soil = gS.getSoilAt(iCell);
		
		// Bulk density of soil.
		double layerBulkDensity = soil.getBulkDensity(iLayer);
		
		// Layer depth in mm, converted to cm for the formulas below.
		double layerDepthMm = soil.getLayerThickness(iLayer);
		// Thickness is stored in mm, and the conversions below work in cm; for example, 100 mm
		// becomes 10 cm.
		double layerDepthCm = layerDepthMm / 10.0;
				
		// This moisture, in percent, drives the CO2 correction, the WFPS response and the N2:N2O
		// water term. The field-capacity value on the next line only serves to look up the gas
		// diffusivity.
		double velmaWfpsPercent = gS.getVolumetricSoilMoisturePercentAt(iCell, iLayer);
		// Multiply by 99.999 because the Potter equation is percent (84.5 for example)
		// and it expects 99.999 as the maximum (not 100.000) for full saturation.
		double potterWfpsPercent = (soil.getFieldCapacity(iLayer) / (1.0 - (layerBulkDensity / 2.65))) * 99.999;
		
		// ug-per-gram conversion factor.
		double ugConversionFactor = (1.0 / layerBulkDensity) * (1.0 / layerDepthCm) * 100.0;
		// The conversion factor turns g/m² into µg per g of soil as 100 / (bulk density × depth in
		// cm). Density 1.2 and 10 cm give 8.33, so 1 g/m² of NO3 becomes 8.33 µg/g. The kg/ha step
		// further down inverts this.
		double ugCo2 = fromCo2SoilRespiration * ugConversionFactor;
		double ugNo3 = fromNo3 * ugConversionFactor;
		
		// Gas diffusivity ratio of the layer at field capacity
		double potterDfc = soil.getGasDiffusivityRatio(iLayer, potterWfpsPercent);
		// The WFPS threshold for correcting CO2 is 80 when diffusivity exceeds 0.15, and 250 × Dfc
		// + 43 otherwise; Dfc 0.1 gives 68. At exactly 0.15 neither strict comparison holds, so
		// the threshold is 80.5 and the coefficient on the next line is 0.004.
		double wfpsThreshold = (potterDfc > 0.15) ? 80.0 : (potterDfc * 250.0) + 43.0;
		// Coefficient for the CO2 increase per WFPS point above the threshold: 0.019 − 0.1 × Dfc
		// below 0.15 (0.009 for Dfc 0.1), and 0.004 otherwise.
		double denitrificationMultCoef = (potterDfc < 0.15) ? 0.019 - (0.1 * potterDfc) : 0.004;
		
		// Above the WFPS threshold the CO2 term is increased in proportion to the excess moisture
		boolean denitrificationUseCorrectedCo2 = true;
		// The flag is fixed to true, so the corrected CO2 is the value used by the CO2 limit, the
		// inflection point and the NO3:CO2 ratio.
		double correctedUgCo2 = ugCo2;
		if (denitrificationUseCorrectedCo2) {
			// Below the threshold CO2 is unchanged. Above it, CO2 grows linearly with the excess:
			// WFPS 78, threshold 68 and coefficient 0.009 give 1 + 0.009 × 10 = 1.09 times the
			// CO2.
			correctedUgCo2 = (velmaWfpsPercent < wfpsThreshold) ? ugCo2
					: (1.0 + denitrificationMultCoef * (velmaWfpsPercent - wfpsThreshold)) * ugCo2;
		}
		
		// Math.pow(x, 1.0) returns x, so the NO3 limit is 40 × NO3 / (110 + NO3) in µg/g. It
		// equals 20 at 110 µg/g and approaches 40 as NO3 grows.
		double no3Numerator = 40.0 * Math.pow(ugNo3, 1.0);
		double no3HalfSaturation = Math.pow(110.0, 1.0);
		double denitrificationFunctionOfNo3 = no3Numerator / (no3HalfSaturation + Math.pow(ugNo3, 1.0));
	
		// The CO2 limit rises faster than linearly with corrected CO2. Denitrification takes the
		// smaller of the two limits, so the scarcer of carbon and nitrate controls the rate.
		double denitrificationFunctionOfCo2 = .10201 * Math.pow(correctedUgCo2, 1.26862);
		
		double denitrificationFunctionMinimum = Math.min(denitrificationFunctionOfNo3, denitrificationFunctionOfCo2);
	
		// Denitrification response function of WFPS 
		// y = r + (1/pi()*atan(alpha*(x-c))) where x is the WFPS (expressed as a fraction), alpha and c are shape parameters and r is offset parameter
		// alpha is a shape parameter affecting the steepness of the rise from the base level
		// c is a shape parameter affecting the xinflection (the WFPS at which the curve turns from concave down to concave up)
		// r is an offset parameter and controls the lowest denit rate at low WFPS level 
		double denitrificationXinflection;
		// In intact soils the inflection point moves down as corrected CO2 rises. It is 9 − CO2 ×
		// 0.010 when Dfc exceeds 0.110, and 9 − CO2 × (0.145 − 1.25 × Dfc) otherwise; CO2 100 with
		// Dfc 0.2 gives 8.
		if (soil.getDenitrificationSoilCondition() == SoilParameters.DenitrificationSoilCondition.INTACT) {
			denitrificationXinflection = 9.0 - correctedUgCo2 * ( (potterDfc > 0.110) ? 0.010 : (potterDfc * -1.250) + 0.145);
		} else {
			// Any other soil condition supplies a fixed inflection point, which then does not
			// depend on CO2.
			denitrificationXinflection = soil.getDenitrificationSoilCondition().getXinflection();
		}
				
		// WFPS percent is divided by 10 to match the inflection scale. Since atan/π lies in (−0.5,
		// 0.5), the response lies in [0, 0.95) after the floor at 0. It equals 0.45 when WFPS/10
		// matches the inflection, as with 80% against 8.
		double denitrificationFunctionOfWfps = Math.max(0.0, 
				0.45 + Math.atan((Math.PI * 0.6)*((velmaWfpsPercent / 10.0) - denitrificationXinflection)) / Math.PI);
										
		// Calibration runs store the three limiting scalars per cell and layer so their effect can
		// be inspected; other runs skip these writes.
		if (gS.collectCalibrationData()) {
			gS.setValueAt(GlobalState.SpatialPool.DENITRIFICATION_CO2_SCALAR.getKeyText(), iCell, iLayer, denitrificationFunctionOfCo2);
			gS.setValueAt(GlobalState.SpatialPool.DENITRIFICATION_NO3_SCALAR.getKeyText(), iCell, iLayer, denitrificationFunctionOfNo3);
			gS.setValueAt(GlobalState.SpatialPool.DENITRIFICATION_WATER_SCALAR.getKeyText(), iCell, iLayer, denitrificationFunctionOfWfps);
		}			
		
		// N2 + N2O denitrification values, microgram/gram/day
		double denitrificationFluxN2plusN2O_ugN = 0.0;
		
		// Total N2 + N2O in µg N/g soil/day before the split; a smaller limit of 4 and a WFPS
		// response of 0.5 give 2.
		denitrificationFluxN2plusN2O_ugN = denitrificationFunctionMinimum * denitrificationFunctionOfWfps;
		
		//  N2:N2O  ratio
		double denitrificationNo3toCo2Ratio = ugNo3 / correctedUgCo2;
		
		// K1 falls as diffusivity rises but never drops below 1.8931277; Dfc 0.1 gives 38.56701 −
		// 35 = 3.56701.
		double denitrificationMaxRatioK1 = Math.max(1.8931277, (potterDfc * -350.0 + 38.56701));
		
		// This term decays exponentially with the ratio of µg NO3 to corrected µg CO2, with a
		// floor at 41% of K1. When corrected CO2 is zero and NO3 is positive, the ratio is
		// infinite and the term falls to that floor.
		double denitrificationFunctionOfNo3toCo2Ratio = Math.max(
			denitrificationMaxRatioK1 * Math.exp(-0.55 * denitrificationNo3toCo2Ratio), 
			 denitrificationMaxRatioK1 * 0.41);

		// The water term rises 0.014 per WFPS point, with a floor of 0.10; 60% gives 0.84 − 0.34 =
		// 0.50. The N2:N2O ratio on the next line is the product of the two terms, also floored at
		// 0.10.
		double denitrificationFunctionOfWater = Math.max(0.10, (velmaWfpsPercent * 0.014) - 0.340);
		double denitrificationFunctionOfN2toN2oRatio = Math.max(0.10, 
				denitrificationFunctionOfWater * denitrificationFunctionOfNo3toCo2Ratio);

		// ug N per gram soil. Divide by 1+ratio. As ratio -> inf, N2O-N -> 0
		double denitrificationFluxOfN2O_ugNperGramSoilperDay = denitrificationFluxN2plusN2O_ugN / (1 + denitrificationFunctionOfN2toN2oRatio);

		// N2O takes 1/(1 + ratio) of the total: total 2 µg/g with ratio 3 gives 0.5 µg/g of N2O
		// and 1.5 µg/g of N2. Multiplying by bulk density × depth (cm) × 0.10 gives kg/ha, and ×
		// 0.1 gives g/m². So 8.33 µg/g at density 1.2 and 10 cm returns 10 kg/ha, which is 1 g/m².
		double denitrificationFluxOfN2O_kgNperHectarePerDay = denitrificationFluxOfN2O_ugNperGramSoilperDay * layerBulkDensity * layerDepthCm * 0.10;
		double denitrificationFluxOfN2O_gNPerMeterSquarePerDay;
		denitrificationFluxOfN2O_gNPerMeterSquarePerDay = denitrificationFluxOfN2O_kgNperHectarePerDay * 0.100; // kg/ha to g/m2

		// N2 is the rest of the total, so the two µg/g fluxes add back to the total.
		double denitrificationFluxOfN2_ugNperGramSoilperDay = denitrificationFluxN2plusN2O_ugN - denitrificationFluxOfN2O_ugNperGramSoilperDay;
		double denitrificationFluxOfN2_kgNperHectarePerDay = denitrificationFluxOfN2_ugNperGramSoilperDay * layerBulkDensity * layerDepthCm * 0.10;
		double denitrificationFluxOfN2_gNPerMeterSquarePerDay = denitrificationFluxOfN2_kgNperHectarePerDay * 0.10; // kg/ha to g/m2
		
		
		// Left holds N2 and right holds N2O, and both callers read them in that order.
		Pair<Double, Double> resultN2andN2O = new Pair<Double, Double>(
				new Double(denitrificationFluxOfN2_gNPerMeterSquarePerDay), new Double(denitrificationFluxOfN2O_gNPerMeterSquarePerDay));

		// A NaN in either flux stops the run instead of reaching the NO3 pool and the gas totals.
		if (Double.isNaN(denitrificationFluxOfN2_gNPerMeterSquarePerDay)  || Double.isNaN(denitrificationFluxOfN2O_gNPerMeterSquarePerDay)) {

			String nanMsg = String.format("NaN TRAPPED! denitrificationFluxOfN2_gNPerMeterSquarePerDay=%1$s denitrificationFluxOfN2O_gNPerMeterSquarePerDay=%2$s", denitrificationFluxOfN2_gNPerMeterSquarePerDay, denitrificationFluxOfN2O_gNPerMeterSquarePerDay);
			throw new RuntimeException(nanMsg);
		}
	
		return resultN2andN2O;
	}

	
	/**
	 * Default moisture curve for Potter decomposition, with lambda 0.770 and shape 1.6.
	 */
	protected static double getMoistureScalar(double moistureValue) {
		double lambda = 0.770;
		double moistureK = 1.6;
		return getMoistureScalar(moistureValue, lambda, moistureK);
	}
	
	/**
	 * Weibull-shaped scalar (k/λ)(m/λ)^(k−1)·exp(−(m/λ)^k). Negative moisture returns 0, and zero
	 * moisture also gives 0 whenever k > 1. With the defaults, m = λ gives 2.078 × e^(−1) ≈ 0.764.
	 */
	protected static double getMoistureScalar(double moistureValue, double lambda, double moistureK) {
		double scalarM = 0;
		if (moistureValue >= 0) {
			final double ratioK = moistureK/lambda;
			final double ratioM = moistureValue/lambda;
			
			scalarM = ratioK * Math.pow( ratioM, moistureK - 1.0) * Math.exp(-Math.pow(ratioM, moistureK));
		}
		return scalarM;
	}

	/**
	 * Default temperature curve, with optimum 30 and maximum 50.
	 */
	protected static double getTemperatureScalar(double temperatureValue) {    
		double qx = 0.22658;
		double maxT = 50;
		double optT = 30;
		return getTemperatureScalar(temperatureValue, qx, maxT, optT);
	}
	
	/**
	 * Returns exp(q(T − Topt)) × ((Tmax − T)/(Tmax − Topt))^(q(Tmax − Topt)), which is 1 at Topt
	 * and 0 at Tmax; above Tmax the branch is skipped and 0 is returned. With the defaults, 40
	 * gives e^2.266 × 0.5^4.53 ≈ 9.64 × 0.043 ≈ 0.42, and 0 gives about 0.07.
	 */
	protected static double getTemperatureScalar(double temperatureValue, double qx, double maxT, double optT) {
		double scalarT = 0;
		if (temperatureValue <= maxT) {
			final double eExp = qx*(temperatureValue - optT);
			final double ratioT = (maxT - temperatureValue)/(maxT - optT);
			final double rExp = qx*(maxT - optT);
			
			scalarT = Math.exp(eExp) * Math.pow(ratioT, rExp);
		}
		return scalarT;
	}



	// Water scalar multiplier used in nitrification calculations
	private static double getNitrificationWaterScalar(double wfps, double a, double b, double c, double d) {
		// Water scalar ((w − b)/(a − b))^(d(b − a)/(a − c)) × ((w − c)/(a − c))^d, which equals 1
		// at w = a. With the Parton 2001 values a = 0.40, b = 1.70 and c = −0.007, both bases stay
		// positive for w between c and b.
		double lTermExp = d * ((b-a)/(a-c));
		double lTerm = (wfps-b)/(a-b);
		double rTerm = (wfps-c)/(a-c);
		double scalarW = Math.pow(lTerm, lTermExp)*Math.pow(rTerm, d);
		return scalarW;
	}
	
	// Temperature scalar multiplier used in nitrification calculations
	private static double getNitrificationTemperatureScalar(double soilTemperature) {
		// Exponential temperature scalar −0.06 + 0.13·e^(0.07T), about 0.20 at 10 °C. Its only
		// caller uses it above 0 °C, where it is at least 0.07.
		double a = -0.06;
		double b = 0.13;
		double c = 0.07;
		double scalarT = a+b*Math.exp(c*soilTemperature);
		return scalarT;
	}
	
	// pH scalar multiplier used in nitrification calculations
	private static double getNitrificationPhScalar(double soilPh) {
		// pH scalar 0.56 + atan(0.45π(pH − 5))/π, which lies between 0.06 and 1.06; pH 5 gives
		// 0.56 and pH 7 about 0.95.
		double a = 0.56;
		double b = 0.45;
		double c = -5;
		double scalarPh = a+Math.atan(Math.PI*b*(c+soilPh))/Math.PI;
		return scalarPh;
	}
	
	// Simplified Parton nitrification function
	protected static double getNitrificationAmountParton2001(int iCell, int iLayer, double fromHumus, double fromNh4, GlobalState pS) {
		// This algorithm considers the effects of soil temperature and water content on nitrification
		double nitrificationAmount  = 0;
		// When temperatures are not above zero, nitrification = 0.
		if (pS.getGroundTemperatureAt(iCell, iLayer) > 0) {
			// This branch runs only above 0 °C. The scalars multiply only the NH4 term, while the
			// humus-derived term is always taken at a fixed 20%.
			double scalarT = getNitrificationTemperatureScalar(pS.getGroundTemperatureAt(iCell, iLayer));
			double wfps = pS.getVolumetricSoilMoistureAt(iCell, iLayer);
			double a = 0.40;
			double b = 1.70;
			double c = -0.007;
			double d = 3.22;
			double scalarW = getNitrificationWaterScalar(wfps, a, b, c, d);
			double pH = pS.getNitrificationSoilPh(iCell); 
			double scalarPh = getNitrificationPhScalar(pH);		
			double k1 = 0.20;
			double kMax = 0.10;
			// convert the pool sizes to ug/g soil
			double fromHumusT1 = convertToMicrogramsPerGramsSoilAt(iCell, iLayer, fromHumus, pS);
			double fromNh4T1 = convertToMicrogramsPerGramsSoilAt(iCell, iLayer, fromNh4, pS);
			// The rate constants apply to µg/g, so the pools are converted first. For example, 1
			// g/m² of NH4 in a 10 cm layer at density 1.2 is 8.33 µg/g; with all scalars at 1 it
			// contributes 0.833 µg/g before converting back.
			nitrificationAmount  = fromHumusT1*k1 + kMax*fromNh4T1*scalarT*scalarW*scalarPh;
			// convert nitrification amount back to g N /m^2
			nitrificationAmount  = convertToGramsPerSqMeterAt(iCell, iLayer, nitrificationAmount, pS);		
		}
		return nitrificationAmount;
	} 

	// Simplified Parton nitrification function
	protected static double getNitrificationAmountParton1996(int iCell, int iLayer, double nh4Grams, GlobalState pS) {
		// The Parton 1996 path uses only the NH4 pool, with no environmental scalars.
		double kMax = 0.0105;
		// convert the pool sizes to ug/g soil
		double nh4T1 = convertToMicrogramsPerGramsSoilAt(iCell, iLayer, nh4Grams, pS);
		// The saturating term 1 − e^(−0.0105·NH4) is computed from NH4 in µg/g (100 µg/g gives
		// about 0.65), then converted with the µg/g → g/m² factor. The cap below keeps the result
		// within the NH4 pool.
		double nh4T2 = 1-Math.exp(-kMax*nh4T1);
		// convert nitrification amount back to g N /m^2
		double nitrificationAmount  = convertToGramsPerSqMeterAt(iCell, iLayer, nh4T2, pS);
		// Don't allow nitrification to exceed the NH4 pool size
		if(nitrificationAmount>nh4Grams){ nitrificationAmount = nh4Grams; }
		return nitrificationAmount;
	} 

	/**
	 * µg/g = g/m² × 10^6 / (10,000 cm² × depth in cm) / bulk density; 1 g/m², 10 cm and 1.2 g/cm³
	 * give 8.33 µg/g. A zero thickness or density divides by zero.
	 */
	private static double convertToMicrogramsPerGramsSoilAt(int iCell, int iLayer, double amountGramsPerSqMeter, GlobalState pS) {
		SoilParameters soil = pS.getSoilAt(iCell);
		double bulkDensity = soil.getBulkDensity(iLayer);
 		double layerDepth = soil.getLayerThickness(iLayer)/10.0; 	// layer depth in cm
		// mass per square meter (g/m^2) -> micrograms per gram of soil (ug/gS)
		// There are 10000 cm^2 in a square meter
		double amountMicrogramsPerGramsSoil = (amountGramsPerSqMeter*1.0e6)/(10000.0*layerDepth)/bulkDensity;
		return amountMicrogramsPerGramsSoil;
	}

	/**
	 * Exact inverse of the conversion above, so 8.33 µg/g in the same layer returns 1 g/m².
	 */
	private static double convertToGramsPerSqMeterAt(int iCell, int iLayer, double amountMicrogramsPerGramsSoil, GlobalState pS) {
		SoilParameters soil = pS.getSoilAt(iCell);
		double bulkDensity = soil.getBulkDensity(iLayer);
 		double layerDepth = soil.getLayerThickness(iLayer)/10.0; 	// layer depth in cm
		// micrograms per gram of soil (ug/gS) -> mass per square meter (g/m^2)
		double amountGramsPerSqMeter = amountMicrogramsPerGramsSoil*bulkDensity*(10000.0*layerDepth)/1.0e6;
		return amountGramsPerSqMeter;
	}
	
	/**
	 * processLayer increments these overdraw and overload counters and processEnd reports them, so
	 * they are zeroed before any cell runs in the step.
	 */
	@Override
	public void processStart(LocalStepState stepState, ISimulatorClock clock, VelmaSimulatorEngine simEngine, IChemicalProcessSummaryData summaryData) {
		Psm4dSummaryData psmSummaryData = (Psm4dSummaryData)summaryData;
		psmSummaryData.uptakeNh4OverloadCount = 0;
		psmSummaryData.uptakeNo3OverloadCount = 0;
		psmSummaryData.uptakeNh4OverloadAmount = 0;
		psmSummaryData.uptakeNo3OverloadAmount = 0;
		psmSummaryData.nitrificationOverdrawnCount = 0;
		psmSummaryData.denitrificationOverdrawnCount = 0;
		
		psmSummaryData.dailyFineRootFraction = 0;
		psmSummaryData.dailyFineRootBiomass = 0;
	}
	
	/**
	 * Maintains the BIOMASS_DELTA pools that processAfterLayers uses as its base for annual
	 * mortality. Day 1 stores a snapshot of current plant N, and the day senescence starts
	 * replaces it with the growth since that snapshot. If senescence starts on day 1, only the
	 * snapshot branch runs.
	 */
	@Override
	public void processCellStart(int iCell, LocalStepState stepState, ISimulatorClock clock, VelmaSimulatorEngine simEngine, IChemicalProcessData data, IChemicalProcessSummaryData summaryData) {
		int jday = clock.getDayOfYear();
		GlobalState pS = simEngine.getGlobalState();

		CoverSpecies curCover = pS.getCoverAt(iCell);

		// On the first day of the year the current biomass is stored; at the start of senescence
		// it is replaced by the growth since the start of the year.
		if (jday==1 || jday==curCover.jDaySenescenceOn) {
			SpatialData biomassLeafNpool = pS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_LEAF_N);
			SpatialData biomassAgStemNpool = pS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_AG_STEM_N);
			SpatialData biomassBgStemNpool = pS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_BG_STEM_N);
			SpatialData biomassRootNpool = pS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_ROOT_N);
	
			SpatialData biomassDeltaLeafNpool = pS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_DELTA_LEAF_N);
			SpatialData biomassDeltaAgStemNpool = pS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_DELTA_AG_STEM_N);
			SpatialData biomassDeltaBgStemNpool = pS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_DELTA_BG_STEM_N);
			SpatialData biomassDeltaRootNpool = pS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_DELTA_ROOT_N);
			SpatialData biomassApexTotalStemNpool = pS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_APEX_TOTAL_STEM_N);
	
			if (jday==1) {
				biomassDeltaLeafNpool.setValue(iCell, 0, biomassLeafNpool.getValueFlt(iCell, 0));
				biomassDeltaAgStemNpool.setValue(iCell, 0, biomassAgStemNpool.getValueFlt(iCell, 0));
				biomassDeltaBgStemNpool.setValue(iCell, 0, biomassBgStemNpool.getValueFlt(iCell, 0));
				for (int iLayer=0; iLayer<pS.getLayerCount(); iLayer++) {
					biomassDeltaRootNpool.setValue(iCell, iLayer, biomassRootNpool.getValueFlt(iCell, iLayer));	
				}
				// The apex stem total is cleared at year start and set at senescence start to
				// current AG plus BG stem N. processAfterLayers passes it to the logistic
				// mortality function.
				biomassApexTotalStemNpool.setValue(iCell, 0, 0);
	
			} else if (jday==curCover.jDaySenescenceOn) {
				double biomassNowLeafN = biomassLeafNpool.getValueDbl(iCell, 0);
				double biomassNowAgStemN = biomassAgStemNpool.getValueDbl(iCell, 0);
				double biomassNowBgStemN = biomassBgStemNpool.getValueDbl(iCell, 0);
				double[] biomassNowLayerRootN = new double[pS.getLayerCount()];
				for (int iLayer=0; iLayer<pS.getLayerCount(); iLayer++) {
					biomassNowLayerRootN[iLayer] = biomassRootNpool.getValueDbl(iCell, iLayer);	
				}
	
				double biomassAtYearStartLeafN = biomassDeltaLeafNpool.getValueDbl(iCell, 0);
				double biomassAtYearStartAgStemN = biomassDeltaAgStemNpool.getValueDbl(iCell, 0);
				double biomassAtYearStartBgStemN = biomassDeltaBgStemNpool.getValueDbl(iCell, 0);
				double[] biomassAtYearStartLayerRootN = new double[pS.getLayerCount()];
				for (int iLayer=0; iLayer<pS.getLayerCount(); iLayer++) {
					biomassAtYearStartLayerRootN[iLayer] = biomassDeltaRootNpool.getValueDbl(iCell, iLayer);	
				}
	
				// Growth is now − year-start when positive; otherwise the whole current pool is
				// used. So now 5 with start 3 gives 2, while now 3 with start 5 gives 3.
				double biomassDeltaLeafN = ((biomassNowLeafN > biomassAtYearStartLeafN) ? (biomassNowLeafN - biomassAtYearStartLeafN) : biomassNowLeafN);
				double biomassDeltaAgStemN = ((biomassNowAgStemN > biomassAtYearStartAgStemN) ? (biomassNowAgStemN - biomassAtYearStartAgStemN) : biomassNowAgStemN);
				double biomassDeltaBgStemN = ((biomassNowBgStemN > biomassAtYearStartBgStemN) ? (biomassNowBgStemN - biomassAtYearStartBgStemN) : biomassNowBgStemN);
				double[] biomassDeltaLayerRootN = new double[pS.getLayerCount()];
				for (int iLayer=0; iLayer<pS.getLayerCount(); iLayer++) {
					biomassDeltaLayerRootN[iLayer] = ((biomassNowLayerRootN[iLayer] > biomassAtYearStartLayerRootN[iLayer]) ? (biomassNowLayerRootN[iLayer] - biomassAtYearStartLayerRootN[iLayer]) : biomassNowLayerRootN[iLayer]);	
				}
	
				biomassDeltaLeafNpool.setValue(iCell, 0, biomassDeltaLeafN);
				biomassDeltaAgStemNpool.setValue(iCell, 0, biomassDeltaAgStemN);
				biomassDeltaBgStemNpool.setValue(iCell, 0, biomassDeltaBgStemN);
				for (int iLayer=0; iLayer<pS.getLayerCount(); iLayer++) {
					biomassDeltaRootNpool.setValue(iCell, iLayer, biomassDeltaLayerRootN[iLayer]);	// root biomass	
				}	
				
				double biomassTotalStemN = biomassNowAgStemN + biomassNowBgStemN;
				biomassApexTotalStemNpool.setValue(iCell, 0, biomassTotalStemN);
			}
		}
	}

	
	/**
	 * Handles surface detritus once per cell, before the layer loop. Leaf and AG stem N decompose
	 * with air temperature and layer-0 moisture, the pools shrink by that amount, and the released
	 * carbon not kept in humus splits into CO2 and DOC. The N reaches layer-0 humus in
	 * processAfterLayers, while the CO2 and DOC enter layer 0 in processLayer.
	 */
	@Override
	public void processBeforeLayers(int iCell, LocalStepState stepState, ISimulatorClock clock, VelmaSimulatorEngine simEngine, IChemicalProcessData data, IChemicalProcessSummaryData summaryData) {
		Psm4dData psmData = (Psm4dData)data;
		GlobalState pS = simEngine.getGlobalState();

		CoverSpecies curCover = pS.getCoverAt(iCell);
		double airT = pS.getAirTemperature(iCell, clock);
		double wfps = pS.getVolumetricSoilMoistureAt(iCell, 0);
		
		// Resets the per-cell accumulators; processLayer adds to them for each layer, so this
		// reset must come before the first layer.
		psmData.initialize();

		// Detritus leaf N removal
		SpatialData detritusLeafNpool = pS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_LEAF_N);
		double detritusLeafN = detritusLeafNpool.getValueDbl(iCell, 0);
		psmData.detritusLeafToHumusN = getPotterDecompositionAmount(detritusLeafN, curCover.detritusLeafNmaxDecay, wfps, airT, pS.getMicrobeEfficiency());
		detritusLeafNpool.setValue(iCell, 0, detritusLeafN - psmData.detritusLeafToHumusN);

		// Detritus AG stem N removal
		SpatialData detritusAgStemNpool = pS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_AG_STEM_N);
		double detritusAgStemN = detritusAgStemNpool.getValueDbl(iCell, 0);
		psmData.detritusAgStemToHumusN = getPotterDecompositionAmount(detritusAgStemN, curCover.detritusAgStemNmaxDecay, wfps, airT, pS.getMicrobeEfficiency());
		detritusAgStemNpool.setValue(iCell, 0, detritusAgStemN - psmData.detritusAgStemToHumusN);

		// Released carbon = decomposed N × detritus C:N − getCarbonHumus of that N. For example,
		// 0.05 g N at C:N 50 frees 2.5 g C; if 1 g stays in humus, 1.5 g remains, of which the
		// respiration fraction becomes CO2 and the rest DOC.
		double detritusLeafToCo2PlusDocC = psmData.detritusLeafToHumusN*curCover.detritusLeafCtoN - curCover.getCarbonHumus(psmData.detritusLeafToHumusN);
		psmData.detritusLeafToCo2 = detritusLeafToCo2PlusDocC * pS.getCo2RespirationFraction();
		psmData.detritusLeafToDoc = detritusLeafToCo2PlusDocC - psmData.detritusLeafToCo2;

		double detritusAgStemToCo2PlusDocC = psmData.detritusAgStemToHumusN*curCover.detritusAgStemCtoN - curCover.getCarbonHumus(psmData.detritusAgStemToHumusN);
		psmData.detritusAgStemToCo2 = detritusAgStemToCo2PlusDocC * pS.getCo2RespirationFraction();
		psmData.detritusAgStemToDoc = detritusAgStemToCo2PlusDocC - psmData.detritusAgStemToCo2;

		psmData.detritusTotalToCo2 = (psmData.detritusLeafToCo2 + psmData.detritusAgStemToCo2);
		psmData.detritusTotalToDoc = (psmData.detritusLeafToDoc + psmData.detritusAgStemToDoc);
	}
	
	/**
	 * Runs one day of chemistry for one layer of one cell: fixation and deposition; BG stem, root
	 * and humus decomposition; the humus N split into DON and NH4; nitrification; optional
	 * denitrification; and uptake of NH4, then NO3. Each step works on the local pools left by the
	 * one before, so this order decides how much N each process sees. All pools are written back
	 * at the end.
	 */
	@Override
	public void processLayer(int iCell, int iLayer, LocalStepState stepState, ISimulatorClock clock, VelmaSimulatorEngine simEngine, IChemicalProcessData data, IChemicalProcessSummaryData summaryData) {
		Psm4dData psmData = (Psm4dData)data;
		Psm4dSummaryData psmSummaryData = (Psm4dSummaryData)summaryData;
		GlobalState pS = simEngine.getGlobalState();
		SoilParameters soil = pS.getSoilAt(iCell);
		CoverSpecies curCover = pS.getCoverAt(iCell);

		SpatialData biomassRootNpool = pS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_ROOT_N);
		SpatialData detritusBgStemNpool = pS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_BG_STEM_N);
		SpatialData detritusRootNpool = pS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_ROOT_N);
		SpatialData humusNpool = pS.getSpatialDataPool(GlobalState.SpatialPool.HUMUS);
		SpatialData uptakeNpool = pS.getSpatialDataPool(GlobalState.SpatialPool.UPTAKE_N);
		
		// Reset nitrification and denitrification amounts
		pS.setNitrificationAt(iCell, iLayer, 0.0);
		// Both rates are zeroed first, so a disabled or skipped process leaves 0 rather than an
		// earlier value.
		pS.setDenitrificationAt(iCell, iLayer, 0.0);

		// T1 are initial values of storable chemical pools
		double nh4T1 = pS.getNh4At(iCell, iLayer);
		double no3T1 = pS.getNo3At(iCell, iLayer);
		double docT1 = pS.getDocAt(iCell, iLayer);
		double donT1 = pS.getDonAt(iCell, iLayer);
		
		double wfps = pS.getVolumetricSoilMoistureAt(iCell, iLayer);
		// WFPS is clamped to [0, 1], so the moisture scalars and fixation always receive a
		// fraction.
		if (wfps < 0) wfps = 0;
		if (wfps > 1) wfps = 1;
		
		// This water constraint limits symbiotic fixation, and it also limits uptake unless the ET
		// constraint replaces it later.
		double waterConstraint = pS.getWaterConstraint(iCell, iLayer);

		float currentDegreeDay = pS.getSpatialDataPool(GlobalState.SpatialPool.ACCUMULATED_DEGREE_DAY).getValueFlt(iCell, 0);
		float detritusLeafN = pS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_LEAF_N).getValueFlt(iCell, 0);
		float detritusAgStemN = pS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_AG_STEM_N).getValueFlt(iCell, 0);
		// Uptake permission depends on the clock, degree days and the surface detritus left after
		// processBeforeLayers. It gates symbiotic fixation as well as uptake.
		boolean performUptake = curCover.isUptakeAllowedNow(clock, currentDegreeDay, detritusLeafN, detritusAgStemN);

		// Nitrogen fixation: asymbiotic fixation goes to the surface humus, symbiotic fixation is
		// split between plant uptake and humus.
		double layerSymbioticFixedNitrogenAmount = 0.0;
		double layerSymbioticFixedNitrogenAmountPlant = 0.0;
		double layerSymbioticFixedNitrogenAmountHumus = 0.0;
		// Fixation uses the cover's own temperature curve. Asymbiotic fixation is computed only in
		// layer 0 and uses a moisture scalar, while symbiotic fixation in each layer scales with
		// that layer's root N.
		if (curCover.useNitrogenFixation) {
			double groundLayerT = pS.getGroundTemperatureAt(iCell, iLayer);
			double curveT = curCover.nitrogenFixationTemperatureScalarCurvature;
			double maxT = curCover.nitrogenFixationTemperatureScalarMaximumT;
			double optT = curCover.nitrogenFixationTemperatureScalarOptimumT;
			double temperatureScalar = getTemperatureScalar(groundLayerT, curveT, maxT, optT);
			if (iLayer == 0) {
				double lambda = curCover.nitrogenFixationMoistureScalarLambda;
				double moistureK = curCover.nitrogenFixationMoistureScalarK;
				double moistureScalar = getMoistureScalar(wfps, lambda, moistureK);
				// Asymbiotic fixation = cover maximum × the smaller of the temperature and
				// moisture scalars; maximum 0.01 with scalars 0.6 and 0.8 gives 0.006. It is
				// assigned rather than added, and processAfterLayers puts it into layer-0 humus.
				psmData.asymbioticFixedNitrogenAmount = curCover.nitrogenFixationAsymbioticMaximum * Math.min(temperatureScalar, moistureScalar);
			}
			if (performUptake) {
				double biomassRootNtotal = biomassRootNpool.getValueDbl(iCell, iLayer);
				// Symbiotic fixation = maximum rate × root N × fixer fraction × min(temperature,
				// water), e.g. 0.1 × 2 × 0.5 × 0.4 = 0.04. An uptake fraction of 0.75 would send
				// 0.03 to the plant and 0.01 to this layer's humus.
				layerSymbioticFixedNitrogenAmount = curCover.nitrogenFixationSymbioticMaximum * biomassRootNtotal
						* curCover.nitrogenFixerFraction * Math.min(temperatureScalar, waterConstraint);
				layerSymbioticFixedNitrogenAmountPlant = layerSymbioticFixedNitrogenAmount * curCover.nitrogenFixationUptakeFraction;
				layerSymbioticFixedNitrogenAmountHumus = layerSymbioticFixedNitrogenAmount - layerSymbioticFixedNitrogenAmountPlant;
			}
		}
		// Layer fixation accumulates per cell. The plant share also counts as NPP N, which
		// processAfterLayers allocates to biomass.
		psmData.symbioticFixedNitrogenAmount += layerSymbioticFixedNitrogenAmount;
		psmData.symbioticFixedNitrogenAmountPlant += layerSymbioticFixedNitrogenAmountPlant;
		psmData.symbioticFixedNitrogenAmountHumus += layerSymbioticFixedNitrogenAmountHumus;
		psmData.nppAmountN += layerSymbioticFixedNitrogenAmountPlant;
					
		// Atmospheric deposition enters only layer 0 and goes directly to NH4; other layers record
		// 0 in the day buffer.
		double ninl = (iLayer== 0) ? pS.getNinAt(iCell, clock) : 0.0;   // atmospheric N deposition 
		psmData.ninAmount += ninl;
		
		simEngine.cellWriterMgr.setDayBuffers(clock, pS, iCell, iLayer, CellDataWriter.DayValue.N_IN, ninl);
		
		/***************************************************************************************************
		 * Decomposition
		 ***************************************************************************************************/
	
		double microbeEfficiency = pS.getMicrobeEfficiency();
		double groundT = pS.getGroundTemperatureAt(iCell, iLayer);
		
		// Detritus BG stem N removal
		double detritusBgStemN = detritusBgStemNpool.getValueDbl(iCell, iLayer);
		// BG stem and root detritus decompose with the layer's ground temperature and moisture,
		// whereas surface detritus uses air temperature.
		double detritusBgStemToHumusN = getPotterDecompositionAmount(detritusBgStemN, curCover.detritusBgStemNmaxDecay, wfps, groundT, microbeEfficiency);
		detritusBgStemNpool.setValue(iCell, iLayer, detritusBgStemN - detritusBgStemToHumusN);

		// Carbon beyond what joins humus splits into CO2 and DOC by the respiration fraction. Both
		// add to the cell's detritus totals, and this layer's CO2 also feeds denitrification
		// below.
		double detritusBgStemLayerToCo2PlusDocC = detritusBgStemToHumusN*curCover.detritusBgStemCtoN - curCover.getCarbonHumus(detritusBgStemToHumusN);
		double detritusBgStemLayerToCo2 = detritusBgStemLayerToCo2PlusDocC*pS.getCo2RespirationFraction();
		double detritusBgStemLayerToDoc = detritusBgStemLayerToCo2PlusDocC - detritusBgStemLayerToCo2;
		psmData.detritusTotalToCo2 += detritusBgStemLayerToCo2;
		psmData.detritusTotalToDoc += detritusBgStemLayerToDoc;

		// Detritus root N removal
		double detritusRootN = detritusRootNpool.getValueDbl(iCell, iLayer);
		double detritusRootToHumusN = getPotterDecompositionAmount(detritusRootN, curCover.detritusRootNmaxDecay, wfps, groundT, microbeEfficiency);
		detritusRootNpool.setValue(iCell, iLayer, detritusRootN - detritusRootToHumusN);

		double detritusRootLayerToCo2PlusDocC = detritusRootToHumusN*curCover.detritusRootCtoN - curCover.getCarbonHumus(detritusRootToHumusN);
		double detritusRootLayerToCo2 = detritusRootLayerToCo2PlusDocC*pS.getCo2RespirationFraction();
		double detritusRootLayerToDoc = detritusRootLayerToCo2PlusDocC - detritusRootLayerToCo2;
		psmData.detritusTotalToCo2 += detritusRootLayerToCo2;
		psmData.detritusTotalToDoc += detritusRootLayerToDoc;

		// Decomposition of humus
		double humusN = humusNpool.getValueDbl(iCell, iLayer);
		// Humus N decomposes at the cover's humus decay rate. The matching carbon comes from
		// getCarbonHumus, and all of it splits between CO2 and DOC.
		double humusDecompositionAmountN = getPotterDecompositionAmount(humusN, curCover.humusNmaxDecay, wfps, groundT, microbeEfficiency);
		psmData.humusDecomp += humusDecompositionAmountN;
		double humusDecompositionAmountC = curCover.getCarbonHumus(humusDecompositionAmountN);
			
		// The step state holds only this layer's value; the next layer overwrites it.
		stepState.setDouble(SharedStateType.HUMUS_DECOMPOSED_CARBON.getKeyText(), humusDecompositionAmountC);
		
		// update humus pool, add the decomposed detritus, subtract the decomposed humus, add the new symbiotic N fixation.
			double totalHumusPoolDeltaN = (detritusBgStemToHumusN + detritusRootToHumusN - humusDecompositionAmountN + 
					layerSymbioticFixedNitrogenAmountHumus);
			// Net humus change = detritus N entering + symbiotic N for humus − humus N decomposed.
			// For example, 0.02 + 0.01 − 0.03 + 0.005 = 0.005.
			humusNpool.addToValue(iCell, iLayer, totalHumusPoolDeltaN);
			
			// C flux from humus to CO2
			double humusLayerToCo2 = humusDecompositionAmountC*pS.getCo2RespirationFraction();
			// C flux from humus to DOC
			double humusLayerToDoc = humusDecompositionAmountC - humusLayerToCo2;
			
			// update the DOC pool
			double docT2 = docT1 + detritusBgStemLayerToDoc + detritusRootLayerToDoc + humusLayerToDoc;
			// Detritus leaf and AG stem DOC goes to the surface layer
			if (iLayer == 0) {
				// Only layer 0 receives the surface detritus DOC computed in processBeforeLayers.
				docT2 = docT2 + psmData.detritusLeafToDoc + psmData.detritusAgStemToDoc;
			}
			// Humus CO2 is summed per cell for the daily CO2 total, and its layer value also joins
			// the denitrification carbon below.
			psmData.humusTotalToCo2 += humusLayerToCo2;

		// -------------------------------------------------- processLayer N Partition -------------------------------------------- processLayer N Partition
		
			double donDecompositionAmount = humusDecompositionAmountN*pS.getPsmQ();
			// Decomposed humus N splits into DON and NH4 by psmQ; 0.03 g with psmQ 0.2 gives 0.006
			// DON and 0.024 NH4.
			double nh4DecompositionAmount = humusDecompositionAmountN - donDecompositionAmount;
			
			// update the available nitrogen pools
			double donT2 = donT1 + donDecompositionAmount;
			psmData.humusDecompToDon += donDecompositionAmount;
			psmData.humusDecompToNh4 += nh4DecompositionAmount;
			// Decomposition NH4 is held back until nitrification has been computed. So the
			// nitrification functions see the pool plus deposition, and the Parton 2001 and Del
			// Grosso functions receive the decomposition NH4 as a separate input.
			double nh4T2 = nh4T1 + ninl;

			// ---------------------------------------------------- processLayer Nitrification --------------------- processLayer Nitrification
			double nitrificationAmount = 0.0;
			
			// With nitrification disabled the amount stays 0. A selection that matches none of the
			// three types, such as null, stops the run.
			if (pS.isNitrificationEnabled()) {
				if (pS.getSelectedNitrificationFunctionType() == NitrificationFunctionType.PARTON_1996) {
					nitrificationAmount = getNitrificationAmountParton1996(iCell, iLayer, nh4T2, pS);
				} else if (pS.getSelectedNitrificationFunctionType() == NitrificationFunctionType.PARTON_2001) {
					nitrificationAmount = getNitrificationAmountParton2001(iCell, iLayer, nh4DecompositionAmount, nh4T2, pS);
				} else if (pS.getSelectedNitrificationFunctionType() == NitrificationFunctionType.DEL_GROSSO_XLS_2013) {
					nitrificationAmount = getNitrificationAmountDelGrossoXls2013(iCell, iLayer, nh4DecompositionAmount, nh4T2, pS);
				} else {
					String errorMess = "Unrecongized Nitrification Function Type Selection: " + pS.getSelectedNitrificationFunctionType();
					throw new RuntimeException(errorMess);
				}
			}
			// If nitrification exceeds all available NH4 (pool, deposition and decomposition), it
			// is reset to nh4T2, the amount before decomposition NH4 is added, and the event is
			// counted for processEnd's warning.
			if (nitrificationAmount > (nh4T2 + nh4DecompositionAmount)) {
				nitrificationAmount = nh4T2;
				psmSummaryData.nitrificationOverdrawnCount += 1;
			}
			// Decomposition NH4 joins the pool only after the overdraw test, and nitrification is
			// subtracted afterwards.
			nh4T2 += nh4DecompositionAmount;
			
			nh4T2 = nh4T2 - nitrificationAmount;
			pS.setNitrificationAt(iCell, iLayer, nitrificationAmount);
			
			// lossToN2o should only be stored if nitrification is enabled.
			double nitrificationLossToN2o = 0.0;
			
			if (pS.isNitrificationEnabled()) {
				// A fixed 0.020 of nitrified N is lost as N2O, except with the Del Grosso
				// function, where the soil supplies the fraction. For example, 0.5 g nitrified at
				// 0.020 gives 0.01 g of N2O and 0.49 g to NO3.
				double defaultK2 = 0.020;
				double n2oFromNitrificationFraction;
				if (pS.getSelectedNitrificationFunctionType() == NitrificationFunctionType.DEL_GROSSO_XLS_2013) {
					n2oFromNitrificationFraction = soil.getNitrificationToN2o();
				} else {
					n2oFromNitrificationFraction = defaultK2;
				}
				nitrificationLossToN2o = n2oFromNitrificationFraction * nitrificationAmount;
			}
			double nitrificationAmountToNo3 = nitrificationAmount - nitrificationLossToN2o;
			
			// A negative amount would mean nitrification removed NO3, so the run stops. This
			// happens when the nitrification amount is negative with a fraction below 1, or
			// positive with a fraction above 1.
			if (nitrificationAmountToNo3 < 0) {  
				throw new RuntimeException("Nitrification Fail: nitrificationAmountToNo3=" + nitrificationAmountToNo3); }
			
			double no3T2 = no3T1 + nitrificationAmountToNo3;

			
			// ---------------------------------------------------- processLayer Denitrification --------------------- processLayer Denitrification
			double co2CarbonForDenitrification = detritusBgStemLayerToCo2 + detritusRootLayerToCo2 + humusLayerToCo2;
			// Denitrification carbon is the CO2 respired in this layer from BG stem, root and
			// humus decomposition, plus the surface detritus CO2 in layer 0. It is also saved with
			// setCo2At below for deferred denitrification.
			if (iLayer == 0) {
				co2CarbonForDenitrification += psmData.detritusLeafToCo2 + psmData.detritusAgStemToCo2;
			}

			double denitrificationTotalAmount = 0.0;
			// Denitrification runs here only when it is not deferred. Otherwise doDenitrification
			// handles it after water transport, using the NO3 present at that point.
			if (pS.isDenitrificationEnabled() && !pS.isDenitrificationAfterWaterTransport()) {
				Pair<Double, Double> resultN2andN2o = getDenitrificationAmountDelGrossoXls2013(iCell, iLayer, 
						co2CarbonForDenitrification, no3T2, pS);
		
				double denitrificationN2 = resultN2andN2o.getLeft();
				double denitrificationN2o = resultN2andN2o.getRight();

				denitrificationTotalAmount = denitrificationN2 + denitrificationN2o;

				// Scale N2 and N2O down so their total does not exceed the available NO3
				if (denitrificationTotalAmount > no3T2) {
					// When N2 + N2O exceeds the NO3, both are scaled to keep their ratio while
					// totalling the NO3. For example, N2 0.6, N2O 0.2 and NO3 0.4 give 0.3 and
					// 0.1, and the overdraw is counted.
					double dN2Fraction = (denitrificationN2 / (denitrificationN2 + denitrificationN2o));
					denitrificationN2 = dN2Fraction * no3T2;
					denitrificationN2o = no3T2 - denitrificationN2;
					denitrificationTotalAmount = no3T2;
					psmSummaryData.denitrificationOverdrawnCount += 1;
				}
	
				no3T2 -= denitrificationTotalAmount;
	
				psmData.n2Amount += denitrificationN2;
	            // The nitrification N2O is added to the cell's N2O total here, inside the
	            // denitrification branch.
	            psmData.n2oAmount = psmData.n2oAmount + denitrificationN2o + nitrificationLossToN2o;
			}

			// Written even when denitrification is skipped, so the pool then holds 0.
			pS.setDenitrificationAt(iCell, iLayer, denitrificationTotalAmount);

			

			/******************************************************************************************************
			 *  Plant N uptake
			 ******************************************************************************************************/
			if (pS.useEtUptake()) {
				// With ET uptake, the ET-based constraint replaces the one used for fixation
				// above.
				waterConstraint = pS.getEtWaterConstraint(iCell, iLayer);
			}
			
			// Compute the nitrogen uptake, per layer 
			double nh4MM;
			double no3MM;
			double nh4UptakeMultiplier; 
			double no3UptakeMultiplier;
			double nh4Npp = 0.0;      // uptake, named as NPP
			double no3Npp = 0.0;		// uptake, named as NPP

			double nh4Constraint;
			double no3Constraint;

			double biomassRootN = biomassRootNpool.getValueDbl(iCell, iLayer);

			if (performUptake) {
				// NH4 uptake saturates as NH4/(NH4 + Kn), so 1 g NH4 with Kn 1 gives 0.5. Unless
				// the water stressor is disabled, the smaller of this and the water constraint
				// limits uptake. The saturation is computed before a negative pool is set to 0.
				nh4MM = nh4T2/(nh4T2 + curCover.nh4Kn);
				nh4Constraint = (pS.disablePsmWaterStressor()) ? nh4MM : Math.min(waterConstraint, nh4MM);

				if (nh4T2 < 0) {
					nh4T2 = 0;
				}

				double U_m = curCover.nh4MaximumUptakeRate;
				double Q_ut = getTemperatureScalar(groundT, curCover.uptakeCurvature, curCover.uptakeMaximumT, curCover.uptakeOptimumT);
				double R_sn = biomassRootN;
				// Potential uptake = maximum rate × uptake temperature scalar × this layer's root
				// N, then multiplied by the constraint.
				nh4UptakeMultiplier = (U_m * Q_ut) * R_sn;
				nh4Npp = nh4UptakeMultiplier * nh4Constraint;
	
				// When uptake exceeds the pool it drops to pool × constraint, so pool 0.2 with
				// constraint 0.5 gives 0.1. The next check caps uptake at the pool itself, adds
				// any excess to the summary, and counts the cell for processEnd's warning.
				if (nh4Npp > nh4T2) {
					nh4Npp =  nh4T2*nh4Constraint;
	        	}
	
				if (nh4Npp > nh4T2) 
				{
					psmSummaryData.uptakeNh4OverloadAmount += (nh4Npp - nh4T2);
					nh4Npp = nh4T2;
					psmSummaryData.uptakeNh4OverloadCount += 1;
				}
			}
			
			// ---------------------------------------------------- processLayer Apply Inorganic N uptake --------------------- Apply Inorganic N uptake
			nh4T2 -= nh4Npp;
			
			if (performUptake ) {
				// NO3 uptake repeats the NH4 steps with the NO3 half-saturation and maximum rate.
				// It acts on NO3 after the nitrification gain and any denitrification.
				no3MM = no3T2/(no3T2 + curCover.no3Kn);
				no3Constraint = (pS.disablePsmWaterStressor()) ? no3MM : Math.min(waterConstraint, no3MM);
	
				if (no3T2 < 0) {
					no3T2 = 0;
				}
	
				double U_m = curCover.no3MaximumUptakeRate;
				double Q_ut = getTemperatureScalar(groundT, curCover.uptakeCurvature, curCover.uptakeMaximumT, curCover.uptakeOptimumT);
				double R_sn = biomassRootN;
				no3UptakeMultiplier = (U_m * Q_ut) * R_sn;
				no3Npp =  no3UptakeMultiplier * no3Constraint;
	
				if (no3Npp > no3T2) {
					no3Npp =  no3T2*no3Constraint;
				}
	
				if (no3Npp > no3T2)
				{
					psmSummaryData.uptakeNo3OverloadAmount += (no3Npp - no3T2);
					no3Npp = no3T2;
					psmSummaryData.uptakeNo3OverloadCount += 1;
				}
			}
			no3T2 -= no3Npp;
		
			// Uptake from both pools adds to the cell's NPP N, on top of the symbiotic plant
			// share.
			psmData.nppAmountN += (nh4Npp + no3Npp);
			

			// All pools are written together at the end, so the steps above work on local copies.
			// The CO2 carbon is kept for processDenitrificationLayer, and UPTAKE_N holds this
			// layer's NH4 + NO3 uptake.
			pS.setCo2At(iCell, iLayer, co2CarbonForDenitrification);
			pS.setNh4At(iCell, iLayer, nh4T2);
			pS.setNo3At(iCell, iLayer, no3T2);
			pS.setDonAt(iCell, iLayer, donT2);
			pS.setDocAt(iCell, iLayer, docT2);
			uptakeNpool.setValue(iCell, iLayer, (nh4Npp + no3Npp));
		}

	
	/**
	 * Closes a cell after its layers. It allocates the accumulated NPP N to plant parts, applies
	 * senescence mortality into detritus, and moves surface detritus decomposition and asymbiotic
	 * fixation into layer-0 humus. It then stores the fixation amounts and adds the cell's fluxes
	 * to the site daily totals while holding the GlobalState lock.
	 */
	@Override
	public void processAfterLayers(int iCell, LocalStepState stepState, ISimulatorClock clock, VelmaSimulatorEngine simEngine, IChemicalProcessData data, IChemicalProcessSummaryData summaryData) {
		Psm4dData psmData = (Psm4dData)data;

		int iDay = clock.getZeroBasedDayOfYear();
		GlobalState pS = simEngine.getGlobalState();
		CoverSpecies curCover = pS.getCoverAt(iCell);
		SoilParameters soil = pS.getSoilAt(iCell);

		SpatialData biomassLeafNpool = pS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_LEAF_N);
		SpatialData biomassAgStemNpool = pS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_AG_STEM_N);
		SpatialData biomassBgStemNpool = pS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_BG_STEM_N);
		SpatialData biomassRootNpool = pS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_ROOT_N);
		SpatialData totalNppNpool = pS.getSpatialDataPool(GlobalState.SpatialPool.NPP_N);
		SpatialData totalNppCpool = pS.getSpatialDataPool(GlobalState.SpatialPool.NPP_C);

		// Allocate the day's NPP nitrogen to the biomass pools
		double nppToBiomassLeafN;
		double nppToBiomassRootN;
		double nppToBiomassStemN;
		double nppToBiomassAgStemN;
		double nppToBiomassBgStemN;
		

		// NPP N splits by cover fractions: leaf and root first, the rest to stem, and stem into AG
		// and BG. For example, NPP 1 with leaf 0.3 and root 0.3 leaves 0.4 for stem, which an AG
		// fraction of 0.5 splits 0.2/0.2. The four parts add back to the NPP.
		nppToBiomassLeafN = psmData.nppAmountN*curCover.nppToBiomassLeafNfraction;
		nppToBiomassRootN = psmData.nppAmountN*curCover.nppToBiomassRootNfraction;
		nppToBiomassStemN = psmData.nppAmountN - nppToBiomassLeafN - nppToBiomassRootN;
		nppToBiomassAgStemN = nppToBiomassStemN*curCover.nppToBiomassAgStemNfraction;
		nppToBiomassBgStemN = nppToBiomassStemN - nppToBiomassAgStemN;   
		
		double totalNppN = nppToBiomassLeafN + nppToBiomassAgStemN + nppToBiomassBgStemN + nppToBiomassRootN;
		// NPP carbon applies each part's biomass C:N ratio to that part's N.
		double totalNppC = nppToBiomassLeafN*curCover.biomassLeafCtoN + nppToBiomassAgStemN*curCover.biomassAgStemCtoN + nppToBiomassBgStemN*curCover.biomassBgStemCtoN + nppToBiomassRootN*curCover.biomassRootCtoN;
		totalNppNpool.setValue(iCell, 0, totalNppN);
		totalNppCpool.setValue(iCell, 0, totalNppC);

		/***************************************************************************************************
		 * Plant mortality
		 ***************************************************************************************************/
		psmData.mortalityLeafToDetritusLeafN = 0.0;
		psmData.mortalityAgStemToDetritusAgStemN = 0.0;
		psmData.mortalityBgStemToDetritusBgStemN = 0.0;
		psmData.mortalityRootToDetritusRootN = 0.0;

		// Apex stem N comes from processCellStart and is stored in layer 0. It feeds the logistic
		// mortality and is reported each day.
		double totalStemBiomassN = pS.getValueAt(GlobalState.SpatialPool.BIOMASS_APEX_TOTAL_STEM_N.getKeyText(), iCell, 0);
		simEngine.cellWriterMgr.setDayBuffers(clock, pS, iCell, 0, CellDataWriter.DayValue.TOTAL_STEM_BIOMASS, totalStemBiomassN);

		// Mortality happens only on senescence days; on other days the four mortality amounts keep
		// the zeros set above.
		if (curCover.isSenescenceOn(clock)) {
			int daysOfSenescence = curCover.getDaysOfSenescence(clock);

			SpatialData biomassDeltaLeafNpool = pS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_DELTA_LEAF_N);
			SpatialData biomassDeltaAgStemNpool = pS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_DELTA_AG_STEM_N);
			SpatialData biomassDeltaBgStemNpool = pS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_DELTA_BG_STEM_N);
			SpatialData biomassDeltaRootNpool = pS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_DELTA_ROOT_N);

			double biomassDeltaLeafN = biomassDeltaLeafNpool.getValueDbl(iCell, 0);
			double annualLeafMortalityN = (curCover.useLinearMortalityLeaf) ? biomassDeltaLeafN : curCover.getLogisticMortality(biomassDeltaLeafN, totalStemBiomassN,
					curCover.mortalityLeafNumeratorCoefficient, curCover.mortalityLeafDenominatorCoefficient, curCover.mortalityLeafExponentialCoefficient);
			// Daily mortality = annual mortality × annual fraction ÷ senescence days; 3 g of
			// growth, fraction 0.5 and 60 days give 0.025 g per day. Linear mode takes the whole
			// growth since year start, while logistic mode passes the growth and the apex stem N
			// to the cover's function.
			psmData.mortalityLeafToDetritusLeafN = annualLeafMortalityN * curCover.mortalityLeafAnnualFraction / daysOfSenescence;	// daily amount of leaf to detritus
									
			simEngine.cellWriterMgr.setDayBuffers(clock, pS, iCell, 0, CellDataWriter.DayValue.DELTA_BIOMASS_LEAF, biomassDeltaLeafN);
			simEngine.cellWriterMgr.setDayBuffers(clock, pS, iCell, 0, CellDataWriter.DayValue.ANNUAL_MORTALITY_LEAF, annualLeafMortalityN);
			simEngine.cellWriterMgr.setDayBuffers(clock, pS, iCell, 0, CellDataWriter.DayValue.DAILY_MORTALITY_LEAF, psmData.mortalityLeafToDetritusLeafN);
			simEngine.cellWriterMgr.setDayBuffers(clock, pS, iCell, 0, CellDataWriter.DayValue.MORTALITY_NPP_RATIO_LEAF, (annualLeafMortalityN/biomassDeltaLeafN));

			double biomassDeltaAgStemN = biomassDeltaAgStemNpool.getValueDbl(iCell, 0);
			double annualAgStemMortalityN = (curCover.useLinearMortalityAgStem) ? biomassDeltaAgStemN : curCover.getLogisticMortality(biomassDeltaAgStemN, totalStemBiomassN,
					curCover.mortalityAgStemNumeratorCoefficient, curCover.mortalityAgStemDenominatorCoefficient, curCover.mortalityAgStemExponentialCoefficient);
			psmData.mortalityAgStemToDetritusAgStemN = annualAgStemMortalityN * curCover.mortalityAgStemAnnualFraction / daysOfSenescence;	// daily amount of AgStem to detritus

			simEngine.cellWriterMgr.setDayBuffers(clock, pS, iCell, 0, CellDataWriter.DayValue.DELTA_BIOMASS_AG_STEM, biomassDeltaAgStemN);
			simEngine.cellWriterMgr.setDayBuffers(clock, pS, iCell, 0, CellDataWriter.DayValue.ANNUAL_MORTALITY_AG_STEM, annualAgStemMortalityN);
			simEngine.cellWriterMgr.setDayBuffers(clock, pS, iCell, 0, CellDataWriter.DayValue.DAILY_MORTALITY_AG_STEM, psmData.mortalityAgStemToDetritusAgStemN);
			simEngine.cellWriterMgr.setDayBuffers(clock, pS, iCell, 0, CellDataWriter.DayValue.MORTALITY_NPP_RATIO_AG_STEM, (annualAgStemMortalityN/biomassDeltaAgStemN));

			double biomassDeltaBgStemN = biomassDeltaBgStemNpool.getValueDbl(iCell, 0);
			double annualBgStemMortalityN = (curCover.useLinearMortalityBgStem) ? biomassDeltaBgStemN : curCover.getLogisticMortality(biomassDeltaBgStemN, totalStemBiomassN,
					curCover.mortalityBgStemNumeratorCoefficient, curCover.mortalityBgStemDenominatorCoefficient, curCover.mortalityBgStemExponentialCoefficient);
			psmData.mortalityBgStemToDetritusBgStemN = annualBgStemMortalityN * curCover.mortalityBgStemAnnualFraction / daysOfSenescence;	// daily amount of BgStem to detritus

			simEngine.cellWriterMgr.setDayBuffers(clock, pS, iCell, 0, CellDataWriter.DayValue.DELTA_BIOMASS_BG_STEM, biomassDeltaBgStemN);
			simEngine.cellWriterMgr.setDayBuffers(clock, pS, iCell, 0, CellDataWriter.DayValue.ANNUAL_MORTALITY_BG_STEM, annualBgStemMortalityN);
			simEngine.cellWriterMgr.setDayBuffers(clock, pS, iCell, 0, CellDataWriter.DayValue.DAILY_MORTALITY_BG_STEM, psmData.mortalityBgStemToDetritusBgStemN);
			simEngine.cellWriterMgr.setDayBuffers(clock, pS, iCell, 0, CellDataWriter.DayValue.MORTALITY_NPP_RATIO_BG_STEM, (annualBgStemMortalityN/biomassDeltaBgStemN));

			// Root growth is summed over all layers, so root mortality is computed for the whole
			// cell and then spread back over layers by the root distribution below.
			double biomassDeltaRootN = biomassDeltaRootNpool.getLayeredSumDbl(iCell);
			double annualRootMortalityN = (curCover.useLinearMortalityRoot) ? biomassDeltaRootN : curCover.getLogisticMortality(biomassDeltaRootN, totalStemBiomassN,
					curCover.mortalityRootNumeratorCoefficient, curCover.mortalityRootDenominatorCoefficient, curCover.mortalityRootExponentialCoefficient);
			psmData.mortalityRootToDetritusRootN = annualRootMortalityN * curCover.mortalityRootAnnualFraction / daysOfSenescence;	// daily amount of root to detritus

			simEngine.cellWriterMgr.setDayBuffers(clock, pS, iCell, 0, CellDataWriter.DayValue.DELTA_BIOMASS_ROOT, biomassDeltaRootN);
			simEngine.cellWriterMgr.setDayBuffers(clock, pS, iCell, 0, CellDataWriter.DayValue.ANNUAL_MORTALITY_ROOT, annualRootMortalityN);
			simEngine.cellWriterMgr.setDayBuffers(clock, pS, iCell, 0, CellDataWriter.DayValue.DAILY_MORTALITY_ROOT, psmData.mortalityRootToDetritusRootN);
			simEngine.cellWriterMgr.setDayBuffers(clock, pS, iCell, 0, CellDataWriter.DayValue.MORTALITY_NPP_RATIO_ROOT, (annualRootMortalityN/biomassDeltaRootN));
		}

		SpatialData detritusLeafNpool = pS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_LEAF_N);
		SpatialData detritusAgStemNpool = pS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_AG_STEM_N);
		SpatialData detritusBgStemNpool = pS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_BG_STEM_N);
		SpatialData detritusRootNpool = pS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_ROOT_N);
		
		// BG stem biomass is held in layer 0, but its detritus is spread over the layers below.
		// Root NPP, root mortality and BG stem mortality all use the cover's per-layer root
		// values.
		biomassLeafNpool.addToValue(iCell, 0, nppToBiomassLeafN - psmData.mortalityLeafToDetritusLeafN);
		biomassAgStemNpool.addToValue(iCell, 0, nppToBiomassAgStemN - psmData.mortalityAgStemToDetritusAgStemN);
		biomassBgStemNpool.addToValue(iCell, 0, nppToBiomassBgStemN - psmData.mortalityBgStemToDetritusBgStemN);

		// Detritus leaf nitrogen
		detritusLeafNpool.addToValue(iCell, 0, psmData.mortalityLeafToDetritusLeafN);

		// Detritus AG stem nitrogen
		detritusAgStemNpool.addToValue(iCell, 0, psmData.mortalityAgStemToDetritusAgStemN);

		// Detritus BG stem and root N
		for (int iLayer=0; iLayer<pS.getLayerCount(); iLayer++) {
			// Each layer receives its root-value share; a root value of 0.25 moves a quarter of
			// root NPP, root mortality and BG stem mortality into this layer.
			double layerRootValue = curCover.getRootValue(iLayer, soil);
			double nppToBiomassRootLayerN = nppToBiomassRootN * layerRootValue;
			double mortalityLayerBgStemToLayerDetritusBgStemN = psmData.mortalityBgStemToDetritusBgStemN * layerRootValue;
			double mortalityLayerRootToLayerDetritusRootN = psmData.mortalityRootToDetritusRootN * layerRootValue;
			
			// BG root biomass nitrogen
			biomassRootNpool.addToValue(iCell, iLayer, nppToBiomassRootLayerN - mortalityLayerRootToLayerDetritusRootN);
			detritusBgStemNpool.addToValue(iCell, iLayer, mortalityLayerBgStemToLayerDetritusBgStemN);
			detritusRootNpool.addToValue(iCell, iLayer, mortalityLayerRootToLayerDetritusRootN);			
		}
		
		// humus
		SpatialData humusNpool = pS.getSpatialDataPool(GlobalState.SpatialPool.HUMUS);
		// Surface detritus decomposition from processBeforeLayers and asymbiotic fixation both go
		// into layer-0 humus here.
		humusNpool.addToValue(iCell, 0, psmData.detritusLeafToHumusN + psmData.detritusAgStemToHumusN + psmData.asymbioticFixedNitrogenAmount);
		
		SpatialData nFixedAsymPool = pS.getSpatialDataPool(GlobalState.SpatialPool.ASYMBIOTIC_NITROGEN_FIXED);
		SpatialData nFixedSymPlantPool = pS.getSpatialDataPool(GlobalState.SpatialPool.SYMBIOTIC_NITROGEN_FIXED_PLANT);
		SpatialData nFixedSymHumusPool = pS.getSpatialDataPool(GlobalState.SpatialPool.SYMBIOTIC_NITROGEN_FIXED_HUMUS);
		
		// These fixation pools are set rather than added, so they hold only this cell's amounts
		// for the current day.
		nFixedAsymPool.setValue(iCell, 0, psmData.asymbioticFixedNitrogenAmount);
		nFixedSymPlantPool.setValue(iCell, 0, psmData.symbioticFixedNitrogenAmountPlant);
		nFixedSymHumusPool.setValue(iCell, 0, psmData.symbioticFixedNitrogenAmountHumus);
		
		// Accumulate the site daily totals
		synchronized(pS) {
			// Site daily values are sums over cells at this point; processEnd later divides most
			// of them by the cell count. The lock serialises these read-add-write updates across
			// threads.
			pS.setDailyHumusDecompAt(iDay, pS.getDailyHumusDecompAt(iDay) + psmData.humusDecomp);
			pS.getDailyData(GlobalState.Daily.HUMUS_DECOMPOSITION_TO_DON.getKeyText()).addToValue(iDay, 0, psmData.humusDecompToDon);
			pS.getDailyData(GlobalState.Daily.HUMUS_DECOMPOSITION_TO_NH4.getKeyText()).addToValue(iDay, 0, psmData.humusDecompToNh4);
			pS.setDailyCo2At(iDay, pS.getDailyCo2At(iDay) + psmData.detritusTotalToCo2 + psmData.humusTotalToCo2);
			pS.setDailyN2oAt(iDay, pS.getDailyN2oAt(iDay) + psmData.n2oAmount);
			pS.setDailyN2At(iDay, pS.getDailyN2At(iDay) + psmData.n2Amount);
			pS.setDailyNinAt(iDay, pS.getDailyNinAt(iDay) + psmData.ninAmount);   					 
		}
	}

	/**
	 * After all cells have run, turns the summed site daily values into per-cell averages and logs
	 * the step's overload and overdraw counters.
	 */
	@Override
	public void processEnd(LocalStepState stepState, ISimulatorClock clock, VelmaSimulatorEngine simEngine, IChemicalProcessSummaryData summaryData) {
		Psm4dSummaryData psmSummaryData = (Psm4dSummaryData)summaryData;
		int jday = clock.getDayOfYear();
		int iDay = clock.getZeroBasedDayOfYear();
		GlobalState pS = simEngine.getGlobalState();
		Logger logger = simEngine.getLogger();
		
		// Divisor for the averages; the daily N deposition total is not divided here.
		int sidCount = pS.superSid.size();

		synchronized(pS) {
			pS.setDailyHumusDecompAt(iDay, pS.getDailyHumusDecompAt(iDay) / sidCount);
			pS.getDailyData(GlobalState.Daily.HUMUS_DECOMPOSITION_TO_DON.getKeyText()).divideValueBy(iDay, 0, sidCount);
			pS.getDailyData(GlobalState.Daily.HUMUS_DECOMPOSITION_TO_NH4.getKeyText()).divideValueBy(iDay, 0, sidCount);
			pS.setDailyCo2At(iDay, pS.getDailyCo2At(iDay) / sidCount);
			pS.setDailyN2oAt(iDay, pS.getDailyN2oAt(iDay) / sidCount);
			pS.setDailyN2At(iDay, pS.getDailyN2At(iDay) / sidCount);
		}

		// Warnings are written only when a logger exists. Uptake overloads report cell counts and
		// excess amounts, while nitrification and denitrification overdraws report layer
		// instances.
		if (logger != null) {
			if (psmSummaryData.uptakeNh4OverloadCount > 0 || psmSummaryData.uptakeNo3OverloadCount > 0) {
				StringBuilder sb = new StringBuilder();
				sb.append(clock.getDateString());
				sb.append(String.format(" jday=%1$s", jday));
				sb.append(" Uptake exceeded");
				if (psmSummaryData.uptakeNh4OverloadCount > 0) {
					sb.append(String.format(" available NH4 in %1$s cells NH4 excess %2$s", psmSummaryData.uptakeNh4OverloadCount, psmSummaryData.uptakeNh4OverloadAmount));
				}
				if (psmSummaryData.uptakeNo3OverloadCount > 0) {
					if (psmSummaryData.uptakeNh4OverloadCount > 0) {
						sb.append(" and");
					}
					sb.append(String.format(" available NO3 in %1$s cells NO3 excess %2$s", psmSummaryData.uptakeNo3OverloadCount, psmSummaryData.uptakeNo3OverloadAmount));
				}
				sb.append(String.format(" over %1$s total cells.", sidCount));
				logger.warning(sb.toString());
			}

			if (psmSummaryData.nitrificationOverdrawnCount > 0) {
				StringBuilder sb = new StringBuilder();
				sb.append(clock.getDateString());
				sb.append(String.format(" jday=%1$s", jday));
				sb.append(String.format(" nitrification amount exceeds available NH4 in %1$s instances (layers and cells)", psmSummaryData.nitrificationOverdrawnCount));
				logger.warning(sb.toString());
			}

			if (psmSummaryData.denitrificationOverdrawnCount > 0) {
				StringBuilder sb = new StringBuilder();
				sb.append(clock.getDateString());
				sb.append(String.format(" jday=%1$s", jday));
				sb.append(String.format(" denitrification amount exceeds available NO3 in %1$s instances (layers and cells)", psmSummaryData.denitrificationOverdrawnCount));
				logger.warning(sb.toString());
			}
		}
	}

	/**
	 * Prepares lateral transport for the step. It allocates the four FWW arrays in the step state
	 * and zeroes the site and per-cover daily loss totals that lateralFlow adds to.
	 */
	@Override
	public void lateralFlowStart(LocalStepState stepState, ISimulatorClock clock, VelmaSimulatorEngine simEngine) {
		GlobalState gS = simEngine.getGlobalState();
		int layerCount = gS.getLayerCount();
		int iDay = clock.getZeroBasedDayOfYear();
		
		// The FWW arrays are created once here, and the cell-start hooks refill them for each
		// cell.
		for (HFlowSharedState enHFlow : HFlowSharedState.values()) {
			stepState.setDoubleArray(enHFlow.getKeyText(), new double[layerCount]);
		}
		
		// Pre-fill with empty 0 values for the site, and then cell code does a += plus value
		gS.getDailyData(GlobalState.Daily.NH4_LOSS.getKeyText()).setValue(iDay, 0, 0.0);
		gS.getDailyData(GlobalState.Daily.NO3_LOSS.getKeyText()).setValue(iDay, 0, 0.0);
		gS.getDailyData(GlobalState.Daily.DON_LOSS.getKeyText()).setValue(iDay, 0, 0.0);
		gS.getDailyData(GlobalState.Daily.DOC_LOSS.getKeyText()).setValue(iDay, 0, 0.0);
		
		// Same as the site above, but for each cover type
		for (CoverSpecies aCover : gS.availableCoverSpecies.values()) {
			// Each cover's loss total is zeroed too, because lateralFlow adds losses to the source
			// cell's cover.
			aCover.setDailyValue(CoverSpecies.Daily.NH4_LOSS, iDay, 0, 0.0);
			aCover.setDailyValue(CoverSpecies.Daily.NO3_LOSS, iDay, 0, 0.0);
			aCover.setDailyValue(CoverSpecies.Daily.DON_LOSS, iDay, 0, 0.0);
			aCover.setDailyValue(CoverSpecies.Daily.DOC_LOSS, iDay, 0, 0.0);
		}
	}

	/**
	 * For runs fed by dependency data, sets the site daily losses to the sum over non-edge
	 * dependencies, each multiplied by its Delineated_Cell_Count. This replaces the zeros from
	 * lateralFlowStart, and lateralFlowEnd later divides the total by this run's cell count.
	 */
	@Override
	public void lateralFlowDependentStart(LocalStepState stepState, ISimulatorClock clock, VelmaSimulatorEngine simEngine) {
		GlobalState gS = simEngine.getGlobalState();
		int iDay = clock.getZeroBasedDayOfYear();
		
		float nh4Loss = 0;
		float no3Loss = 0;
		float donLoss = 0;
		float docLoss = 0;
		
		// Sum the site level values from all dependencies that are not edge cells
		for (Map.Entry<Integer, Map<String, Float>> entry : gS.dependencyData.GetDependencyEntrySet()) {
	        int iCell = entry.getKey();
			if (gS.dependencyData.IsEdgeCellData(iCell)) continue;
			// The count is stored as text and parsed; a non-numeric value makes Integer.parseInt
			// throw NumberFormatException.
			int sidSize = Integer.parseInt(gS.dependencyData.GetDemStateValue(iCell, "Delineated_Cell_Count"));
			// Totals accumulate in float; a loss of 0.02 from a dependency of 150 cells adds 3.0.
			nh4Loss += gS.dependencyData.GetNh4Loss(iCell, iDay) * sidSize;
			no3Loss += gS.dependencyData.GetNo3Loss(iCell, iDay) * sidSize;
			donLoss += gS.dependencyData.GetDonLoss(iCell, iDay) * sidSize;
			docLoss += gS.dependencyData.GetDocLoss(iCell, iDay) * sidSize;
		}

		// Set (not +=) the summed values from the dependent cells for these 4 flux parameters
		gS.getDailyData(GlobalState.Daily.NH4_LOSS.getKeyText()).setValue(iDay, 0, nh4Loss);
		gS.getDailyData(GlobalState.Daily.NO3_LOSS.getKeyText()).setValue(iDay, 0, no3Loss);
		gS.getDailyData(GlobalState.Daily.DON_LOSS.getKeyText()).setValue(iDay, 0, donLoss);
		gS.getDailyData(GlobalState.Daily.DOC_LOSS.getKeyText()).setValue(iDay, 0, docLoss);
	}
	
	/**
	 * Computes, for each layer, the fraction of every dissolved pool that leaves this cell
	 * laterally: the pool's flow factor qf × outflow ÷ stored water, capped at 1. It must run
	 * before lateralFlow and lateralFlowCellEnd for the cell, since both read these arrays.
	 */
	@Override
	public void lateralFlowCellStart(int iCell, LocalStepState stepState, ISimulatorClock clock, VelmaSimulatorEngine simEngine) {
		GlobalState gS = simEngine.getGlobalState();
		int layerCount = gS.getLayerCount();
		
		// Obtain references to all the shared state data for this core/local cell.
		double[] fww_nh4 = stepState.getDoubleArray(HFlowSharedState.FWW_NH4.getKeyText());
		double[] fww_no3 = stepState.getDoubleArray(HFlowSharedState.FWW_NO3.getKeyText());
		double[] fww_don = stepState.getDoubleArray(HFlowSharedState.FWW_DON.getKeyText());
		double[] fww_doc = stepState.getDoubleArray(HFlowSharedState.FWW_DOC.getKeyText());
		
		for (int iLayer=0; iLayer < layerCount; iLayer++) {
			double waterStored =            gS.getValueAt(GlobalState.SpatialPool.WATER_STORED.getKeyText(), iCell, iLayer);
			double lateralOutflow =         gS.getValueAt(GlobalState.SpatialPool.LATERAL_OUTFLOW.getKeyText(), iCell, iLayer);
			
			if (iLayer == 0) {
				double surfaceLateralOutflow = gS.getValueAt(GlobalState.SpatialPool.SURFACE_LATERAL_OUTFLOW.getKeyText(), iCell, 0);
				// Layer 0 adds the surface lateral outflow to the subsurface one: 2 + 3 over 20
				// stored with qf 0.8 gives 0.2. With zero stored water and positive outflow, the
				// ratio is Infinity, which the cap turns into 1.
				double waterFlow = ((surfaceLateralOutflow + lateralOutflow) / waterStored);
				fww_nh4[iLayer] = gS.qf_din * waterFlow;
				fww_don[iLayer] = gS.qf_don * waterFlow;
				fww_doc[iLayer] = gS.qf_doc * waterFlow;
				fww_no3[iLayer] = gS.qf_NO3 * waterFlow;
			} else {
				double waterFlow = (lateralOutflow / waterStored);
				fww_nh4[iLayer] = gS.qf_din * waterFlow;
				fww_don[iLayer] = gS.qf_don * waterFlow;
				fww_doc[iLayer] = gS.qf_doc * waterFlow;
				fww_no3[iLayer] = gS.qf_NO3 * waterFlow;
			}

			// Capping at 1 keeps lateralFlowCellEnd from taking more than the whole pool.
			if (fww_nh4[iLayer] > 1.0) { fww_nh4[iLayer] = 1.0; }
			if (fww_don[iLayer] > 1.0) { fww_don[iLayer] = 1.0; }
			if (fww_doc[iLayer] > 1.0) { fww_doc[iLayer] = 1.0; }
			if (fww_no3[iLayer] > 1.0) { fww_no3[iLayer] = 1.0; }
		}
		
		// Pre-fill with empty 0 values for the loss fluxes. The lateral in fluxes are zeroed at step
		// start, since higher cells have already added to this cell's inflow.
		if (simEngine.sdWriterMgr.getNumberOfSpatialDataPools() > 0) {		
			// The loss pools are zeroed per cell because lateralFlow adds to them when this cell
			// drains into a stream cell. They exist only when spatial data output is configured.
			for (int iLayer=0; iLayer < layerCount; iLayer++) {
				simEngine.sdWriterMgr.setValueAt(SpatialDataWriterManager.SpatialPool.NH4_LOSS.getKeyText(), iCell, iLayer, (float)0.0);
				simEngine.sdWriterMgr.setValueAt(SpatialDataWriterManager.SpatialPool.NO3_LOSS.getKeyText(), iCell, iLayer, (float)0.0);
				simEngine.sdWriterMgr.setValueAt(SpatialDataWriterManager.SpatialPool.DON_LOSS.getKeyText(), iCell, iLayer, (float)0.0);
				simEngine.sdWriterMgr.setValueAt(SpatialDataWriterManager.SpatialPool.DOC_LOSS.getKeyText(), iCell, iLayer, (float)0.0);
			}
		}
	}
	
	/**
	 * Same fraction calculation as lateralFlowCellStart, but flows and storage come from the
	 * dependency data for the current clock step instead of the GlobalState pools.
	 */
	@Override
	public void lateralFlowDependentCellStart(int iCell, LocalStepState stepState, ISimulatorClock clock, VelmaSimulatorEngine simEngine) {
		GlobalState gS = simEngine.getGlobalState();
		int layerCount = gS.getLayerCount();
		
		// Obtain references to all the shared state data for this core/local cell.
		double[] fww_nh4 = stepState.getDoubleArray(HFlowSharedState.FWW_NH4.getKeyText());
		double[] fww_no3 = stepState.getDoubleArray(HFlowSharedState.FWW_NO3.getKeyText());
		double[] fww_don = stepState.getDoubleArray(HFlowSharedState.FWW_DON.getKeyText());
		double[] fww_doc = stepState.getDoubleArray(HFlowSharedState.FWW_DOC.getKeyText());
		
		for (int iLayer=0; iLayer < layerCount; iLayer++) {
			float qout =  gS.dependencyData.GetQout(iCell, clock.getStep(), iLayer);
			float qsout =  gS.dependencyData.GetQSout(iCell, clock.getStep());
			float sZ = gS.dependencyData.GetSz(iCell, clock.getStep(), iLayer);
			
			if (iLayer == 0) {
				// The cast makes the sum and the division run in double rather than float.
				double waterFlow = (((double) qsout + qout) / sZ);
				fww_nh4[iLayer] = gS.qf_din * waterFlow;
				fww_don[iLayer] = gS.qf_don * waterFlow;
				fww_doc[iLayer] = gS.qf_doc * waterFlow;
				fww_no3[iLayer] = gS.qf_NO3 * waterFlow;
			} else {
				double waterFlow = ((double) qout / sZ);
				fww_nh4[iLayer] = gS.qf_din * waterFlow;
				fww_don[iLayer] = gS.qf_don * waterFlow;
				fww_doc[iLayer] = gS.qf_doc * waterFlow;
				fww_no3[iLayer] = gS.qf_NO3 * waterFlow;
			}
			
			if (fww_nh4[iLayer] > 1.0) { fww_nh4[iLayer] = 1.0; }
			if (fww_don[iLayer] > 1.0) { fww_don[iLayer] = 1.0; }
			if (fww_doc[iLayer] > 1.0) { fww_doc[iLayer] = 1.0; }
			if (fww_no3[iLayer] > 1.0) { fww_no3[iLayer] = 1.0; }
		}
	}
	
	/**
	 * Moves this cell's share of each dissolved pool into one lower neighbour and records it. The
	 * source pool is not reduced here: lateralFlowCellEnd removes the full FWW fraction once,
	 * after all neighbours, so every call reads the unreduced pools.
	 */
	@Override
	public void lateralFlow(int iCell, int adjDirection, double ww, LocalStepState stepState, ISimulatorClock clock, VelmaSimulatorEngine simEngine) {
		GlobalState gS = simEngine.getGlobalState();
		int iAdjacent = gS.getAdjacentCell(iCell, adjDirection);
		CoverSpecies curCover = gS.getCoverAt(iCell);
		int iDay = clock.getZeroBasedDayOfYear();
		TemporalData qtNh4 = gS.getDailyData(GlobalState.Daily.NH4_LOSS.getKeyText());
		TemporalData qtNo3 = gS.getDailyData(GlobalState.Daily.NO3_LOSS.getKeyText());
		TemporalData qtDon = gS.getDailyData(GlobalState.Daily.DON_LOSS.getKeyText());
		TemporalData qtDoc = gS.getDailyData(GlobalState.Daily.DOC_LOSS.getKeyText());

		// Obtain references to all the shared state data for this core/local cell.
		double[] fww_nh4 = stepState.getDoubleArray(HFlowSharedState.FWW_NH4.getKeyText());
		double[] fww_no3 = stepState.getDoubleArray(HFlowSharedState.FWW_NO3.getKeyText());
		double[] fww_don = stepState.getDoubleArray(HFlowSharedState.FWW_DON.getKeyText());
		double[] fww_doc = stepState.getDoubleArray(HFlowSharedState.FWW_DOC.getKeyText());

		
		// Amounts moved into the adjacent cell, per layer
		double adjNh4In[] = new double[4]; 
		// These per-layer arrays and the loops below use four layers, independent of
		// getLayerCount().
		double adjDonIn[] = new double[4]; 
		double adjDocIn[] = new double[4];
		double adjNo3In[] = new double[4]; 
		for (int iLayer = 0; iLayer < 4; iLayer++) {
			adjNh4In[iLayer] = 0; 
			adjDonIn[iLayer] = 0; 
			adjDocIn[iLayer] = 0;
			adjNo3In[iLayer] = 0; 
		}
		
		// Flow goes only toward a strictly lower neighbour. Otherwise the arrays stay zero, and
		// zeros are still added to the reports.
		if (gS.dem[iCell] > gS.dem[iAdjacent]) {	// Lateral flow of available N to adjacent cell
			for (int iLayer=0; iLayer < 4; iLayer++) {
					
				// Weight = elevation drop ÷ the direction's distance ÷ ww: 105 − 100 over 10 with
				// ww 2 gives 0.25. With FWW 0.2 and 4 g of NH4, that moves 0.2 g.
				double adjDemDiffWw = ((gS.dem[iCell]-gS.dem[iAdjacent]) / gS.dd[adjDirection]) / ww;
			
				double nh4Transfer = (fww_nh4[iLayer]*gS.getNh4At(iCell, iLayer))*adjDemDiffWw;
				gS.addToNh4At(iAdjacent, iLayer, nh4Transfer);
				double no3Transfer = (fww_no3[iLayer]*gS.getNo3At(iCell, iLayer))*adjDemDiffWw;
				gS.addToNo3At(iAdjacent, iLayer, no3Transfer);
				double donTransfer = (fww_don[iLayer]*gS.getDonAt(iCell, iLayer))*adjDemDiffWw;
				gS.addToDonAt(iAdjacent, iLayer, donTransfer);
				double docTransfer = (fww_doc[iLayer]*gS.getDocAt(iCell, iLayer))*adjDemDiffWw;
				gS.addToDocAt(iAdjacent, iLayer, docTransfer);
				
				// Per-layer inflows are collected for the adjacent cell's lateral-in reports.
				adjNh4In[iLayer] += nh4Transfer; 
				adjNo3In[iLayer] += no3Transfer; 
				adjDonIn[iLayer] += donTransfer; 
				adjDocIn[iLayer] += docTransfer;
				
				// Flow from a hillslope cell into a stream cell counts as a loss
				if (Math.log(gS.facc[iCell]) < 2.5) {
					// A transfer counts as a site loss when the log of flow accumulation is below
					// 2.5 at the source and at least 2.5 at the target. The loss amounts equal the
					// transfers just made.
					if (Math.log(gS.facc[iAdjacent]) >= 2.5) {
						double nh4Loss = (fww_nh4[iLayer]*gS.getNh4At(iCell, iLayer))*adjDemDiffWw;
						double no3Loss = (fww_no3[iLayer]*gS.getNo3At(iCell, iLayer))*adjDemDiffWw;
						double donLoss = (fww_don[iLayer]*gS.getDonAt(iCell, iLayer))*adjDemDiffWw;
						double docLoss = (fww_doc[iLayer]*gS.getDocAt(iCell, iLayer))*adjDemDiffWw;
						
						qtNh4.addToValue(iDay, 0, (fww_nh4[iLayer]*gS.getNh4At(iCell, iLayer))*adjDemDiffWw);
						qtNo3.addToValue(iDay, 0, (fww_no3[iLayer]*gS.getNo3At(iCell, iLayer))*adjDemDiffWw);
						qtDon.addToValue(iDay, 0, (fww_don[iLayer]*gS.getDonAt(iCell, iLayer))*adjDemDiffWw);
						qtDoc.addToValue(iDay, 0, (fww_doc[iLayer]*gS.getDocAt(iCell, iLayer))*adjDemDiffWw);
						
						// After each addition the daily totals are floored at 0, so negative
						// transfers cannot leave them below zero.
						qtNh4.forceNegativeToZero(iDay, 0);
						qtNo3.forceNegativeToZero(iDay, 0);
						qtDon.forceNegativeToZero(iDay, 0);
						qtDoc.forceNegativeToZero(iDay, 0);

						if (simEngine.sdWriterMgr.getNumberOfSpatialDataPools() > 0) {
							simEngine.sdWriterMgr.addToValue(SpatialDataWriterManager.SpatialPool.NH4_LOSS.getKeyText(), iCell, iLayer, nh4Loss);
							simEngine.sdWriterMgr.addToValue(SpatialDataWriterManager.SpatialPool.NO3_LOSS.getKeyText(), iCell, iLayer, no3Loss);
							simEngine.sdWriterMgr.addToValue(SpatialDataWriterManager.SpatialPool.DON_LOSS.getKeyText(), iCell, iLayer, donLoss);
							simEngine.sdWriterMgr.addToValue(SpatialDataWriterManager.SpatialPool.DOC_LOSS.getKeyText(), iCell, iLayer, docLoss);	
						}
						
						// Summary values by cover for grid generation reporting
						curCover.addToDailyValue(CoverSpecies.Daily.NH4_LOSS, iDay, 0, nh4Loss);
						curCover.addToDailyValue(CoverSpecies.Daily.NO3_LOSS, iDay, 0, no3Loss);
						curCover.addToDailyValue(CoverSpecies.Daily.DON_LOSS, iDay, 0, donLoss);
						curCover.addToDailyValue(CoverSpecies.Daily.DOC_LOSS, iDay, 0, docLoss);
						
						// Losses are charged to the source cell's cover and floored at 0 in the
						// same way.
						curCover.forceNegativeToZero(CoverSpecies.Daily.NH4_LOSS, iDay, 0);
						curCover.forceNegativeToZero(CoverSpecies.Daily.NO3_LOSS, iDay, 0);
						curCover.forceNegativeToZero(CoverSpecies.Daily.DON_LOSS, iDay, 0);
						curCover.forceNegativeToZero(CoverSpecies.Daily.DOC_LOSS, iDay, 0);
					}
				}
			}
		}
		
		// The LATERAL_IN totals are written under iAdjacent, with zeros for layers that moved nothing.
		if (simEngine.sdWriterMgr.getNumberOfSpatialDataPools() > 0) {		
			// Inflows are added under the adjacent cell, so a cell receiving from several
			// neighbours accumulates all of them.
			for (int iLayer=0; iLayer < 4; iLayer++) {

				simEngine.sdWriterMgr.addToValue(SpatialDataWriterManager.SpatialPool.NH4_LATERAL_IN.getKeyText(), iAdjacent, iLayer, adjNh4In[iLayer]);
				simEngine.sdWriterMgr.addToValue(SpatialDataWriterManager.SpatialPool.NO3_LATERAL_IN.getKeyText(), iAdjacent, iLayer, adjNo3In[iLayer]);
				simEngine.sdWriterMgr.addToValue(SpatialDataWriterManager.SpatialPool.DON_LATERAL_IN.getKeyText(), iAdjacent, iLayer, adjDonIn[iLayer]);
				simEngine.sdWriterMgr.addToValue(SpatialDataWriterManager.SpatialPool.DOC_LATERAL_IN.getKeyText(), iAdjacent, iLayer, adjDocIn[iLayer]);
			}
		}
		
		simEngine.cellWriterMgr.addToDayBuffers(clock, gS, iAdjacent, CellDataWriter.DayValue.NH4_LATERAL_IN, adjNh4In);
		simEngine.cellWriterMgr.addToDayBuffers(clock, gS, iAdjacent, CellDataWriter.DayValue.DON_LATERAL_IN, adjDonIn);
		simEngine.cellWriterMgr.addToDayBuffers(clock, gS, iAdjacent, CellDataWriter.DayValue.DOC_LATERAL_IN, adjDocIn);
		simEngine.cellWriterMgr.addToDayBuffers(clock, gS, iAdjacent, CellDataWriter.DayValue.NO3_LATERAL_IN, adjNo3In);
	}

	/**
	 * Dependency-data version of lateralFlow, with the same downhill rule, weight and loss test.
	 * Pool amounts come from the dependency data for the current step, and no spatial or cell
	 * report buffers are updated.
	 */
	@Override
	public void lateralFlowDependent(int iCell, int adjDirection, double ww, LocalStepState stepState, ISimulatorClock clock, VelmaSimulatorEngine simEngine) {
		GlobalState gS = simEngine.getGlobalState();
		int iAdjacent = gS.getAdjacentCell(iCell, adjDirection);
		CoverSpecies curCover = gS.getCoverAt(iCell);
		int iDay = clock.getZeroBasedDayOfYear();
		TemporalData qtNh4 = gS.getDailyData(GlobalState.Daily.NH4_LOSS.getKeyText());
		TemporalData qtNo3 = gS.getDailyData(GlobalState.Daily.NO3_LOSS.getKeyText());
		TemporalData qtDon = gS.getDailyData(GlobalState.Daily.DON_LOSS.getKeyText());
		TemporalData qtDoc = gS.getDailyData(GlobalState.Daily.DOC_LOSS.getKeyText());

		// Obtain references to all the shared state data for this core/local cell.
		double[] fww_nh4 = stepState.getDoubleArray(HFlowSharedState.FWW_NH4.getKeyText());
		double[] fww_no3 = stepState.getDoubleArray(HFlowSharedState.FWW_NO3.getKeyText());
		double[] fww_don = stepState.getDoubleArray(HFlowSharedState.FWW_DON.getKeyText());
		double[] fww_doc = stepState.getDoubleArray(HFlowSharedState.FWW_DOC.getKeyText());
		
		// Amounts moved into the adjacent cell, per layer
		double adjNh4In[] = new double[4]; 
		double adjDonIn[] = new double[4]; 
		double adjDocIn[] = new double[4];
		double adjNo3In[] = new double[4]; 
		for (int iLayer = 0; iLayer < 4; iLayer++) {
			adjNh4In[iLayer] = 0; 
			adjDonIn[iLayer] = 0; 
			adjDocIn[iLayer] = 0;
			adjNo3In[iLayer] = 0; 
		}
		
		if (gS.dem[iCell] > gS.dem[iAdjacent]) {	// Lateral flow of available N to adjacent cell
			for (int iLayer=0; iLayer < 4; iLayer++) {
				
				// Pool amounts come from the dependency data
				float nh4 = gS.dependencyData.GetNh4(iCell, clock.getStep(), iLayer);
				float no3 = gS.dependencyData.GetNo3(iCell, clock.getStep(), iLayer);
				float don = gS.dependencyData.GetDon(iCell, clock.getStep(), iLayer);
				float doc = gS.dependencyData.GetDoc(iCell, clock.getStep(), iLayer);

				double adjDemDiffWw = ((gS.dem[iCell]-gS.dem[iAdjacent]) / gS.dd[adjDirection]) / ww;
				
				double nh4Transfer = (fww_nh4[iLayer] * nh4) * adjDemDiffWw;
				gS.addToNh4At(iAdjacent, iLayer, nh4Transfer);
				double no3Transfer = (fww_no3[iLayer] * no3) * adjDemDiffWw;
				gS.addToNo3At(iAdjacent, iLayer, no3Transfer);
				double donTransfer = (fww_don[iLayer] * don) * adjDemDiffWw;
				gS.addToDonAt(iAdjacent, iLayer, donTransfer);
				double docTransfer = (fww_doc[iLayer] * doc) * adjDemDiffWw;
				gS.addToDocAt(iAdjacent, iLayer, docTransfer);
				
				adjNh4In[iLayer] += nh4Transfer; 
				adjNo3In[iLayer] += no3Transfer; 
				adjDonIn[iLayer] += donTransfer; 
				adjDocIn[iLayer] += docTransfer;
				
				// Flow from a hillslope cell into a stream cell counts as a loss
				if (Math.log(gS.facc[iCell]) < 2.5) {
					if (Math.log(gS.facc[iAdjacent]) >= 2.5) {
						double nh4Loss = (fww_nh4[iLayer] * nh4) * adjDemDiffWw;
						double no3Loss = (fww_no3[iLayer] * no3) * adjDemDiffWw;
						double donLoss = (fww_don[iLayer] * don) * adjDemDiffWw;
						double docLoss = (fww_doc[iLayer] * doc) * adjDemDiffWw;
						
						qtNh4.addToValue(iDay, 0, (fww_nh4[iLayer] * nh4) * adjDemDiffWw);
						qtNo3.addToValue(iDay, 0, (fww_no3[iLayer] * no3) * adjDemDiffWw);
						qtDon.addToValue(iDay, 0, (fww_don[iLayer] * don) * adjDemDiffWw);
						qtDoc.addToValue(iDay, 0, (fww_doc[iLayer] * doc) * adjDemDiffWw);

						qtNh4.forceNegativeToZero(iDay, 0);
						qtNo3.forceNegativeToZero(iDay, 0);
						qtDon.forceNegativeToZero(iDay, 0);
						qtDoc.forceNegativeToZero(iDay, 0);

						// Summary values by cover for grid generation reporting
						curCover.addToDailyValue(CoverSpecies.Daily.NH4_LOSS, iDay, 0, nh4Loss);
						curCover.addToDailyValue(CoverSpecies.Daily.NO3_LOSS, iDay, 0, no3Loss);
						curCover.addToDailyValue(CoverSpecies.Daily.DON_LOSS, iDay, 0, donLoss);
						curCover.addToDailyValue(CoverSpecies.Daily.DOC_LOSS, iDay, 0, docLoss);

						curCover.forceNegativeToZero(CoverSpecies.Daily.NH4_LOSS, iDay, 0);
						curCover.forceNegativeToZero(CoverSpecies.Daily.NO3_LOSS, iDay, 0);
						curCover.forceNegativeToZero(CoverSpecies.Daily.DON_LOSS, iDay, 0);
						curCover.forceNegativeToZero(CoverSpecies.Daily.DOC_LOSS, iDay, 0);
					}
				}
			}
		}
	}
	
	/**
	 * Nothing happens when a dependency cell finishes; its pools are not reduced here.
	 */
	@Override
	public void lateralFlowDependentCellEnd(int iCell, LocalStepState stepState, ISimulatorClock clock,
			VelmaSimulatorEngine simEngine) {
	}
	
	/**
	 * Removes the outflow fraction from each pool of the cell and reports it as lateral out; 4 g
	 * of NH4 with FWW 0.2 leaves 3.2 and reports 0.8. It must follow all lateralFlow calls for the
	 * cell, which read the unreduced pools.
	 */
	@Override
	public void lateralFlowCellEnd(int iCell, LocalStepState stepState, ISimulatorClock clock, VelmaSimulatorEngine simEngine) {
		GlobalState gS = simEngine.getGlobalState();
		int layerCount = gS.getLayerCount();
		
		SpatialData psmNH4 = gS.getSpatialDataPool(GlobalState.SpatialPool.NH4.getKeyText());
		SpatialData psmNO3 = gS.getSpatialDataPool(GlobalState.SpatialPool.NO3.getKeyText());
		SpatialData psmDon = gS.getSpatialDataPool(GlobalState.SpatialPool.DON.getKeyText());
		SpatialData psmDoc = gS.getSpatialDataPool(GlobalState.SpatialPool.DOC.getKeyText());
		
		// Obtain references to all the shared state data for this core/local cell.
		double[] fww_nh4 = stepState.getDoubleArray(HFlowSharedState.FWW_NH4.getKeyText());
		double[] fww_no3 = stepState.getDoubleArray(HFlowSharedState.FWW_NO3.getKeyText());
		double[] fww_don = stepState.getDoubleArray(HFlowSharedState.FWW_DON.getKeyText());
		double[] fww_doc = stepState.getDoubleArray(HFlowSharedState.FWW_DOC.getKeyText());
		
		// Outbound values for reporting
		double nh4Out[] = new double[layerCount]; 
		double no3Out[] = new double[layerCount]; 
		double donOut[] = new double[layerCount]; 
		double docOut[] = new double[layerCount]; 
		
		for (int iLayer=0; iLayer < layerCount; iLayer++) {
			double nh4T1 =  gS.getNh4At(iCell, iLayer);
			double no3T1 =  gS.getNo3At(iCell, iLayer);
			double donT1 =  gS.getDonAt(iCell, iLayer);
			double docT1 =  gS.getDocAt(iCell, iLayer);
			
			double nh4T2 = nh4T1 * (1 - fww_nh4[iLayer]);
			double no3T2 = no3T1 * (1 - fww_no3[iLayer]);
			double donT2 = donT1 * (1 - fww_don[iLayer]);
			double docT2 = docT1 * (1 - fww_doc[iLayer]);
		
			psmNH4.setValue(iCell, iLayer, nh4T2);
			psmNO3.setValue(iCell, iLayer, no3T2);
			psmDon.setValue(iCell, iLayer, donT2);
			psmDoc.setValue(iCell, iLayer, docT2);
			

			// Outbound values
			nh4Out[iLayer] = nh4T1 - nh4T2;
			no3Out[iLayer] = no3T1 - no3T2;
			donOut[iLayer] = donT1 - donT2;
			docOut[iLayer] = docT1 - docT2;
		
			if (simEngine.sdWriterMgr.getNumberOfSpatialDataPools() > 0) {
				simEngine.sdWriterMgr.setValueAt(SpatialDataWriterManager.SpatialPool.NH4_LATERAL_OUT.getKeyText(), iCell, iLayer, nh4Out[iLayer]);
				simEngine.sdWriterMgr.setValueAt(SpatialDataWriterManager.SpatialPool.NO3_LATERAL_OUT.getKeyText(), iCell, iLayer, no3Out[iLayer]);
				simEngine.sdWriterMgr.setValueAt(SpatialDataWriterManager.SpatialPool.DON_LATERAL_OUT.getKeyText(), iCell, iLayer, donOut[iLayer]);
				simEngine.sdWriterMgr.setValueAt(SpatialDataWriterManager.SpatialPool.DOC_LATERAL_OUT.getKeyText(), iCell, iLayer, docOut[iLayer]);	
			}
		}
		
		// Day buffers are set with the outflow arrays, whereas lateralFlow adds inflows to them.
		simEngine.cellWriterMgr.setDayBuffers(clock, gS, iCell, CellDataWriter.DayValue.NH4_LATERAL_OUT, nh4Out);
		simEngine.cellWriterMgr.setDayBuffers(clock, gS, iCell, CellDataWriter.DayValue.NO3_LATERAL_OUT, no3Out);
		simEngine.cellWriterMgr.setDayBuffers(clock, gS, iCell, CellDataWriter.DayValue.DON_LATERAL_OUT, donOut);
		simEngine.cellWriterMgr.setDayBuffers(clock, gS, iCell, CellDataWriter.DayValue.DOC_LATERAL_OUT, docOut);
	}
	
	@Override
	public void lateralFlowDependentEnd(LocalStepState stepState, ISimulatorClock clock, VelmaSimulatorEngine simEngine) {
	}
	
	/**
	 * Turns the site daily losses into per-cell averages by dividing by the cell count, then adds
	 * the NH4 and NO3 averages to the daily DIN loss, which accumulates rather than being set.
	 */
	@Override
	public void lateralFlowEnd(LocalStepState stepState, ISimulatorClock clock, VelmaSimulatorEngine simEngine) {
		GlobalState gS = simEngine.getGlobalState();
		int iDay = clock.getZeroBasedDayOfYear();
		double dSidCount = gS.superSid.size();

		TemporalData qtNh4 = gS.getDailyData(GlobalState.Daily.NH4_LOSS.getKeyText());
		TemporalData qtNo3 = gS.getDailyData(GlobalState.Daily.NO3_LOSS.getKeyText());
		TemporalData qtDon = gS.getDailyData(GlobalState.Daily.DON_LOSS.getKeyText());
		TemporalData qtDoc = gS.getDailyData(GlobalState.Daily.DOC_LOSS.getKeyText());
		
		qtNh4.divideValueBy(iDay, 0, dSidCount);
		qtNo3.divideValueBy(iDay, 0, dSidCount);
		qtDon.divideValueBy(iDay, 0, dSidCount);
		qtDoc.divideValueBy(iDay, 0, dSidCount);
		
		// Add in the total site N losses to the running total DIN leaching pool
		float currentQtNh4 = qtNh4.getValueFlt(iDay, 0);
		float currentQtNo3 = qtNo3.getValueFlt(iDay, 0);
		TemporalData qtDin = gS.getDailyData(GlobalState.Daily.DIN_LOSS.getKeyText());
		qtDin.addToValue(iDay, 0, currentQtNh4 + currentQtNo3);
	}

	/**
	 * Allocates the eight T1/T2 arrays for the step, each one slot longer than the layer count;
	 * verticalFlow uses slots 1 to layerCount for the soil layers.
	 */
	@Override
	public void verticalFlowStart(LocalStepState stepState, ISimulatorClock clock, VelmaSimulatorEngine simEngine) {
		GlobalState gS = simEngine.getGlobalState();
		int layerCount = gS.getLayerCount();
		
		for (VFlowSharedStateType en : VFlowSharedStateType.values()) {
			stepState.setDoubleArray(en.getKeyText(), new double[layerCount + 1]);
		}
	}

	/**
	 * Copies each dissolved pool for the cell into its T1 array, has VerticalChemicalTransport
	 * compute T2 with the pool's flow factor, then copies T2 back into the pools. The arrays are
	 * shared across the step and refilled for each cell, and slot 0 is never written by this
	 * method.
	 */
	@Override
	public void verticalFlow(int iCell, LocalStepState stepState, ISimulatorClock clock, VelmaSimulatorEngine simEngine) {
		GlobalState gS = simEngine.getGlobalState();
		int layerCount = gS.getLayerCount();
		
		// Obtain references to all the shared state data for this core/local cell.
		double[] nh4T1 = stepState.getDoubleArray(VFlowSharedStateType.NH4_T1.getKeyText());
		double[] nh4T2 = stepState.getDoubleArray(VFlowSharedStateType.NH4_T2.getKeyText());
		double[] no3T1 = stepState.getDoubleArray(VFlowSharedStateType.NO3_T1.getKeyText());
		double[] no3T2 = stepState.getDoubleArray(VFlowSharedStateType.NO3_T2.getKeyText());
		double[] donT1 = stepState.getDoubleArray(VFlowSharedStateType.DON_T1.getKeyText());
		double[] donT2 = stepState.getDoubleArray(VFlowSharedStateType.DON_T2.getKeyText());
		double[] docT1 = stepState.getDoubleArray(VFlowSharedStateType.DOC_T1.getKeyText());
		double[] docT2 = stepState.getDoubleArray(VFlowSharedStateType.DOC_T2.getKeyText());
		
		// Copy core pool values to shared pool arrays
		for (int iLayer=1; iLayer < layerCount + 1; iLayer++) {
			nh4T1[iLayer] = gS.getValueAt(nh4PoolKeyText, iCell, iLayer - 1);
			no3T1[iLayer] = gS.getValueAt(no3PoolKeyText, iCell, iLayer - 1);
			donT1[iLayer] = gS.getValueAt(donPoolKeyText, iCell, iLayer - 1);
			docT1[iLayer] = gS.getValueAt(docPoolKeyText, iCell, iLayer - 1);
		}

		// Each pool uses its own flow factor; NH4 uses qf_din, as in lateral transport.
		VerticalChemicalTransport.verticalFlow(iCell, gS.qf_din, nh4T1, nh4T2, simEngine);
		VerticalChemicalTransport.verticalFlow(iCell, gS.qf_NO3, no3T1, no3T2, simEngine);
		VerticalChemicalTransport.verticalFlow(iCell, gS.qf_don, donT1, donT2, simEngine);
		VerticalChemicalTransport.verticalFlow(iCell, gS.qf_doc, docT1, docT2, simEngine);

		// Copy shared pool values back to core pool values
		for (int iLayer=0; iLayer < layerCount; iLayer++) {
			gS.setValueAt(nh4PoolKeyText, iCell, iLayer, nh4T2[iLayer + 1]);
			gS.setValueAt(no3PoolKeyText, iCell, iLayer, no3T2[iLayer + 1]);
			gS.setValueAt(donPoolKeyText, iCell, iLayer, donT2[iLayer + 1]);
			gS.setValueAt(docPoolKeyText, iCell, iLayer, docT2[iLayer + 1]);
		}
	}
	
	@Override
	public void verticalFlowEnd(LocalStepState stepState, ISimulatorClock clock, VelmaSimulatorEngine simEngine) { }
	
	/**
	 * Deferred denitrification pass that runs after water transport. For every cell in superSid
	 * and every layer, it calls processDenitrificationLayer on the current NO3 and the CO2 carbon
	 * stored by processLayer. It adds each cell's N2 and N2O to the daily totals, divides those
	 * totals by the cell count, and logs any overdraws.
	 */
	public static void doDenitrification(ISimulatorClock clock, VelmaSimulatorEngine simEngine) {
		GlobalState gS = simEngine.getGlobalState();
		Logger logger = simEngine.getLogger();
		int jday = clock.getDayOfYear();
		int iDay = clock.getZeroBasedDayOfYear();
		int sidCount = gS.superSid.size();
		int layerCount = gS.getLayerCount();

		// A fresh summary serves only this pass, so the warning counts only this pass's overdraws.
		Psm4dSummaryData psmSummaryData = new Psm4dSummaryData();
		
		for (int i=0; i < gS.superSid.size(); i++) {
			int iCell = gS.superSid.get(i);
			// A new accumulator per cell; its N2 and N2O are added to the daily totals right after
			// the cell's layers.
			Psm4dData psmData = new Psm4dData();
			
			for (int iLayer = 0; iLayer < layerCount; ++iLayer) {
				processDenitrificationLayer(iCell, iLayer, clock,
						simEngine, psmData, psmSummaryData);
			}
			
			gS.setDailyN2oAt(iDay, gS.getDailyN2oAt(iDay) + psmData.n2oAmount);
			gS.setDailyN2At(iDay, gS.getDailyN2At(iDay) + psmData.n2Amount);
		}		
		
		// The daily totals are divided by the cell count once, after all cells have been added.
		gS.setDailyN2oAt(iDay, gS.getDailyN2oAt(iDay) / sidCount);
		gS.setDailyN2At(iDay, gS.getDailyN2At(iDay) / sidCount);

		if (logger != null 
				&& psmSummaryData.denitrificationOverdrawnCount > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append(clock.getDateString());
			sb.append(String.format(" jday=%1$s", jday));
			sb.append(String.format(" denitrification amount exceeds available NO3 in %1$s instances (layers and cells)", psmSummaryData.denitrificationOverdrawnCount));
			logger.warning(sb.toString());
		}
	}



	/**
	 * Denitrifies one layer from its current NO3 and stored CO2 carbon, writes the DENITRIFICATION
	 * and NO3 pools, and adds N2 and N2O to the cell accumulator. It checks only that
	 * denitrification is enabled; the choice between this path and the in-layer path belongs to
	 * the caller.
	 */
	public static void processDenitrificationLayer(int iCell, int iLayer, ISimulatorClock clock,
	VelmaSimulatorEngine simEngine, IChemicalProcessData data, IChemicalProcessSummaryData summaryData) {
		Psm4dData psmData = (Psm4dData)data;
		Psm4dSummaryData psmSummaryData = (Psm4dSummaryData)summaryData;
	
		GlobalState gS = simEngine.getGlobalState();
		int layerCount = gS.getLayerCount();
		
		/*
		 * no3T2 is only used to do a calculation for the denitrification
		 * amount in a given layer, then gets stored back. This means we can pick
		 * out the denitrification calculation from the processLayer loop and run
		 * it on its own across layers to determine denitrification amount in each layer.
		 */
		double no3T2[] = new double[layerCount];
		// Only the iLayer slot of this array is used.
		no3T2[iLayer] = gS.getNo3At(iCell, iLayer);
		// This is the carbon processLayer saved with setCo2At for the same cell and layer.
		double co2CarbonForDenitrification = gS.getCo2At(iCell, iLayer);

		double denitrificationTotalAmount = 0;
		if (gS.isDenitrificationEnabled()) {
			Pair<Double, Double> resultN2andN2o = getDenitrificationAmountDelGrossoXls2013(iCell, iLayer, 
					co2CarbonForDenitrification, no3T2[iLayer], gS);

			double denitrificationN2 = resultN2andN2o.getLeft();
			double denitrificationN2o = resultN2andN2o.getRight();
			denitrificationTotalAmount = denitrificationN2 + denitrificationN2o;
			// Excess demand is removed from N2 and N2O in proportion to their shares. With N2 0.6,
			// N2O 0.2 and NO3 0.4, the excess is 0.4, so N2O loses 0.1 and N2 loses 0.3, leaving
			// 0.3 and 0.1, the same as the scaling in processLayer.
			if (denitrificationTotalAmount > no3T2[iLayer]) {
				// Split the excess over the available NO3 between N2 and N2O in proportion to their
				// amounts and remove it, so that their total equals the available NO3.
				double excess = denitrificationTotalAmount - no3T2[iLayer];
				double n2oReductionAmount = excess * denitrificationN2o / denitrificationTotalAmount;
				double n2ReductionAmount = excess - n2oReductionAmount;
				denitrificationN2o -= n2oReductionAmount;
				denitrificationN2 -= n2ReductionAmount;
				// Since we have adjusted the N2 and N2O amounts, recalculate the denitrification total:
				denitrificationTotalAmount = denitrificationN2 + denitrificationN2o;
				psmSummaryData.denitrificationOverdrawnCount += 1;
			}
			// Only the denitrification gases are added here; no nitrification N2O enters the
			// totals in this path.
			no3T2[iLayer] -= denitrificationTotalAmount;
			psmData.n2Amount += denitrificationN2;
			psmData.n2oAmount += denitrificationN2o;
		}
		// Update the spatial pools to reflect the changes made by the denitrification calculation above.
		gS.getSpatialDataPool(GlobalState.SpatialPool.DENITRIFICATION).setValue(iCell, iLayer, denitrificationTotalAmount);
		// With denitrification disabled, these writes store 0 and the unchanged NO3.
		gS.getSpatialDataPool(GlobalState.SpatialPool.NO3).setValue(iCell, iLayer, no3T2[iLayer]);
	}
}
