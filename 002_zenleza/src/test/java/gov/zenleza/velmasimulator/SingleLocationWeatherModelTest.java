/*
 * Tests for SingleLocationWeatherModel cover two paths. The first configures the model from a
 * Properties object and reads back its identity and location getters. The second uses
 * initializeForRun to load daily weather driver rows from CSV text in an InputStream, then reads
 * precipitation and air temperature for each step while a SimulatorClock moves forward one day per
 * step. WeatherCalibrationSource keeps its expected values in fields and mirrors them into the
 * Properties it hands to initialize. WeatherDriverDataSource builds headerless CSV text from float
 * arrays and gives back the same values for comparison. verifyInitializeForRun runs the shared
 * load-then-check loop for the minimum and maximum air temperature cases.
 */
package gov.zenleza.velmasimulator;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;

import gov.zenleza.velmautils.UtfBom;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SingleLocationWeatherModelTest {
	
	/**
	 * Both fields are rebuilt by setUp before each test, so no test sees another test's model or
	 * calibration.
	 */
	protected SingleLocationWeatherModel	basicConfigWeather;
	protected WeatherCalibrationSource		basicCalibration;

	  @BeforeClass
	  public static void setUpBeforeClass() throws Exception {
	  }

	  @AfterClass
	  public static void tearDownAfterClass() throws Exception {
	  }

	  @Before
	  public void setUp() throws Exception {
		  // forceAllValid must run before getProperties is passed on; a fresh
		  // WeatherCalibrationSource holds only empty names, id -1 and zero values.
		  basicConfigWeather = new SingleLocationWeatherModel();
		  basicCalibration = new WeatherCalibrationSource();
		  basicCalibration.forceAllValid();
		  basicConfigWeather.initialize(basicCalibration.getProperties());
	  }

	  @After
	  public void tearDown() throws Exception {
		  // Only the model reference is cleared; basicCalibration is replaced by the next setUp
		  // call anyway.
		  basicConfigWeather = null;
	  }

	  /**
	   * Test name getter.
	   */
	  @Test
	  public void testGetUniqueName() {
		  // After forceAllValid the expected name is "SingleLocationWeatherModel", the value bound
		  // under the "uniqueName" key.
		  assertThat("basicConfig UniqueName", 
				  basicConfigWeather.getUniqueName(), 
				  equalTo(basicCalibration.expectUniqueName()));
	  }

	  /**
	   * Test ID getter.
	   */
	  @Test
	  public void testGetUniqueId() {
		  // The id was stored as the property string "1", so this passes only if initialize parses
		  // it back to the int 1.
		  assertThat("basicConfig UniqueId",
				  basicConfigWeather.getUniqueId(),
				  equalTo(basicCalibration.expectUniqueId()));
	  }
	  
	  /**
	   * Validate initializeForRun with legacy data.
	   */
	  @Test
	  public void testInitializeForRunLegacy() {
		  // Ten steps starting at offset 0 match the ten entries in each array, so step i is
		  // checked against array entry i.
		  int			expectOstep = 10;
		  int			expectStartDayOffset = 0;
		  int			expectYear = 1970;
		  float[]		precip = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		  float[]		airT = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
		  // The source turns these arrays into headerless CSV rows, one per entry, each ending
		  // with an extra comma.
		  WeatherDriverDataSource weatherData = new WeatherDriverDataSource(
				  expectYear, 
				  expectOstep, 
				  expectStartDayOffset,
				  precip, 
				  airT);
		  InputStream ins = weatherData.getInputStream();
		  boolean	expectThrow = false;
		  boolean	actualThrow = false;
		  // This is a new model, not basicConfigWeather, so only initializeForRun supplies its
		  // data and no property configuration is involved.
		  SingleLocationWeatherModel weather = new SingleLocationWeatherModel();
		  // catch (Exception) does not catch the AssertionError thrown by a failing assertThat, so
		  // a value mismatch fails the test directly; only load or read exceptions set
		  // actualThrow.
		  try {
			  weather.initializeForRun(expectOstep, expectStartDayOffset, ins);
			  ISimulatorClock clock = new SimulatorClock(expectYear, expectYear);
			  for (int i = 0; i < expectOstep; ++i) {
				  float expectPrecip = weatherData.getExpectedPrecipitation(i);
				  // The step index and the clock are passed together; the clock is advanced at the
				  // bottom of the loop so that step i is paired with day i of the run.
				  float actualPrecip = weather.getPrecipitation(i, clock);
				  String msg = clock.getDateString()
						  + " Precipitation expect=" + expectPrecip + " actualRain=" + actualPrecip;
				  assertThat(msg,
						  									   actualPrecip, equalTo(expectPrecip));
				  float expectAirT = weatherData.getExpectedAirT(i);
				  float actualAirT = weather.getAirTemperature(i, clock);
				  msg = clock.getDateString() + " AirT expect=" + expectAirT + " actualAirT=" + actualAirT;
				  assertThat(msg, actualAirT, equalTo(expectAirT));
				  // Without this increment every step would be read with the first day's date.
				  clock.incrementDay();
			  }
		  } catch( Exception e) {
			  actualThrow = true;
		  } finally {
			  // The stream is closed in finally so it is released even when loading throws; a
			  // close failure is counted as a throw and fails the check below.
			  try {
				ins.close();
			} catch (IOException e) {
				  actualThrow = true;
			}
		  }
		  assertThat("Exception check: expect=" + expectThrow, 
				  actualThrow, equalTo(expectThrow));
	  }

	  /**
	   * Test X-Location getter.
	   */
	  @Test
	  public void testGetXLocation() {
		  assertThat("Basic Config X-Location",
				  basicConfigWeather.getXlocation(),
				  equalTo(basicCalibration.expectXLocation()));
	  }

	  /**
	   * Test Y-Location getter.
	   */
	  @Test
	  public void testGetYLocation() {
		  assertThat("Basic Config Y-Location",
				  basicConfigWeather.getYlocation(),
				  equalTo(basicCalibration.expectYLocation()));
	  }

	  /**
	   * Test initialize().
	   */
	  @Test
	  public void testInitializeProperties() {
		  // A separate model and source are used so the check does not depend on what setUp
		  // already initialized.
		  WeatherCalibrationSource	configSource = new WeatherCalibrationSource();
		  SingleLocationWeatherModel weather = new SingleLocationWeatherModel();
		  configSource.forceAllValid();
		  // initialize reports success by its return value rather than by throwing, so the boolean
		  // is what gets asserted.
		  boolean initOK = weather.initialize(configSource.getProperties());
		  assertThat("Initialize call success",
				  initOK, equalTo(true));
	  }

	  /**
	   * Test weather data load from CSV file InputStream.
	   */
	  @Test
	  public void testInitializeWeatherDriversFromFileInputStream() {
		  // One data row for 1998, day 258, is enough, because each scenario runs a single step
		  // with initializeForRun(1, 0, ...).
		  int		expectYear = 1998;
		  int		expectJday = 258;
		  float		expectPrecip = 11.3f;
		  float		expectAirT = 14.9f;
		  String	headRowText = "YEAR,JDAY,Precipitation (mm),Air Temperature (degC)";
		  // The format puts spaces around fields, giving "1998, 258,11.3 , 14.9", so the reader
		  // must tolerate whitespace around numbers.
		  String	dataRowText = String.format( "%1$s, %2$s,%3$s , %4$s",
				  expectYear,
				  expectJday,
				  expectPrecip,
				  expectAirT);
		  InputStream insCsv = null;
		  // Each scenario below resets expectThrow and actualThrow, opens its own stream and
		  // closes it in finally, so one scenario's result cannot leak into the next.
		  String	msg = "No Header + Good Data";
		  System.out.println(msg);
		  boolean expectThrow = false;
		  boolean actualThrow = false;
		  try {
			  // A headerless single row must load, and step 0 must return 11.3 and 14.9 exactly as
			  // formatted.
			  insCsv =  new ByteArrayInputStream(dataRowText.toString().getBytes());
			  SingleLocationWeatherModel weather = new SingleLocationWeatherModel();
			  // The arguments follow the order used elsewhere in this file: step count, start day
			  // offset, then the stream.
			  weather.initializeForRun(1, 0, insCsv);
			  ISimulatorClock clock = new SimulatorClock(expectYear, expectYear);
			  assertThat(msg + ": precip check",
					  weather.getPrecipitation(0, clock),
					  equalTo(expectPrecip));
			  assertThat(msg + ": airT check",
					  weather.getAirTemperature(0, clock),
					  equalTo(expectAirT));
		  } catch (Exception e) {
			  actualThrow = true;
		  } finally {
			  try {
				  if (insCsv != null) {
					  insCsv.close();
				  }
			  } catch (IOException e) {
				  // A close failure fails the test at once instead of being counted as an expected
				  // throw.
				  fail("Failed to close insCsv.");
			  }
		  }
		  assertThat(msg, actualThrow, equalTo(expectThrow));

		  msg = "With Header + Good Data";
		  System.out.println(msg);
		  expectThrow = false;
		  actualThrow = false;
		  try {
			  // The same data row after a header line must give the same values, so the header row
			  // has to be recognised and skipped.
			  insCsv =  new ByteArrayInputStream((headRowText + "\n" + dataRowText).toString().getBytes());
			  SingleLocationWeatherModel weather = new SingleLocationWeatherModel();
			  weather.initializeForRun(1, 0, insCsv);
			  ISimulatorClock clock = new SimulatorClock(expectYear, expectYear);
			  assertThat(msg + ": precip check",
					  weather.getPrecipitation(0, clock),
					  equalTo(expectPrecip));
			  assertThat(msg + ": airT check",
					  weather.getAirTemperature(0, clock),
					  equalTo(expectAirT));
		  } catch (Exception e) {
			  actualThrow = true;
		  } finally {
			  try {
				  if (insCsv != null) {
					  insCsv.close();
				  }
			  } catch (IOException e) {
				  fail("Failed to close insCsv.");
			  }
		  }
		  assertThat(msg, actualThrow, equalTo(expectThrow));

		  msg = "No Header + Bad AirT value";
		  System.out.println(msg);
		  String	badRowText;
		  // The air temperature field "1.j" is not a number, so loading is expected to throw
		  // rather than store a default.
		  badRowText = String.format( "%1$s, %2$s,%3$s , %4$s",
				  expectYear,
				  expectJday,
				  expectPrecip,
				  "1.j");
		  // Only initializeForRun is called in the failing scenarios; the throw is expected during
		  // loading, before any value is read.
		  expectThrow = true;
		  actualThrow = false;
		  try {
			  insCsv =  new ByteArrayInputStream(badRowText.toString().getBytes());
			  SingleLocationWeatherModel weather = new SingleLocationWeatherModel();
			  weather.initializeForRun(1, 0, insCsv);
		  } catch (Exception e) {
			  actualThrow = true;
		  } finally {
			  try {
				  if (insCsv != null) {
					  insCsv.close();
				  }
			  } catch (IOException e) {
				  fail("Failed to close insCsv.");
			  }
		  }
		  assertThat(msg, actualThrow, equalTo(expectThrow));

		  msg = "With Header + Missing Precip value";
		  System.out.println(msg);
		  // An empty precipitation field must make loading fail, unlike the empty min or max
		  // temperature fields in later tests, which load as NaN.
		  badRowText = String.format( "%1$s, %2$s,%3$s , %4$s",
				  expectYear,
				  expectJday,
				  "",
				  expectAirT);
		  expectThrow = true;
		  actualThrow = false;
		  try {
			  insCsv =  new ByteArrayInputStream((headRowText + "\n" + badRowText).toString().getBytes());
			  SingleLocationWeatherModel weather = new SingleLocationWeatherModel();
			  weather.initializeForRun(1, 0, insCsv);
		  } catch (Exception e) {
			  actualThrow = true;
		  } finally {
			  try {
				  if (insCsv != null) {
					  insCsv.close();
				  }
			  } catch (IOException e) {
				  fail("Failed to close insCsv.");
			  }
		  }
		  assertThat(msg, actualThrow, equalTo(expectThrow));

		  msg = "With Trick Header + Good Data";
		  System.out.println(msg);
		  // A header line starting with "1st " must be rejected, while the plain header in the
		  // second scenario is accepted.
		  String		trickRowText = "1st " + headRowText;
		  expectThrow = true;
		  actualThrow = false;
		  try {
			  insCsv =  new ByteArrayInputStream((trickRowText + "\n" + dataRowText).toString().getBytes());
			  SingleLocationWeatherModel weather = new SingleLocationWeatherModel();
			  weather.initializeForRun(1, 0, insCsv);
		  } catch (Exception e) {
			  actualThrow = true;
		  } finally {
			  try {
				  if (insCsv != null) {
					  insCsv.close();
				  }
			  } catch (IOException e) {
				  fail("Failed to close insCsv.");
			  }
		  }
		  assertThat(msg, actualThrow, equalTo(expectThrow));
		  
		  msg = "With UTF8 BOM Header + Good Data";
		  System.out.println(msg);
		  // The header is prefixed with the text of UtfBom.UTF8.signature(), and loading must
		  // still succeed with the marker in front of the header.
		  String		utf8BomRowText = UtfBom.UTF8.signature()
				  + headRowText;
		  expectThrow = false;
		  actualThrow = false;
		  try {
			  // getBytes() uses the platform default charset, so the bytes the model sees for the
			  // prefix depend on that charset.
			  insCsv =  new ByteArrayInputStream((utf8BomRowText + "\n" + dataRowText).toString().getBytes());
			  SingleLocationWeatherModel weather = new SingleLocationWeatherModel();
			  weather.initializeForRun(1, 0, insCsv);
		  } catch (Exception e) {
			  actualThrow = true;
		  } finally {
			  try {
				  if (insCsv != null) {
					  insCsv.close();
				  }
			  } catch (IOException e) {
				  fail("Failed to close insCsv.");
			  }
		  }
		  assertThat(msg, actualThrow, equalTo(expectThrow));
	  }

	  /**
	   * Validate initializeForRun with min and max air temperature data.
	   */
	  @Test
	  public void testInitializeForRunWithMinMax() {
		  int			expectYear = 1970;
		  int			expectStartDayOffset = 0;
		  int			expectOstep = 10;
		  // Six columns with a header; each row i (day i+1) holds precip i, airT 20+i, min 10+i
		  // and max 30+i, matching the arrays below.
		  String		fileText = "Year,Jday,Precip,AirT,MinAirT,MaxAirT\n"
				  					+ "1970,1,0,20,10,30\n"
					  				+ "1970,2,1,21,11,31\n"
	  				+ "1970,3,2,22,12,32\n"
  					+ "1970,4,3,23,13,33\n"
					+ "1970,5,4,24,14,34\n"
					+ "1970,6,5,25,15,35\n"
					+ "1970,7,6,26,16,36\n"
					+ "1970,8,7,27,17,37\n"
					+ "1970,9,8,28,18,38\n"
					+ "1970,10,9,29,19,39";
		  float[]		precip = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		  float[]		airT = { 20, 21, 22, 23, 24, 25, 26, 27, 28, 29 };
		  float[]		minAirT = { 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 };
		  float[]		maxAirT = { 30, 31, 32, 33, 34, 35, 36, 37, 38, 39 };
		  boolean		expectThrow = false;
		  // The helper returns the loaded model only when no exception occurred, so the has-data
		  // checks below run on a non-null model.
		  IWeatherModel weather = verifyInitializeForRun(
				  fileText, 
				  expectYear, expectStartDayOffset, expectOstep,
				  expectThrow,
				  precip, airT, minAirT, maxAirT);
		  assertThat("hasMinAirT ???", 
				  weather.hasMinAirTemperatureData(), 
				  equalTo(true));
		  assertThat("hasMaxAirT ???", 
				  weather.hasMaxAirTemperatureData(), 
				  equalTo(true));
	  }

	  /**
	   * Validate initializeForRun with min but no max air temperature column.
	   */
	  @Test
	  public void testInitializeForRunNoMax() {
		  int			expectYear = 1970;
		  int			expectStartDayOffset = 0;
		  int			expectOstep = 10;
		  // The header has no MaxAirT column, so max must read as NaN for every step and
		  // hasMaxAirTemperatureData must be false.
		  String		fileText = "Year,Jday,Precip,AirT,MinAirT\n"
				  				+ "1970,1,0,20,10\n"
					  			+ "1970,2,1,21,11\n"
	  							+ "1970,3,2,22,12\n"
  								+ "1970,4,3,23,13\n"
								+ "1970,5,4,24,14\n"
								+ "1970,6,5,25,15\n"
								+ "1970,7,6,26,16\n"
								+ "1970,8,7,27,17\n"
								+ "1970,9,8,28,18\n"
								+ "1970,10,9,29,19";
		  float[]		precip = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		  float[]		airT = { 20, 21, 22, 23, 24, 25, 26, 27, 28, 29 };
		  float[]		minAirT = { 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 };
		  // Float.equals treats NaN as equal to NaN, and Hamcrest equalTo compares the boxed
		  // values with equals, so these NaN expectations can pass even though NaN == NaN is
		  // false.
		  float[]		maxAirT = { Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN,
			  						Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN };
		  boolean		expectThrow = false;
		  IWeatherModel weather = verifyInitializeForRun(
				  fileText, 
				  expectYear, expectStartDayOffset, expectOstep,
				  expectThrow,
				  precip, airT, minAirT, maxAirT);
		  assertThat("hasMinAirT ???", 
				  weather.hasMinAirTemperatureData(), 
				  equalTo(true));
		  assertThat("hasMaxAirT ???", 
				  weather.hasMaxAirTemperatureData(), 
				  equalTo(false));
	  }

	  /**
	   * Validate initializeForRun with empty min air temperature values.
	   */
	  @Test
	  public void testInitializeForRunNoMin() {
		  int			expectYear = 1970;
		  int			expectStartDayOffset = 0;
		  int			expectOstep = 10;
		  // The MinAirT column exists in the header, but every value in it is empty; that must
		  // count as no minimum data at all.
		  String		fileText = "Year,Jday,Precip,AirT,MinAirT,MaxAirT\n"
				  				+ "1970,1,0,20,,30\n"
					  			+ "1970,2,1,21,,31\n"
	  							+ "1970,3,2,22,,32\n"
 								+ "1970,4,3,23,,33\n"
								+ "1970,5,4,24,,34\n"
								+ "1970,6,5,25,,35\n"
								+ "1970,7,6,26,,36\n"
								+ "1970,8,7,27,,37\n"
								+ "1970,9,8,28,,38\n"
								+ "1970,10,9,29,,39";
		  float[]		precip = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		  float[]		airT = { 20, 21, 22, 23, 24, 25, 26, 27, 28, 29 };
		  float[]		minAirT = { Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN,
									Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN };
		  float[]		maxAirT = { 30, 31, 32, 33, 34, 35, 36, 37, 38, 39 };
		  boolean		expectThrow = false;
		  IWeatherModel weather = verifyInitializeForRun(
				  fileText, 
				  expectYear, expectStartDayOffset, expectOstep,
				  expectThrow,
				  precip, airT, minAirT, maxAirT);
		  assertThat("hasMinAirT ???", 
				  weather.hasMinAirTemperatureData(), 
				  equalTo(false));
		  assertThat("hasMaxAirT ???", 
				  weather.hasMaxAirTemperatureData(), 
				  equalTo(true));
	  }

	  /**
	   * Validate initializeForRun with headerless data lacking min and max air temperature.
	   */
	  @Test
	  public void testInitializeForRunNoMinMax() {
		  int			expectYear = 1970;
		  int			expectStartDayOffset = 0;
		  int			expectOstep = 10;
		  // Headerless four-column rows, which is the same layout as the legacy data but without
		  // the extra trailing comma.
		  String		fileText = 
				  				  "1970,1,0,20\n"
					  			+ "1970,2,1,21\n"
	  							+ "1970,3,2,22\n"
 								+ "1970,4,3,23\n"
								+ "1970,5,4,24\n"
								+ "1970,6,5,25\n"
								+ "1970,7,6,26\n"
								+ "1970,8,7,27\n"
								+ "1970,9,8,28\n"
								+ "1970,10,9,29";
		  float[]		precip = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		  float[]		airT = { 20, 21, 22, 23, 24, 25, 26, 27, 28, 29 };
		  float[]		minAirT = { Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN,
									Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN };
		  float[]		maxAirT = { Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN,
									Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN };
		  boolean		expectThrow = false;
		  IWeatherModel weather = verifyInitializeForRun(
				  fileText, 
				  expectYear, expectStartDayOffset, expectOstep,
				  expectThrow,
				  precip, airT, minAirT, maxAirT);
		  assertThat("hasMinAirT ???", 
				  weather.hasMinAirTemperatureData(), 
				  equalTo(false));
		  assertThat("hasMaxAirT ???", 
				  weather.hasMaxAirTemperatureData(), 
				  equalTo(false));
	  }

	  /**
	   * Validate initializeForRun with some min air temperature values missing.
	   */
	  @Test
	  public void testInitializeForRunWithSomeMin() {
		  int			expectYear = 1970;
		  int			expectStartDayOffset = 0;
		  int			expectOstep = 10;
		  // Only days 4 and 7 lack a minimum, yet the expectations below are NaN for all ten steps
		  // and hasMin false: one missing value drops the whole minimum series.
		  String		fileText = "Year,Jday,Precip,AirT,MinAirT,MaxAirT\n"
			  					+ "1970,1,0,20,10,30\n"
				  				+ "1970,2,1,21,11,31\n"
	  							+ "1970,3,2,22,12,32\n"
 								+ "1970,4,3,23,,33\n"
								+ "1970,5,4,24,14,34\n"
								+ "1970,6,5,25,15,35\n"
								+ "1970,7,6,26,,36\n"
								+ "1970,8,7,27,17,37\n"
								+ "1970,9,8,28,18,38\n"
								+ "1970,10,9,29,19,39";
		  float[]		precip = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		  float[]		airT = { 20, 21, 22, 23, 24, 25, 26, 27, 28, 29 };
		  // All NaN, including days whose row has a minimum, such as 10 on day 1.
		  float[]		minAirT = { Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN,
				  						Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN };
		  float[]		maxAirT = { 30, 31, 32, 33, 34, 35, 36, 37, 38, 39 };
		  boolean		expectThrow = false;
		  IWeatherModel weather = verifyInitializeForRun(
				  fileText, 
				  expectYear, expectStartDayOffset, expectOstep,
				  expectThrow,
				  precip, airT, minAirT, maxAirT);
		  assertThat("hasMinAirT ???", 
				  weather.hasMinAirTemperatureData(), 
				  equalTo(false));
		  assertThat("hasMaxAirT ???", 
				  weather.hasMaxAirTemperatureData(), 
				  equalTo(true));
	  }

	  /**
	   * Validate initializeForRun with some max air temperature values missing.
	   */
	  @Test
	  public void testInitializeForRunWithSomeMax() {
		  int			expectYear = 1970;
		  int			expectStartDayOffset = 0;
		  int			expectOstep = 10;
		  // Only the last row, "1970,10,9,29,19,", has an empty max after its final comma, yet the
		  // whole max series is expected to be absent.
		  String		fileText = "Year,Jday,Precip,AirT,MinAirT,MaxAirT\n"
			  					+ "1970,1,0,20,10,30\n"
				  				+ "1970,2,1,21,11,31\n"
	  							+ "1970,3,2,22,12,32\n"
 								+ "1970,4,3,23,13,33\n"
								+ "1970,5,4,24,14,34\n"
								+ "1970,6,5,25,15,35\n"
								+ "1970,7,6,26,16,36\n"
								+ "1970,8,7,27,17,37\n"
								+ "1970,9,8,28,18,38\n"
								+ "1970,10,9,29,19,";
		  float[]		precip = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		  float[]		airT = { 20, 21, 22, 23, 24, 25, 26, 27, 28, 29 };
		  float[]		minAirT = { 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 };
		  float[]		maxAirT = { Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN,
				  						Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN };
		  boolean		expectThrow = false;
		  IWeatherModel weather = verifyInitializeForRun(
				  fileText, 
				  expectYear, expectStartDayOffset, expectOstep,
				  expectThrow,
				  precip, airT, minAirT, maxAirT);
		  assertThat("hasMinAirT ???", 
				  weather.hasMinAirTemperatureData(), 
				  equalTo(true));
		  assertThat("hasMaxAirT ???", 
				  weather.hasMaxAirTemperatureData(), 
				  equalTo(false));
	  }

	  /**
	   * Loads csvFileText into a new model and, for each of expectOstep steps, compares the four
	   * daily values with the arrays at the same index. Each array must therefore hold at least
	   * expectOstep entries. Returns the model, or null if loading or reading threw. All callers
	   * in this file pass expectThrow false, so a null return would fail the exception assertion
	   * before it could be used.
	   */
	  private IWeatherModel verifyInitializeForRun(
			  String		csvFileText,
			  int			expectYear,
			  int			expectStartDayOffset,
			  int			expectOstep,
			  boolean		expectThrow, 
			  float[]		expectPrecip,
			  float[]		expectAirT,
			  float[]		expectMinAirT,
			  float[]		expectMaxAirT) {
		  IWeatherModel iweather = null;
		  // Positional format: date text, quantity name, expected value, actual value.
		  String msgFmt = "%1$s %2$s: expect=%3$s actual=%4$s";
		  boolean actualThrow = false;
		  // try-with-resources closes the stream on every exit, including when an assertion error
		  // passes through.
		  try ( InputStream ins = new ByteArrayInputStream(csvFileText.getBytes())) {
			  SingleLocationWeatherModel weather = new SingleLocationWeatherModel();
			  weather.initializeForRun(expectOstep, expectStartDayOffset, ins);
			  // The model is kept only after initializeForRun returns; if reading later throws,
			  // the catch below resets it to null.
			  iweather = weather;
			  // A new clock for each call means every run starts from the same first day.
			  ISimulatorClock clock = new SimulatorClock(expectYear, expectYear);
			  for (int i = 0; i < expectOstep; ++i) {
				  String clockText = clock.getDateString();
				  float actualPrecip = weather.getPrecipitation(i, clock);
				  assertThat(String.format(msgFmt, clockText, "Precip", expectPrecip[i], actualPrecip),
						  actualPrecip,  equalTo(expectPrecip[i]));
				  float actualAirT = weather.getAirTemperature(i, clock);
				  assertThat(String.format(msgFmt, clockText, "airT", expectAirT[i], actualAirT),
						  actualAirT,  equalTo(expectAirT[i]));
				  // These calls are made even when the file has no such column, so they must
				  // return NaN rather than throw.
				  float actualMinAirT = weather.getMinAirTemperature(i, clock);
				  assertThat(String.format(msgFmt, clockText, "minAirT", expectMinAirT[i], actualMinAirT),
						  actualMinAirT,  equalTo(expectMinAirT[i]));
				  float actualMaxAirT = weather.getMaxAirTemperature(i, clock);
				  assertThat(String.format(msgFmt, clockText, "maxAirT", expectMaxAirT[i], actualMaxAirT),
						  actualMaxAirT,  equalTo(expectMaxAirT[i]));
				  clock.incrementDay();
			  }
		  } catch( Exception e) {
			  // As in the legacy test, only Exception is caught here; assertion failures inside
			  // the loop still propagate to the test.
			  actualThrow = true;
			  iweather = null;
			  e.printStackTrace();
		  }
		  assertThat("Exception check: expect=" + expectThrow, 
				  actualThrow, equalTo(expectThrow));
		  return iweather;
	  }

	/**
	 * Container for a complete set of weather data parameters that can
	 * be used for testing.
	 *
	 */
	@SuppressWarnings("deprecation")
	protected class WeatherCalibrationSource {
		
		/**
		 * Each field has a Properties key of the same name, and bindDataToProperties copies the
		 * fields into weatherProps as strings.
		 */
		protected Properties		weatherProps;
		protected String			modelClass = "";
		protected String			uniqueName = "";
		protected int				uniqueId = -1;
		protected int				xLocation;
		protected int				yLocation;
		protected String			weatherDriverDataFileName;
		protected float				snowFormationTemperature;
		protected float				snowMeltTemperature;
		protected float				snowMeltRate;
		protected float				rainOnSnowEffect;
		
		/**
		 * Defaults are an empty model class, name and file name, id -1, and zero for locations and
		 * snow values. They are bound at once, so getProperties never returns an empty Properties
		 * object.
		 */
		public WeatherCalibrationSource() {
			weatherProps = new Properties();
			modelClass = "";
			uniqueName = "";
			uniqueId = -1;
			xLocation = 0;
			yLocation = 0;
			weatherDriverDataFileName = "";
			snowFormationTemperature = 0.0f;
			snowMeltTemperature = 0.0f;
			snowMeltRate = 0.0f;
			rainOnSnowEffect = 0.0f;
			bindDataToProperties();
		}
		
		/**
		 * Sets a complete configuration and rebinds it. setUp and testInitializeProperties call
		 * this before initialize.
		 */
		public void forceAllValid() {
			modelClass = "gov.zenleza.velmasimulator.SingleLocationWeatherModel";
			uniqueName = "SingleLocationWeatherModel";
			uniqueId = 1;
			xLocation = 0;
			yLocation = 0;
			weatherDriverDataFileName = "weatherDriverDataFileName";
			// Bound with String.valueOf, these values become "-1.0", "2.0", "5.0" and "0.5" in the
			// Properties.
			snowFormationTemperature = -1.0f;
			snowMeltTemperature = 2.0f;
			snowMeltRate = 5.0f;
			rainOnSnowEffect = 0.5f;
			bindDataToProperties();
		}
		
		/**
		 * Use carefully.  This is boxed object for the underlying
		 * actual data held by an instance of this class.
		 * @return Reference to the property object within this class.
		 */
		public Properties getProperties() {
			// Each call returns the same Properties instance, so a later setter call rewrites the
			// entries of the object that was handed out earlier.
			return weatherProps;
		}
		
		// -----------------------------------------------------------------------
		// Properties getters
		// -----------------------------------------------------------------------
		
		public String expectModelClass() {
			return modelClass;
		}

		public String expectUniqueName() {
			return uniqueName;
		}

		public int expectUniqueId() {
			return uniqueId;
		}

		public int expectXLocation() {
			return xLocation;
		}

		public int expectYLocation() {
			return yLocation;
		}

		public String expectWeatherDriverDataFileName() {
			return weatherDriverDataFileName;
		}

		public float expectSnowFormationTemperature() {
			return snowFormationTemperature;
		}

		public float expectSnowMeltTemperature() {
			return snowMeltTemperature;
		}

		public float expectSnowMeltRate() {
			return snowMeltRate;
		}

		public float expectRainOnSnowEffect() {
			return rainOnSnowEffect;
		}

		// -----------------------------------------------------------------------
		// Properties setters
		// -----------------------------------------------------------------------
		
		public void setExpectedModelClass(String modelClass) {
			// Each setter rebinds all keys, so the expect getters and the Properties object stay
			// in step after any single change.
			this.modelClass = modelClass;
			bindDataToProperties();
		}

		public void setExpectedUniqueName(String uniqueName) {
			this.uniqueName = uniqueName;
			bindDataToProperties();
		}

		public void setExpectedUniqueId(int uniqueId) {
			this.uniqueId = uniqueId;
			bindDataToProperties();
		}

		public void setExpectedXLocation(int xLocation) {
			this.xLocation = xLocation;
			bindDataToProperties();
		}

		public void setExpectedYLocation(int yLocation) {
			this.yLocation = yLocation;
			bindDataToProperties();
		}

		public void setExpectedWeatherDriverDataFileName(String weatherDriverDataFileName) {
			this.weatherDriverDataFileName = weatherDriverDataFileName;
			bindDataToProperties();
		}

		public void setExpectedSnowFormationTemperature(float snowFormationTemperature) {
			this.snowFormationTemperature = snowFormationTemperature;
			bindDataToProperties();
		}

		public void setExpectedSnowMeltTemperature(float snowMeltTemperature) {
			this.snowMeltTemperature = snowMeltTemperature;
			bindDataToProperties();
		}

		public void setExpectedSnowMeltRate(float snowMeltRate) {
			this.snowMeltRate = snowMeltRate;
			bindDataToProperties();
		}

		public void setExpectedRainOnSnowEffect(float rainOnSnowEffect) {
			this.rainOnSnowEffect = rainOnSnowEffect;
			bindDataToProperties();
		}

		//-----------------------------------------------------------------------
		// Local helpers
		//-----------------------------------------------------------------------
		
		protected void bindDataToProperties() {
			// setProperty replaces the value under an existing key, so rebinding after each change
			// leaves one entry per field and never duplicates.
			weatherProps.setProperty("modelClass", modelClass);
			weatherProps.setProperty("uniqueName", uniqueName);
			// Numbers are stored as decimal strings; an id of 1 becomes "1" and a default x
			// location of 0 becomes "0".
			weatherProps.setProperty("uniqueId", String.valueOf(uniqueId));
			weatherProps.setProperty("xLocation", String.valueOf(xLocation));
			weatherProps.setProperty("yLocation", String.valueOf(yLocation));
			weatherProps.setProperty("weatherDriverDataFileName", weatherDriverDataFileName);
			weatherProps.setProperty("snowFormationTemperature", String.valueOf(snowFormationTemperature));
			weatherProps.setProperty("snowMeltTemperature", String.valueOf(snowMeltTemperature));
			weatherProps.setProperty("snowMeltRate", String.valueOf(snowMeltRate));
			weatherProps.setProperty("rainOnSnowEffect", String.valueOf(rainOnSnowEffect));
		}
	}

	/**
	 * Keeps expected daily precipitation and air temperature in order and renders them as
	 * headerless CSV for initializeForRun.
	 */
	protected class WeatherDriverDataSource {
		protected int		expectStartDayOffset;
		protected int		expectOstep;
		protected int		expectYear;
		float					rainStart = 0.0f;
		float					airTStart = 0.0f;
		protected List<Float>	expectPrecip;
		protected List<Float>	expectAirT;
		
		/**
		 * The precip array sets the row count. airT must be at least as long, or the loop throws
		 * ArrayIndexOutOfBoundsException, and any extra airT entries are ignored.
		 */
		public WeatherDriverDataSource(
				int expectYear,
				int expectOstep,
				int	expectStartDayOffset,
				float[] precip,
				float[] airT) {
			this.expectYear = expectYear;
			this.expectOstep = expectOstep;
			this.expectStartDayOffset = expectStartDayOffset;
			expectPrecip = new ArrayList<>(precip.length);
			expectAirT = new ArrayList<>(airT.length);
			for (int i = 0; i < precip.length; ++i) {
				// Each float is autoboxed into the list, so the getters below return exactly the
				// values given.
				expectPrecip.add(precip[i]);
				expectAirT.add(airT[i]);
			}
		}
		
		/**
		 * Assembles a text input stream that mimics a weather driver data file.
		 * @return Input stream to the text.
		 */
		public InputStream getInputStream() {
			// Each row is the year, the clock's day of year, precipitation and air temperature.
			// String concatenation writes floats with Float.toString, so a precipitation of 0
			// appears as "0.0".
			ISimulatorClock clock = new SimulatorClock(expectYear, expectYear);
			StringBuilder sbCsv = new StringBuilder();
			for (int i = 0; i < expectPrecip.size(); ++i) {
				sbCsv.append(expectYear);
				sbCsv.append("," + clock.getDayOfYear());
				sbCsv.append("," + expectPrecip.get(i));
				sbCsv.append("," + expectAirT.get(i));
				// The comma before the line separator leaves an empty fifth field on every row, so
				// the reader must accept an empty trailing field.
				sbCsv.append("," + System.getProperty("line.separator"));
			}
			// Bytes are taken in the platform default charset, and a new stream is returned on
			// each call, so the caller owns it and must close it.
			InputStream insCsv = new ByteArrayInputStream(sbCsv.toString().getBytes());
			return insCsv;
		}
		
		/**
		 * Index i is the run step used in the test loop; the value is unboxed from the list and
		 * throws IndexOutOfBoundsException past the last row.
		 */
		public float getExpectedPrecipitation(int i) {
			return expectPrecip.get(i);
		}
		
		public float getExpectedAirT(int i) {
			return expectAirT.get(i);
		}
	}
}
