package gov.zenleza.velmautils;

import java.lang.management.ManagementFactory;
import java.util.List;

/**
 * Tells how the running Java virtual machine was started.
 */
public class VMInterrogator {

	private VMInterrogator() {
	}

	/**
	 * @return the arguments given to the JVM itself (such as -Xmx4g), not those given to main.
	 */
	public static List<String> runtimeParameters() {
		return ManagementFactory.getRuntimeMXBean().getInputArguments();
	}
}
