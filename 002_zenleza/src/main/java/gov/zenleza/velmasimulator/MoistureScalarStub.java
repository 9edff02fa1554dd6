/*
 * Prints a CSV table of Psm4dLsr.getMoistureScalar for moisture values from 0 in 0.01 steps up to
 * 1.0.
 */
package gov.zenleza.velmasimulator;

public class MoistureScalarStub {

	public static void main(String[] args) {
		System.out.println("moistureValue,getMoistureScalar");

		for (double moistureValue = 0.0; moistureValue <= 1.0; moistureValue += 0.01) {
			System.out.println(String.format("%1$f,%2$f", moistureValue, Psm4dLsr.getMoistureScalar(moistureValue)));
		}
	}

}
