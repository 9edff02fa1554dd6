/*
 * Tests SimulationDataFlt against three fixtures that setUp rebuilds before every test, so no test
 * sees another test's changes. The layered fixture has 100 elements by 4 layers, and every cell
 * holds its layer index plus one. The flat fixture has 250 elements in one layer, all 1.0. The
 * bare fixture has 10 elements by 3 layers and is never written, so it shows constructor defaults.
 * Each test reads values through both float and double getters. Mutator tests change only element
 * 0, of the last layered layer and of flat layer 0, then check the cell and, in places, the cached
 * per-layer min and max.
 */
package gov.zenleza.velmautils;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.junit.Assert.assertThat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * All expected numbers are small integers or binary fractions such as 0.25, 0.5 and 1.25, which
 * float and double hold exactly, so exact is() matching is sound in both views.
 */
public class SimulationDataFltTest {
    /**
     * Layered fixture: with 4 layers filled 1 to 4, every element's layer sum is 10 and the last
     * layer's value equals the layer count.
     */
    private final int   layerElements = 100;
    private final int   layerLayers = 4;
    private final String    layerKeyText = "LayeredData";
    private final String    layerUnitsText = "";
    private SimulationDataFlt   layerData;

    /**
     * Flat fixture: a single layer, so isLayered is expected false and each layer sum equals the
     * one stored value.
     */
    private final int   flatElements = 250;
    private final int   flatLayers = 1;
    private final String    flatKeyText = "FlatData";
    private final String    flatUnitsText = "Slugs/Furlongs^2/Fornight";
    private SimulationDataFlt   flatData;

    /**
     * Bare fixture: its sizes and texts all differ from the layered fixture's, which testCopyCtor
     * needs before copying.
     */
    private final int   bareElements = 10;
    private final int   bareLayers = 3;
    private final String    bareKeyText = "bareData";
    private final String    bareUnitsText = "Nil/Null";
    private SimulationDataFlt   bareData;


    /**
     * JUnit runs this before each test, so the mutator tests can rely on the starting values
     * rather than on test order.
     */
    @Before
    public void setUp() {

        layerData = new SimulationDataFlt(layerElements, layerLayers, layerKeyText, layerUnitsText);
        // initial setup places the layer index plus one as the value of the layer cell
        for (int iLayer = 0; iLayer < layerData.getLayerCount(); iLayer++) {
            for (int iElement = 0; iElement < layerData.getElementCount(); iElement++) {
                // Every element in a layer gets the same value, for example 4.0 in layer 3, so
                // that layer's min and max are both 4.0.
                layerData.setValue(iElement, iLayer, (float) (1 + iLayer));
            }
        }

        flatData = new SimulationDataFlt(flatElements, flatLayers, flatKeyText, flatUnitsText);
        // initial setup places the layer index plus one as the value of the layer cell
        for (int iLayer = 0; iLayer < flatData.getLayerCount(); iLayer++) {
            for (int iElement = 0; iElement < flatData.getElementCount(); iElement++) {
                // Flat has only layer 0, so every cell is set to 1.0.
                flatData.setValue(iElement, iLayer, (float) (1 + iLayer));
            }
        }

        // Left unwritten; testSimulationData expects zero in every cell, in every layer sum and in
        // every min and max.
        bareData = new SimulationDataFlt(bareElements, bareLayers, bareKeyText, bareUnitsText);

    }

    /**
     * Releases the fixtures; setUp creates new ones before the next test anyway.
     */
    @After
    public void tearDown() {
        layerData = null;
        flatData = null;
    }

