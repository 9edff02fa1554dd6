/*
 * Checks Psm4dLsr's moisture and temperature scalars against tabulated values rounded to four
 * decimals, and shows how float and double sums react to a change in addition order. The
 * nitrification and denitrification tests run one soil cell through StubGlobalState. That stub
 * extends GlobalState, returns fixed per-layer soil, moisture and temperature values for any cell,
 * and prints setValueAt calls. Before a calculation, the stub must be filled with soil parameters,
 * moisture and, where used, temperatures. These two tests always pass and only print their results
 * for inspection.
 */
package gov.zenleza.velmasimulator;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import gov.zenleza.velmautils.Pair;

import java.util.Properties;

import org.junit.Test;

public class Psm4dTest {

	public Psm4dTest() {
	}

	@Test
	public void testGetMoistureScalar()
	{
		// Each moisture value pairs with the expected scalar at the same index; the expected curve
		// starts at 0, peaks at 0.9886 for moisture 0.42, then falls.
		double[] moistureValue = new double[] {0, 0.07, 0.14, 0.21, 0.28, 0.35, 0.42, 0.49, 0.56, 0.63, 0.70, 0.77, 0.84, 0.91, 0.98};
		double[] expectedValue = new double[] {0, 0.4824, 0.6999, 0.8409, 0.9289, 0.9754, 0.9886, 0.9753, 0.9413, 0.8919, 0.8316, 0.7644, 0.6936, 0.6220, 0.5517};
		String msg;
		// Guards the index pairing: a shorter expected array would make the loop read past the end
		// of moistureValue or skip inputs.
		assertThat("Expected x and y arrays are the same size", moistureValue.length, is(expectedValue.length));
		for (int i=0; i < expectedValue.length; i++) {
			double computedValue = Psm4dLsr.getMoistureScalar(moistureValue[i]);
			// Rounds to four decimals so exact equality with the literals works, for example
			// 0.48237 becomes 4823.7, rounds to 4824, then becomes 0.4824.
			computedValue = Math.round(computedValue * 10000) / 10000.0;
			msg = String.format("[%1$d] moisture=%2$f computed=%3$f expected=%4$f", i, moistureValue[i], computedValue, expectedValue[i]);
			assertThat(msg, computedValue, is(expectedValue[i]));
		}
	}

	@Test
	public void testGetTemperatureScalar()
	{
		double[] temperatureValue = new double[] {-8.0, -4.0, 0.0, 4.0, 8.0, 12.0, 16.0, 20.0, 24.0, 28.0, 32.0, 36.0, 40.0, 44.0, 48.0};
		double[] expectedValue = new double[] {0.0227, 0.0407, 0.0710, 0.1204, 0.1974, 0.3104, 0.4642, 0.6516, 0.8432, 0.9790, 0.9760, 0.7735, 0.4168, 0.1019, 0.0017};
		String msg;
		assertThat("Expected x and y arrays are the same size", temperatureValue.length, is(expectedValue.length));
		// qx, maxT and optT are fixed for every row; the expected values peak near 28–32 (0.9790,
		// 0.9760) and drop to 0.0017 at 48.
		double qx = 0.22658;
		double maxT = 50.0;
		double optT = 30.0;
		for (int i=0; i < expectedValue.length; i++) {
			double computedValue = Psm4dLsr.getTemperatureScalar(temperatureValue[i], qx, maxT, optT);
			computedValue = Math.round(computedValue * 10000) / 10000.0;
			msg = String.format("[%1$d] temperature=%2$f computed=%3$f expected=%4$f", i, temperatureValue[i], computedValue, expectedValue[i]);
			assertThat(msg, computedValue, is(expectedValue[i]));
		}

	}


	/**
	 * strictfp enforces strict IEEE 754 float and double arithmetic, so these order-of-addition
	 * results follow the standard alone.
	 */
	@Test
	public strictfp void testFpFloatStability()
	{
		System.out.println("Type=float");
		float[] a = new float[] {177.7F, 0.0001F, 0.004F, 177.7F};
		// Both sums add the same four values in different orders; float keeps about seven
		// significant digits, so the small terms are rounded differently and the assertion expects
		// unequal results.
		float eq1 = a[0] + a[1] + a[2] + a[3];
		float eq2 = a[0] + a[3] + a[1] + a[2];
		for (int i = 0; i < a.length; i++) System.out.println(String.format("a[%1$d] %2$30.24f", i, a[i]));
		System.out.println(String.format(" eq1 %1$30.24f", eq1));
		System.out.println(String.format(" eq2 %1$30.24f", eq2));
		System.out.println(String.format(" dif %1$30.24f", eq1 - eq2));
		assertThat("float diff", eq1, not(eq2));
	}

