/*
 * Calling psm4d always throws a RuntimeException without reading the clock, state or logger.
 */
package gov.zenleza.velmasimulator;

import java.util.logging.Logger;

public class Psm4dExperimental {
public static void psm4d(ISimulatorClock clock, GlobalState pS,
        Logger simLogger) {
    throw new RuntimeException("OUTDATED STUBBED CODE");
    }
}