    /*
     * test things here that don't depend on the calling of setters
     */
    @Test
    public void testSimulationData() {
        assertThat(bareData, notNullValue());
        assertThat(Integer.valueOf(bareData.getElementCount()), is(Integer.valueOf(bareElements)));
        assertThat(Integer.valueOf(bareData.getLayerCount()), is(Integer.valueOf(bareLayers)));
        assertThat(bareData.getKeyText(), is(bareKeyText));
        assertThat(bareData.getUnitsText(), is(bareUnitsText));
        for (int iLayer = 0; iLayer < bareData.getLayerCount(); iLayer++) {
            for (int iElement = 0; iElement < bareData.getElementCount(); iElement++) {
                // Three zero layers sum to 0 for each element, in float and in double.
                assertThat("Element column as FLT ctor'ed as zero", bareData.getLayeredSumFlt(iElement), is(Float.valueOf(0.0f)));
                assertThat("Element column as DBL ctor'ed zero", bareData.getLayeredSumDbl(iElement), is(Double.valueOf(0.0d)));
            }
            assertThat("min for layer as FLT ctor'ed as zero", bareData.getMinValueFlt(iLayer), is(Float.valueOf(0.0f)));
            assertThat("min for layer as FLT ctor'ed as zero", bareData.getMinValueDbl(iLayer), is(Double.valueOf(0.0d)));
            assertThat("max for layer as DBL ctor'ed as zero", bareData.getMaxValueFlt(iLayer), is(Float.valueOf(0.0f)));
            assertThat("max for layer as DBL ctor'ed as zero", bareData.getMaxValueDbl(iLayer), is(Double.valueOf(0.0d)));
        }
        // No constructor here takes a logger, and every fixture is expected to report null.
        assertThat(bareData.getLogger(), nullValue());

        assertThat(layerData, notNullValue());
        assertThat(Integer.valueOf(layerData.getElementCount()), is(Integer.valueOf(layerElements)));
        assertThat(Integer.valueOf(layerData.getLayerCount()), is(Integer.valueOf(layerLayers)));
        assertThat(layerData.getKeyText(), is(layerKeyText));
        assertThat(layerData.getUnitsText(), is(layerUnitsText));
        assertThat(layerData.getLogger(), nullValue());

        assertThat(flatData, notNullValue());
        assertThat(Integer.valueOf(flatData.getElementCount()), is(Integer.valueOf(flatElements)));
        assertThat(Integer.valueOf(flatData.getLayerCount()), is(Integer.valueOf(flatLayers)));
        assertThat(flatData.getKeyText(), is(flatKeyText));
        assertThat(flatData.getUnitsText(), is(flatUnitsText));
        assertThat(flatData.getLogger(), nullValue());

        
    }

    /*
     * mutators later, accessors first
     */

