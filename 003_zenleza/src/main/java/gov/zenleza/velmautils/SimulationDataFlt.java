package gov.zenleza.velmautils;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Supports simulations with elements in layered (or multi-dimensional) arrays.
 * 
 */
public class SimulationDataFlt implements ILayeredDataFlt
{
	private final int numberOfElements;
	private final int numberOfLayers;
	private final String keyText;
	private final String unitsText;
	private float[] minValue;
	private float[] maxValue;
	protected float[][] data;
	protected Logger logger;

	public SimulationDataFlt(final int numberOfElements, final int numberOfLayers, final String keyText, final String unitsText) {
		this(numberOfElements, numberOfLayers, keyText, unitsText, null);
	}
	
	/**
	 * Initializes all new elements to zero(0.0).
	 * @param numberOfElements Number of elements in each layer.
	 * @param numberOfLayers Number of layers.
	 * @param keyText A textual "name" for this object.
	 * @param unitsText The displayed units of magnitude for the data. 
     * @param logger Optional external logger for notifications, warnings and errors.
	 */
	public SimulationDataFlt(final int numberOfElements, final int numberOfLayers, final String keyText, final String unitsText, final Logger logger)
	{
		this.numberOfElements = numberOfElements;
		this.numberOfLayers = numberOfLayers;
		this.keyText = keyText;
		this.unitsText = unitsText;

		// Minimum and maximum both start at 0, and setValue only widens them. After setting 5 and
		// then 7, the minimum stays 0 and the maximum is 7.
		this.minValue = new float[numberOfLayers];
		this.maxValue = new float[numberOfLayers];

		// Storage is layer-major, data[iLayer][iElement], and every value starts at 0.
		this.data  = new float[numberOfLayers][numberOfElements];
		
		this.logger = logger;
	}
	
	
    /**
     * Copy-constructor.
     * Creates a new instance as a deep-copy of the specified argument.
     * @param source Source instance to be deep-copied.
     */
    public SimulationDataFlt(final SimulationDataFlt source)
    {
    	// A null source is rejected before any field is read.
    	if (source == null)
    	{
    		throw new NullPointerException("Copy-construct failed: Source object argument is null.");
    	}
    	
    	try
    	{
	    	// Copy primitive and immutable types.
    		// Reference type is immutable if and only if source's reference is immutable.
	    	numberOfElements = source.numberOfElements;
			numberOfLayers = source.numberOfLayers;
			keyText = source.keyText;
			unitsText = source.unitsText;
			logger = source.logger;
			
			// Deep copy the primitive arrays.
			this.minValue = new float[source.minValue.length];
			System.arraycopy(source.minValue, 0, this.minValue, 0, source.minValue.length);
			
			this.maxValue = new float[source.maxValue.length];
			System.arraycopy(source.maxValue, 0, this.maxValue, 0, source.maxValue.length);
    		
			this.data = new float[source.data.length][];
    		for (int iLayer = 0; iLayer < source.data.length; iLayer++)
    		{
    			float[] sourceLayer = source.data[iLayer];
    			float[] thisLayer = new float[sourceLayer.length];
    			System.arraycopy(sourceLayer, 0, thisLayer, 0, sourceLayer.length);
    			this.data[iLayer] = thisLayer;
    		}
    	}
    	catch(Exception ex)
    	{
    		// Could not copy-construct.
    		String msg = new StringBuilder().append("Copy-construct failed: \"").append(ex.getMessage()).append("\"").toString();
    		throw new IllegalStateException(msg, ex);
    	}
    }
    

	/**
	 * Gets this instance's key text.
	 */
	public String getKeyText() { return keyText; }

	/**
	 * Gets the number of elements per layer.
	 */
	public int getElementCount() { return numberOfElements; }
	
	/**
	 * Gets the number of layers.
	 */
	public int getLayerCount() { return numberOfLayers; }
	
	
	/**
	 * Gets the status of multiple layers.
	 * @return True if and only if the number of layers is more than one.
	 */
	public boolean isLayered()
	{
		if (numberOfLayers > 1)
		{
			return true; 
		}
		return false;
	}
	
