package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.ISimulatorClock;

import java.awt.image.BufferedImage;

/**
 * A chart display: renders the simulation state at the given clock as one image.
 */
public interface IGraphicsDisplay {

	BufferedImage draw(ISimulatorClock clock);
}