	@Test
    /*
     * SUT: SimulationDataFlt( SimulationData)
     */
	public void testCopyCtor() {
	    // demonstrate layerData and bareData are different (all of multiple exemplars)
	    assertThat(Integer.valueOf(bareData.getElementCount()), not(Integer.valueOf(layerData.getElementCount())));
	    // These differences (100 vs 10 elements, 4 vs 3 layers, different key and units texts)
	    // mean the later equality can only come from the copy constructor.
	    assertThat(Integer.valueOf(bareData.getLayerCount()), not(Integer.valueOf(layerData.getLayerCount())));
	    assertThat(bareData.getKeyText(), not(layerData.getKeyText()));
	    assertThat(bareData.getUnitsText(), not(layerData.getUnitsText()));

	    // run the code under test using the initialized SimulationDataFlt
	    bareData = new SimulationDataFlt(layerData);

	    // expect the two to be equal
	    assertThat(Integer.valueOf(bareData.getElementCount()), is(Integer.valueOf(layerData.getElementCount())));
	    // After the copy, bareData is expected to take every size and text from layerData.
	    assertThat(Integer.valueOf(bareData.getLayerCount()), is(Integer.valueOf(layerData.getLayerCount())));
	    assertThat(bareData.getKeyText(), is(layerData.getKeyText()));
	    assertThat(bareData.getUnitsText(), is(layerData.getUnitsText()));
	    // Per layer, the cached min and max must match the source's too, not only the cells.
	    for (int iLayer = 0; iLayer < bareData.getLayerCount(); iLayer++) {
	        assertThat(bareData.getMinValueFlt(iLayer), is(layerData.getMinValueFlt(iLayer)));
	        assertThat(bareData.getMinValueDbl(iLayer), is(layerData.getMinValueDbl(iLayer)));
	        assertThat(bareData.getMaxValueFlt(iLayer), is(layerData.getMaxValueFlt(iLayer)));
	        assertThat(bareData.getMaxValueDbl(iLayer), is(layerData.getMaxValueDbl(iLayer)));
	        for (int iElement = 0; iElement < bareData.getElementCount(); iElement++) {
	            String  msg = new StringBuilder("FLT expect equal values at layer=")
	                        .append(iLayer).append(" element=").append(iElement).toString();
	            // Each cell is compared in both views, so the copy must hold the same stored
	            // value.
	            assertThat(msg, Float.valueOf(bareData.getValueFlt(iElement, iLayer)), is(Float.valueOf(layerData.getValueFlt(iElement, iLayer))));
	            msg = new StringBuilder("DBL expect equal values at layer=")
                    .append(iLayer).append(" element=").append(iElement).toString();
	            assertThat(msg, Double.valueOf(bareData.getValueDbl(iElement, iLayer)), is(Double.valueOf(layerData.getValueDbl(iElement, iLayer))));

	            // differentiate the two by changing the data in bareData
	            float   newValue;
	            // Alternating signs push the copy's layer min to -9999 and its max to 9999; both
	            // lie outside layerData's 1 to 4 range, so every cached extreme differs
	            // afterwards.
	            if (iElement % 2 == 0) {
	                newValue = 9999.0f;
	            } else {
	                newValue = -9999.0f;
	            }
	            // Only the copy is written. If it shared storage with layerData, the source would
	            // change too and the checks below would fail.
	            bareData.setValue(iElement, iLayer, newValue);
	        }
	    }

	    // show that the two are now different
	    for (int iLayer = 0; iLayer < bareData.getLayerCount(); iLayer++) {
	        // For example, in layer 0 the copy's min becomes -9999 while the source's stays 1.0.
	        assertThat(bareData.getMinValueFlt(iLayer), not(layerData.getMinValueFlt(iLayer)));
	        assertThat(bareData.getMinValueDbl(iLayer), not(layerData.getMinValueDbl(iLayer)));
	        assertThat(bareData.getMaxValueFlt(iLayer), not(layerData.getMaxValueFlt(iLayer)));
	        assertThat(bareData.getMaxValueDbl(iLayer), not(layerData.getMaxValueDbl(iLayer)));
	        for (int iElement = 0; iElement < bareData.getElementCount(); iElement++) {
	            String  msg = new StringBuilder("FLT expect different values at layer=")
	                        .append(iLayer).append(" element=").append(iElement).toString();
	            // Every cell must differ, which holds only while layerData keeps its setUp values
	            // of 1 to 4.
	            assertThat(msg, Float.valueOf(bareData.getValueFlt(iElement, iLayer)), not(Float.valueOf(layerData.getValueFlt(iElement, iLayer))));
	            msg = new StringBuilder("DBL expect equal different at layer=")
	                    .append(iLayer).append(" element=").append(iElement).toString();
	            assertThat(msg, Double.valueOf(bareData.getValueDbl(iElement, iLayer)), not(Double.valueOf(layerData.getValueDbl(iElement, iLayer))));
	        }
	    }
	}

	@Test
    /*
     * SUT: getKeyText
     */
	public void testGetKeyText() {
	    assertThat(layerData.getKeyText(), is(layerKeyText));
	    assertThat(flatData.getKeyText(), is(flatKeyText));
	}

	@Test
    /*
     * SUT: getElementCount
     */
	public void testGetElementCount() {
	    // Counts come straight from the constructor arguments in setUp.
	    assertThat(Integer.valueOf(layerData.getElementCount()), is(Integer.valueOf(layerElements)));
	    assertThat(Integer.valueOf(flatData.getElementCount()), is(Integer.valueOf(flatElements)));
	}