	/**
	 * Gets the sum of all layers for a specific element.
	 * @param iElement - Index of the zero-based element.
	 * @return Sum of the element's value in each layer.
	 */
	public float getLayeredSumFlt(int iElement)
	{
		// The sum is accumulated in float. The double version only widens the final float result,
		// so it has no extra precision.
		float columnSum = 0.0f;
		for (int iLayer = 0; iLayer < numberOfLayers; iLayer++)
		{
			float layerValue = data[iLayer][iElement];
			columnSum += layerValue;
		}
		return columnSum;
	}

	
	/**
	 * Gets the sum of all layers for a specific element.
	 * @param iElement - Index of the zero-based element.
	 * @return Sum of the element's value in each layer.
	 */
	public double getLayeredSumDbl(int iElement)
	{
		return getLayeredSumFlt(iElement);
	}

	
	/**
	 * Gets a single value.
	 * @param iElement - Index of the zero-based element.
	 * @param iLayer - Index of the zero-based layer that contains the element.
	 * @return Specific value.
	 */
	public float getValueFlt(int iElement, int iLayer)
	{
		return data[iLayer][iElement];
	}
	
	
	/**
	 * Gets a single value.
	 * @param iElement - Index of the zero-based element.
	 * @param iLayer - Index of the zero-based layer that contains the element.
	 * @return Specific value.
	 */
	public double getValueDbl(int iElement, int iLayer)
	{
		return getValueFlt(iElement, iLayer);
	}

	
	/**
	 * Gets the relative minimum value for a specific layer.
	 * Note that other values on this layer may be less than this minimum.
	 * @param iLayer - Index of the zero-based layer.
	 * @return Lowest value established since instance creation or initialization.
	 */
	public float getMinValueFlt(int iLayer) { return minValue[iLayer]; }
	
	
	/**
	 * Gets the relative minimum value for a specific layer.
	 * Note that other values on this layer may be less than this minimum.
	 * @param iLayer - Index of the zero-based layer.
	 * @return Lowest value established since instance creation or initialization.
	 */
	public double getMinValueDbl(int iLayer) { return  minValue[iLayer]; }
	
	
	/**
	 * Gets the relative maximum value for a specific layer.
	 * Note that other values on this layer may be greater than this maximum.
	 * @param iLayer - Index of the zero-based layer.
	 * @return Highest value established since instance creation or initialization.
	 */
	public float getMaxValueFlt(int iLayer) { return  maxValue[iLayer]; }
	
	
	/**
	 * Gets the relative maximum value for a specific layer.
	 * Note that other values on this layer may be greater than this maximum.
	 * @param iLayer - Index of the zero-based layer.
	 * @return Highest value established since instance creation or initialization.
	 */
	public double getMaxValueDbl(int iLayer) { return  maxValue[iLayer]; }
	
	
	/**
	 * Sets all of the elements in the specified layer to the specified value.
	 * @param iLayer - Index of the zero-based layer.
	 * @param newValue New assigned value.
	 */
	public void setAllElements(final int iLayer, final float newValue)
	{
		// Arrays.fill bypasses setValue, so the layer's minimum and maximum are not updated.
		Arrays.fill(data[iLayer], newValue);
	}

	
	/**
	 * Sets all of the elements in the specified layer to the specified value.
	 * @param iLayer - Index of the zero-based layer.
	 * @param newValue New assigned value.
	 */
	public void setAllElements(final int iLayer, final double newValue)
	{
		setAllElements(iLayer, (float)newValue);
	}

	
	/**
	 * Sets the specified element in each layer to the specified value.
	 * @param iElement - Index of the zero-based element.
	 * @param newValue New assigned value.
	 */
	public void setAllLayers(final int iElement, final float newValue)
	{
		// Each value goes through setValue, so the minimum and maximum are updated, unlike
		// setAllElements.
		for (int iLayer = 0; iLayer < numberOfLayers; iLayer++) 
		{
			setValue(iElement, iLayer, newValue);
		}
	}
	
	
	/**
	 * Sets the specified element in each layer to the specified value.
	 * @param iElement - Index of the zero-based element.
	 * @param newValue New assigned value.
	 */
	public void setAllLayers(final int iElement, final double newValue)
	{
		setAllLayers(iElement, (float)newValue);
	}
	
	
	
