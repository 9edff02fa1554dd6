package gov.zenleza.velmasimulator;

/**
 * This class controls which surface and soil layer temperature model option is used for the
 * current simulation run. Each model sets the GROUND_SURFACE_TEMPERATURE and
 * GROUND_TEMPERATURE_LAYERS pools and the day's watershed means of both.
 */
public class AirSoilTemperatureManager {

	/**
	 * The startups setSoilTemperatureModel choices.
	 */
	public enum ModelOption {
		/**
		 * VELMA's current model: per cell, after the cell's water balance. The surface follows air
		 * temperature damped by forest height; each layer follows the lagged air temperature damped
		 * around the mean annual air temperature, with a damping depth from the layer moisture.
		 */
		ORIGINAL,

		/**
		 * Derived from SWAT's soil temperature model: bare soil surface temperature from the day's
		 * air temperature range and irradiance, insulated by leaves, surface litter and snow; each
		 * layer lags its previous value toward a depth-weighted mix of surface and mean annual air
		 * temperature, with a damping depth from bulk density and profile water.
		 */
		SWAT_DERIVED,

		/**
		 * For spatially explicit irradiance: as ORIGINAL, but the cell's irradiance relative to the
		 * area's maximum scales the air temperature that drives the surface and the layers, in place
		 * of the forest height damping.
		 */
		HALAMA,

		/**
		 * The original VELMA model (AirSoilTemperature.surfThermo) over all cells at step start;
		 * deprecated, kept for regression and comparison runs.
		 */
		LEGACY
	}

	/**
	 * Code retrieved from the user model selection.
	 */
	protected ModelOption currentModelOption;

	/**
	 * Forest height (m) of a cell holding its cover's initial biomass, and the height over which
	 * forest damps the surface temperature by 1/e, as in AirSoilTemperature.
	 */
	static final double AVERAGE_FOREST_HEIGHT = 33.0;
	static final double FOREST_DAMPING = 100.0;

	/**
	 * SWAT lag coefficient: the weight of the previous day's layer temperature.
	 */
	static final double SWAT_LAG = 0.8;

	public AirSoilTemperatureManager(ModelOption modelOption) {
		this.currentModelOption = modelOption;
		VelmaSimulatorEngine.anonLogger.config("Soil Temperature Option = " + this.currentModelOption);
	}

	/**
	 * LEGACY updates all cells here. The other options zero the day's watershed means, which the
	 * cell updates then sum.
	 */
	public void updateSurfaceAndSoilTemperaturesStart(ISimulatorClock clock, VelmaSimulatorEngine simEngine) {
		GlobalState gS = simEngine.getGlobalState();
		if (this.currentModelOption == ModelOption.LEGACY) {
			AirSoilTemperature.surfThermo(clock, gS);
		} else {
			int iDay = clock.getZeroBasedDayOfYear();
			gS.getDailyData(GlobalState.Daily.GROUND_TEMPERATURE_SURFACE.getKeyText()).setAllLayers(iDay, 0.0F);
			gS.getDailyData(GlobalState.Daily.GROUND_TEMPERATURE_LAYERS.getKeyText()).setAllLayers(iDay, 0.0F);
		}
	}

	/**
	 * Updates one delineated cell's surface and layer temperatures with the selected model and adds
	 * them to the day's sums. LEGACY does nothing here.
	 */
	public void updateSurfaceAndSoilTemperaturesCell(int iCell, ISimulatorClock clock, VelmaSimulatorEngine simEngine) {
		if (this.currentModelOption == ModelOption.LEGACY) {
			return;
		}
		GlobalState gS = simEngine.getGlobalState();
		SpatialData gst = gS.getSpatialDataPool(GlobalState.SpatialPool.GROUND_SURFACE_TEMPERATURE);
		SpatialData gtLayer = gS.getSpatialDataPool(GlobalState.SpatialPool.GROUND_TEMPERATURE_LAYERS);

		if (this.currentModelOption == ModelOption.SWAT_DERIVED) {
			updateSwatDerivedAt(iCell, clock, gS, gst, gtLayer);
		} else {
			double airT = gS.getAirTemperature(iCell, clock);
			double driveFactor;
			if (this.currentModelOption == ModelOption.HALAMA) {
				// Example: a cell receiving 600 of the area's 800 W/m^2 is driven by 0.75 of the air
				// temperature. Without irradiance data the air temperature drives unchanged.
				double maxIrradiance = gS.getMaxAreaIrradiance();
				double irradiance = gS.getSpatialDataPool(GlobalState.SpatialPool.IRRADIANCE).getValueDbl(iCell, 0);
				driveFactor = (maxIrradiance > 0) ? irradiance / maxIrradiance : 1.0;
				gst.setValue(iCell, 0, airT * driveFactor);
			} else {
				driveFactor = 1.0;
				// A cover that starts without biomass has no reference height: its forest does not damp.
				double initialBiomassN = gS.getCoverAt(iCell).getInitialBiomassTotalN(gS.getCoverAgeAt(iCell));
				double forestHeight = (initialBiomassN > 0) ? (AVERAGE_FOREST_HEIGHT * gS.getTotalBiomassNitrogenAt(iCell)) / initialBiomassN : 0.0;
				gst.setValue(iCell, 0, airT * Math.exp(-forestHeight / FOREST_DAMPING));
			}
			updateDampedLayersAt(iCell, clock, gS, gtLayer, driveFactor);
		}

		int iDay = clock.getZeroBasedDayOfYear();
		gS.getDailyData(GlobalState.Daily.GROUND_TEMPERATURE_SURFACE.getKeyText()).addToValue(iDay, 0, gst.getValueDbl(iCell, 0));
		TemporalData layerT = gS.getDailyData(GlobalState.Daily.GROUND_TEMPERATURE_LAYERS.getKeyText());
		for (int iLayer = 0; iLayer < gS.getLayerCount(); iLayer++) {
			layerT.addToValue(iDay, iLayer, gtLayer.getValueDbl(iCell, iLayer));
		}
	}