	@Test
    /*
     * SUT: getLayerCount
     */
	public void testGetLayerCount() {
	    // One layer for flat and four for layered, as passed in setUp.
	    assertThat(Integer.valueOf(layerData.getLayerCount()), is(Integer.valueOf(layerLayers)));
	    assertThat(Integer.valueOf(flatData.getLayerCount()), is(Integer.valueOf(flatLayers)));
	}

    @Test
   /*
     * SUT: isLayered
     */
	public void testIsLayered() {
	    // Four layers count as layered; a single layer does not.
	    assertThat(Boolean.valueOf(layerData.isLayered()), is(Boolean.valueOf(true)));
	    assertThat(Boolean.valueOf(flatData.isLayered()), is(Boolean.valueOf(false)));
	}

	@Test
    /*
     * SUT: getLayeredSumFlt
     */
	public void testGetLayeredSumFlt() {
	    // expect layerCount * (layerCount+1)/2 = 4 * 5 / 2 => 10
	    for (int iElement = 0; iElement < layerData.getElementCount(); iElement++) {
    	    // The sum 1+2+3+4 is exact in float, so exact matching holds for every element.
    	    assertThat(Float.valueOf(layerData.getLayeredSumFlt(iElement)), is(Float.valueOf(10.0f)));
    	    assertThat(Double.valueOf(layerData.getLayeredSumDbl(iElement)), is(Double.valueOf(10.0d)));
	    }

	    for (int iElement = 0; iElement < flatData.getElementCount(); iElement++) {
    	    // expect 1
    	    assertThat(Float.valueOf(flatData.getLayeredSumFlt(iElement)), is(Float.valueOf(1.0f)));
    	    // The single flat layer holds 1.0, so the double sum is exactly 1.0 as well.
    	    assertThat(Double.valueOf(flatData.getLayeredSumDbl(iElement)), is(Double.valueOf(1.0d)));
	    }
	}

    @Test
   /*
     * SUT: getValue(Flt|Dbl)
     */
	public void testGetValue() {
	    for (int iElement = 0; iElement < layerData.getElementCount(); iElement++) {
	        for (int iLayer = 0; iLayer < layerData.getLayerCount(); iLayer++) {
                // Reads back what setUp wrote, for example 3.0 at layer 2, for every element.
                assertThat(Float.valueOf(layerData.getValueFlt(iElement, iLayer)), is(Float.valueOf(1.0f + iLayer)));
                assertThat(Double.valueOf(layerData.getValueDbl(iElement, iLayer)), is(Double.valueOf(1.0d + iLayer)));
            }
	    }
	    for (int iElement = 0; iElement < flatData.getElementCount(); iElement++) {
            for (int iLayer = 0; iLayer < flatData.getLayerCount(); iLayer++) {
                assertThat(Float.valueOf(flatData.getValueFlt(iElement, iLayer)), is(Float.valueOf(1.0f + iLayer)));
                assertThat(Double.valueOf(flatData.getValueDbl(iElement, iLayer)), is(Double.valueOf(1.0d + iLayer)));
            }
	    }
	}

	@Test
    /*
     * All the mutators just to be complete in how odd the API is
     * SUT: setValue(int,int,float)
     */
	public void testSetValueIntIntFloat() {
	    // Element 0 of the last layered layer (index 3) and of flat layer 0 cover both the highest
	    // and the lowest valid layer index.
	    int     iElement = 0;
	    float   negValue = -1.25f;
	    // test last layer of layered data
	    int     iLayer = layerData.getLayerCount() - 1;
	    // A negative value checks that setValue stores signs as given; -1.25 is exact in binary.
	    layerData.setValue(iElement, iLayer, negValue);
	    assertThat("Correctly set negative value", layerData.getValueFlt(iElement, iLayer), is(Float.valueOf(negValue)));

	    // test layer zero of flat data
	    iLayer = 0;
	    flatData.setValue(iElement, iLayer, negValue);
	    assertThat("Correctly set negative value", flatData.getValueFlt(iElement, iLayer), is(Float.valueOf(negValue)));
	}

