package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.IoUtils;
import gov.zenleza.velmautils.Startup;
import gov.zenleza.velmautils.UnusedProperty;
import gov.zenleza.velmautils.Utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Provides access and management capabilities to the parameters for
 * the engine, as defined in a collection of properties files and/or
 * other sources.
 * <p>
 * The master <i>configuration</i> consists of a list of <i>properties</i>,
 * which are key/value pairs identified by a full key text and a simple
 * value text. The basic organizational scheme is:
 * 
 * <ol>
 * <li>The configuration is loaded from the <i>startups</i> properties file,
 * which specifies the names of the directories containing the other
 * properties resources to be loaded.</li>
 * <li>The actual property resources are instances of class Properties, which
 * are named and retrieved by a short-form of the full property key text,
 * and contain key/value pairs where the keys are simple key text and
 * the property values are property value text.</li>
 * <li>The high-level managed properties resources are simply maps of these
 * Properties resources, and the high-level keys and property values are
 * formed by the full key/value text.</li>
 * <li>Property keys and values are managed by the high-level
 * <tt>ISimulatorConfiguration.getKeyText()</tt> and
 * <tt>ISimulatorConfiguration.getProperty()</tt> calls, respectively.</li>
 * </ol>
 * 
 * Modifications to property key/value pairs can be made at any time,
 * however modifications made <i>after</i> the engine has been initialized
 * are not necessarily propagated or implemented.
 */
public class SimulationConfiguration implements ISimulatorConfiguration {

	/**
	 * Written as the document root by writeConfigurationToXml. loadConfigurationFromXml does not
	 * check it and reads each leaf by its two nearest ancestors.
	 */
	private static final String ROOT_ELEMENT_KEYTEXT = "velmaConfiguration";

	/**
	 * Map providing access to the properties resources for this instance.
	 */
	protected Map<String, Properties> propertiesMap;
	
	/**
	 * A map of textual descriptions for the field and method elements in a
	 * set of default classes that can be provided to a GUI in order to
	 * describe a property element.
	 * 
	 * <p>
	 * When constructed, the map will contain the available descriptions
	 * for the specified classes. Does not contain user descriptions added
	 * at run-time.
	 */
	protected Map<String, String> descriptionsMap;
	
	/**
	 * Constructs an empty instance.
	 */
	public SimulationConfiguration() {
		this.propertiesMap = new HashMap<>();
		// Rebuilt by reflection for every instance.
		this.descriptionsMap = getDescriptionMap(VelmaSimulatorEngine.class);
	}
	
	/**
	 * Copy "constructs" a new instance from the specified source.
	 * 
	 * @param sourceSimConfig the source SimulatorConfiguration object.
	 */
	public SimulationConfiguration(SimulationConfiguration sourceSimConfig) {
		// The copy holds the source's Properties objects, not copies of them. A value set through
		// either instance is seen by both, while adding or removing whole maps affects only one.
		this.propertiesMap = new HashMap<>(sourceSimConfig.propertiesMap);
		this.descriptionsMap = getDescriptionMap(VelmaSimulatorEngine.class);
	}
	
	/**
	 * Loads the engine and simulation configuration data as specified by the
	 * properties located in the specified full name of the <i>startups</i>
	 * resource file.
	 * <p>
	 * If the resource name is <code>null</code> or empty, the method loads the
	 * default (<i>data/VelmaStartups.properties</i>) resource.
	 *
	 * @param startupsFullName the full name of the startups properties
	 * resource, defining all the other resources to be loaded.
	 */
	@Override
	public void loadConfiguration(String startupsFullName) {
		loadConfiguration(startupsFullName, false);
	}
	
	/**
	 * Loads the engine and simulation configuration data as specified by the
	 * properties located in the specified full name of the <i>startups</i>
	 * resource file.
	 * <p>
	 * If the resource name is <code>null</code> or empty, the method loads the
	 * default (<i>data/VelmaStartups.properties</i>) resource.
	 *
	 * @param startupsFullName the full name of the startups properties
	 * resource, defining all the other resources to be loaded.
	 * 
	 * @param loadForCalibration <code>true</code> if the engine is being
	 * prepared to run in a calibration environment; <code>false</code>
	 * otherwise.
	 */
	@Override
	public void loadConfiguration(String startupsFullName, boolean loadForCalibration) {
		
		// Attempt to get the parameter properties file definition:
		// Note: Properties provides get*/set* methods, but the properties
		// collection itself is a hashtable and accessed by keys.
		try {
			
			File startupsFullFile;
			if ((startupsFullName == null) || (startupsFullName.isEmpty())) {
				GlobalState.anonLogger.config("No explicit startup file provided: Trying default startup file.");
				startupsFullFile =
					IoUtils.getFileFullName(this, "../data/",
						"VelmaStartups.properties");
			} else {
				startupsFullFile =
					IoUtils.getFileFullName(startupsFullName, "");
			}
			GlobalState.anonLogger.config(String.format("Startup file is: \"%1$s\"",
				startupsFullFile.getPath()));
			
			// Load property definitions:
			Properties startupsProps = null;
			String startupsFileName = null;
			if (!startupsFullFile.exists()) {
				GlobalState.anonLogger.warning("Cannot find or open the specified startup file.");
				GlobalState.anonLogger.warning("Setting default values for startup information.");
				// A missing startups file is replaced by generated entries. They are stored under
				// "VelmaStartups.properties", the sub-key initializeInputDataLocation reads.
				startupsProps = createStartUps();
				startupsFileName = "VelmaStartups.properties";
			} else {
				startupsProps = IoUtils.getProperties(
					startupsFullFile.getParent(), startupsFullFile.getName());
				startupsFileName = startupsFullFile.getName();
			}
			// For example "/startups/VelmaStartups.properties". It must be stored before
			// initializeInputDataLocation below, because that method reads its location entries
			// from this map.
			String startupsKeyText = getKeyText("startups", startupsFileName);
			propertiesMap.put(startupsKeyText, startupsProps);
			
			// Get the input data location:
			File inputDataLocationDir = initializeInputDataLocation();
			if (inputDataLocationDir == null) {
				String exMsg = "The input data directory is missing or invalid; simulation " +
					"cannot proceed.";
				GlobalState.anonLogger.severe(exMsg);
				// Thrown only to reach the generic catch below. Loading stops with just the
				// startups map present, and the caller gets no exception.
				throw new Exception(exMsg);
			}
			
			// Load the engine properties files (calibration group):
			addProperties("calibration", inputDataLocationDir, "VelmaInputs.properties");
			addProperties("calibration", inputDataLocationDir, "VelmaCalibration.properties");
			
			// Conditionally load Mercury properties:
			String mercuryValText = getProperty(
				getKeyText("startups", startupsFileName, "useMercuryCode"));
			// Only "true", in any letter case, enables Mercury. A missing, empty or other value
			// leaves MercuryCalibration.properties unloaded.
			boolean useMercury = (Utils.isNullOrEmpty(mercuryValText)) ? false :
				Boolean.parseBoolean(mercuryValText);
			if (useMercury) {
				// Stored as the mercury group's Mercury item, which the engine looks for to run Mercury.
				addProperties(getKeyText(GroupKey.MERCURY_MODEL.getKeyText(), Mercury.class.getSimpleName()),
					IoUtils.getProperties(inputDataLocationDir.getPath(), "MercuryCalibration.properties"));
			}
			
			// Load the initial species/groups data files:
			String coverNamesKeyText = getKeyText("calibration",
				"VelmaInputs.properties", "initializeCoverSpeciesFileNames");
			// Read from VelmaInputs.properties, so that file must be loaded first. A missing or
			// empty value loads no cover files.
			String coverNamesValText = getProperty(coverNamesKeyText);
			if (!Utils.isNullOrEmpty(coverNamesValText)) {
				// Example: "a.properties, b.properties " gives "a.properties" and "b.properties".
				String[] coverFileNames = coverNamesValText.trim().split(",\\s*");
				this.addProperties("cover", inputDataLocationDir,
					coverFileNames);
			}
			
			// Load the cell-level data writer products:
			String cellWritersDirName = getProperty(
				getKeyText("startups", startupsFileName, "cellFileWritersDirName"));
			if (!Utils.isNullOrEmpty(cellWritersDirName)) {
				String modelPropertiesFullDirName =
					IoUtils.getFullName(inputDataLocationDir.getCanonicalPath(),
					cellWritersDirName);
				File dirFile = new File(modelPropertiesFullDirName);
				// A missing directory, or a name that is not a directory, is skipped without a
				// message; the same holds for the spatial writer and disturbance directories
				// below.
				if ((dirFile.exists() && dirFile.isDirectory())) {
					File[] propFiles = dirFile.listFiles(
						new PropertiesFileFilter());
					addProperties("cellDataWriter", dirFile, propFiles);
				}
			}
			
			// When loading for calibration, add a cell data writer for the
			// outlet cell:
			if (loadForCalibration) {
				// A missing or non-numeric outx or outy throws NumberFormatException. The outer
				// catch then ends loading, so no spatial writers, disturbance models or derived
				// weather parameters are added.
				int cellX = Integer.parseInt(
					getProperty(
						getKeyText("calibration", "VelmaInputs.properties", "outx")));
				int cellY = Integer.parseInt(
					getProperty(
						getKeyText("calibration", "VelmaInputs.properties", "outy")));
				String calibratorKeyText = getKeyText("cellDataWriter",
					CellDataAccumulator.createPropertiesFileName(cellX, cellY));
				// Added after the directory writers, so this map replaces a loaded cell writer map
				// of the same name.
				propertiesMap.put(calibratorKeyText,
					CellDataAccumulator.createProperties(cellX, cellY));
			}
			
			// Load the region-level data writer products:
			String spatialWritersDirName = getProperty(
				getKeyText("startups", startupsFileName, "spatialFileWritersDirName"));
			if (!Utils.isNullOrEmpty(spatialWritersDirName)) {
				String modelPropertiesFullDirName =
					IoUtils.getFullName(inputDataLocationDir.getCanonicalPath(),
					spatialWritersDirName);
				File dirFile = new File(modelPropertiesFullDirName);
				if ((dirFile.exists() && dirFile.isDirectory())) {
					File[] propFiles = dirFile.listFiles(
						new PropertiesFileFilter());
					addProperties("spatialDataWriter", dirFile, propFiles);
				}
			}
			
			// Load the disturbance model products:
			String disturbancesDirName = getProperty(
				getKeyText("startups", startupsFileName, "disturbanceModelsDirName"));
			if (!Utils.isNullOrEmpty(disturbancesDirName)) {
				String modelPropertiesFullDirName =
					IoUtils.getFullName(inputDataLocationDir.getCanonicalPath(),
					disturbancesDirName);
				File dirFile = new File(modelPropertiesFullDirName);
				if ((dirFile.exists() && dirFile.isDirectory())) {
					File[] propFiles = dirFile.listFiles(
						new PropertiesFileFilter());
					addProperties("disturbance", dirFile, propFiles);
				}
			}
			
			// Derivative weather model properties:
			DefaultWeatherModel.addDerivedDefaultWeatherParameters(this);
			
		} catch (IOException e) {
			// Failures are printed and swallowed. The configuration keeps whatever was loaded
			// before the failure.
			e.printStackTrace();
			
		} catch (Exception e) {
			e.printStackTrace();

		}
		
	}
	
