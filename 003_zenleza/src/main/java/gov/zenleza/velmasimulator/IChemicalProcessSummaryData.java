package gov.zenleza.velmasimulator;

/**
 * The values an {@link IChemicalProcess} collects over all cells of one step, e.g. counters that
 * it reports at the end of the step.
 */
public interface IChemicalProcessSummaryData {
}