    @Test
    /*
     * SUT: setValue(int,int,double)
     */
	public void testSetValueIntIntDouble() {
	    int     iElement = 0;
	    double   negValue = -1.25d;
	    // test last layer of layered data
	    int     iLayer = layerData.getLayerCount() - 1;
	    layerData.setValue(iElement, iLayer, negValue);
	    // The double -1.25 narrowed to float stays exactly -1.25, so the float getter can be
	    // matched.
	    assertThat("Correctly set negative value", layerData.getValueFlt(iElement, iLayer), is(Float.valueOf((float) negValue)));

	    // test layer zero of flat data
	    iLayer = 0;
	    flatData.setValue(iElement, iLayer, negValue);
	    assertThat("Correctly set negative value", flatData.getValueFlt(iElement, iLayer), is(Float.valueOf((float) negValue)));
	}

	@Test
    /*
     * SUT: addToValue(int,int,double)
     */
	public void testAddToValueIntIntDouble() {
	    int     iElement = 0;
	    double   addend = 0.5d;
	    // test last layer of layered data
	    int     iLayer = layerData.getLayerCount() - 1;
	    layerData.addToValue(iElement, iLayer, addend);
	    // The last layer starts at 4.0, which equals the layer count, so 4.0 + 0.5 gives 4.5.
	    assertThat("Correctly set negative value", layerData.getValueFlt(iElement, iLayer), is(Float.valueOf((float) (layerData.getLayerCount() + 0.5d))));

	    // test layer zero of flat data
	    iLayer = 0;
	    flatData.addToValue(iElement, iLayer, addend);
	    // Flat layer 0 starts at 1.0, so adding 0.5 gives 1.5.
	    assertThat("Correctly set negative value", flatData.getValueFlt(iElement, iLayer), is(Float.valueOf(1.5f)));
	}

	@Test
    /*
     * SUT: addToValue(int,int,float)
     */
	public void testAddToValueIntIntFloat() {
	    int     iElement = 0;
	    float   addend = 0.5f;
	    // test last layer of layered data
	    int     iLayer = layerData.getLayerCount() - 1;
	    layerData.addToValue(iElement, iLayer, addend);
	    // Same expectation as the double addend: 4.0 + 0.5f gives 4.5.
	    assertThat("Correctly set negative value", layerData.getValueFlt(iElement, iLayer), is(Float.valueOf((float) (layerData.getLayerCount() + 0.5f))));

	    // test layer zero of flat data
	    iLayer = 0;
	    flatData.addToValue(iElement, iLayer, addend);
	    assertThat("Correctly set negative value", flatData.getValueFlt(iElement, iLayer), is(Float.valueOf(1.5f)));
	}

    @Test
    /*
     * SUT: divideValueBy(int,int,float)
     */
	public void testDivideValueBy() {
	    int     iElement = 0;
	    // The divisor is 4.0, the layered fixture's layer count, and it is reused for the flat
	    // fixture.
	    float   divisor = layerData.getLayerCount();       // N.B. - int to float conversion
	    // test last layer of layered data
	    int     iLayer = layerData.getLayerCount() - 1;
	    layerData.divideValueBy(iElement, iLayer, divisor);
	    // The last layer holds 4.0, and 4.0 / 4.0 gives 1.0.
	    assertThat("Correctly set negative value", layerData.getValueFlt(iElement, iLayer), is(Float.valueOf(1.0f)));

	    // test layer zero of flat data
	    iLayer = 0;
	    flatData.divideValueBy(iElement, iLayer, divisor);
	    // Flat layer 0 holds 1.0, and 1.0 / 4.0 gives 0.25 exactly.
	    assertThat("Correctly set negative value", flatData.getValueFlt(iElement, iLayer), is(Float.valueOf(0.25f)));
	}