	@Test
	public strictfp void testFpCastToDoubleStability()
	{
		System.out.println("Type=float-cast-to-double");
		float[] a = new float[] {177.7F, 0.0001F, 0.004F, 177.7F};
		// The cast widens the first operand, and left-to-right evaluation then widens every later
		// float, so the whole chain adds in double; the float inputs convert exactly, and the
		// assertion expects both orders to agree.
		double eq1 = (double)a[0] + a[1] + a[2] + a[3];
		double eq2 = (double)a[0] + a[3] + a[1] + a[2];
		for (int i = 0; i < a.length; i++) System.out.println(String.format("a[%1$d] %2$30.24f", i, a[i]));
		System.out.println(String.format(" eq1 %1$30.24f", eq1));
		System.out.println(String.format(" eq2 %1$30.24f", eq2));
		System.out.println(String.format(" dif %1$30.24f", eq1 - eq2));
		assertThat("cast double diff ", eq1, is(eq2));
	}

	@Test
	public strictfp void testDoubleStability()
	{
		System.out.println("Type=double");
		// The same values as double literals; the assertion expects both orders to give an equal
		// sum.
		double[] a = new double[] {177.7, 0.0001, 0.004, 177.7};
		double eq1 = a[0] + a[1] + a[2] + a[3];
		double eq2 = a[0] + a[3] + a[1] + a[2];
		for (int i = 0; i < a.length; i++) System.out.println(String.format("a[%1$d] %2$30.24f", i, a[i]));
		System.out.println(String.format(" eq1 %1$30.24f", eq1));
		System.out.println(String.format(" eq2 %1$30.24f", eq2));
		System.out.println(String.format(" dif %1$30.24f", eq1 - eq2));
		assertThat("double diff", eq1, is(eq2));
	}

	@Test
	public void testGetNitrificationAmountDelGrossoXls2013()
	{
		// SoilParameters.initialize reads these property keys; the layer weights string gives four
		// equal layers.
		Properties soilStub = new Properties();
		soilStub.setProperty("bulkDensity", "1.52");
		soilStub.setProperty("fieldCapacity", "0.207");
		soilStub.setProperty("ksLateralExponentialDecayFactor", "0.002");
		soilStub.setProperty("ksVerticalExponentialDecayFactor", "0.0015");
		soilStub.setProperty("nitrificationK1", "0.2");
		soilStub.setProperty("nitrificationKmax", "0.1");
		soilStub.setProperty("nitrificationToN2o", "0.02");
		soilStub.setProperty("nitrificationWfpsCoeff0", "0.5");
		soilStub.setProperty("nitrificationWfpsCoeff1", "0.0");
		soilStub.setProperty("nitrificationWfpsCoeff2", "1.5");
		soilStub.setProperty("nitrificationWfpsCoeff3", "4.5");
		soilStub.setProperty("pH", "5.0");
		soilStub.setProperty("porosityFraction", "0.453");
		soilStub.setProperty("setDenitrificationSoilCondition", "INTACT");
		soilStub.setProperty("setSoilLayerWeights", "0.25, 0.25, 0.25, 0.25");
		soilStub.setProperty("soilColumnDepth", "1500.0");
		soilStub.setProperty("surfaceKs", "500");
		soilStub.setProperty("uniqueId", "501");
		soilStub.setProperty("uniqueName", "SoilForest_501");
		soilStub.setProperty("wiltPoint", "0.095");
		// Global State Stub Settings: iCell = 2615
		int iCell = 2615;
		// Humus N and NH4 are zero in every layer; only layer 0 has nonzero moisture and ground
		// temperature.
		double[] fromHumusN = { 0.0D, 0.0D, 0.0D, 0.0D};
		double[] fromNh4 = { 0.0D, 0.0D, 0.0D, 0.0D};
		float[] wfps = { 0.2f, 0.0f, 0.0f, 0.0f};
		float airT = 25.0f;
		float[] groundT = { 25.0f, 0.0f, 0.0f, 0.0f};
		// The stub must be filled before the loop because the calculation reads soil, moisture and
		// temperature back through the GlobalState getters.
		StubGlobalState gS = new StubGlobalState();
		gS.initializeSoilParameters(soilStub);
		gS.initializeWfpsValues(wfps);
		gS.initializeAirGroundTemperatures(airT, groundT);
		for (int iLayer = 0; iLayer < 4; iLayer++) {
			System.out.println("Nitrification input for iCell=" + iCell + " iLayer=" + iLayer + " HumusN=" + fromHumusN[iLayer] );
			System.out.println("Nitrification input for iCell=" + iCell + " iLayer=" + iLayer + " Nh4=" + fromNh4[iLayer] );
			double nitrificationAmount = Psm4dLsr.getNitrificationAmountDelGrossoXls2013(iCell, iLayer, fromHumusN[iLayer], fromNh4[iLayer], gS);
			System.out.println("Nitrification result for iCell=" + iCell + " iLayer=" + iLayer + " nitrificationAmount=" + nitrificationAmount );
		}

		// Always passes; the results are only printed.
		assertTrue("Completed Nitrification Test", true);
	}

