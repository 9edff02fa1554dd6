package gov.zenleza.velmasimulator;

/**
 * Per-step carbon and nitrogen process amounts. Every field is reset to 0.0 by initialize.
 */
public class Psm4dData implements IChemicalProcessData {
    public double nppAmountN;
    public double n2oAmount;
    public double n2Amount;
    public double co2Carbon;
    public double ninAmount;

    // litter and humus daily decomposition amounts (carbon or nitrogen).
    // humus decomposition is split between release of NH4+ and DON
    public double agLitterDecomp;
    public double bgLitterDecomp;
    public double humusDecomp;
    public double humusDecompToDon;
    public double humusDecompToNh4;

    // asymbiotic/free living bacteria fixation of nitrogen
    public double asymbioticFixedNitrogenAmount;

    // symbiotic fixation of nitrogen by plants and humus (roots & litter)
    public double symbioticFixedNitrogenAmount;
    public double symbioticFixedNitrogenAmountPlant;
    public double symbioticFixedNitrogenAmountHumus;

    // mortality and death n retranslocation amounts
    public double mortalityLeafToDetritusLeafN;
    public double mortalityAgStemToDetritusAgStemN;
    public double mortalityBgStemToDetritusBgStemN;
    public double mortalityRootToDetritusRootN;

    // leaf and stem N transfers to humus
    public double detritusLeafToHumusN;
    public double detritusAgStemToHumusN;

    // detritus carbon turnover
    public double detritusLeafToCo2;
    public double detritusLeafToDoc;
    public double detritusAgStemToCo2;
    public double detritusAgStemToDoc;
    public double detritusTotalToCo2;
    public double humusTotalToCo2;
    public double detritusTotalToDoc;

    /**
     * Every field must be reset here. A field added to the class but not zeroed would carry its
     * value over from the previous use.
     */
    @Override
    public void initialize() {
        nppAmountN = 0.0;
        n2oAmount = 0.0;
        n2Amount = 0.0;
        co2Carbon = 0.0;
        ninAmount = 0.0;

        agLitterDecomp = 0.0;
        bgLitterDecomp = 0.0;

        humusDecomp = 0.0;
        humusDecompToDon = 0.0;
        humusDecompToNh4 = 0.0;

        asymbioticFixedNitrogenAmount = 0.0;
        symbioticFixedNitrogenAmount = 0.0;
        symbioticFixedNitrogenAmountPlant = 0.0;
        symbioticFixedNitrogenAmountHumus = 0.0;

        mortalityLeafToDetritusLeafN = 0.0;
        mortalityAgStemToDetritusAgStemN = 0.0;
        mortalityBgStemToDetritusBgStemN = 0.0;
        mortalityRootToDetritusRootN = 0.0;

        detritusLeafToHumusN = 0.0;
        detritusAgStemToHumusN = 0.0;

        detritusLeafToCo2 = 0.0;
        detritusLeafToDoc = 0.0;
        detritusAgStemToCo2 = 0.0;
        detritusAgStemToDoc = 0.0;

        detritusTotalToCo2 = 0.0;
        humusTotalToCo2 = 0.0;
        detritusTotalToDoc = 0.0;
    }
}
