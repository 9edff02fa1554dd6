package gov.zenleza.velmasimulator;

/**
 * Collects results from the engine while a simulation runs: initForSimulation once, at the first
 * step of the run, then updateResults after each simulated day.
 */
public interface IVelmaSimulatorResultsCollector {

	void initForSimulation(VelmaSimulatorEngine simEngine);

	void updateResults(VelmaSimulatorEngine simEngine);
}