	// Class for Stubbing GlobalState
	private class StubGlobalState extends GlobalState
	{
		/**
		 * Every array holds four entries, one per soil layer; the getters index them by iLayer, so
		 * a layer above 3 throws ArrayIndexOutOfBoundsException.
		 */
		private SoilParameters soil = new SoilParameters();
		private float[] wfps = new float[4];
		private float airT;
		private float[] groundT = new float[4];

		/**
		 * Sets the inherited warmestMaxAverageMonthlyTemperature directly, since the stub loads no
		 * climate data.
		 */
		public StubGlobalState() {
			// Manually set the warmest maximum average monthly temperature
			this.warmestMaxAverageMonthlyTemperature = 21.0f;
		}

		public void initializeSoilParameters(Properties soilProperties)
		{
			// initialize must run before initializeForRun, which receives null here.
			this.soil.initialize(soilProperties);
			this.soil.initializeForRun(null);
		}

		public void initializeWfpsValues(float[] wfpsData)
		{
			// Copies exactly four entries, so a shorter input array throws
			// ArrayIndexOutOfBoundsException.
			for (int i=0; i < this.wfps.length; i++) {
				this.wfps[i] = wfpsData[i];
			}
		}

		public void initializeAirGroundTemperatures(float airT, float[] groundT)
		{
			this.airT = airT;
			for (int i=0; i < this.groundT.length; i++) {
				this.groundT[i] = groundT[i];
			}
		}

		/**
		 * iCell is ignored by every getter, so each cell index sees the same soil.
		 */
		@Override
		public SoilParameters getSoilAt(int iCell) {
			return this.soil;
		}

		@Override
		public float getVolumetricSoilMoistureAt(int iCell, int iLayer) {
			return wfps[iLayer];
		}

		@Override
		public float getVolumetricSoilMoisturePercentAt(int iCell, int iLayer) {
			// Converts the fraction to percent, for example 0.4915 gives 49.15.
			return wfps[iLayer] * 100;
		}

		@Override
		public float getAirTemperature(int iCell) {
			return airT;
		}

		@Override
		public float getGroundTemperatureAt(int iCell, int iLayer) {
			return groundT[iLayer];
		}

		@Override
		public boolean collectCalibrationData() {
			// Returning true makes the helper's calibration branch run, so the three scalars are
			// printed through setValueAt.
			return true;
		}

		@Override
		public void setValueAt(String keyText, int iCell, int iLayer, double dVal) {
			// Prints instead of storing, so nothing written here can be read back.
			System.out.println("StubGlobalState.setValueAt(...) Called for pool=\"" + keyText + "\" iCell=" + iCell + " iLayer=" + iLayer + " dVal=" + dVal);
		}
	}

