package gov.zenleza.velmasimulator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Holds tables by key. The linked map keeps insertion order for every list returned.
 */
public class TemporalDataManager {

    Map<String, TemporalData> dataMap;

    public TemporalDataManager() {
        this.dataMap = new LinkedHashMap<>();
    }

    /**
     * Deep-copies each table so that the copy can be changed independently. A null source throws
     * immediately.
     */
    public TemporalDataManager(final TemporalDataManager source) {
        if (source == null) {
            throw new NullPointerException("Copy-construct failed: Source object argument is null.");
        }
        try {
            this.dataMap = new LinkedHashMap<>();
            for (Map.Entry<String, TemporalData> entry : source.dataMap.entrySet()) {
                dataMap.put(entry.getKey(), new TemporalData(entry.getValue()));
            }
        } catch (Exception ex) {
            String msg = new StringBuilder("Copy-construct failed: \"").append(ex.getMessage()).append("\"").toString();
            throw new IllegalStateException(msg, ex);
        }
    }

    /**
     * Remove the data.
     *
     * @param keyText
     * @return
     */
    public TemporalData remove(final String keyText) {
        return dataMap.remove(keyText);
    }

    /**
     * Insert the data.
     *
     * @param keyText
     * @param dailyData
     */
    public void put(final String keyText, final TemporalData dailyData) {
        // The first put for a key wins, and later puts are silently ignored. Remove the key first
        // to replace a table.
        if (!dataMap.containsKey(keyText)) {
            dataMap.put(keyText, dailyData);
        }
    }

    /**
     * Retrieve the data.
     *
     * @param keyText
     * @return
     */
    public TemporalData get(final String keyText) {
        // Returns null for an unknown key.
        if (dataMap.containsKey(keyText)) {
            return dataMap.get(keyText);
        }
        return null;
    }

    public List<TemporalData> get(final TemporalData.AvailabilityContext avaContext) {
        List<TemporalData> dataList = new ArrayList<>();
        for (Map.Entry<String, TemporalData> entry : dataMap.entrySet()) {
            if (entry.getValue().getAvailabilityContext() == avaContext) {
                dataList.add(entry.getValue());
            }
        }
        return dataList;
    }

    /**
     * Retrieve all TemporalData contained in the manager.
     *
     * @return
     */
    public List<TemporalData> get() {
        List<TemporalData> dataList = new ArrayList<>();
        for (Map.Entry<String, TemporalData> entry : dataMap.entrySet()) {
            dataList.add(entry.getValue());
        }
        return dataList;
    }

    public TemporalData getTemporalData(final String keyText) {
        return get(keyText);
    }

    public int getNumberOfTemporalDataItems() {
        return dataMap.size();
    }

    /**
     * Retrieve the key text of every table, in insertion order.
     */
    public List<String> getKeyText() {
        List<String> keyList = new ArrayList<>();
        for (TemporalData tData : dataMap.values()) {
            keyList.add(tData.getKeyText());
        }
        return keyList;
    }

    public List<String> getTemporalDataKeyNames() {
        return getKeyText();
    }

    /**
     * Retrieve the list of key text associated with a specific context.
     *
     * @param avaContext
     */
    public List<String> getKeyText(final TemporalData.AvailabilityContext avaContext) {
        List<String> keyList = new ArrayList<>();
        for (Map.Entry<String, TemporalData> entry : dataMap.entrySet()) {
            if (entry.getValue().getAvailabilityContext() == avaContext) {
                // Lists each table's own key text, not the map key it was stored under.
                keyList.add(entry.getValue().getKeyText());
            }
        }
        return keyList;
    }

    /**
     * Set the logger of every contained data table.
     *
     * @param logger
     */
    public void setLogger(final Logger logger) {
        for (TemporalData tData : dataMap.values()) {
            tData.setLogger(logger);
        }
    }

    public boolean hasData(String keyText)
    {
        return dataMap.containsKey(keyText);
    }
    
    public boolean hasElement(String keyText, int iElement, int iLayer) {
        boolean hasElement = false;
        // Negative indices and unknown keys give false without touching the table.
        if (iElement >= 0 && iLayer >= 0) {
            if (hasData(keyText)) {
                TemporalData data = dataMap.get(keyText);
                hasElement = (iElement < data.getElementCount()) && (iLayer < data.getLayerCount());
            }
        }
        return hasElement;
    }

    /**
     * set value at elementIndex and layerIndex of TemporalData
     * @param keyText the key text of TemporalData
     * @param iElement the element index
     * @param iLayer the layer index
     * @param newValue value to set
     * @return
     */
    public boolean setElementValue(String keyText, int iElement, int iLayer, float newValue) {
        boolean status = false;
		if (hasElement(keyText, iElement, iLayer)) {
			TemporalData data = dataMap.get(keyText);
			data.setValue(iElement, iLayer, newValue);
			status = true;
		}
		return status;
	}

    /**
     * set all of values at elementIndex on all layers
     * @param keyText the key text of TemporalData
     * @param iElement the element index
	 * @param newValue value to set
     * @return
     */
    public boolean setElementValue(String keyText, int iElement, float newValue) {
        boolean status = false;
		// Probing layer 0 also rejects tables with no layers. Then every layer at iElement is set.
		if (hasElement(keyText, iElement, 0)) {
			TemporalData data = dataMap.get(keyText);
			for (int iLayer = 0; iLayer < data.getLayerCount(); iLayer++) {
				data.setValue(iElement, iLayer, newValue);
			}
			status = true;
		}
		return status;
	}

    /**
     * set all of values at elementIndex of all of temporaldata
     * @param iElement the element index
     * @param newValue value to set
     */
    public void setElementValue(int iElement, float newValue) {
		// Negative indices are ignored, and tables too short for iElement are skipped silently.
		if (iElement >= 0) {
			for (TemporalData tData : dataMap.values()) {
				if (iElement < tData.getElementCount()) {
					for (int iLayer = 0; iLayer < tData.getLayerCount(); iLayer++) {
						tData.setValue(iElement, iLayer, newValue);
					}
				}
			}
		}
	}

    /**
     * set all of values at elementIndex of all of temporaldata
     * @param iElement the element index
     * @param newValue value to set
     */
    public void setElementValue(int iElement, double newValue) {
		// Same skipping rules as the float overload.
		if (iElement >= 0) {
			for (TemporalData tData : dataMap.values()) {
				if (iElement < tData.getElementCount()) {
					for (int iLayer = 0; iLayer < tData.getLayerCount(); iLayer++) {
						tData.setValue(iElement, iLayer, newValue);
					}
				}
			}
		}
	}
}