    @Test
   /*
     * SUT: forceNegativeToZero(int,int)
     */
	public void testForceNegativeToZero() {
	    int     iElement = 0;
	    float   negValue = -1.25f;
	    // test last layer of layered data
	    int     iLayer = layerData.getLayerCount() - 1;
	    layerData.setValue(iElement, iLayer, negValue);
	    assertThat("Correctly set negative value", layerData.getValueFlt(iElement, iLayer), is(Float.valueOf(negValue)));

	    // The literal 0 is the same element as iElement, so the cell just set to -1.25 is the one
	    // cleared.
	    layerData.forceNegativeToZero(0, iLayer);
	    assertThat("Correctly forced to zero", layerData.getValueFlt(iElement, iLayer), is(Float.valueOf(0.0f)));

	    // test layer zero of flat data
	    iLayer = 0;
	    flatData.setValue(iElement, iLayer, negValue);
	    assertThat("Correctly set negative value", flatData.getValueFlt(iElement, iLayer), is(Float.valueOf(negValue)));

	    // Repeats the clamp on the single flat layer, where -1.25 is now the lowest value ever
	    // written.
	    flatData.forceNegativeToZero(0, iLayer);
	    assertThat("Correctly forced to zero", flatData.getValueFlt(iElement, iLayer), is(Float.valueOf(0.0f)));
	    // but the min values should still be negative
	    assertThat(flatData.getMinValueFlt(0), is(Float.valueOf(negValue)));
        // The cell reads 0.0, but the cached min still holds -1.25, so clamping is expected to
        // leave the layer's recorded extremes alone. The double view widens -1.25 exactly.
        assertThat(flatData.getMinValueDbl(0), is(Double.valueOf(negValue)));
	}

	@Test
    /*
     * SUT: getUnitsText
     */
	public void testGetUnitsText() {
	    // An empty units string must come back unchanged, just as a non-empty one does.
	    assertThat(layerData.getUnitsText(), is(layerUnitsText));
	    assertThat(flatData.getUnitsText(), is(flatUnitsText));
	}

	@Test
    /*
     * SUT: setAllValues(float), setAllValues(double)
     */
	public void testSetAllValues() {
	    // 3.3 has no exact binary form, so 3.3f and 3.3D are different numbers.
	    float   allValueFlt = 3.3f;
	    double  allValueDbl = 3.3D;

	    // basic test of layered (simulation data layerCount > 1)
	    layerData.setAllValues(allValueFlt);
	    for (int iLayer = 0; iLayer < layerData.getLayerCount(); iLayer++) {
	        for (int iElement = 0; iElement < layerData.getElementCount(); iElement++) {
	            assertThat(Float.valueOf(layerData.getValueFlt(iElement, iLayer)), is(Float.valueOf(allValueFlt)));
	        }
	    }

	    // Overwrites every cell through the double overload.
	    layerData.setAllValues(allValueDbl);
	    for (int iLayer = 0; iLayer < layerData.getLayerCount(); iLayer++) {
            for (int iElement = 0; iElement < layerData.getElementCount(); iElement++) {
                // The expected value is the float 3.3f widened to double, which matches only if
                // the double 3.3 is held at float precision.
                assertThat(Double.valueOf(layerData.getValueDbl(iElement, iLayer)), is(Double.valueOf(allValueFlt)));
            }
        }

	    // setting lower values leaves the cached max at its earlier value
	    assertThat(Float.valueOf(layerData.getMaxValueFlt(layerData.getLayerCount() - 1)), is(Float.valueOf(layerData.getLayerCount())));
	    // The expected 4 is the layer count, which equals setUp's last-layer value of 4.0, still
	    // the cached max even though every cell now reads 3.3.
	    assertThat(Double.valueOf(layerData.getMaxValueDbl(layerData.getLayerCount() - 1)), is(Double.valueOf(layerData.getLayerCount())));


	    // Zero is exact in both precisions, so both getters must return exactly 0.0.
	    layerData.setAllValues(0.0F);
        for (int iLayer = 0; iLayer < layerData.getLayerCount(); iLayer++) {
            for (int iElement = 0; iElement < layerData.getElementCount(); iElement++) {
                assertThat(Float.valueOf(layerData.getValueFlt(iElement, iLayer)), is(Float.valueOf(0.0F)));
                assertThat(Double.valueOf(layerData.getValueDbl(iElement, iLayer)), is(Double.valueOf(0.0D)));
            }
        }
	}
}