	// Helper computing the denitrification N2 and N2O fluxes (left = N2, right = N2O)
	protected static Pair<Double,Double> getDenitrificationAmountDelGrossoXls2013(int iCell, int iLayer, double fromCo2SoilRespiration, double fromNo3, StubGlobalState gS)
	{
		SoilParameters soil = gS.getSoilAt(iCell);
		double layerBulkDensity = soil.getBulkDensity(iLayer); // grams/cc
		double layerDepthMm = soil.getLayerThickness(iLayer);  // mm
		// Millimetres to centimetres for the per-hectare conversion below.
		double layerDepthCm = layerDepthMm / 10.0;             // cm

		// Get Water Filled Pore Space
		double velmaWfpsPercent = gS.getVolumetricSoilMoisturePercentAt(iCell, iLayer); // %

		// --- Denitrification Function of Carbon --- //
		// Potter2012 Eq 1
		// fromCo2SoilRespiration input is ug/g
		double ugCo2 = fromCo2SoilRespiration;

		// --- Denitrification Function of Nitrate --- //
		// Potter2012 Eq2
		// fromNo3 input is ug/g
		double ugNo3 = fromNo3;

		// For Eq 3: wfpsThreshold and denitrificationMultCoef depend on DFC
		double potterDfc = 0.045;
		// With potterDfc = 0.045 (not above 0.15), the threshold is 250 × 0.045 + 43 = 54.25
		// percent.
		double wfpsThreshold = (potterDfc > 0.15 ? 80.0D : 250.0D * potterDfc + 43.0D);
		// 0.045 is below 0.15, so the coefficient is 0.019 − 0.0045 = 0.0145.
		double denitrificationMultCoef = (potterDfc < 0.150 ? 0.019D + -0.1d * potterDfc : 0.004D);

		// Use Slope with Constant Potter2012 Equation3.
		double correctedUgCo2 = (velmaWfpsPercent < wfpsThreshold ? ugCo2 : 1.0D + (denitrificationMultCoef * (velmaWfpsPercent - wfpsThreshold) * ugCo2));

		// In the test, 49.15 percent is below 54.25, so correctedUgCo2 stays 11.5; with NO3 80.84
		// this gives about 13.83, the CO2 function about 2.26, and the minimum is 2.26.
		double denitrificationFunctionOfNo3 = 1.1475D * Math.pow(ugNo3, 0.56665D); // Potter2012supp_Eq-2
		double denitrificationFunctionOfCo2 = 0.10201D * Math.pow(correctedUgCo2, 1.26862D); // Potter2012_Eq-1
		double denitrificationFunctionMinimum = Math.min(denitrificationFunctionOfNo3, denitrificationFunctionOfCo2);

		// --- Denitrification Function of Water Filled Pore Space (WFPS) --- //
		SoilParameters.DenitrificationSoilCondition soilCondition = soil.getDenitrificationSoilCondition();
		// Stays unassigned until one branch sets it; only INTACT soil derives the inflection from
		// carbon, other conditions take a fixed value.
		double denitrificationXinflection;
		if (soilCondition == SoilParameters.DenitrificationSoilCondition.INTACT) {
			// 0.045 is not above 0.11, so the factor is −1.25 × 0.045 + 0.145 = 0.08875 and the
			// inflection is 9 − 11.5 × 0.08875 ≈ 7.98.
			denitrificationXinflection = (9 - (correctedUgCo2 * (potterDfc > 0.11 ? 0.01 : potterDfc * -1.25D + 0.145)));
		}
		else {
			denitrificationXinflection = soilCondition.getXinflection();
		}
		// atan/π lies between −0.5 and 0.5, so the raw term can reach −0.05 and is clamped to 0;
		// in the test, 4.915 − 7.98 ≈ −3.06 gives a scalar of about 0.0046.
		double denitrificationFunctionOfWfps = Math.max(0, (0.45D + (Math.atan(Math.PI * 0.6D * ((velmaWfpsPercent / 10.0D) - denitrificationXinflection))) / Math.PI)); // Potter2012 Eq8

		// Track the values from the different scalars as calibration diagnostic values
		if (gS.collectCalibrationData()) {
			gS.setValueAt(GlobalState.SpatialPool.DENITRIFICATION_CO2_SCALAR.getKeyText(),   iCell, iLayer, denitrificationFunctionOfCo2);
			gS.setValueAt(GlobalState.SpatialPool.DENITRIFICATION_NO3_SCALAR.getKeyText(),   iCell, iLayer, denitrificationFunctionOfNo3);
			gS.setValueAt(GlobalState.SpatialPool.DENITRIFICATION_WATER_SCALAR.getKeyText(), iCell, iLayer, denitrificationFunctionOfWfps);
		}


		// --- Denitrification Flux --- //(microg N/g soil/day)
		double denitrificationFluxN2plusN2O_ugN = 0.0D;
		// Total N2 plus N2O, about 2.26 × 0.0046 ≈ 0.0104 ug N/g for the test layer.
		denitrificationFluxN2plusN2O_ugN = denitrificationFunctionMinimum * denitrificationFunctionOfWfps; //Sum(ug N2 + N2O ) = ug-N/g soil day

		// --- Denitrification Function of N2:N2O Ratio --- //
		// Denitrification Function of N2:N2O ratio: Potter2012 Eq4
		// Ratio of grams NO3 : grams CO2
		double denitrificationNo3toCo2Ratio = ugNo3 / correctedUgCo2;
		// For Eq 4: maxRatio depends on DFC
		double denitrificationMaxRatioK1 = Math.max(1.8931277D, potterDfc * -350D + 38.56701D);
		// The ratio is 80.84/11.5 ≈ 7.03 and K1 = max(1.893, 22.82) = 22.82; the exponential term
		// 22.82 × e^(−3.87) ≈ 0.48 is below the floor 22.82 × 0.41 ≈ 9.36, so 9.36 is used.
		double denitrificationFunctionOfNo3toCo2Ratio = Math.max(denitrificationMaxRatioK1 * Math.exp(-0.55D * denitrificationNo3toCo2Ratio), denitrificationMaxRatioK1 * 0.41D);
		// Denitrification Function of water multiplier: Potter2012 Eq5
		double denitrificationFunctionOfWater = Math.max(0.1, velmaWfpsPercent * 0.014D + -0.34D);
		// The water term is max(0.1, 49.15 × 0.014 − 0.34) ≈ 0.348, so the N2:N2O ratio is about
		// 0.348 × 9.36 ≈ 3.26.
		double denitrificationFunctionOfN2toN2oRatio = Math.max(0.1D, denitrificationFunctionOfWater * denitrificationFunctionOfNo3toCo2Ratio);
		// Dividing by 1 + ratio splits the total so that N2O plus N2 equals it; in the test N2O ≈
		// 0.0104 / 4.26 ≈ 0.0024.
		double denitrificationFluxOfN2O_ugNperGramSoilperDay = denitrificationFluxN2plusN2O_ugN / (1.0D + denitrificationFunctionOfN2toN2oRatio);

		// Convert units of the N2O Flux
		double denitrificationFluxOfN2O_kgNperHectarePerDay = denitrificationFluxOfN2O_ugNperGramSoilperDay * layerBulkDensity * layerDepthCm * 0.1D;
		// Bulk density × thickness in cm × 0.1 gives kg N per hectare; a further × 0.1 gives g per
		// square metre, since 1 kg/ha equals 0.1 g/m².
		double denitrificationFluxOfN2O_gNPerMeterSquarePerDay = denitrificationFluxOfN2O_kgNperHectarePerDay * 0.1D;

		// Denitrification Flux of N2
		double denitrificationFluxOfN2_ugNperGramSoilperDay = denitrificationFluxN2plusN2O_ugN - denitrificationFluxOfN2O_ugNperGramSoilperDay;

		// Convert Units of N2 Flux
		double denitrificationFluxOfN2_kgNperHectarePerDay = denitrificationFluxOfN2_ugNperGramSoilperDay * layerBulkDensity * layerDepthCm * 0.1D;
		// N2 gets the same two-step conversion as N2O, so both values in the pair share units.
		double denitrificationFluxOfN2_gNPerMeterSquarePerDay = denitrificationFluxOfN2_kgNperHectarePerDay * 0.1D;

		Pair<Double,Double> resultN2andN2O = new Pair<Double,Double>(new Double(denitrificationFluxOfN2_gNPerMeterSquarePerDay), new Double(denitrificationFluxOfN2O_gNPerMeterSquarePerDay));

		// NaN arises, for example, when both CO2 and NO3 are zero: 0/0 makes the ratio NaN, and
		// Math.max and Math.exp pass NaN on into both fluxes.
		if (Double.isNaN(denitrificationFluxOfN2_gNPerMeterSquarePerDay) || Double.isNaN(denitrificationFluxOfN2O_gNPerMeterSquarePerDay)) {
			String nanMsg = String.format("NaN TRAPPED! denitrificationFluxOfN2_gNPerMeterSquarePerDay=%1$s denitrificationFluxOfN2O_gNPerMeterSquarePerDay=%2$s",
					denitrificationFluxOfN2_gNPerMeterSquarePerDay, denitrificationFluxOfN2O_gNPerMeterSquarePerDay);
			// The unchecked exception ends the calling test with an error instead of returning a
			// NaN pair.
			throw new RuntimeException(nanMsg);
		}
		return resultN2andN2O;
	}