	/**
	 * Loads the engine and simulation configuration data from the specified
	 * XML file.
	 *
	 * @param xmlConfigFullName the full name of the XML file to load
	 * the configuration from.
	 */
	@Override
	public void loadConfigurationFromXml(String xmlConfigFullName) {
		
		DocumentBuilderFactory docFactory = null;
		DocumentBuilder docBuilder = null;
		
		// Try to load and interpret the XML document:
		try {
			
			docFactory = DocumentBuilderFactory.newInstance();
			// Any document carrying a DOCTYPE declaration fails to parse with a SAXException, and
			// nothing is loaded. A parser that lacks this feature throws
			// ParserConfigurationException here instead.
			docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(new File(xmlConfigFullName));
			XPathFactory xpathfactory = XPathFactory.newInstance();
			XPath xpath = xpathfactory.newXPath();
			
			// Add all leaf elements to properties cache:
			String leafElementsXpathText = "//*[not(*)]";
			// Selects every element without child elements, at any depth; only its parent and
			// grandparent name the map and the group.
			NodeList leafNodes = (NodeList) xpath.compile(leafElementsXpathText).evaluate(doc, XPathConstants.NODESET);
			for (int iLeaf  = 0; iLeaf < leafNodes.getLength(); iLeaf++){
				Node leafNode = leafNodes.item(iLeaf);
				Node mapNode = leafNode.getParentNode();
				Node groupNode = mapNode.getParentNode();
				// An element whose parent or grandparent is the document node is not a property.
				// This skips the empty group elements writeConfigurationToXml writes for groups
				// with no maps. A childless root has no grandparent; the null checks come first,
				// so the name tests are never reached for it.
				boolean isPropertyNode = ((leafNode != null) && (mapNode != null) && (groupNode != null) &&
					(!groupNode.getNodeName().startsWith("#")) && (!mapNode.getNodeName().startsWith("#")));
				if (isPropertyNode) {
					String rootKeyText = groupNode.getNodeName();
					String fileKeyText = mapNode.getNodeName();
					String propertyKeyText = leafNode.getNodeName();
					// Surrounding whitespace is trimmed, so leading or trailing blanks in a value
					// do not survive an XML round trip.
					String propertyValText = leafNode.getTextContent().trim();
					// Creates the map on first use, so maps come only from elements actually
					// present in the file.
					addProperty(rootKeyText, fileKeyText, propertyKeyText,
						propertyValText);
				}
			}
			
			// Check for presence of required derivative weather model data
			// and populate:
			boolean hasWeatherModel = (getSubKeys(GroupKey.WEATHER_MODEL.getKeyText()).size() > 0);
			if (!hasWeatherModel) {
				DefaultWeatherModel.addDerivedDefaultWeatherParameters(this);
			}
			
			// Provide missing items from defaults:
			for (ISimulatorConfiguration.GroupKey rootKey : ISimulatorConfiguration.GroupKey.values()) {
				String rootKeyText = rootKey.getKeyText();
				
				// The startups map is always created and filled from engine defaults, even when
				// the file has none.
				if (rootKey == ISimulatorConfiguration.GroupKey.STARTUPS) {
					
					// Startups:
					String subKeyText = "VelmaStartups.properties";
					Class<?> defaultClass = VelmaSimulatorEngine.class;
					provideMissingProperties(defaultClass, rootKeyText, subKeyText,
						Startup.class, InitializationDefault.class);

				} else if (rootKey == ISimulatorConfiguration.GroupKey.CALIBRATION) {
					
					// Calibration:
					List<String> subKeyTexts = getSubKeys(rootKeyText);
					for (String subKeyText : subKeyTexts) {
						// An unrecognized calibration sub-key keeps a null class, for which
						// provideMissingProperties adds nothing.
						Class<?> defaultClass = null;
						Class<? extends Annotation> annotationClass = null;
						if (subKeyText.equals("VelmaInputs.properties")) {
							defaultClass = GlobalState.class;
							annotationClass = GuiInput.class;
						} else if (subKeyText.equals("VelmaCalibration.properties")) {
							defaultClass = GlobalState.class;
							annotationClass = Calibration.class;
						} else if (subKeyText.equals("MercuryCalibration.properties")) {
							defaultClass = Mercury.class;
							annotationClass = Calibration.class;
						} else {
							System.out.println("!!! WARNING !!! Unresolved sub-key: \"" + subKeyText + "\" -- ignored.");
						}
						provideMissingProperties(defaultClass, rootKeyText, subKeyText,
							annotationClass, InitializationDefault.class);
					}
					
				} else if (rootKey == ISimulatorConfiguration.GroupKey.SOIL_PARAMETERS) {
					
					// Soil parameters:
					List<String> subKeyTexts = getSubKeys(rootKeyText);
					Class<?> defaultClass = SoilParameters.class;
					for (String subKeyText : subKeyTexts) {
						provideMissingProperties(defaultClass, rootKeyText, subKeyText,
							Calibration.class, InitializationDefault.class);
					}
					
				} else if (rootKey == ISimulatorConfiguration.GroupKey.COVER) {
					
					// Cover parameters:
					List<String> subKeyTexts = getSubKeys(rootKeyText);
					Class<?> defaultClass = CoverSpecies.class;
					for (String subKeyText : subKeyTexts) {
						provideMissingProperties(defaultClass, rootKeyText, subKeyText,
							Calibration.class, InitializationDefault.class);
					}
					
				} else if (rootKey == ISimulatorConfiguration.GroupKey.SPATIAL_WRITER) {
					
					// Spatial writer parameters:
					List<String> subKeyTexts = getSubKeys(rootKeyText);
					Class<?> defaultClass = SpatialDataWriter.class;
					for (String subKeyText : subKeyTexts) {
						provideMissingProperties(defaultClass, rootKeyText, subKeyText,
							Calibration.class, InitializationDefault.class);
					}
					
				} else if (rootKey == ISimulatorConfiguration.GroupKey.CELL_WRITER) {
					
					// Cell spatial writer parameters:
					List<String> subKeyTexts = getSubKeys(rootKeyText);
					Class<?> defaultClass = CellDataWriter.class;
					for (String subKeyText : subKeyTexts) {
						provideMissingProperties(defaultClass, rootKeyText, subKeyText,
							Calibration.class, InitializationDefault.class);
					}
					
				} else if (rootKey == ISimulatorConfiguration.GroupKey.DISTURBANCE_MODEL) {
					
					// Disturbance model parameters:
					List<String> subKeyTexts = getSubKeys(rootKeyText);
					for (String subKeyText : subKeyTexts) {
						// The defaults class comes from the group's own modelClass value. A group
						// without one gets no defaults; the weather and tidewater branches below
						// follow the same rule.
						String modelName = getProperty(getKeyText(rootKeyText, subKeyText, "modelClass"));
						if (!Utils.isNullOrEmpty(modelName)) {
							Class<?> defaultClass = DisturbanceModelManager.getDisturbanceModelClass(modelName);
							provideMissingProperties(defaultClass, rootKeyText, subKeyText,
								Calibration.class, InitializationDefault.class);
						} else {
							System.out.println("!!! WARNING !!! Cannot find distubance model class name for subkey: \"" + subKeyText + "\" -- ignored.");
						}
					}
					
				} else if (rootKey == ISimulatorConfiguration.GroupKey.WEATHER_MODEL) {
					
					// Weather model parameters:
					List<String> subKeyTexts = getSubKeys(rootKeyText);
					for (String subKeyText : subKeyTexts) {
						String modelName = getProperty(getKeyText(rootKeyText, subKeyText, "modelClass"));
						if (!Utils.isNullOrEmpty(modelName)) {
							Class<?> defaultClass = WeatherModelManager.getWeatherModelClass(modelName);
							provideMissingProperties(defaultClass, rootKeyText, subKeyText,
								Calibration.class, InitializationDefault.class);
						} else {
							System.out.println("!!! WARNING !!! Cannot find weather model class name for subkey: \"" + subKeyText + "\" -- ignored.");
						}
					}
					
				} else if (rootKey == ISimulatorConfiguration.GroupKey.TIDEWATER_MODEL) {
					
					// Tidewater model parameters:
					List<String> subKeyTexts = getSubKeys(rootKeyText);
					for (String subKeyText : subKeyTexts) {
						String modelName = getProperty(getKeyText(rootKeyText, subKeyText, "modelClass"));
						if (!Utils.isNullOrEmpty(modelName)) {
							Class<?> defaultClass = TidewaterModelManager.getTidewaterModelClass(modelName);
							provideMissingProperties(defaultClass, rootKeyText, subKeyText,
								Calibration.class, InitializationDefault.class);
						} else {
							System.out.println("!!! WARNING !!! Cannot find tidewater model class name for subkey: \"" + subKeyText + "\" -- ignored.");
						}
					}
					
				} else {
					System.out.println("!!! WARNING !!! Unresolved root key: \"" + rootKeyText + "\" -- ignored.");
				}
				
			}
			
		} catch (ParserConfigurationException e) {
			// Failures are printed only; properties read before the failure stay, and no exception
			// reaches the caller.
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Helper to add missing properties with defaults.
	 * 
	 * @param defaultClass the default class to load from.
	 * @param rootKeyText the root key for the properties map.
	 * @param subKeyText the sub-key for the map.
	 * @param annotationClass the filtering class for property defaults.
	 * @param defaultValueClass the default value class.
	 */
	private void provideMissingProperties(Class<?> defaultClass, String rootKeyText, String subKeyText,
		Class<? extends Annotation> annotationClass, Class<? extends Annotation> defaultValueClass) {
		// Only missing or empty values are filled; existing non-empty values are never
		// overwritten. A null class, or a failure while reading defaults, leaves the group
		// unchanged.
		Properties defaultProps = null;
		try {
			
			if (defaultClass != null) {
				defaultProps = Utils.getClassProperties(defaultClass, annotationClass, defaultValueClass);
			}
		} catch (Exception ex) {
			System.out.println("!!! FAIL !!! Cannot create defaults for root key \"" + rootKeyText + "\" -- ignored." );
			defaultProps = null;
		} finally {
			// Reached after the catch has cleared defaultProps, so a failure adds nothing.
			if (defaultProps != null) {
				for (Object objKey : defaultProps.keySet()) {
					String propertyKeyText = objKey.toString();
					String propertyValText = defaultProps.getProperty(propertyKeyText);
					addProperityIfEmpty(rootKeyText, subKeyText, propertyKeyText,
						propertyValText);
				}
			}
		}
	}
	
	/**
	 * Writes the engine and simulation configuration data to the specified
	 * XML file.
	 *
	 * @param xmlConfigFullName the full name of the XML file to write
	 * the configuration to.
	 */
	@Override
	public void writeConfigurationToXml(String xmlConfigFullName) {
		
		DocumentBuilderFactory docFactory = null;
		DocumentBuilder docBuilder = null;
		
		// Try to create and write the XML document:
		try {
			
			docFactory = DocumentBuilderFactory.newInstance();
			docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.newDocument();
			doc.setXmlStandalone(true);
			Element elRoot = doc.createElement( ROOT_ELEMENT_KEYTEXT );
			doc.appendChild(elRoot);
			
			// Create each group:
			for (GroupKey groupKey : GroupKey.values()) {
				String groupKeyText = groupKey.getKeyText();
				Element elGroup = doc.createElement(groupKey.getKeyText());
				elRoot.appendChild(elGroup);
				
				// List sub-keys:
				for (String mapKeyText : getSubKeys(groupKeyText)) {
					// Sub-keys and property names become element names, so each must be a legal
					// XML name; dots are allowed, as in "VelmaInputs.properties". Otherwise
					// createElement throws a DOMException, which is unchecked and not caught here.
					Element elMap = doc.createElement(mapKeyText);
					elGroup.appendChild(elMap);
					
					// Add each key/value pair:
					Properties props = getProperties(getKeyText(groupKeyText, mapKeyText));
					// Properties are written in hash order, not sorted.
					for (Object propKey : props.keySet()) {
						String keyText = propKey.toString();
						String valText = props.getProperty(keyText);
						Element elProp = doc.createElement(keyText);
						elProp.setTextContent(valText);
						elMap.appendChild(elProp);
					}
				}
			}
			
			// write the content into xml file
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			// A default Transformer writes the tree without indentation.
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			StreamResult outTarget = new StreamResult(new File(xmlConfigFullName));
			transformer.transform(source, outTarget);
			
			
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Write the engine and simulation configuration data to a comma-separated
	 * value format.
	 *
	 * @param csvConfiguFullName the full name of the CSV file to write
	 * the configuration to.
	 */
	@Override
	public void writeConfigurationToCsv(String csvConfiguFullName) {
		
		PrintWriter pwtr = null;
		try {
			
			List<String> keyList = getAllKeys();
			// Sorted on the full key, so "/calibration/..." lines come before "/startups/..."
			// lines.
			Collections.sort(keyList);

			// Creates the file, or truncates an existing one.
			pwtr = new PrintWriter(csvConfiguFullName);
		    for (String fullKeyText : keyList) {
		    	// Values are written without quoting, so a value containing a comma spans more
		    	// than two columns.
		    	pwtr.println(fullKeyText + ", " + getProperty(fullKeyText));
		    }
            pwtr.flush();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			System.out.println("Failed to write configurate to csv file \"" + csvConfiguFullName + "\"");
		} finally {
			if (pwtr != null) {
				pwtr.close();
			}
		}
		
	}
	
	/**
	 * Imports a set of parameters from the specified source simulator
	 * configuration to the current instance.
	 * <p>
	 * The import <i>always</i> provides the values from the
	 * <i>source simulator configuration</i>. If a parameter full name is
	 * encountered that does not exist in the current configuration, the
	 * parameter full name <i>and</i> its current value will be added to the
	 * current configuration. If a parameter full name key is encountered
	 * that already exists in the current configuration, the current value
	 * will be replaced by the value from the <i>source simulator configuration</i>
	 * if and only if the value text does not match the current value text.
	 * 
	 * @param fullKeyTexts the keys specifying the parameters
	 * to be imported.
	 * 
	 * @param srcConfig the source simulator configuration to import
	 * parameter data from.
	 * 
	 * @return list of text describing the outcome of the import process.
	 */
	@Override
	public List<String> importProperties(List<String> fullKeyTexts,
		ISimulatorConfiguration srcConfig) {
		
		List<String> importReport = new ArrayList<>();
		
		try {
			int skipCount = 0;
			int addCount = 0;
			int replaceCount =0;
			int ignoreCount = 0;
			
			// Captured before any import, so only groups present beforehand are removed. A second
			// new group in the same import does not remove the first.
			List<String> currentTidewaterSubKeys = getSubKeys(
				ISimulatorConfiguration.GroupKey.TIDEWATER_MODEL.getKeyText());
			StringBuilder sbTidewater = new StringBuilder();
			List<String> currentWeatherSubKeys = getSubKeys(
				ISimulatorConfiguration.GroupKey.WEATHER_MODEL.getKeyText());
			StringBuilder sbWeather = new StringBuilder();

			// Apply each of the specified parameters:
			for (String fullKeyText : fullKeyTexts) {
				
				String srcValueText = srcConfig.getProperty(fullKeyText);
				// A key absent from the source, or one whose map is absent there, is skipped.
				if (srcValueText == null) {
					skipCount++;
					importReport.add("Missing parameter \"" + fullKeyText + "\" skipped.");
				} else {
					
					// Get the group properties and update:
					Properties tgtKeyProperties = this.getProperties(fullKeyText);
					// A missing target map means the whole group is new.
					if (tgtKeyProperties == null) {
						
						// Retrieve the group from source and add as new properties:
						Properties srcProps = srcConfig.getProperties(fullKeyText);
						String stemKeyText = getStemKeyText(fullKeyText);
						// Counts every property in the new map, so Added can exceed the number of
						// keys specified.
						addCount += srcProps.size();
						importReport.add("New Parameter Group for \"" +
							stemKeyText + "\" added.");
						addProperties(stemKeyText, srcProps);
						
						// Conditionally: remove all tidewater properties not imported:
						if (getGroupKeyText(fullKeyText).equals(
							ISimulatorConfiguration.GroupKey.TIDEWATER_MODEL.getKeyText())) {
							
							// Remove all current tidewater properties
							for (String oldTidewaterSubKeyText : currentTidewaterSubKeys) {
								// The message is recorded once, naming the first new group.
								if (sbTidewater.length() == 0) {
									sbTidewater.append("New tidewater parameters \"" +
										stemKeyText + "\" replace old tidewater parameters.");
								}
								// Repeated removals for later new groups find nothing and do
								// nothing.
								removeGroupData(ISimulatorConfiguration.GroupKey.TIDEWATER_MODEL,
									oldTidewaterSubKeyText);
							}
						}
						
						// Conditionally: remove all weather properties not imported:
						if (getGroupKeyText(fullKeyText).equals(
							ISimulatorConfiguration.GroupKey.WEATHER_MODEL.getKeyText())) {
							
							// Remove all current weather properties
							for (String oldWeatherSubKeyText : currentWeatherSubKeys) {
								if (sbWeather.length() == 0) {
									sbWeather.append("New weather parameters \"" +
										stemKeyText + "\" replace old weather parameters.");
								}
								removeGroupData(ISimulatorConfiguration.GroupKey.WEATHER_MODEL,
									oldWeatherSubKeyText);
							}
						}
						
					} else {
						// Lookup key and update existing or add new as specified:
						String tgtValueText = this.getProperty(fullKeyText);
						// The map exists here, so setProperty adds the key rather than failing.
						if (tgtValueText == null) {
							addCount++;
							importReport.add("New Parameter \"" + fullKeyText + "\" added.");
							setProperty(fullKeyText, srcValueText);
						} else {
							if (srcValueText.equals(tgtValueText)) {
								ignoreCount++;
								importReport.add("Duplicate value parameter \"" + fullKeyText + "\" ignored.");
							} else {
								replaceCount++;
								importReport.add("Existing Parameter \"" + fullKeyText +
									" value changed from \"" + tgtValueText + "\" to \"" +
									srcValueText + "\"");
								setProperty(fullKeyText, srcValueText);
							}
						}
					}
				}
			}
			
			// Summary:
			if (fullKeyTexts.size() == 0) {
				importReport.add("No parameters specified: no import performed.");
			} else {
				importReport.add(String.format(
					"Parameters Specified=%1$s Skipped=%2$s Added=%3$s Changed=%4$s Ignored=%5$s",
					fullKeyTexts.size(), skipCount, addCount, replaceCount, ignoreCount));
				if (sbTidewater.length() > 0) {
					importReport.add(sbTidewater.toString());
				}
				if (sbWeather.length() > 0) {
					importReport.add(sbWeather.toString());
				}
			}

		} catch (Exception ex) {
			// Changes made before the exception stay in place.
			importReport.add("FAILED Import: Exception occurred: " + ex.getMessage());
			
		}
		
		return importReport;
		
	}
	
	/**
	 * Removes all configuration data and replaces it with basic default
	 * startups, calibration and weather model configuration data.
	 * 
	 */
	@Override
	public void resetToDefaultConfiguration() {
		
		// Remove all and create a fresh map:
		this.propertiesMap.clear();
				
		// Create new basic entries:
		Class<?> sourceClass = VelmaSimulatorEngine.class;
		GroupKey rootKey = ISimulatorConfiguration.GroupKey.STARTUPS;
		String subKeyText = "VelmaStartups.properties";
		provideMissingProperties(sourceClass, rootKey.getKeyText(), subKeyText,
			Startup.class, InitializationDefault.class);
		
		sourceClass = GlobalState.class;
		rootKey = ISimulatorConfiguration.GroupKey.CALIBRATION;
		subKeyText = "VelmaInputs.properties";
		provideMissingProperties(sourceClass, rootKey.getKeyText(), subKeyText,
			GuiInput.class, InitializationDefault.class);
		subKeyText = "VelmaCalibration.properties";
		provideMissingProperties(sourceClass, rootKey.getKeyText(), subKeyText,
			Calibration.class, InitializationDefault.class);
		
		sourceClass = DefaultWeatherModel.class;
		rootKey = ISimulatorConfiguration.GroupKey.WEATHER_MODEL;
		subKeyText = sourceClass.getSimpleName();
		String uniqueName = subKeyText;
		String uniqueId = "1";
		String modelName = sourceClass.getName();
		addGroupData(rootKey, subKeyText, uniqueName, uniqueId, modelName);
		
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Internal management mechanisms
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Assigns default startup properties, independent of the properties
	 * available in the engine data resources: every engine field marked as a
	 * startup property gets an empty value ("false" for booleans).
	 *
	 * @return the properties identifying the startup resources.
	 */
	private Properties createStartUps() {
		
		Properties startupProps = new Properties();
		
		// Select all fields that are startup properties and stuff an initial
		// value into the properties collection:
		//
		// Engine startups properties:
		Class<?> engineClass = VelmaSimulatorEngine.class;
		// Only fields declared on the engine class itself are scanned, not inherited ones.
		// Non-boolean fields get an empty value.
		Field[] fieldList = engineClass.getDeclaredFields();
		for (Field aField : fieldList) {
			if (aField.isAnnotationPresent(Startup.class)) {
				String valText = "";
				if (aField.getType().equals(boolean.class)) {
					valText = "false";
				}
				startupProps.put(aField.getName(), valText);
			}
		}
		
		return startupProps;

	}
	
	/**
	 * Adds the contents of the specified resources as properties.
	 * 
	 * @param rootKeyText the root parameter group key text.
	 * 
	 * @param propertiesLocation the data location for the properties
	 * resource files.
	 * 
	 * @param propertiesFiles an array of properties resource files to be
	 * added as properties.
	 * 
	 * @throws IOException on attempt to read properties resources.
	 */
	private void addProperties(String rootKeyText, File propertiesLocation, File[] propertiesFiles)
		throws IOException {
		
		for (File propertiesFile : propertiesFiles) {
			// Only the file name is used; each file is read from propertiesLocation.
			addProperties(rootKeyText, propertiesLocation, propertiesFile.getName());
		}
		
	}
	
	/**
	 * Adds the contents of the specified resources as properties.
	 * 
	 * @param rootKeyText the root parameter group key text.
	 * 
	 * @param propertiesLocation the data location for the properties
	 * resource files.
	 * 
	 * @param propertiesFileNames an array of files names for the properties
	 * resource files.
	 * 
	 * @throws IOException on attempt to read properties resources.
	 */
	private void addProperties(String rootKeyText, File propertiesLocation, String[] propertiesFileNames)
		throws IOException {
		
		for (String propertiesFileName : propertiesFileNames) {
			// Names are trimmed, so "a.properties ,b.properties" still finds "a.properties".
			addProperties(rootKeyText, propertiesLocation, propertiesFileName.trim());
		}
		
	}
	
	/**
	 * Adds the contents of the specified resources as properties.
	 * 
	 * @param rootKeyText the root parameter group key text.
	 * 
	 * @param propertiesLocation the data location for the properties
	 * resource files.
	 * 
	 * @param propertiesFileName the properties resource file name.
	 * 
	 * @throws IOException on attempt to read properties resources.
	 */
	private void addProperties(String rootKeyText, File propertiesLocation, String propertiesFileName)
		throws IOException {
		// Resolving the canonical path can throw IOException, which passes to the caller.
		Properties props = IoUtils.getProperties(propertiesLocation.getCanonicalPath(), propertiesFileName);
		String propsKeyText = getKeyText(rootKeyText, propertiesFileName);
		// Replaces any map already stored under the same key.
		this.propertiesMap.put(propsKeyText, props);
	}
	
	/**
	 * Adds specified Properties.
	 * 
	 * @param propsKeyText the map key text for the properties.
	 * 
	 * @param props the properties items to add.
	 */
	protected void addProperties(String propsKeyText,
		Properties props) {
		// The key is stored as given. It must have the form "/{root}/{subKey}", since getSubKeys
		// splits every map key that way and needs both parts.
		this.propertiesMap.put(propsKeyText, props);
	}
	
	/**
	 * Adds a specified property to the existing collection, replacing any
	 * existing property with the same key. This method accesses or creates the
	 * specified map, and then adds or replaces the specified property element
	 * within the map.
	 * 
	 * @param rootKeyText the root parameter group key text.
	 * 
	 * @param fileKeyText specifies the properties map containing the
	 * property.
	 * 
	 * @param propertyKeyText  specifies the property within the map.
	 * 
	 * @param propertyValText the property value.
	 */
	protected void addProperty(String rootKeyText, String fileKeyText, String propertyKeyText,
		String propertyValText) {
		
		String propsKeyText = getKeyText(rootKeyText, fileKeyText);
		if (!propertiesMap.containsKey(propsKeyText)) {
			// Created first because setProperty requires the map to exist.
			propertiesMap.put(propsKeyText, new Properties());
		}
		
		String fullKeyText = getKeyText(rootKeyText, fileKeyText, propertyKeyText);
		setProperty(fullKeyText, propertyValText);
		
	}
	
	/**
	 * Adds a property to the existing collection, if its current value is
	 * missing or empty.
	 * 
	 * @param rootKeyText the root parameter group key text.
	 * 
	 * @param fileKeyText the file name key text.
	 * 
	 * @param propertyKeyText the property key text.
	 * 
	 * @param propertyValText the property value text.
	 */
	private void addProperityIfEmpty(String rootKeyText, String fileKeyText, String propertyKeyText,
		String propertyValText) {
		String currentValText = this.getProperty(getKeyText(rootKeyText, fileKeyText, propertyKeyText));
		// An empty value counts as missing and is replaced.
		if (Utils.isNullOrEmpty(currentValText)) {
			addProperty(rootKeyText, fileKeyText, propertyKeyText, propertyValText);
		}
	}

	
	///////////////////////////////////////////////////////////////////////////
	// ISimulationConfiguration operations
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Determines the location and default input data directory location.
	 * 
	 * Uses startups parameters from the properties collection.
	 * 
	 * @return inputDataLocationDir the {@link File} providing the
	 * location of the input data, or <code>null</code> if the input data does not
	 * exist or is otherwise invalid.
	 */
	@Override
	public File initializeInputDataLocation() {
		
		File inputDataLocationDir = null;
		
		// Get an appropriate startups file:
		String startupsSubKeyText = "VelmaStartups";
		// Always true, so the lookups below always read the map
		// "/startups/VelmaStartups.properties". A startups file stored under any other name
		// supplies no location here, and both names then fall back to empty.
		if (!startupsSubKeyText.endsWith(".properties")) {
			startupsSubKeyText += ".properties";
		}
		
		// Attempt to load from properties collection:
		String inputDataRootName = getProperty(getKeyText("startups", startupsSubKeyText,
			"inputDataLocationRootName"));
		String inputDataDirName = getProperty(getKeyText("startups", startupsSubKeyText,
			"inputDataLocationDirName"));
		inputDataLocationDir = initializeInputDataLocation(inputDataRootName,
			inputDataDirName);
		
		return inputDataLocationDir;
		
	}
	
	/**
	 * Determines the location and default input data directory location.
	 * 
	 * Uses the specified startups parameters.
	 * 
	 * @param inputDataRootName the assumed root path of the data directory.
	 * 
	 * @param inputDataDirName the input data directory identifying the
	 * resource files.
	 * 
	 * @return inputDataLocationDir the {@link File} providing the
	 * location of the input data, or <code>null</code> if the input data does not
	 * exist or is otherwise invalid.
	 */
	private File initializeInputDataLocation(String inputDataRootName,
		String inputDataDirName) {
		File inputDataLocationDir = null;
		
		try {
			
			// Resolve the path to the root data location:
			// - no inputDataRootName --> use "../data/" relative to this class
			// - inputDataRootName begins with "." --> resolved relative to
			//   "../data/"
			// - otherwise inputDataRootName is used as the directory name
			String inputDataLocationRootName = (inputDataRootName != null)
				? inputDataRootName : "";
			File inputDataLocationRoot;
			if (inputDataLocationRootName.isEmpty()) {
				inputDataLocationRoot =
					IoUtils.getFileFullName(this, "../data/",
						"");
			} else if (inputDataLocationRootName.startsWith(".")) {
				inputDataLocationRoot =
					IoUtils.getFileFullName(this, "../data/",
						inputDataLocationRootName);
			} else {
				inputDataLocationRoot =
					IoUtils.getFileFullName(inputDataLocationRootName,
						"");
			}
			
			// If the tentative input data location is a .jar file, cut the
			// path back before the last path separator:
			String interimPath = IoUtils.filterText(inputDataLocationRoot.getCanonicalPath());
			if (interimPath.endsWith(".jar")) {
				int slashPos = interimPath.lastIndexOf(File.separator);
				if (slashPos > -1) {
					interimPath = interimPath.substring(0, slashPos);
				}
				inputDataLocationRoot = IoUtils.getFileFullName(interimPath, "");
			}
			
			// Extend the location path by any data location:
			String inputDataLocationDirName = (inputDataDirName != null)
				? inputDataDirName : "";
			// A null or empty directory name leaves the root itself as the input directory.
			inputDataLocationDir = IoUtils.getFileFullName(
				inputDataLocationRoot.getCanonicalPath(),
				inputDataLocationDirName);
			// A location that does not exist is logged and returned as null, which makes
			// loadConfiguration stop.
			if (!inputDataLocationDir.exists()) {
				String exMsg = "Cannot find or access input data directory \"" +
					inputDataLocationDir.getPath() + "\"";
				GlobalState.anonLogger.severe(exMsg);
				inputDataLocationDir = null;
			}
			
			GlobalState.anonLogger.config("inputDataLocationRootName=\"" + inputDataLocationRootName + "\"");
			GlobalState.anonLogger.config("inputDataLocationRoot=\"" + inputDataLocationRoot.getPath() + "\"");
			GlobalState.anonLogger.config("inputDataLocationDirName=\"" + inputDataLocationDirName + "\"");
			GlobalState.anonLogger.config("inputDataLocationDir=\"" +
				((inputDataLocationDir != null) ? inputDataLocationDir.getPath() : "") + "\"");
			
		} catch (Exception ex) {
			// Any failure while resolving the paths also yields null.
			ex.printStackTrace();
			String exMsg = "Invalid input data directory: caught exception: " +
				ex.getMessage();
			GlobalState.anonLogger.severe(exMsg);
			inputDataLocationDir = null;
		}
		
		return inputDataLocationDir;
		
	}

	
	/**
	 * Generates a key for the specified properties resource name.
	 * <p>
	 * The key takes the form "/{rootText}/{subKeyText}". For example the
	 * startups resource key might be "/startups/VelmaStartups.properties".
	 * 
	 * @param rootText receives the root property group keyword.
	 * 
	 * @param subKeyText receives the property resource keyword.
	 * 
	 * @return the key text for the full file name.
	 */
	@Override
	public String getKeyText(String rootText, String subKeyText) {
		return String.format("/%1$s/%2$s", rootText, subKeyText);
	}
	
	/**
	 * Generates a key for the specified property element.
	 * <p>
	 * The key takes the form "/{rootText}/{subKeyText}/{propertyKeyText}".
	 * For example the startups resource key might be
	 * "/startups/VelmaStartups.properties/noDataValue".
	 * 
	 * @param rootText receives the root property group keyword.
	 * 
	 * @param subKeyText the file name key to lookup.
	 * 
	 * @param propertyKeyText the property key.
	 * 
	 * @return the key text for the property.
	 */
	@Override
	public String getKeyText(String rootText, String subKeyText,
		String propertyKeyText) {
		return makeKeyText(rootText, subKeyText, propertyKeyText);
	}
	
	/**
	 * Generates the key "/{rootText}/{subKeyText}/{propertyKeyText}" of a property element,
	 * without an instance.
	 */
	public static String makeKeyText(String rootText, String subKeyText,
		String propertyKeyText) {
		return String.format("/%1$s/%2$s/%3$s", rootText, subKeyText,
			propertyKeyText);
	}
	
	/**
	 * Retrieves the properties specified by the provided full file key, if
	 * available.
	 * <p>
	 * The specified file key has the format
	 * "/{rootText}/{subKeyText}/{propertyKeyText}", where the format is ignored
	 * after the main file name token space. For example in the property key
	 * "/startups/VelmaStartups.properties/nxCells", the map key used for the
	 * lookup is "/startups/VelmaStartups.properties".
	 *
	 * @param keyText specifies the properties.
	 *
	 * @return the specified properties, or <code>null</code> if the
	 * properties are not found or the specified key text is invalid.
	 */
	@Override
	public Properties getProperties(String keyText) {
		Properties props = null;
		if (!Utils.isNullOrEmpty(keyText)) {
			String[] tokens = keyText.trim().split("/");
			// Keys with and without a leading slash resolve alike.
			// "/calibration/VelmaInputs.properties/outx" splits into "", "calibration",
			// "VelmaInputs.properties" and "outx", and looks up
			// "/calibration/VelmaInputs.properties".
			int rootIndex = (keyText.startsWith("/")) ? 1 : 0; 
			// Root and sub-key are both required, so "/startups" returns null. A two-part stem key
			// also works.
			if (tokens.length > rootIndex + 1) {
				String mapKeyText = getKeyText(tokens[rootIndex], tokens[rootIndex+1]);
				props = this.propertiesMap.get(mapKeyText);
			}
		}
		return props;
	}
	
	/**
	 * Retrieves the sub-keys for the specified configuration root
	 * text.
	 * @param rootKeyText the root key text to list sub-keys.
	 * @return the list of all sub-keys for the specified root.
	 */
	@Override
	public List<String> getSubKeys(String rootKeyText) {
		List<String> subKeys = new ArrayList<>();
		if (!Utils.isNullOrEmpty(rootKeyText)) {
			// One entry per stored map; the order follows the HashMap and is unspecified.
			for (String fullKeyText : this.propertiesMap.keySet()) {
				String[] tokens = fullKeyText.trim().split("/");
				int rootIndex = (fullKeyText.startsWith("/")) ? 1 : 0; 
				// Both sides are trimmed before comparing.
				if (rootKeyText.trim().equals(tokens[rootIndex].trim())) {
					subKeys.add(tokens[rootIndex+1]);
				}
			}
		}
		return subKeys;
	}
	
	/**
	 * Renames a parameter subkey to a specified new name. The method will
	 * not rename if the old subkey does not exist, or if the new subkey name
	 * already exist (source and target subkey would be merged).
	 * 
	 * @param groupKeyText the group key identifying the parameter group (root
	 * key text).
	 * 
	 * @param oldSubKeyText the current subkey under the specified group key.
	 * 
	 * @param newSubKeyText the new subkey name for the old subkey contents.
	 * 
	 * @return <code>true</code> if successfully renamed; <code>false</code>
	 * if the operation did not complete successfully.
	 */
	@Override
	public boolean renameSubKey(String groupKeyText,
		String oldSubKeyText, String newSubKeyText) {
		
		boolean isRenamed = false;
		
		String oldStemKey = getKeyText(groupKeyText, oldSubKeyText);
		String newStemKey = getKeyText(groupKeyText, newSubKeyText);
		Properties sourceProps = getProperties(oldStemKey);
		Properties targetProps = getProperties(newStemKey);
		// Refuses to rename a missing source or to merge into an existing target.
		if ((sourceProps != null) && (targetProps == null)) {
			removeGroupData(groupKeyText, oldSubKeyText);
			// The same Properties object moves to the new key. Its contents, including any
			// uniqueName, are unchanged.
			addProperties(newStemKey, sourceProps);
			isRenamed = true;
		}
		
		return isRenamed;
	}
	
	/**
	 * Retrieves a list of all configuration keys within the properties
	 * in the proper properties-map qualified form.
	 *
	 * @return the list of all full-qualified key texts in the configuration.
	 */
	@Override
	public List<String> getAllKeys() {
		
		List<String> allKeys = new ArrayList<>();
		for (String mapKeyText : propertiesMap.keySet()) {
			Properties props = this.propertiesMap.get(mapKeyText);
			for (Object keyObj : props.keySet()) {
				// Map keys already start with "/", so this gives, for example,
				// "/startups/VelmaStartups.properties/nxCells".
				String fullKeyText = String.format("%1$s/%2$s", mapKeyText, keyObj);
				allKeys.add(fullKeyText);
			}
		}
		
		return allKeys;
	}
	
	/**
	 * Returns the property text value associated with the specified
	 * <i>full</i> qualified key, as a {@link String}.
	 * <p>
	 * Returns <code>null</code> if the key is not found.
	 *
	 * @param fullKeyText the properties map and property names,
	 * specified in the form "/{root key text}/{file key text}/{property key text}"
	 * (e.g. "/startups/VelmaStartups.properties/nxCells", where <i>nxCells</i>
	 * is the property name in properties map "/startups/VelmaStartups.properties").
	 *
	 * @return the property text value associated with the key, as a
	 * {@link String}.
	 */
	@Override
	public String getProperty(String fullKeyText) {
		String propValText = null;
		// Returns null both when the map is missing and when the property is missing.
		Properties props = this.getProperties(fullKeyText);
		if (props != null) {
			String[] tokens = fullKeyText.trim().split("/");
			// Only the last segment names the property, so a property name containing "/" cannot
			// be found again.
			String propKeyText = tokens[tokens.length-1].trim();
			propValText = props.getProperty(propKeyText);
		}
		return propValText;
	}
	
	/**
	 * Removes the property identified by the specified <i>full</i>
	 * file key from the appropriate properties map. The
	 * method has no effect if the key is not found.
	 *
	 * @param fullKeyText the file name and properties key
	 * (leading slash not required) for a properties object.
	 */
	public void removeProperty(String fullKeyText) {
		
		Properties props = getProperties(fullKeyText);
		if (props != null) {
			
			// Attempt to retrieve the specified property:
			String[] tokens = fullKeyText.trim().split("/");
			String propKeyText = tokens[tokens.length-1].trim();
			if (propKeyText != null) {
			
				// Remove the property:
				props.remove(propKeyText);
			}
		}
		
	}
	
	/**
	 * Set a property specified by the file name and properties key
	 * within the named properties.
	 * <p>
	 * If the file name is not found, the method will throw an exception.
	 * If the property name is not found, the method will add the property
	 * name, provided that the specified map exists.
	 * <p>
	 * Note that property values may be set at any time, so it is crucial that
	 * the engine read the properties at a known user-defined time in order to
	 * control consistency between engine and properties values.
	 *
	 * @param fullKeyText the properties map and property names.
	 *
	 * @param valText the new value text for the specified property.
	 */
	@Override
	public void setProperty(String fullKeyText, String valText) {
		
		Properties props = this.getProperties(fullKeyText);
		String[] tokens = fullKeyText.trim().split("/");
		String propKeyText = tokens[tokens.length-1].trim();
		// Throws NullPointerException when the map does not exist, so callers create it first, as
		// addProperty does. Properties also rejects a null value with NullPointerException.
		props.put(propKeyText, valText);
		
	}
	
	/**
	 * Gets a textual annotation for the specified property key text.
	 * @param fullKeyText the full key text (including file section).
	 * @return  the corresponding textual annotation in HTML format.
	 */
	public String getPropertyDescriptionHtml(String fullKeyText) {
		// Returns "" rather than null when no description exists.
		String htmlText = "";
		if (descriptionsMap != null) {
			// Looked up by the final segment only, so the same property name in different groups
			// shows the same description.
			String keyStub = getPropertyKeyText(fullKeyText);
			if (descriptionsMap.containsKey(keyStub)) {
				htmlText = descriptionsMap.get(keyStub);
			}
		}
		return htmlText;
	}

	
	/**
	 * Retrieves the root text of the map key, the first token in
	 * a the full properties key.
	 * <p>
	 * For example if the full key is "/startups/VelmaStartups.properties/nxCells",
	 * the returned value would be "startups".
	 * 
	 * @param fullKeyText the full key identifying an element within the configuration.
	 * 
	 * @return the root group key text token.
	 */
	public String getGroupKeyText(String fullKeyText) {
		String stemKey = null;
		if (!Utils.isNullOrEmpty(fullKeyText)) {
			String[] tokens = fullKeyText.trim().split("/");
			int rootIndex = (fullKeyText.startsWith("/")) ? 1 : 0;
			// Example: "/startups/VelmaStartups.properties/nxCells" gives "startups"; "/startups"
			// alone gives null.
			if (tokens.length > rootIndex + 1) {
				stemKey = tokens[rootIndex];
			}
		}
		return stemKey;
	}
	
	/**
	 * Retrieves the sub text of the map key, the second token in
	 * a full properties key.
	 * <p>
	 * For example if the full key is "/startups/VelmaStartups.properties/nxCells",
	 * the returned value would be "VelmaStartups.properties".
	 * 
	 * @param fullKeyText the full key identifying an element within the
	 * configuration.
	 * 
	 * @return the item key text token.
	 */
	public String getItemKeyText(String fullKeyText) {
		String itemKey = null;
		if (!Utils.isNullOrEmpty(fullKeyText)) {
			String[] tokens = fullKeyText.trim().split("/");
			int rootIndex = (fullKeyText.startsWith("/")) ? 1 : 0;
			if (tokens.length > rootIndex + 1) {
				itemKey = tokens[rootIndex+1];
			}
		}
		return itemKey;
	}
	
	/**
	 * Retrieves the text of the stem for the specified key text.
	 * @param fullKeyText the key text to retrieve the stem text from.
	 * @return the stem key text ("/{root}/{sub-key}"), or <code>null</code>
	 * if the key text is invalid.
	 */
	public String getStemKeyText(String fullKeyText) {
		String stemKey = null;
		if (!Utils.isNullOrEmpty(fullKeyText)) {
			String[] tokens = fullKeyText.trim().split("/");
			int rootIndex = (fullKeyText.startsWith("/")) ? 1 : 0;
			if (tokens.length > rootIndex + 1) {
				stemKey = getKeyText(tokens[rootIndex], tokens[rootIndex+1]);
			}
		}
		return stemKey;
	}
	
	/**
	 * Gets the property key text term for a full key, which is the
	 * substring after the last forward slash.
	 * 
	 * @param fullKeyText the full key text.
	 * 
	 * @return the property key text.
	 */
	public String getPropertyKeyText(String fullKeyText) {
		String keyStubText = "";
		if (!Utils.isNullOrEmpty(fullKeyText)) {
			int cutPos = fullKeyText.lastIndexOf("/");
			// A slash at position 0 or at the very end yields "", so "/nxCells" and "/a/b/" both
			// give an empty key.
			if ((cutPos > 0) && (cutPos + 1 < fullKeyText.length())) {
				keyStubText = fullKeyText.substring(cutPos + 1);
			}
		}
		return keyStubText;
	}
	
	/**
	 * Applies parameter overrides. The provided key/value pairs must have a
	 * key identifying the parameter to be overridden and the overriding value
	 * text as: [key_text_1, value_text_1, key_text_2, value_text_2, ...,
	 * key_text_n, value_text_n], where <i>key_text_i</i> is the full key
	 * and <i>value_text_i</i> is the corresponding new value.
	 *
	 * @param kvPropertyOverrides an array of paired key value property text tokens.
	 */
	@Override
	public void applyOverrides(String[] kvPropertyOverrides) {
		// The array must hold an even number of entries; a trailing key without a value throws
		// ArrayIndexOutOfBoundsException. Each key must name an existing map.
		for (int i = 0; i < kvPropertyOverrides.length; i += 2) {
			String keyText = kvPropertyOverrides[i];
			String valText = kvPropertyOverrides[i + 1];
			this.setProperty(keyText, valText);
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Descriptions
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Gets a map of the conventional textual description for the fields
	 * and methods associated with a fixed set of classes and their parents.
	 * @param rootClass the top-level class to create the descriptions for.
	 * @return a map of the description text keyed on field identifier (name).
	 */
	protected static Map<String, String> getDescriptionMap(Class<?> rootClass) {
		
		Map<String, String> annotationMap = new HashMap<>(); 

        // Descriptions are keyed by simple name only. When classes share a field or method name,
        // the one registered later in this order wins.
        Class<?>[] classList = new Class<?>[]{
        	BasicDisturbanceModel.class,
        	BurnDisturbanceModel.class,
        	BurnLsrDisturbanceModel.class,
        	CellDataWriter.class,
        	CoverSpecies.class,
        	DisturbanceModelManager.class,
        	FertilizeDisturbanceModel.class,
        	FertilizeLsrDisturbanceModel.class,
        	GlobalState.class,
        	GrazeDisturbanceModel.class,
        	HarvestLsrDisturbanceModel.class,
        	HistoricalBurnLsrDisturbanceModel.class,
        	MappedOccurrenceDisturbanceModel.class,
        	Mercury.class,
        	ModifySpatialDataByValueDisturbanceModel.class,
        	SpatialDataWriter.class,
        	SetAllSpatialDataLayersByMapDisturbanceModel.class,
        	SetBiomassPoolsByMapDisturbanceModel.class,
        	SetSpatialDataByMapDisturbanceModel.class,
        	SetSpatialDataByCsvDisturbanceModel.class,
        	SoilParameters.class,
        	VelmaSimulatorEngine.class,
        };
        
        for (Class<?> aClass: classList) {
        	// The class hierarchy is walked, so inherited members also register under their names.
        	for (Class<?> hClass : Utils.getClassHierarchy(aClass)) {
            	
            	// Fields:
                for (Field classField : hClass.getDeclaredFields()) {
                	  registerDescription(classField, classField.getName(), annotationMap);
                }
                
                // Methods:
                for (Method classMethod : hClass.getDeclaredMethods()) {
                	registerDescription(classMethod, classMethod.getName(), annotationMap);
                }
        	}
        }
        
		return annotationMap;
	}

	/**
	 * Registers a description for a provided annotated element associating the
	 * specified element identifier. The method collects the Description,
	 * UnusedProperty and Deprecated annotation text and adds it to the
	 * annotation map identified by the provided element identifier.
	 * 
	 * @param annotatedElement the annotated element providing the description
	 * annotation text.
	 * 
	 * @param elementName the element identifier to use as a descriptions
	 * map key.
	 * 
	 * @param annotationMap receives the descriptions.
	 */
	private static void registerDescription(AnnotatedElement annotatedElement,
		String elementName, Map<String, String> annotationMap) {
		String descriptionKeyText = elementName;
		List<String> descLines = new ArrayList<>();
		
		// Description:
		Description aDesc = annotatedElement.getAnnotation(Description.class);
		if (aDesc != null) {
			descLines.addAll(Arrays.asList(aDesc.value()));
		}
		
		// Unused:
		UnusedProperty aUnused = annotatedElement.getAnnotation(UnusedProperty.class);
		if (aUnused != null) {
			descLines.add("NOTE:");
			descLines.addAll(Arrays.asList(aUnused.value()));
		}
		
		// Deprecated:
		Deprecated aDeprecated = annotatedElement.getAnnotation(Deprecated.class);
		if (aDeprecated != null) {
			descLines.add("WARNING!");
			descLines.add("This is parameter is deprecated.");
		}
		
		// Register:
		if (descLines.size() > 0) {
			String desc = Utils.getHtmlString(descLines.toArray(new String[0]), true);
			annotationMap.put(descriptionKeyText, desc);
		}
	}
	
	/**
	 * Finds the class named by a group's "modelClass" value. A name without a dot names a class
	 * of this package, so "DefaultSedimentModel" and
	 * "gov.zenleza.velmasimulator.DefaultSedimentModel" give the same class.
	 * 
	 * @param modelName the simple or fully qualified class name.
	 * 
	 * @return the named class.
	 * 
	 * @throws ClassNotFoundException if no such class can be loaded.
	 */
	public static Class<?> getModelClass(String modelName) throws ClassNotFoundException {
		String className = modelName.trim();
		if (!className.contains(".")) {
			className = SimulationConfiguration.class.getPackage().getName() + "." + className;
		}
		return Class.forName(className);
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Individual object structures
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Adds default group configuration data to the specified
	 * configuration. The property is assigned default values provided by
	 * a systematic default class and (optionally) user-defined options.
	 * 
	 * @param groupKey the <i>root</i> key identifying the group to add the
	 * parameters to.
	 * 
	 * @param subKeyText the subKey identifying the target groups parameters
	 * store.
	 * 
	 * @param options optional data to augment the default class information
	 * in assigning the values. This also allow modification of what the item
	 * "is" (e.g. a standard disturbance model vs. a fire disturbance model).
	 */
	@Override
	public void addGroupData(GroupKey groupKey, String subKeyText,
		String... options) {
		
		Class<?> groupClass = null;
		
		if (groupKey == ISimulatorConfiguration.GroupKey.SOIL_PARAMETERS) {
			// Soil and cover groups need the unique id as options[0]; without it nothing is added.
			// The sub-key doubles as uniqueName.
			if ((options != null) && (options.length > 0)) {
				groupClass = SoilParameters.class;
				// Defaults come first because they create the map that the setProperty calls below
				// require. The identity values then override any default.
				provideMissingProperties(groupClass, groupKey.getKeyText(), subKeyText,
					Calibration.class, InitializationDefault.class);
				// Synchronize file name and unique name:
				String uniqueNameText = subKeyText;
				String uniqueIdText = options[0];
				setProperty(getKeyText(groupKey.getKeyText(), subKeyText, "uniqueName"), uniqueNameText);
				setProperty(getKeyText(groupKey.getKeyText(), subKeyText, "uniqueId"), uniqueIdText);
			}
		} else if (groupKey == ISimulatorConfiguration.GroupKey.COVER) {
			if ((options != null) && (options.length > 0)) {
				groupClass = CoverSpecies.class;
				provideMissingProperties(groupClass, groupKey.getKeyText(), subKeyText,
					Calibration.class, InitializationDefault.class);
				// Synchronize file name and unique name:
				String uniqueNameText = subKeyText;
				String uniqueIdText = options[0];
				setProperty(getKeyText(groupKey.getKeyText(), subKeyText, "uniqueName"), uniqueNameText);
				setProperty(getKeyText(groupKey.getKeyText(), subKeyText, "uniqueId"), uniqueIdText);
			}
		} else if (groupKey == ISimulatorConfiguration.GroupKey.CELL_WRITER) {
			// Cell writer groups take no options.
			groupClass = CellDataWriter.class;
			provideMissingProperties(groupClass, groupKey.getKeyText(), subKeyText,
				Calibration.class, InitializationDefault.class);
		} else if (groupKey == ISimulatorConfiguration.GroupKey.SPATIAL_WRITER) {
			// Without an option, the standard writer class name is used and recorded as
			// modelClass.
			String modelName = SpatialDataWriter.class.getName();
			if ((options != null) && (options.length > 0)) {
				modelName = options[0];
			}
			groupClass = SpatialDataWriterManager.getSpatialWriterClass(modelName);
			provideMissingProperties(groupClass, groupKey.getKeyText(), subKeyText,
				Calibration.class, InitializationDefault.class);
			setProperty(getKeyText(groupKey.getKeyText(), subKeyText, "modelClass"), modelName);
		} else if (groupKey == ISimulatorConfiguration.GroupKey.DISTURBANCE_MODEL) {
			if ((options != null) && (options.length > 0)) {
				String modelName = options[0];
				groupClass = DisturbanceModelManager.getDisturbanceModelClass(modelName);
				provideMissingProperties(groupClass, groupKey.getKeyText(), subKeyText,
					Calibration.class, InitializationDefault.class);
				setProperty(getKeyText(groupKey.getKeyText(), subKeyText, "modelClass"), modelName);
			}
		} else if (groupKey == ISimulatorConfiguration.GroupKey.TIDEWATER_MODEL) {
			// Tidewater and weather groups need uniqueName, uniqueId and the model class name as
			// options[0] to options[2]; fewer options add nothing. Group keys with no branch here
			// add nothing either.
			if ((options != null) && (options.length > 2)) {
				String uniqueNameText = options[0];
				String uniqueIdText = options[1];
				String modelName = options[2];
				groupClass = TidewaterModelManager.getTidewaterModelClass(modelName);
				provideMissingProperties(groupClass, groupKey.getKeyText(), subKeyText,
					Calibration.class, InitializationDefault.class);
				setProperty(getKeyText(groupKey.getKeyText(), subKeyText, "modelClass"), modelName);
				setProperty(getKeyText(groupKey.getKeyText(), subKeyText, "uniqueName"), uniqueNameText);
				setProperty(getKeyText(groupKey.getKeyText(), subKeyText, "uniqueId"), uniqueIdText);
			}
		} else if (groupKey == ISimulatorConfiguration.GroupKey.WEATHER_MODEL) {
			if ((options != null) && (options.length > 2)) {
				String uniqueNameText = options[0];
				String uniqueIdText = options[1]; 
				String modelName = options[2];
				groupClass = WeatherModelManager.getWeatherModelClass(modelName);
				provideMissingProperties(groupClass, groupKey.getKeyText(), subKeyText,
					Calibration.class, InitializationDefault.class);
				setProperty(getKeyText(groupKey.getKeyText(), subKeyText, "modelClass"), modelName);
				setProperty(getKeyText(groupKey.getKeyText(), subKeyText, "uniqueName"), uniqueNameText);
				setProperty(getKeyText(groupKey.getKeyText(), subKeyText, "uniqueId"), uniqueIdText);
			}
		}
		
	}

	/**
	 * Copies group configuration data between the specified source and
	 * target groups. If the target does not exist, it is created with
	 * defaults utilizing the options settings (if any). The values are then
	 * copied from the source, which is the specified source sub-key for the
	 * same configuration group.
	 * 
	 * @param groupKey the <i>root</i> key identifying the group to copy the
	 * parameters from.
	 * 
	 * @param sourceSubKeyText the parameter subkey identifying the source
	 * parameters store.
	 * 
	 * @param targetSubKeyText the parameter subkey identifying the target
	 * parameters store.
	 * 
	 * @param options optional data to augment the default class information
	 * in assigning the values. This also allow modification of what the item
	 * "is" (e.g. a standard disturbance model vs. a fire disturbance model).
	 */
	@Override
	public void copyGroupData(GroupKey groupKey, String sourceSubKeyText,
		String targetSubKeyText, String... options) {
		
		// Create the target:
		if (getProperties(getKeyText(groupKey.getKeyText(), targetSubKeyText)) == null) {
			// An existing target keeps its own defaults and identity; only the copy below changes
			// it.
			addGroupData(groupKey, targetSubKeyText, options); 
		}
		
		// Copy the properties:
		copyProperties(groupKey, sourceSubKeyText, targetSubKeyText);
		
	}

	/**
	 * Copies all properties with non-null values, other than unique name and
	 * id, from the source parameters to the target parameters.
	 * 
	 * @param groupKey the <i>root</i> key identifying the group to copy the
	 * parameters from.
	 * 
	 * @param sourceSubKeyText the parameter subkey identifying the source
	 * parameters store.
	 * 
	 * @param targetSubKeyText the parameter subkey identifying the target
	 * parameters store.
	 */
	private void copyProperties(GroupKey groupKey,
		String sourceSubKeyText, String targetSubKeyText) {
		
		// Get the source properties (must exist):
		Properties sourceProps =
			getProperties(getKeyText(groupKey.getKeyText(), sourceSubKeyText));
		
		// Copy all properties save the unique name and id:
		for (Object keyObj : sourceProps.keySet()) {
			String sourceKeyText = keyObj.toString();
			// uniqueName and uniqueId stay as the target's own, so the copy remains a distinct
			// group. The source map must exist.
			if (!sourceKeyText.equals("uniqueName") &&
				!sourceKeyText.equals("uniqueId")) {
				String sourceValText = sourceProps.getProperty(sourceKeyText);
				// Null values are skipped because Properties cannot store them.
				if (sourceValText != null) {
					String targetFullKeyText =
						getKeyText(groupKey.getKeyText(), targetSubKeyText, sourceKeyText);
					setProperty(targetFullKeyText, sourceValText);
				}
			}
		}

	}
	
	/**
	 * Removes group configuration data identified by the specified full key
	 * text, consisting of a group key text and an item-level sub-key text.
	 * If the group data does not exist, the method has no effect.
	 * 
	 * @param groupKeyText the full root group text key identifying the group
	 * containing the sub-key to remove. 
	 * 
	 * @param subKeyText the sub-key identifying the configuration to remove.
	 */
	public void removeGroupData(String groupKeyText, String subKeyText) {
		String stemKeyText = getKeyText(groupKeyText, subKeyText);
		if (propertiesMap.containsKey(stemKeyText)) {
			propertiesMap.remove(stemKeyText);
		}
	}
	
	/**
	 * Removes group configuration data identified by the specified group
	 * key.
	 * 
	 * @param groupKey the root group key identifies the group containing
	 * the sub-key to remove. 
	 * 
	 * @param subKeyText the sub-key identifying the configuration to remove.
	 */
	@Override
	public void removeGroupData(GroupKey groupKey, String subKeyText) {
		removeGroupData(groupKey.getKeyText(), subKeyText);
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Property maintenance
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Removes all parameters that are not defined by the class or annotation
	 * specified parameter group.
	 * 
	 * @return the list of the full keys of all properties removed.
	 */
	@Override
	public List<String> removeUnusedProperties() {
		
		List<String> allPropsRemoved = new ArrayList<>();
		
		try {

			// Examine each valid group property:
			for (ISimulatorConfiguration.GroupKey rootKey : ISimulatorConfiguration.GroupKey.values()) {
				String rootKeyText = rootKey.getKeyText();
				
				if (rootKey == ISimulatorConfiguration.GroupKey.STARTUPS) {
					
					// Startups:
					String subKeyText = "VelmaStartups.properties";
					List<Class<?>> targetClasses = new ArrayList<>();
					targetClasses.add(VelmaSimulatorEngine.class);
					allPropsRemoved.addAll(
						removeUnusedProperties(targetClasses, rootKeyText, subKeyText,
							Startup.class, InitializationDefault.class));

				} else if (rootKey == ISimulatorConfiguration.GroupKey.CALIBRATION) {
					
					// Calibration:
					List<String> subKeyTexts = getSubKeys(rootKeyText);
					for (String subKeyText : subKeyTexts) {
						List<Class<?>> targetClasses = new ArrayList<>();
						Class<? extends Annotation> annotationClass = null;
						if (subKeyText.equals("VelmaInputs.properties")) {
							targetClasses.add(GlobalState.class);
							annotationClass = GuiInput.class;
						} else if (subKeyText.equals("VelmaCalibration.properties")) {
							targetClasses.add(GlobalState.class);
							annotationClass = Calibration.class;
						} else if (subKeyText.equals("MercuryCalibration.properties")) {
							targetClasses.add(Mercury.class);
							annotationClass = Calibration.class;
						} else {
							System.out.println("!!! WARNING !!! Unresolved sub-key: \"" + subKeyText + "\" -- ignored.");
							// An unrecognized sub-key leaves no target classes, so there is no
							// expected set and nothing is removed.
							targetClasses.clear();
						}
						allPropsRemoved.addAll(
							removeUnusedProperties(targetClasses, rootKeyText, subKeyText,
								annotationClass, InitializationDefault.class));
					}
					
				} else if (rootKey == ISimulatorConfiguration.GroupKey.SOIL_PARAMETERS) {
					
					// Soil parameters:
					List<String> subKeyTexts = getSubKeys(rootKeyText);
					List<Class<?>> targetClasses = new ArrayList<>();
					targetClasses.add(SoilParameters.class);
					for (String subKeyText : subKeyTexts) {
						allPropsRemoved.addAll(
							removeUnusedProperties(targetClasses, rootKeyText, subKeyText,
								Calibration.class, InitializationDefault.class));
					}
					
				} else if (rootKey == ISimulatorConfiguration.GroupKey.COVER) {
					
					// Cover parameters:
					List<String> subKeyTexts = getSubKeys(rootKeyText);
					List<Class<?>> targetClasses = new ArrayList<>();
					targetClasses.add(CoverSpecies.class);
					for (String subKeyText : subKeyTexts) {
						allPropsRemoved.addAll(
							removeUnusedProperties(targetClasses, rootKeyText, subKeyText,
								Calibration.class, InitializationDefault.class));
					}
					
				} else if (rootKey == ISimulatorConfiguration.GroupKey.SPATIAL_WRITER) {
					
					// Spatial writer parameters:
					List<String> subKeyTexts = getSubKeys(rootKeyText);
					List<Class<?>> targetClasses = new ArrayList<>();
					targetClasses.add(SpatialDataWriter.class);
					for (String subKeyText : subKeyTexts) {
						allPropsRemoved.addAll(
							removeUnusedProperties(targetClasses, rootKeyText, subKeyText,
								Calibration.class, InitializationDefault.class));
					}
										
				} else if (rootKey == ISimulatorConfiguration.GroupKey.CELL_WRITER) {
					
					// Cell spatial writer parameters:
					List<String> subKeyTexts = getSubKeys(rootKeyText);
					List<Class<?>> targetClasses = new ArrayList<>();
					targetClasses.add(CellDataWriter.class);
					for (String subKeyText : subKeyTexts) {
						allPropsRemoved.addAll(
							removeUnusedProperties(targetClasses, rootKeyText, subKeyText,
								Calibration.class, InitializationDefault.class));
					}
										
				} else if (rootKey == ISimulatorConfiguration.GroupKey.DISTURBANCE_MODEL) {
					
					// Disturbance model parameters:
					List<String> subKeyTexts = getSubKeys(rootKeyText);
					for (String subKeyText : subKeyTexts) {
						String modelName = getProperty(getKeyText(rootKeyText, subKeyText, "modelClass"));
						if (!Utils.isNullOrEmpty(modelName)) {
							Class<?> targetModelClass = DisturbanceModelManager.getDisturbanceModelClass(modelName);
							List<Class<?>> targetClasses = new ArrayList<>();
							// Disturbance groups also keep the properties declared on
							// DisturbanceModelManager.
							targetClasses.add(DisturbanceModelManager.class);
							targetClasses.add(targetModelClass);
							allPropsRemoved.addAll(
								removeUnusedProperties(targetClasses, rootKeyText, subKeyText,
									Calibration.class, InitializationDefault.class));
						} else {
							System.out.println("!!! WARNING !!! Cannot find distubance model class name for subkey: \"" + subKeyText + "\" -- ignored.");
						}
					}
					
				} else if (rootKey == ISimulatorConfiguration.GroupKey.TIDEWATER_MODEL) {
					
					// Tidewater model parameters:
					List<String> subKeyTexts = getSubKeys(rootKeyText);
					for (String subKeyText : subKeyTexts) {
						String modelName = getProperty(getKeyText(rootKeyText, subKeyText, "modelClass"));
						if (!Utils.isNullOrEmpty(modelName)) {
							Class<?> targetModelClass = TidewaterModelManager.getTidewaterModelClass(modelName);
							List<Class<?>> targetClasses = new ArrayList<>();
							targetClasses.add(targetModelClass);
							allPropsRemoved.addAll(
								removeUnusedProperties(targetClasses, rootKeyText, subKeyText,
									Calibration.class, InitializationDefault.class));
						} else {
							System.out.println("!!! WARNING !!! Cannot find tidewater model class name for subkey: \"" + subKeyText + "\" -- ignored.");
						}
					}
					
				} else if (rootKey == ISimulatorConfiguration.GroupKey.WEATHER_MODEL) {
					
					// Weather model parameters:
					List<String> subKeyTexts = getSubKeys(rootKeyText);
					for (String subKeyText : subKeyTexts) {
						String modelName = getProperty(getKeyText(rootKeyText, subKeyText, "modelClass"));
						if (!Utils.isNullOrEmpty(modelName)) {
							Class<?> targetModelClass = WeatherModelManager.getWeatherModelClass(modelName);
							List<Class<?>> targetClasses = new ArrayList<>();
							targetClasses.add(targetModelClass);
							allPropsRemoved.addAll(
								removeUnusedProperties(targetClasses, rootKeyText, subKeyText,
									Calibration.class, InitializationDefault.class));
						} else {
							System.out.println("!!! WARNING !!! Cannot find weather model class name for subkey: \"" + subKeyText + "\" -- ignored.");
						}
					}
					
				} else {
					System.out.println("!!! WARNING !!! Unresolved root key: \"" + rootKeyText + "\" -- ignored.");
				}
			}
			return allPropsRemoved;
			
		} catch (Exception e) {
			// A failure ends the scan; removals already made stay and are returned.
			e.printStackTrace();
		}
		
		return allPropsRemoved;
	}

	/**
	 * Removes any parameters not specifically associated with the defined classes.
	 *
	 * @param targetClasses the list of all classes whose parameters will be
	 * retained in the group, so other parameters will be removed.
	 * 
	 * @param rootKeyText the group key text identifying the group to modify.
	 * 
	 * @param subKeyText the subkey identifying the factory element in the
	 * group to modify.
	 * 
	 * @param annotationClass the annotation identifying the type of parameter
	 * being used to mark target class fields.
	 * 
	 * @param targetValueClass the default value annotation class.
	 * 
	 * @return list of all keys removed.
	 */
	private List<String> removeUnusedProperties(List<Class<?>> targetClasses,
		String rootKeyText, String subKeyText, Class<? extends Annotation> annotationClass,
		Class<? extends Annotation> targetValueClass) {
		
		Properties targetExpectedProps = null;
		List<String> propsRemoved = new ArrayList<>();
		
		try {
			// Get all parameters of the target classes as expected:
			if ((targetClasses == null) || (targetClasses.isEmpty())) {
				// No target classes: no expected properties...
			} else {
				// Expected properties of all target classes are merged, so a key expected by any
				// one of them is kept.
				targetExpectedProps = new Properties();
				for (Class<?> targetClass : targetClasses) {
					targetExpectedProps.putAll(Utils.getClassProperties(targetClass, annotationClass, targetValueClass));
				}
			}
			propsRemoved.addAll(removeUnusedProperties(targetExpectedProps, rootKeyText, subKeyText,
				annotationClass, targetValueClass));
			
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
			System.out.println("!!! FAIL !!! removeUnusedProperties with rootKey=\"" + rootKeyText + "\" and subKey=\"" + subKeyText + "\"");
			targetExpectedProps = null;
		}

		return propsRemoved;
	}
	
	/**
	 * Removes any parameters of the specified configuration group that are
	 * not present in the specified expected properties.
	 *
	 * @param targetExpectedProps all expected parameters for the specified model.
	 * Note that this parameters list is not checked for association with a specified
	 * class and annotation. If <code>null</code>, nothing is removed.
	 * 
	 * @param rootKeyText the group key text identifying the group to modify.
	 * 
	 * @param subKeyText the subkey identifying the factory element in the
	 * group to modify.
	 * 
	 * @param annotationClass the annotation identifying the type of parameter
	 * being used to mark target class fields.
	 * 
	 * @param targetValueClass the default value annotation class.
	 * 
	 * @return list of all keys removed.
	 */
	private List<String> removeUnusedProperties(Properties targetExpectedProps,
		String rootKeyText, String subKeyText, Class<? extends Annotation> annotationClass,
		Class<? extends Annotation> targetValueClass) {
		
		Properties targetActualProps = null;
		List<String> propsToRemove = new ArrayList<>();
		
		try {
			
			// Get the actual properties from the configuration:
			targetActualProps = getProperties(getKeyText(rootKeyText, subKeyText));
			
			// With no stored map, nothing is removed. A null expected set removes nothing, but an
			// empty one removes every property of the group.
			if (targetActualProps == null) {
				// nothing to remove (model does not exist for subkey)...
				return propsToRemove;
				
			} else if (targetExpectedProps == null) {
				// No expected properties to compare against: nothing is removed...
				
			} else {

				for (Object actualPropKey : targetActualProps.keySet()) {
					String actualPropKeyText =  actualPropKey.toString();
					if (targetExpectedProps.getProperty(actualPropKeyText) == null) {
						String fullKeyText = getKeyText(rootKeyText, subKeyText, actualPropKeyText);
						propsToRemove.add(fullKeyText);
					}
					
				}
			}

			// Keys are collected first and removed after the scan, so the key set is not changed
			// while it is being iterated.
			for (String fullKeyText : propsToRemove) {
		    	removeProperty(fullKeyText);
		    }
			return propsToRemove;
			
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
			System.out.println("!!! FAIL !!! removeUnusedProperties with rootKey=\"" + rootKeyText + "\" and subKey=\"" + subKeyText + "\"");
			targetExpectedProps = null;
			targetActualProps = null;
		}
		
		return propsToRemove;
	}
	
	/**
	 * Updates property values for the parameters within the specified target
	 * property group from the specified source properties file. The file must
	 * be specified as either XML format or the properties format. The method
	 * imports values to the existing parameters for the specified filter stem
	 * text where the listed property keys must be matched between the specified
	 * file and the existing simulator configuration. The method ignores
	 * source parameters not present in the target and halts at the first
	 * error encountered.
	 * 
	 * @param filterStemText the text identifying the properties to be
	 * updated.
	 * 
	 * @param sourceFile the importing source File.
	 * 
	 * @return list of text describing the import outcome.
	 *
	 */
	@Override
	@Deprecated
	public List<String> updatePropertyValues(String filterStemText,
		File sourceFile) {

		List<String> resultsReport = new ArrayList<>();
		Properties targetProps = null;
		Properties sourceProps = new Properties();
		// Example: "calibration/VelmaInputs.properties" becomes
		// "/calibration/VelmaInputs.properties".
		String stemKeyText = (filterStemText.startsWith("/")) ?
			filterStemText : "/" + filterStemText;

		// Fetch the target properties pointer (must exist):
		targetProps = getProperties(stemKeyText);
		// Only an existing target map can be updated; this method never creates one.
		if (targetProps == null) {
			resultsReport.clear();
			resultsReport.add("Import FAILED: Cannot find target properties for \""
					+ stemKeyText + "\"");
			return resultsReport;
		}
		
		// Fetch the source properties either from raw properties or from an
		// XML file configuration load (only matching properties for the filter
		// stem key text):
		if (sourceFile.getName().toLowerCase().endsWith(".xml")) {
			ISimulatorConfiguration sourceSimConfig = new SimulationConfiguration();
			// An XML source is loaded into a separate configuration, defaults included, and only
			// the matching map is used from it.
			sourceSimConfig.loadConfigurationFromXml(sourceFile.getPath());
			sourceProps = sourceSimConfig.getProperties(stemKeyText);
			if (sourceProps == null) {
				resultsReport.clear();
				resultsReport.add("Import FAILED: Cannot load source properties for \""
					+ stemKeyText + "\" from  source file \""
					+ sourceFile.getPath() + "\"");
				return resultsReport;
			}
		} else if (sourceFile.getName().toLowerCase().endsWith(".properties")) {
			try (FileInputStream sourceStream = new FileInputStream(sourceFile)) {
				sourceProps.load(sourceStream);
			} catch (IOException e) {
				e.printStackTrace();
				resultsReport.clear();
				resultsReport.add("Import FAILED: Cannot load source properties for \""
					+ stemKeyText + "\" from  source file \""
					+ sourceFile.getPath() + "\"");
				resultsReport.add("Caught exception: " + e.getMessage());
				return resultsReport;
			}
		} else {
			resultsReport.clear();
			resultsReport.add("Import FAILED: Cannot parse source file of type \""
					+ IoUtils.getFileExtension(sourceFile.getName()) + "\"");
			return resultsReport;
		}

		// Shift source values to target, filtered by properties key text:
		String fullKeyText = "";
		try {
			
			// Only keys already in the target are updated; source-only keys are ignored. Values
			// set before an exception stay.
			for (Object targetPropObj : targetProps.keySet()) {
				String targetPropKey = targetPropObj.toString();
				if (sourceProps.containsKey(targetPropKey)) {
					fullKeyText = stemKeyText + "/" + targetPropKey;
					setProperty(fullKeyText, sourceProps.getProperty(targetPropKey));
					resultsReport.add("Set " + fullKeyText + " = \"" +
						sourceProps.getProperty(targetPropKey) + "\"");
				}
			}
			
		} catch (Exception ex){
			resultsReport.add("Import HALTED at or after property \"" + fullKeyText +"\"");
			resultsReport.add("Caught exception: " + ex.getMessage());
		}
		
		// Done:
		return resultsReport;
		
	}
		
	///////////////////////////////////////////////////////////////////////////
	// Support Classes
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Provides a selector method for <tt>properties</tt> files.
	 */
	private class PropertiesFileFilter implements FileFilter {
		
		/**
		 * Selects specified files that reference a Properties file.
		 *
		 * @param f specified file.
		 *
		 * @return <code>true</code> if the specified file is a properties
		 * file; <code>false</code> if the file is not a properties file.
		 */
		@Override
		public boolean accept(File f) {
			// Directories, and names not ending in lower-case ".properties", are excluded.
			if (f.isFile() && f.getName().endsWith(".properties")) {
				return true;
			}
			return false;
		}
		
	}
		
	///////////////////////////////////////////////////////////////////////////
	// Diagnostics
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Posts the specified properties object of property keys and values to
	 * the Console, one property per line with the format
	 * "<i>key = value</i>".
	 *
	 * @param props the properties object to be posted.
	 */
	protected void printProps(Properties props) {
		for (Object keyObj : props.keySet()) {
			String keyText = keyObj.toString();
			System.out.println(
				String.format("%1$s = %2$s", keyText, props.get(keyText)));
		}
	}
	
	/**
	 * Posts all properties, grouped by properties map, to the Console.
	 */
	protected void printAllKvPairs() {
		for (String mapKeyText : propertiesMap.keySet()) {
			System.out.println("!---------- Properties in: " + mapKeyText);
			printProps(this.propertiesMap.get(mapKeyText));
			System.out.println();
		}
	}
	
	/**
	 * Prints all keys to the Console.
	 */
	protected void printAllKeys() {
		List<String> allKeys = getAllKeys();
		Collections.sort(allKeys);
		for (String fullKeyText : allKeys) {
			System.out.println(fullKeyText);
		}
	}
	
	/**
	 * Retrieves a sorted list of all properties key/property value pairs
	 * within the properties. Note: This method is for diagnostic/test purposes.
	 *
	 * @return the full property keys, along with the property
	 * value text.
	 */
	protected List<String> getAllKvPairs() {

		List<String> allKvp = new ArrayList<>();
		for (String fullKeyText : getAllKeys()) {
			allKvp.add(fullKeyText + " = " + getProperty(fullKeyText));			
		}
		// Sorted as whole "key = value" lines.
		Collections.sort(allKvp);
		
		return allKvp;
	}
	
	/**
	 * Posts all properties sorted by property keys to the console.
	 */
	protected void printSortedKvPairs() {
		
		List<String> allKvp = getAllKvPairs();
		for (String kvpText : allKvp) {
			System.out.println(kvpText);
		}
		
	}
	
}