	/**
	 * Turns the day's sums into means over the delineated cells. LEGACY has already written its
	 * means.
	 */
	public void updateSurfaceAndSoilTemperaturesEnd(ISimulatorClock clock, VelmaSimulatorEngine simEngine) {
		if (this.currentModelOption == ModelOption.LEGACY) {
			return;
		}
		GlobalState gS = simEngine.getGlobalState();
		int iDay = clock.getZeroBasedDayOfYear();
		double sidCount = gS.getSidCount();
		gS.getDailyData(GlobalState.Daily.GROUND_TEMPERATURE_SURFACE.getKeyText()).divideValueBy(iDay, 0, sidCount);
		TemporalData layerT = gS.getDailyData(GlobalState.Daily.GROUND_TEMPERATURE_LAYERS.getKeyText());
		for (int iLayer = 0; iLayer < gS.getLayerCount(); iLayer++) {
			layerT.divideValueBy(iDay, iLayer, sidCount);
		}
	}

	/**
	 * Each layer's temperature swings around gS.avgAT with the air temperature of a day lagged by
	 * its depth, times driveFactor, damped by exp(-depth/dampingDepth). Depth is the layer's mid
	 * point (m); the damping depth sqrt(D*365/pi) uses the mean thermal diffusivity D (m^2/day) of
	 * the layers down to this one. Example: D 0.0341 gives 1.99 m, so a layer centred at 0.1 m lags
	 * 3 days and keeps about 95% of the swing.
	 */
	private static void updateDampedLayersAt(int iCell, ISimulatorClock clock, GlobalState gS, SpatialData gtLayer, double driveFactor) {
		SoilParameters soil = gS.getSoilAt(iCell);
		double sumDiffusivity = 0.0;
		double depthAbove = 0.0;
		for (int iLayer = 0; iLayer < gS.getLayerCount(); iLayer++) {
			sumDiffusivity += getThermalDiffusivity(gS.getSoilMoistureAt(iCell, iLayer), soil.getPorosityFraction(iLayer));
			double dampingDepth = Math.sqrt(((sumDiffusivity / (iLayer + 1)) * 365) / Math.PI);
			double depth = (depthAbove + soil.getLayerThickness(iLayer) / 2) / 1000; // converted to meters
			depthAbove += soil.getLayerThickness(iLayer);
			int phaseLag = (int) Math.round((depth / dampingDepth) * (182.5 / Math.PI)); // convert to daysteps
			double laggedT = gS.getAirTemperature(iCell, clock.getOffsetClock(-phaseLag)) * driveFactor;
			gtLayer.setValue(iCell, iLayer, gS.avgAT + (laggedT - gS.avgAT) * Math.exp(-depth / dampingDepth));
		}
	}

	/**
	 * Soil thermal diffusivity (m^2/day) from the layer's moisture fraction and porosity, as in
	 * AirSoilTemperature.
	 */
	private static double getThermalDiffusivity(double soilMoisture, double porosity) {
		if (soilMoisture <= .18) {
			return .0173 + (.1677 * soilMoisture);
		}
		return .0475 + ((.0023292) / (porosity - .18)) - ((.01294) / (porosity - .18) * soilMoisture);
	}