	@Test
	public void testGetDenitrificationAmountDelGrossoXls2013()
	{
		Properties soilCorn = new Properties();
		soilCorn.setProperty("bulkDensity", "1.17");
		soilCorn.setProperty("fieldCapacity", "0.207");
		soilCorn.setProperty("ksLateralExponentialDecayFactor", "0.002");
		soilCorn.setProperty("ksVerticalExponentialDecayFactor", "0.0015");
		soilCorn.setProperty("nitrificationK1", "0.2");
		soilCorn.setProperty("nitrificationKmax", "0.1");
		soilCorn.setProperty("nitrificationToN2o", "0.02");
		soilCorn.setProperty("nitrificationWfpsCoeff0", "0.5");
		soilCorn.setProperty("nitrificationWfpsCoeff1", "0.0");
		soilCorn.setProperty("nitrificationWfpsCoeff2", "1.5");
		soilCorn.setProperty("nitrificationWfpsCoeff3", "4.5");
		soilCorn.setProperty("pH", "5.6");
		soilCorn.setProperty("porosityFraction", "0.453");
		soilCorn.setProperty("setDenitrificationSoilCondition", "INTACT");
		soilCorn.setProperty("setSoilLayerWeights", "0.25, 0.25, 0.25, 0.25");
		soilCorn.setProperty("soilColumnDepth", "800.0");
		soilCorn.setProperty("surfaceKs", "500");
		soilCorn.setProperty("uniqueId", "502");
		soilCorn.setProperty("uniqueName", "SoilCorn_502");
		soilCorn.setProperty("wiltPoint", "0.095");
		// Global State Stub Settings: iCell = 2615
		int iCell = 2615;
		// Only layer 0 carries CO2, NO3 and moisture; sz is a fraction, read as 49.15 percent.
		double[] fromCo2SoilRespiration = { 11.5D, 0.0D, 0.0D, 0.0D};
		double[] fromNo3 = { 80.84D, 0.0D, 0.0D, 0.0D};
		float[] sz = { 0.4915F, 0.0f, 0.0f, 0.0f};
		StubGlobalState gS = new StubGlobalState();
		gS.initializeSoilParameters(soilCorn);
		// No temperatures are set, so the stub's temperature fields stay 0; the helper reads only
		// soil and moisture.
		gS.initializeWfpsValues(sz);
		// The iLayer <= 0 bound stops after layer 0; layers 1–3 have zero CO2 and NO3, which would
		// give the NaN exception described above.
		for (int iLayer = 0; iLayer < 4 && iLayer <= 0; iLayer++) {
			System.out.println("Denitrification input for iCell=" + iCell + " iLayer=" + iLayer + " CO2=" + fromCo2SoilRespiration[iLayer] );
			System.out.println("Denitrification input for iCell=" + iCell + " iLayer=" + iLayer + " NO3=" + fromNo3[iLayer] );
			Pair<Double,Double> denitVals = getDenitrificationAmountDelGrossoXls2013(iCell, iLayer, fromCo2SoilRespiration[iLayer], fromNo3[iLayer], gS);
			// Left is N2 and right is N2O, both in g N per square metre per day, unboxed to
			// double.
			double denitN2 = denitVals.getLeft();
			double denitN2O = denitVals.getRight();
			System.out.println("Denitrification result for iCell=" + iCell + " iLayer=" + iLayer + " N2=" + denitN2 );
			System.out.println("Denitrification result for iCell=" + iCell + " iLayer=" + iLayer + " N2O=" + denitN2O );
		}

		// Always passes; the results are only printed.
		assertTrue("Completed Denitrification Test", true);
	}

}
