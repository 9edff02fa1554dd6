package gov.zenleza.velmasimulator;

/**
 * Daily biomass values and overload and overdraw counters. Nothing in this class resets them; they
 * start at Java's default zero.
 */
public class Psm4dSummaryData implements IChemicalProcessSummaryData {

    public double dailyAgBiomass;
    public double dailyBgBiomass;
    public double dailyRootFraction;
    public double dailyFineRootFraction;
    public double dailyFineRootBiomass;

    // These counts reveal when the maximum uptake of NH4 or NO3 was insufficient
    // to satisfy the need for plant growth.
    public long uptakeNh4OverloadCount;
    public long uptakeNo3OverloadCount;
    // If uptakeNh4OverloadCount > 0 or uptakeNo3OverloadCount > 0 then these may
    // hold the maximum overload amount:
    public double uptakeNh4OverloadAmount;
    public double uptakeNo3OverloadAmount;

    // These variables count the number of overdraw errors for nitrification
    // and denitrification.
    public long nitrificationOverdrawnCount;
    public long denitrificationOverdrawnCount;

}
