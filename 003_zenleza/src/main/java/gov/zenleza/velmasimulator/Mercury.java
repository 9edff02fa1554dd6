package gov.zenleza.velmasimulator;

/**
 * The mercury model the engine runs when the configuration holds the "/mercury/Mercury" group
 * (GroupKey.MERCURY_MODEL, sub-key "Mercury"): the state and processes of
 * MercuryContaminantModel, set up from that group instead of a contaminant group. It stands outside
 * the engine's contaminants list, so the engine clears its day counters itself.
 */
public class Mercury extends MercuryContaminantModel {

	/**
	 * Loads this model's parameters from the "/mercury/Mercury" group; missing ones take their
	 * defaults.
	 * @return true if the initialization succeeded
	 */
	public boolean initialize(ISimulatorConfiguration simConfig) {
		String groupKeyText = ISimulatorConfiguration.GroupKey.MERCURY_MODEL.getKeyText();
		return initialize(simConfig.getProperties(simConfig.getKeyText(groupKeyText, Mercury.class.getSimpleName())));
	}
}
