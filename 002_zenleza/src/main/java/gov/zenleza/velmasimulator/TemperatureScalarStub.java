package gov.zenleza.velmasimulator;

/**
 * Program to print an informative table of temperature value and scalars.
 */
public class TemperatureScalarStub {
    public static void main(String[] args) {
        System.out.println("temperatureValue,getTemperatureScalar");
        
        // This prints 101 rows, from 0.0 to 50.0. Because 0.5 is exact in binary, the running sum
        // reaches 50.0 exactly and includes it.
        for (double temperatureValue = 0; temperatureValue <= 50.0; temperatureValue += 0.5) {
            System.out.println(
                String.format("%1$f,%2$f", temperatureValue, Psm4dLsr.getTemperatureScalar(temperatureValue)));
        }
    }
}
