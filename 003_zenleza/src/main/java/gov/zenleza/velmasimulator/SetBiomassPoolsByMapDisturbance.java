package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.FloatArrayLineLoader;
import gov.zenleza.velmautils.IoUtils;

import java.io.File;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.Map;

/**
 * Disturbance that sets biomass nitrogen pools from map files, each map holding one pool's value
 * (gN/m2) per cell. As at initialization, only cells with a cover and a soil are set, and the
 * value of a layered pool (root) is spread over the layers by the cover's root distribution.
 */
public class SetBiomassPoolsByMapDisturbance implements IDisturbance {

	protected Calendar when;
	private Map<GlobalState.SpatialPool, String> poolMapFileNames;

	/**
	 * @param when provides the year, month and day of month of this disturbance regardless of time-of-day.
	 * @param poolMapFileNames the map file name of each biomass pool to set
	 */
	public SetBiomassPoolsByMapDisturbance(Calendar when, Map<GlobalState.SpatialPool, String> poolMapFileNames) {
		if (when == null) {
			throw new IllegalArgumentException("Calendar argument is null.");
		}
		this.when = Calendar.getInstance();
		this.when.set(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
		this.poolMapFileNames = new EnumMap<>(poolMapFileNames);
	}

	public String getDisturbanceNameText() {
		return "Set Biomass Pools By Map Disturbance";
	}

	@Override
	public String getDetailsText() {
		StringBuilder sb = new StringBuilder();
		sb.append(getDisturbanceNameText());
		sb.append(String.format(" at: %1$tY-%1$tm-%1$td", when));
		for (Map.Entry<GlobalState.SpatialPool, String> entry : poolMapFileNames.entrySet()) {
			sb.append(String.format(" %1$s from file \"%2$s\"", entry.getKey(), entry.getValue()));
		}
		return sb.toString();
	}

	@Override
	public void apply(ISimulatorClock clock, GlobalState gS, CellDataWriterManager cdwMgr, SpatialDataWriterManager sdwMgr) {
		for (Map.Entry<GlobalState.SpatialPool, String> entry : poolMapFileNames.entrySet()) {
			try {
				// A name that does not exist as given is retried relative to the input data location.
				File mapFile = new File(entry.getValue());
				if (!mapFile.exists()) {
					mapFile = new File(gS.getInputDataLocationDir(), entry.getValue());
				}
				float[] mapValues = new float[gS.getCellCount()];
				IoUtils.loadSpatialArray(mapFile, new FloatArrayLineLoader(mapValues));

				SpatialData pool = gS.getSpatialDataPool(entry.getKey());
				for (int iCell = 0; iCell < mapValues.length; iCell++) {
					CoverSpecies cover = gS.getCoverAt(iCell);
					SoilParameters soil = gS.getSoilAt(iCell);
					if (cover == null || soil == null) {
						continue;
					}
					if (pool.isLayered()) {
						for (int iLayer = 0; iLayer < pool.getLayerCount(); iLayer++) {
							pool.setValue(iCell, iLayer, mapValues[iCell] * cover.getRootValue(iLayer, soil));
						}
					} else {
						pool.setValue(iCell, 0, mapValues[iCell]);
					}
				}
			} catch (Exception e) {
				VelmaSimulatorEngine.anonLogger.warning(new StringBuilder().append("FAIL! ").append(getDisturbanceNameText())
						.append(" for ").append(entry.getKey()).append(" exception=").append(e.toString()).toString());
			}
		}
	}

	@Override
	public boolean isSameDate(Calendar other) {
		return (other != null) && SimulatorClock.isSameDay(when, other);
	}

	@Override
	public Calendar getWhen() {
		return this.when;
	}
}