	/**
	 * Sets the specified element in the specified layer to the specified value.
	 * @param iElement - Index of the zero-based element.
	 * @param iLayer - Index of the zero-based layer.
	 * @param newValue New value for the element.
	 */
	public void setValue(final int iElement, final int iLayer, final float newValue)
	{
		// Bounds only widen: overwriting the current extreme leaves the old bound in place. NaN
		// fails both comparisons, so it never changes them.
		if (newValue < minValue[iLayer]) {minValue[iLayer] = newValue;}
		if (newValue > maxValue[iLayer]) {maxValue[iLayer] = newValue;}
		data[iLayer][iElement] = newValue;
	}

	
	/**
	 * Sets the specified element in the specified layer to the specified value.
	 * @param iElement - Index of the zero-based element.
	 * @param iLayer - Index of the zero-based layer.
	 * @param newValue New value for the element.
	 */
	public void setValue(final int iElement, final int iLayer, final double newValue)
	{
		// Narrowing to float can round the value, and magnitudes beyond float range become
		// infinity.
		setValue(iElement, iLayer, (float)newValue);
	}
	
	
	/**
	 * Sets all of the elements in all layers to the specified value.
	 * @param newValue New value for the elements.
	 */
	public void setAllValues(float newValue)
	{
		for (int iLayer = 0; iLayer < numberOfLayers; iLayer++)
		{
			setAllElements(iLayer, newValue);
		}
	}
	
	
	/**
	 * Sets all of the elements in all layers to the specified value.
	 * @param newValue New value for the elements.
	 */
	public void setAllValues(double newValue) { setAllValues((float)newValue); }

	
	/**
	 * Adds a value to the specified element in the specified layer.
	 * @param iElement Index of the zero-based element.
	 * @param iLayer Index of the zero-based layer.
	 * @param addend Value to be added to the existing value.
	 */
	public void addToValue(int iElement, int iLayer, float addend)
	{
		setValue(iElement, iLayer, getValueFlt(iElement, iLayer) + addend);
	}

	
	/**
	 * Adds a value to the specified element in the specified layer.
	 * @param iElement Index of the zero-based element.
	 * @param iLayer Index of the zero-based layer.
	 * @param addend Value to be added to the existing value.
	 */
	public void addToValue(int iElement, int iLayer, double addend)
	{
		// The sum is computed in double and then narrowed to float by setValue.
		setValue(iElement, iLayer, getValueDbl(iElement, iLayer) + addend);
	}

	
	/**
	 * Divides the specified element value by the specified divisor.
	 * @param iElement Index of the zero-based element.
	 * @param iLayer Index of the zero-based layer.
	 * @param divisor Constant value by which to divide.
	 */
	public void divideValueBy(int iElement, int iLayer, float divisor)
	{
		// Float division does not throw; dividing by zero gives infinity or NaN, which is then
		// stored.
		setValue(iElement, iLayer, getValueFlt(iElement, iLayer) / divisor);
	}

	
	/**
	 * Divides the specified element value by the specified divisor.
	 * @param iElement Index of the zero-based element.
	 * @param iLayer Index of the zero-based layer.
	 * @param divisor Constant value by which to divide.
	 */
	public void divideValueBy(int iElement, int iLayer, double divisor)
	{
		setValue(iElement, iLayer, getValueDbl(iElement, iLayer) / divisor);
	}
	

	/**
	 * Ensures that the element's value is not negative.
	 * @param iElement Index of the zero-based element.
	 * @param iLayer Index of the zero-based layer.
	 */
	public void forceNegativeToZero(int iElement, int iLayer)
	{
		// The value is written directly rather than through setValue, so the minimum and maximum
		// keep any negative value. -0.0f is not less than 0 and is kept.
		float curValue = data[iLayer][iElement];
		if (curValue < 0)
		{
			String msg = new StringBuilder()
				.append(keyText).append(" at iElement=").append(iElement)
				.append(" iLayer=").append(iLayer)
				.append(" negative value:").append(curValue).append(" forced to zero.")
				.toString();
			log(Level.WARNING, msg);
			curValue = 0;
		}
		data[iLayer][iElement] = curValue;
	}
	

	/** 
	 * Gets the units of magnitude for the data in this instance. 
	 */
	public String getUnitsText() { return unitsText; }
	
	/** Gets the instance's logger */
	public Logger getLogger() { return logger; }
	/** Sets the instance's logger */
	public void setLogger(Logger logger) { this.logger = logger; }

	/** 
	 * Writes to this instance's logger, if one is set.
	 * @param logLevel Level of the message from the Level class.
	 * @param logMessage Message to be written.
	 */
	protected void log(Level logLevel, String logMessage)
	{
		// Without a logger, messages are dropped.
		if (logger != null)
		{
			logger.log(logLevel, logMessage);
		}
	}
}
