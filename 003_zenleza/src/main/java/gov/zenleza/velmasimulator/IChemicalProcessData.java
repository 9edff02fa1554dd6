package gov.zenleza.velmasimulator;

/**
 * The amounts an {@link IChemicalProcess} accumulates for one cell over the layers of one step.
 */
public interface IChemicalProcessData {

	/**
	 * Resets every amount, so the instance can collect the values of a new cell.
	 */
	void initialize();
}