	/**
	 * The SWAT-derived surface and layer temperatures of one cell. Units follow SWAT: depths in mm,
	 * bulk density in Mg/m^3, cover in kg/ha, snow in mm of water, irradiance in MJ/m^2/day. On the
	 * first step of a run the previous layer temperatures are taken as the mean annual air
	 * temperature.
	 */
	private static void updateSwatDerivedAt(int iCell, ISimulatorClock clock, GlobalState gS, SpatialData gst, SpatialData gtLayer) {
		int nLayers = gS.getLayerCount();
		SoilParameters soil = gS.getSoilAt(iCell);
		CoverSpecies curCover = gS.getCoverAt(iCell);
		boolean isFirstStep = (clock.getStep() == 0);

		// Ground cover: leaves and surface litter (standing stems do not cover the soil). gN/m^2
		// times C:N gives gC/m^2; dry matter is taken as twice the carbon, and 1 g/m^2 is 10 kg/ha.
		double agCarbon = gS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_LEAF_N).getValueDbl(iCell, 0) * curCover.biomassLeafCtoN
				+ gS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_LEAF_N).getValueDbl(iCell, 0) * curCover.detritusLeafCtoN
				+ gS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_AG_STEM_N).getValueDbl(iCell, 0) * curCover.detritusAgStemCtoN;
		double cover = Math.max(0.0, agCarbon * 2.0 * 10.0);
		double snow = Math.max(0.0, gS.getSnowDepth(iCell, clock));
		double coverWeight = Math.max(cover / (cover + Math.exp(7.563 - 1.297E-4 * cover)),
				snow / (snow + Math.exp(6.055 - 0.3002 * snow)));

		// Bare soil surface: the day's mean plus a share of half the daily range that grows with the
		// net radiation. Example: 20 MJ/m^2 at albedo 0.23 gives a share of 0.07.
		double albedo = (snow > 0.5) ? 0.8 : 0.23;
		double radiation = gS.getSpatialDataPool(GlobalState.SpatialPool.IRRADIANCE).getValueDbl(iCell, 0) * 0.0864; // W/m^2 to MJ/m^2/day
		double radiationShare = (radiation * (1.0 - albedo) - 14.0) / 20.0;
		// A weather model without min and max air temperatures (NaN) gives no known range: the bare
		// soil then takes the air temperature.
		double airTRange = gS.getMaxAirTemperature(iCell, clock) - gS.getMinAirTemperature(iCell, clock);
		if (Double.isNaN(airTRange)) airTRange = 0.0;
		double bareT = gS.getAirTemperature(iCell, clock) + radiationShare * airTRange / 2.0;
		double topPreviousT = isFirstStep ? gS.avgAT : gtLayer.getValueDbl(iCell, 0);
		double surfaceT = coverWeight * topPreviousT + (1.0 - coverWeight) * bareT;
		gst.setValue(iCell, 0, surfaceT);

		// Damping depth from the profile's bulk density, scaled down as the profile holds more water.
		double totalDepth = 0.0;
		double bulkDensityDepth = 0.0;
		double profileWater = 0.0;
		for (int iLayer = 0; iLayer < nLayers; iLayer++) {
			totalDepth += soil.getLayerThickness(iLayer);
			bulkDensityDepth += soil.getBulkDensity(iLayer) * soil.getLayerThickness(iLayer);
			profileWater += Math.max(0.0, gS.getSzAt(iCell, iLayer));
		}
		double bulkDensity = bulkDensityDepth / totalDepth;
		double maxDampingDepth = 1000.0 + 2500.0 * bulkDensity / (bulkDensity + 686.0 * Math.exp(-5.63 * bulkDensity));
		double waterScaling = profileWater / ((0.356 - 0.144 * bulkDensity) * totalDepth);
		double ratio = (1.0 - waterScaling) / (1.0 + waterScaling);
		double dampingDepth = maxDampingDepth * Math.exp(Math.log(500.0 / maxDampingDepth) * ratio * ratio);

		double depthAbove = 0.0;
		for (int iLayer = 0; iLayer < nLayers; iLayer++) {
			double depth = depthAbove + soil.getLayerThickness(iLayer) / 2;
			depthAbove += soil.getLayerThickness(iLayer);
			double relativeDepth = depth / dampingDepth;
			double depthFactor = relativeDepth / (relativeDepth + Math.exp(-0.867 - 2.078 * relativeDepth));
			double previousT = isFirstStep ? gS.avgAT : gtLayer.getValueDbl(iCell, iLayer);
			double layerT = SWAT_LAG * previousT + (1.0 - SWAT_LAG) * (depthFactor * (gS.avgAT - surfaceT) + surfaceT);
			gtLayer.setValue(iCell, iLayer, layerT);
		}
	}
}
