/*
 * Builds the main window of a simulator front end. It has a File menu to load and save a
 * simulation configuration, an Edit menu whose actions add, copy, rename and remove named
 * parameter groups, four tabs and a bottom bar that starts a run. The
 * SimulatorConfigurationQuadTableModel in simConfig is shared by every action and panel; it is
 * null until a load or reset succeeds. START submits two SwingWorkers to a single-thread executor:
 * one builds the engine, the other runs it. During the run, notifications repaint the chart and
 * queue PNG writes on a pool that is drained at each year end.
 */
package gov.zenleza.jvelma;

import gov.zenleza.jvelma.JSimulatorStatusLabel.Status;
import gov.zenleza.velmasimulator.BaseTidewaterModel;
import gov.zenleza.velmasimulator.BaseWeatherModel;
import gov.zenleza.velmasimulator.BurnDisturbanceModel;
import gov.zenleza.velmasimulator.BurnLsrDisturbanceModel;
import gov.zenleza.velmasimulator.CellDataWriter;
import gov.zenleza.velmasimulator.CoverSpecies;
import gov.zenleza.velmasimulator.DefaultWeatherModel;
import gov.zenleza.velmasimulator.FertilizeLsrDisturbanceModel;
import gov.zenleza.velmasimulator.GlobalState;
import gov.zenleza.velmasimulator.GrazeDisturbanceModel;
import gov.zenleza.velmasimulator.HarvestLsrDisturbanceModel;
import gov.zenleza.velmasimulator.HistoricalBurnLsrDisturbanceModel;
import gov.zenleza.velmasimulator.ISimulatorClock;
import gov.zenleza.velmasimulator.ISimulatorConfiguration;
import gov.zenleza.velmasimulator.ISimulatorConfiguration.GroupKey;
import gov.zenleza.velmasimulator.ModifySpatialDataByValueDisturbanceModel;
import gov.zenleza.velmasimulator.SetAllSpatialDataLayersByMapDisturbanceModel;
import gov.zenleza.velmasimulator.SetBiomassPoolsByMapDisturbanceModel;
import gov.zenleza.velmasimulator.SetSpatialDataByCsvDisturbanceModel;
import gov.zenleza.velmasimulator.SetSpatialDataByMapDisturbanceModel;
import gov.zenleza.velmasimulator.SimpleTidewaterModel;
import gov.zenleza.velmasimulator.SimulationConfiguration;
import gov.zenleza.velmasimulator.SpatialData;
import gov.zenleza.velmasimulator.SpatialDataWriter;
import gov.zenleza.velmasimulator.SpatialStateWriter;
import gov.zenleza.velmasimulator.SpatialWeatherModel;
import gov.zenleza.velmasimulator.VelmaSimulatorEngine;
import gov.zenleza.velmautils.IStringValidator;
import gov.zenleza.velmautils.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Main frame. It is also its own WindowListener, so closing the window can stop both executors and
 * save the remembered folder before it goes away.
 */
public class JVelmaFrame extends JFrame implements WindowListener {

    /**
     * Adapter between a display and the chart panel: given the simulator clock, it returns the
     * image to show. Each entry of displayOptions wraps one display this way, and the combo box
     * selects which adapter the chart panel uses.
     */
    public static interface IChartDisplay {
        public BufferedImage drawChart(ISimulatorClock clock);
    }

    /**
     * Edit-menu action that adds a new named group of one of three kinds: disturbance model, cell
     * writer or spatial writer. The user picks the group's class from a fixed list of simple class
     * names, and the name is checked against the live configuration.
     */
    private class AddConfigurationDataAction extends AbstractAction {
        private class SubKeyNameValidator implements IStringValidator {
            private final GroupKey targetGroupKey;

            public SubKeyNameValidator(GroupKey targetGroupKey) {
                this.targetGroupKey = targetGroupKey;
            }

            @Override
            public boolean isValid(String candidateText) {
                // Builds the full key for the group key text plus the candidate, then looks it up
                // in simConfig. No properties under that key means the name is unused. Because the
                // lookup happens on each call, groups added while the dialog is open are seen too.
                final String nameKeyText = simConfig.getKeyText(targetGroupKey.getKeyText(), candidateText);
                final Properties props = simConfig.getProperties(nameKeyText);
                final boolean isUniqueName = props == null;
                // The name must also be valid as an XML element, presumably because the
                // configuration is saved as XML. A name that is unique but fails the XML check is
                // still refused.
                if (isUniqueName && Utils.isValidXmlElementText(candidateText)) {
                    return true;
                }
                return false;
            }
        }

        private ISimulatorConfiguration.GroupKey groupKey;

        private Component parent;

        public AddConfigurationDataAction(String title, GroupKey groupKey, Component parent) {
            super(title);
            this.groupKey = groupKey;
            this.parent = parent;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            String titleText;
            ConfigNameAndTypeDialog dlg;
            IStringValidator nameValidator = null;
            final List<String> allowedTypeTexts = new ArrayList<>();
            // Each supported group gets a title, the list of class names offered as its type, and
            // a validator bound to that same group. The chosen type text is passed as the third
            // argument of addGroupData below.
            if (groupKey == ISimulatorConfiguration.GroupKey.DISTURBANCE_MODEL) {
                titleText = "Specify Disturbance Model Type and Name";
                allowedTypeTexts.add(BurnDisturbanceModel.class.getSimpleName());
                allowedTypeTexts.add(BurnLsrDisturbanceModel.class.getSimpleName());
                allowedTypeTexts.add(FertilizeLsrDisturbanceModel.class.getSimpleName());
                allowedTypeTexts.add(GrazeDisturbanceModel.class.getSimpleName());
                allowedTypeTexts.add(HarvestLsrDisturbanceModel.class.getSimpleName());
                allowedTypeTexts.add(HistoricalBurnLsrDisturbanceModel.class.getSimpleName());
                allowedTypeTexts.add(ModifySpatialDataByValueDisturbanceModel.class.getSimpleName());
                allowedTypeTexts.add(SetAllSpatialDataLayersByMapDisturbanceModel.class.getSimpleName());
                allowedTypeTexts.add(SetBiomassPoolsByMapDisturbanceModel.class.getSimpleName());
                allowedTypeTexts.add(SetSpatialDataByCsvDisturbanceModel.class.getSimpleName());
                allowedTypeTexts.add(SetSpatialDataByMapDisturbanceModel.class.getSimpleName());
                // The dialog is parented on the frame; the cast holds because every menu item is
                // built with this frame as its parent component.
                dlg = new ConfigNameAndTypeDialog((JFrame) parent, groupKey, simConfig, allowedTypeTexts);
                nameValidator = new SubKeyNameValidator(ISimulatorConfiguration.GroupKey.DISTURBANCE_MODEL);
            } else if (groupKey == ISimulatorConfiguration.GroupKey.CELL_WRITER) {
                titleText = "Specify Cell Writer Name";
                allowedTypeTexts.add(CellDataWriter.class.getSimpleName());
                dlg = new ConfigNameAndTypeDialog((JFrame) parent, groupKey, simConfig, allowedTypeTexts);
                nameValidator = new SubKeyNameValidator(ISimulatorConfiguration.GroupKey.CELL_WRITER);
            } else if (groupKey == ISimulatorConfiguration.GroupKey.SPATIAL_WRITER) {
                titleText = "Specify Spatial Writer Name";
                allowedTypeTexts.add(SpatialDataWriter.class.getSimpleName());
                allowedTypeTexts.add(SpatialStateWriter.class.getSimpleName());
                dlg = new ConfigNameAndTypeDialog((JFrame) parent, groupKey, simConfig, allowedTypeTexts);
                nameValidator = new SubKeyNameValidator(ISimulatorConfiguration.GroupKey.SPATIAL_WRITER);
            } else {
                // Any other group key has no type list. The action reports an internal error and
                // stops before any dialog is built, so nothing reaches the configuration.
                titleText = "Unrecognized Add Option";
                final String msgText = new StringBuilder("Internal Error: cannot resolve a sub type for ")
                        .append(groupKey.getTitleText())
                        .append(" parameters group.")
                        .toString();
                JOptionPane.showMessageDialog(parent, msgText, "No Action Possible", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // The validator is set before the dialog is shown, so the dialog can refuse duplicate
            // or non-XML names while the user types.
            dlg.setNameValidator(nameValidator);

            // Size 'dlg' and show it
            if (dlg.getSize().width < 400) {
                // The minimum width is raised to 400 before pack, so pack cannot make the dialog
                // narrower than that. After pack, the packed size becomes the minimum, so the user
                // cannot shrink the window below its laid-out form.
                dlg.setMinimumSize(new Dimension(400, dlg.getSize().height));
            }
            dlg.setTitle(titleText);
            dlg.pack();
            dlg.setLocationRelativeTo(parent);
            dlg.setMinimumSize(dlg.getSize());
            dlg.setVisible(true);
            // A dialog value other than 0 is treated as cancel, and nothing is added.
            if (dlg.getDialogValue() != 0) {
                return;
            }

            // User said to add a new parameters group, so, let's do it
            simConfig.addGroupData(groupKey, dlg.getSpecifiedName(), dlg.getSpecifiedType());
            // Display the new parameters group
            final String subKeyText = dlg.getSpecifiedName();
            // Success is judged by looking the new group up again, since the add returns nothing
            // here. If the group exists, the All Parameters tab is filtered to the group key text,
            // a slash and the name (key text K and name Burn1 give K/Burn1) and brought forward.
            // Otherwise the user is sent to the Console tab, where the failure was printed.
            if (simConfig.getProperties(simConfig.getKeyText(groupKey.getKeyText(), subKeyText)) != null) {
                final String filterText = new StringBuilder(String.valueOf(groupKey.getKeyText())).append("/").append(dlg.getSpecifiedName()).toString();
                pnlConfig.setCurrentFineFilterRegex(filterText, true);
                if (tabPaneMain.getSelectedComponent() != pnlConfig) {
                    tabPaneMain.setSelectedComponent(pnlConfig);
                }
            } else {
                final String msgText = new StringBuilder("<html>Failed to add the specified ")
                        .append(groupKey.getTitleText())
                        .append(" parameters group.<br>")
                        .append("The Console log may contain error information.")
                        .append("</html>")
                        .toString();
                JOptionPane.showMessageDialog(parent, msgText, "Add Failed", JOptionPane.ERROR_MESSAGE);
                if (tabPaneMain.getSelectedComponent() != pnlConsole) {
                    tabPaneMain.setSelectedComponent(pnlConsole);
                }
            }
        }
    }

    /**
     * Edit-menu action that adds a soil or cover group. These groups need a unique name and a
     * unique ID number instead of a class type.
     */
    private class AddNameAndIdDataGroupAction extends AbstractAction {
        private ISimulatorConfiguration.GroupKey groupKey;

        private Component parent;

        public AddNameAndIdDataGroupAction(String title, GroupKey groupKey, Component parent) {
            super(title);
            this.groupKey = groupKey;
            this.parent = parent;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            String lblNameText = "";
            String lblIdText = "";
            String prefixName = "";
            String prefixId = "";
            // Only soil and cover groups get labels and prefixes. For any other key the action
            // returns silently, without a message. The same prefix text is used for the name field
            // and the ID field.
            if (groupKey == ISimulatorConfiguration.GroupKey.SOIL_PARAMETERS) {
                lblNameText = "Unique Soil Name";
                lblIdText = "Unique Soil ID #";
                prefixName = "Soil";
                prefixId = "Soil";
            } else if (groupKey == ISimulatorConfiguration.GroupKey.COVER) {
                lblNameText = "Unique Cover Name";
                lblIdText = "Unique Cover ID #";
                prefixName = "Cover";
                prefixId = "Cover";
            } else {
                return;
            }

            // Unlike the type-based add, this dialog is given no name validator here; name and ID
            // checks are left to ConfigNameAndIdDialog, which receives simConfig.
            final ConfigNameAndIdDialog dlg = new ConfigNameAndIdDialog((JFrame) parent, groupKey, simConfig);
            dlg.setTitle(new StringBuilder("Specify New ").append(prefixName).append(" Name and ID Values").toString());
            dlg.setLabelNameText(lblNameText);
            dlg.setLabelIdText(lblIdText);
            dlg.setPrefixNameText(prefixName);
            dlg.setPrefixIdText(prefixId);

            // Size 'dlg' and show it
            if (dlg.getSize().width < 400) {
                // The minimum width of 400 is set before pack, so the packed dialog is at least
                // that wide. Here the packed size is not made the minimum.
                dlg.setMinimumSize(new Dimension(400, dlg.getSize().height));
            }
            dlg.pack();
            dlg.setLocationRelativeTo(parent);
            dlg.setVisible(true);
            // A non-zero dialog value means the user cancelled, and the configuration is left as
            // it was.
            if (dlg.getDialogValue() != 0) {
                return;
            }

            // User said to add a new parameters group, so, let's do it
            simConfig.addGroupData(groupKey, dlg.getSpecifiedName(), dlg.getSpecifiedId());
            // Display the new parameters group
            final String subKeyText = dlg.getSpecifiedName();
            // As with the type-based add, the group is looked up again under the group key text
            // and the new name. The result decides whether to show it filtered in All Parameters
            // or to show an error and switch to the Console tab.
            if (simConfig.getProperties(simConfig.getKeyText(groupKey.getKeyText(), subKeyText)) != null) {
                final String filterText = new StringBuilder(String.valueOf(groupKey.getKeyText())).append("/").append(dlg.getSpecifiedName()).toString();
                pnlConfig.setCurrentFineFilterRegex(filterText, true);
                if (tabPaneMain.getSelectedComponent() != pnlConfig) {
                    tabPaneMain.setSelectedComponent(pnlConfig);
                }
            } else {
                final String msgText = new StringBuilder("<html>Failed to add the specified ")
                        .append(groupKey.getTitleText())
                        .append(" parameters group.<br>")
                        .append("The Console log may contain error information.")
                        .append("</html>")
                        .toString();
                JOptionPane.showMessageDialog(parent, msgText, "Add Failed", JOptionPane.ERROR_MESSAGE);
                if (tabPaneMain.getSelectedComponent() != pnlConsole) {
                    tabPaneMain.setSelectedComponent(pnlConsole);
                }
            }
        }
    }

    /**
     * Runs each time the Edit menu opens. Enablement therefore reflects the configuration at that
     * moment and does not need updating after each change elsewhere.
     */
    private class ConfigEditMenuListener implements MenuListener {
        @Override
        public void menuSelected(MenuEvent e) {
            // Without a configuration, every group submenu and both tool items are disabled. The
            // has* flags below start from the same false value and are not recomputed, so every
            // copy, rename and remove item is disabled as well.
            final boolean hasSimConfig = simConfig != null;
            mnuConfigCellWriter.setEnabled(hasSimConfig);
            mnuConfigCover.setEnabled(hasSimConfig);
            mnuConfigDisturbance.setEnabled(hasSimConfig);
            mnuConfigSoil.setEnabled(hasSimConfig);
            mnuConfigSpatialWriter.setEnabled(hasSimConfig);
            mnuConfigWeather.setEnabled(hasSimConfig);
            miConfigRemoveUnused.setEnabled(hasSimConfig);
            miConfigImportParameters.setEnabled(hasSimConfig);

            boolean hasCellWriters = hasSimConfig;
            boolean hasCover = hasSimConfig;
            boolean hasDisturbanceModels = hasSimConfig;
            boolean hasSoilParameters = hasSimConfig;
            boolean hasSpatialWriters = hasSimConfig;
            // With a configuration, the copy, rename and remove items of a group are enabled only
            // when that group has at least one sub-key. The add items stay reachable through their
            // enabled submenus. The tidewater submenu is never changed here.
            if (hasSimConfig) {
                hasCellWriters = simConfig.getSubKeys(ISimulatorConfiguration.GroupKey.CELL_WRITER.getKeyText()).size() > 0;
                hasCover = simConfig.getSubKeys(ISimulatorConfiguration.GroupKey.COVER.getKeyText()).size() > 0;
                hasDisturbanceModels = simConfig.getSubKeys(ISimulatorConfiguration.GroupKey.DISTURBANCE_MODEL.getKeyText()).size() > 0;
                hasSoilParameters = simConfig.getSubKeys(ISimulatorConfiguration.GroupKey.SOIL_PARAMETERS.getKeyText()).size() > 0;
                hasSpatialWriters = simConfig.getSubKeys(ISimulatorConfiguration.GroupKey.SPATIAL_WRITER.getKeyText()).size() > 0;
            }
            miConfigRemoveCellWriter.setEnabled(hasCellWriters);
            miConfigRemoveCover.setEnabled(hasCover);
            miConfigRemoveDisturbance.setEnabled(hasDisturbanceModels);
            miConfigRemoveSoil.setEnabled(hasSoilParameters);
            miConfigRemoveSpatialWriter.setEnabled(hasSpatialWriters);

            miConfigRenameCellWriter.setEnabled(hasCellWriters);
            miConfigRenameCover.setEnabled(hasCover);
            miConfigRenameDisturbance.setEnabled(hasDisturbanceModels);
            miConfigRenameSoil.setEnabled(hasSoilParameters);
            miConfigRenameSpatialWriter.setEnabled(hasSpatialWriters);

            miConfigCopyCellWriter.setEnabled(hasCellWriters);
            miConfigCopyCover.setEnabled(hasCover);
            miConfigCopyDisturbance.setEnabled(hasDisturbanceModels);
            miConfigCopySoil.setEnabled(hasSoilParameters);
            miConfigCopySpatialWriter.setEnabled(hasSpatialWriters);

        }

        @Override
        public void menuDeselected(MenuEvent e) {
        }

        @Override
        public void menuCanceled(MenuEvent e) {
        }
    }

    /**
     * Edit-menu action that copies an existing group under a new name. Cover and soil copies also
     * take a new ID. For other groups the copy keeps the source's modelClass value.
     */
    private class DuplicateConfigurationDataAction extends AbstractAction {
        private class SubKeyNameValidator implements IStringValidator {
            private final List<String> inUseSubKeyNames;

            public SubKeyNameValidator(List<String> inUseSubKeyNames) {
                // The validator checks names against a copy of the group's names taken when the
                // action runs. Groups added after that moment are not in the list.
                this.inUseSubKeyNames = new ArrayList<>(inUseSubKeyNames);
            }

            @Override
            public boolean isValid(String candidateText) {
                // A name is accepted only if no existing sub-key equals it exactly and it is valid
                // XML element text. The contains test is case-sensitive, so a name differing only
                // by case counts as unique.
                final boolean isUniqueName = !inUseSubKeyNames.contains(candidateText);
                if (isUniqueName && Utils.isValidXmlElementText(candidateText)) {
                    return true;
                }
                return false;
            }
        }

        private ISimulatorConfiguration.GroupKey groupKey;

        private Component parent;

        public DuplicateConfigurationDataAction(String title, GroupKey groupKey, Component parent) {
            super(title);
            this.groupKey = groupKey;
            this.parent = parent;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Only cover, cell writer, disturbance, soil and spatial writer groups may be copied.
            // Any other key, or no configuration at all, ends the action here without a message.
            if (simConfig == null || !isValidForCopy(groupKey)) {
                return;
            }

            String sourceSubKeyText = "";
            String targetSubKeyText = "";
            String targetIdOrClassText = "";
            IStringValidator nameValidator = null;
            final String titleFmt = "Specify %1$s Source and Duplicate Name";
            // Fills the group's title into the format, so a title T gives "Specify T Source and
            // Duplicate Name".
            final String titleText = String.format(titleFmt, groupKey.getTitleText());
            if (isValidForCopy(groupKey)) {
                // The existing sub-key names serve two roles: the validator's in-use list and the
                // dialog's list of source groups to copy from.
                final List<String> allowedSubKeyTexts = simConfig.getSubKeys(groupKey.getKeyText());
                nameValidator = new SubKeyNameValidator(allowedSubKeyTexts);
                // Upper-cases only the first character of the key text for the field labels: a key
                // text abc becomes Abc.
                final String groupTitleText = new StringBuilder(groupKey.getKeyText().substring(0, 1).toUpperCase())
                        .append(groupKey.getKeyText().substring(1))
                        .toString();
                // Cover and soil groups use a dialog that asks for source, target name and target
                // ID. The other groups reuse the name-and-type dialog, whose type list here holds
                // the source names.
                if (requiresNameAndId(groupKey)) {
                    final CopyNameAndIdDialog dlg = new CopyNameAndIdDialog((JFrame) parent, groupKey, simConfig, allowedSubKeyTexts);
                    // Size 'dlg' and show it
                    if (dlg.getSize().width < 400) {
                        dlg.setMinimumSize(new Dimension(400, dlg.getSize().height));
                    }
                    dlg.setTitle(titleText);
                    dlg.setLocationRelativeTo(parent);
                    dlg.setMinimumSize(dlg.getSize());
                    dlg.setLabelSourceNameText(new StringBuilder("SOURCE ").append(groupTitleText).append(" Unique Name").toString());
                    dlg.setLabelNameText(new StringBuilder("TARGET ").append(groupTitleText).append(" Unique Name").toString());
                    dlg.setLabelIdText(new StringBuilder("TARGET ").append(groupTitleText).append(" Unique Id").toString());
                    dlg.pack();
                    dlg.setVisible(true);
                    if (dlg.getDialogValue() != 0) {
                        return;
                    }
                    // For name-and-ID groups, the fourth value passed to copyGroupData is the new
                    // ID the user typed.
                    sourceSubKeyText = dlg.getSourceName();
                    targetSubKeyText = dlg.getSpecifiedName();
                    targetIdOrClassText = dlg.getSpecifiedId();
                } else {
                    final ConfigNameAndTypeDialog dlg = new ConfigNameAndTypeDialog((JFrame) parent, groupKey, simConfig, allowedSubKeyTexts);
                    dlg.setNameValidator(nameValidator);
                    // Size 'dlg' and show it
                    if (dlg.getSize().width < 400) {
                        dlg.setMinimumSize(new Dimension(400, dlg.getSize().height));
                    }
                    dlg.setTitle(titleText);
                    dlg.setLocationRelativeTo(parent);
                    dlg.setMinimumSize(dlg.getSize());
                    // The type selector is relabelled as the source picker, so getSpecifiedType
                    // below returns the chosen source name, not a class name.
                    dlg.setSpecifiedTypeLabelText(new StringBuilder("SOURCE ").append(groupTitleText).append(" Unique Name").toString());
                    dlg.setSpecifiedNameLabelText(new StringBuilder("TARGET ").append(groupTitleText).append(" Unique Name").toString());
                    dlg.pack();
                    dlg.setVisible(true);
                    if (dlg.getDialogValue() != 0) {
                        return;
                    }
                    sourceSubKeyText = dlg.getSpecifiedType();
                    targetSubKeyText = dlg.getSpecifiedName();
                    // The copy is given the source's model class. If the key or the value is
                    // absent, an empty string is passed.
                    targetIdOrClassText = getModelClassValueText(groupKey, sourceSubKeyText);
                }

                // copyGroupData returns nothing, so the target group is looked up right after. If
                // found, All Parameters is filtered to K/target and shown; if not, an error dialog
                // is shown, but the tab is not switched to Console.
                simConfig.copyGroupData(groupKey, sourceSubKeyText, targetSubKeyText, targetIdOrClassText);

                // Display the new parameters group
                if (simConfig.getProperties(simConfig.getKeyText(groupKey.getKeyText(), targetSubKeyText)) != null) {
                    final String filterText = new StringBuilder(groupKey.getKeyText()).append("/").append(targetSubKeyText).toString();
                    pnlConfig.setCurrentFineFilterRegex(filterText, true);
                    if (tabPaneMain.getSelectedComponent() != pnlConfig) {
                        tabPaneMain.setSelectedComponent(pnlConfig);
                    }
                } else {
                    final String msgText = new StringBuilder("<html>Failed to Duplicate the specified ")
                            .append(groupTitleText)
                            .append(" parameters group.<br>")
                            .append("The Console log may contain error information.")
                            .append("</html>")
                            .toString();
                    JOptionPane.showMessageDialog(parent, msgText, "Copy Failed", JOptionPane.ERROR_MESSAGE);
                }
            } else {
                final String msgText = new StringBuilder("Internal Error: ")
                        .append(groupKey.getTitleText())
                        .append(" cannot be duplicated within one Simulation Configuration.")
                        .toString();
                JOptionPane.showMessageDialog(parent, msgText, "No Action Possible", JOptionPane.ERROR_MESSAGE);
                return;
            }

        }

        /**
         * Reads the modelClass property under the group key text and sub-key, for example group K,
         * name Burn1, key modelClass. Returns an empty string when the key text is empty or the
         * property is unset, and never returns null.
         */
        private String getModelClassValueText(GroupKey groupKey, String subKeyText) {
            String modelClassValText = "";
            final String modelClassKeyText = simConfig.getKeyText(groupKey.getKeyText(), subKeyText, "modelClass");
            if (!Utils.isNullOrEmpty(modelClassKeyText)) {
                modelClassValText = simConfig.getProperty(modelClassKeyText);
                if (modelClassValText == null) {
                    modelClassValText = "";
                }
            }
            return modelClassValText;
        }

        /**
         * Groups that may be copied. The rename action allows the same five groups.
         */
        private boolean isValidForCopy(GroupKey groupKey) {
            if ((groupKey == ISimulatorConfiguration.GroupKey.COVER)
                    || (groupKey == ISimulatorConfiguration.GroupKey.CELL_WRITER)
                    || (groupKey == ISimulatorConfiguration.GroupKey.DISTURBANCE_MODEL)
                    || (groupKey == ISimulatorConfiguration.GroupKey.SOIL_PARAMETERS)
                    || (groupKey == ISimulatorConfiguration.GroupKey.SPATIAL_WRITER)) {
                return true;
            }
            return false;
        }

        /**
         * Groups whose copies need a new ID as well as a new name. Of these, only cover and soil
         * pass isValidForCopy.
         */
        private boolean requiresNameAndId(GroupKey groupKey) {
            if ((groupKey == ISimulatorConfiguration.GroupKey.COVER)
                    || (groupKey == ISimulatorConfiguration.GroupKey.SOIL_PARAMETERS)
                    || (groupKey == ISimulatorConfiguration.GroupKey.WEATHER_MODEL)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Edit-menu action that reads another XML configuration, lets the user pick parameters from it
     * and merges the picked ones into the current configuration.
     */
    private class ImportFromXmlAction extends AbstractAction {

        private Component parent;

        public ImportFromXmlAction(String title, Component parent) {
            super(title);
            this.parent = parent;
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            // The chooser starts in the last folder used and closes only on a file that exists.
            // Any result other than approve ends the action.
            final JFileChooser fc = new LoadFileChooser("Select Velma XML File Import Source", lastDirectoryAccessed);
            final FileNameExtensionFilter extFilter = new FileNameExtensionFilter("Velma XML data files", "xml");
            fc.addChoosableFileFilter(extFilter);
            fc.setFileFilter(extFilter);
            final int returnVal = fc.showOpenDialog(parent);
            if (returnVal != JFileChooser.APPROVE_OPTION) {
                return;
            }

            final File srcFile = fc.getSelectedFile();
            try {
                // The source is loaded into its own table model, with the current configuration
                // set as its target, before the selection dialog is built from both.
                final SimulatorConfigurationImportSourceTableModel srcConfig = new SimulatorConfigurationImportSourceTableModel();
                srcConfig.setTargetSimulatiorConfiguration(simConfig);
                srcConfig.loadConfigurationFromXml(srcFile.getPath());
                final JVelmaImportParametersDialog dlgImport = new JVelmaImportParametersDialog((JFrame) parent, srcConfig, simConfig);
                dlgImport.setTitle(new StringBuilder("Import Parameters from : ").append(srcFile.getName()).toString());
                dlgImport.pack();
                dlgImport.setLocationRelativeTo(parent);
                dlgImport.setVisible(true);
                if (dlgImport.getDialogValue() == 0) {
                    // On OK, the selected full keys are imported and each line of the returned
                    // report is shown. Every line is preceded by a newline, and one newline ends
                    // the text, in a 500 by 400 scrollable monospaced area.
                    final List<String> selectedFullKeyTexts = srcConfig.getSelectedFullKeyTexts();
                    final List<String> results = simConfig.importProperties(selectedFullKeyTexts, srcConfig);
                    final String newline = System.getProperty("line.separator");
                    final JTextArea reportArea = new JTextArea();
                    for (String line : results) {
                        reportArea.append(newline);
                        reportArea.append(line);
                    }
                    reportArea.append(newline);

                    reportArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
                    final JScrollPane reportScroller = new JScrollPane(reportArea);
                    reportScroller.setPreferredSize(new Dimension(500, 400));

                    JOptionPane.showMessageDialog(parent, reportScroller,
                            "Parameters Import Done",
                            JOptionPane.INFORMATION_MESSAGE);
                }
            } catch (Exception ex) {
                // Failures while loading the source or importing are only printed to the console;
                // no dialog is shown.
                ex.printStackTrace();
            }
            // Runs whether or not the import worked, setting the save items to match simConfig.
            updateFileMenuItemsStatus();
        }
    }

    /**
     * Open-file chooser that starts in the frame's last used folder when one is set and allows a
     * single file only.
     */
    private class LoadFileChooser extends JFileChooserWithLnkSupression {
        public LoadFileChooser(String titleText, File currentDirectory) {
            super();
            this.setDialogType(JFileChooser.OPEN_DIALOG);
            this.setMultiSelectionEnabled(false);
            this.setFileSelectionMode(FILES_ONLY);
            if (lastDirectoryAccessed != null) {
                this.setCurrentDirectory(lastDirectoryAccessed);
            }
            if (titleText != null) {
                this.setDialogTitle(titleText);
            }
            this.setApproveButtonText("OK");
        }

        @Override
        public void approveSelection() {
            // In an open dialog, a name that does not exist on disk is refused with a message. The
            // chooser stays open so the user can pick another file.
            final File f = getSelectedFile();
            if (!f.exists() && getDialogType() == OPEN_DIALOG) {
                JOptionPane.showMessageDialog(this, "The specified startup file does not exist.", "File Not Found", JOptionPane.INFORMATION_MESSAGE);
            } else {
                super.approveSelection();
            }
        }
    }

    /**
     * File-menu action that loads a configuration from a startup properties file. The result
     * becomes the frame's configuration only if the load is complete and the startup panel accepts
     * it.
     */
    private class LoadFromPropertiesAction extends AbstractAction {

        private Component parent;

        public LoadFromPropertiesAction(String title, Component parent) {
            super(title);
            this.parent = parent;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            final JFileChooser fc = new LoadFileChooser("Select VELMA Startup .properties File to Load", lastDirectoryAccessed);
            final FileNameExtensionFilter extFilter = new FileNameExtensionFilter("VELMA Properties files", "properties");
            fc.addChoosableFileFilter(extFilter);
            fc.setFileFilter(extFilter);
            final int returnVal = fc.showOpenDialog(parent);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                final File srcFile = fc.getSelectedFile();
                try {
                    final File parentFile = srcFile.getParentFile();
                    // The window title is the parent folder name, a slash and the file name, for
                    // example runs/site.properties. A file with no parent gives just the name.
                    @SuppressWarnings("hiding")
                    final String fTitle = new StringBuilder((parentFile != null) ? new StringBuilder(parentFile.getName()).append("/").toString() : "")
                            .append(srcFile.getName())
                            .toString();
                    // The folder is remembered before loading, so even a failed load makes the
                    // next chooser start there.
                    setLastDirectoryAccessed(srcFile.getParentFile());
                    final String startupFullName = srcFile.getPath();
                    // Loading into a fresh model leaves the current one untouched until the new
                    // one has passed the checks below.
                    final SimulatorConfigurationQuadTableModel loadedSimConfig = new SimulatorConfigurationQuadTableModel();
                    loadedSimConfig.loadConfiguration(startupFullName);
                    // The load reports no failure itself: one that stopped early has no inputs map.
                    if (loadedSimConfig.getProperties(CONFIGURATION_RUN_NAME_KEYTEXT) == null) {
                        // The thrown exception goes to the catch, which restores the panel and
                        // shows the failure dialog; simConfig keeps its earlier value.
                        throw new IOException("Incomplete configuration: " + startupFullName);
                    }
                    // Bound before the model is kept, since the panel throws on data it cannot show.
                    stpStartup.setDataSource(loadedSimConfig);
                    // From here the new model is the shared one. It gets a change listener so that
                    // cell edits in All Parameters refresh the run parameters panel.
                    simConfig = loadedSimConfig;
                    JVelmaFrame.this.setTitle(new StringBuilder("VELMA : ").append(fTitle).toString());
                    simConfig.addTableModelListener(new SimConfigChangeListener());

                    // simConfig cannot be null at this point, so both panels are enabled after
                    // every successful load.
                    stpStartup.setEnabled(simConfig != null);
                    pnlConfig.setEnabled(simConfig != null);
                    pnlConfig.setDataSource(simConfig);

                    // A loaded configuration makes a run possible, so START is enabled and the
                    // status shows READY.
                    btnStart.setEnabled(true);
                    lblSimStatus.setText("Simulator READY", Status.READY);

                } catch (final Exception ex) {
                    ex.printStackTrace();
                    // The panel goes back to the configuration kept.
                    stpStartup.setDataSource(simConfig);
                    JOptionPane.showMessageDialog(parent, "<html>Failed to load the configuration file.<br>The Console log may contain error information.</html>", "Load Failed", JOptionPane.ERROR_MESSAGE);
                }
                // The save menu items are refreshed whether the load worked or not.
                updateFileMenuItemsStatus();
            }
        }
    }

    /**
     * Same flow as the properties loader, but it reads the configuration from XML and afterwards
     * prints the chosen path to the console.
     */
    private class LoadFromXmlAction extends AbstractAction {

        private Component parent;

        public LoadFromXmlAction(String title, Component parent) {
            super(title);
            this.parent = parent;
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            final JFileChooser fc = new LoadFileChooser("Select Velma XML File to Load", lastDirectoryAccessed);
            final FileNameExtensionFilter extFilter = new FileNameExtensionFilter("Velma XML data files", "xml");
            fc.addChoosableFileFilter(extFilter);
            fc.setFileFilter(extFilter);
            final int returnVal = fc.showOpenDialog(parent);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                final File srcFile = fc.getSelectedFile();
                try {
                    final File parentFile = srcFile.getParentFile();
                    @SuppressWarnings("hiding")
                    final String fTitle = new StringBuilder((parentFile != null) ? new StringBuilder(parentFile.getName()).append("/").toString() : "")
                            .append(srcFile.getName())
                            .toString();
                    // Remembered before loading, so a failed load still changes the folder the
                    // next chooser starts in.
                    setLastDirectoryAccessed(srcFile.getParentFile());
                    final String xmlConfigFullName = srcFile.getPath();
                    final SimulatorConfigurationQuadTableModel loadedSimConfig = new SimulatorConfigurationQuadTableModel();
                    // The model is built fresh, so a failed or partial read never touches the
                    // configuration already in use.
                    loadedSimConfig.loadConfigurationFromXml(xmlConfigFullName);
                    // A model without properties under the run-name key is treated as an
                    // incomplete load and rejected before it can replace the current
                    // configuration.
                    if (loadedSimConfig.getProperties(CONFIGURATION_RUN_NAME_KEYTEXT) == null) {
                        throw new IOException("Incomplete configuration: " + xmlConfigFullName);
                    }
                    // Bound to the startup panel before being kept. If the panel throws, the catch
                    // rebinds the panel to the configuration that was kept.
                    stpStartup.setDataSource(loadedSimConfig);
                    simConfig = loadedSimConfig;
                    JVelmaFrame.this.setTitle(new StringBuilder("VELMA : ").append(fTitle).toString());
                    simConfig.addTableModelListener(new SimConfigChangeListener());

                    stpStartup.setEnabled(simConfig != null);
                    pnlConfig.setEnabled(simConfig != null);
                    pnlConfig.setDataSource(simConfig);

                    btnStart.setEnabled(true);
                    lblSimStatus.setText("Simulator READY", Status.READY);

                } catch (final Exception ex) {
                    ex.printStackTrace();
                    // Restores the panel to the configuration that was kept, which is null if
                    // nothing has been loaded yet.
                    stpStartup.setDataSource(simConfig);
                    JOptionPane.showMessageDialog(parent, "<html>Failed to load the configuration file.<br>The Console log may contain error information.</html>", "Load Failed", JOptionPane.ERROR_MESSAGE);
                }
                // Printed for both success and failure, so the console always records which file
                // was tried.
                System.out.println(new StringBuilder("LoadedFromXmlAction: file=\"")
                        .append(srcFile.getPath())
                        .append("\"")
                        .toString());
                updateFileMenuItemsStatus();
            }
        }
    }

    /**
     * Edit-menu action that lists every item of one group with check boxes and removes the checked
     * ones.
     */
    private class RemoveConfigurationDataAction extends AbstractAction {
        private Component parent;

        private ISimulatorConfiguration.GroupKey groupKey;

        public RemoveConfigurationDataAction(String title, GroupKey groupKey, Component parent) {
            super(title);
            this.groupKey = groupKey;
            this.parent = parent;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (simConfig == null) {
                return;
            }

            final List<String> subKeyTexts = simConfig.getSubKeys(groupKey.getKeyText());
            // An empty group is reported with a message instead of showing an empty selector.
            if (subKeyTexts.size() < 1) {
                String msgText = new StringBuilder("There is no ")
                        .append(groupKey.getTitleText())
                        .append(" data to remove.")
                        .toString();
                JOptionPane.showMessageDialog(parent, msgText, "No Data To Remove", JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            final String msgText = new StringBuilder("Select the ")
                    .append(groupKey.getTitleText())
                    .append(" Items to REMOVE.")
                    .toString();
            // The selection model is built from the live configuration and this group key. The
            // selector panel shows it, and the model is read again after the dialog closes.
            final SelectableGroupItemsTableModel paramsModel = new SelectableGroupItemsTableModel(simConfig, groupKey);
            final JVelmaGroupItemsSelectorPanel pnlSelector = new JVelmaGroupItemsSelectorPanel(paramsModel);
            // The selector's width is 90 percent of the frame width, for example 1000 px gives 900
            // px. Its height is the one it prefers.
            pnlSelector.setPreferredSize(new Dimension(
                    (int) (parent.getWidth() * 0.9), pnlSelector.getPreferredSize().height));
            final int retVal = JOptionPane.showConfirmDialog(parent, pnlSelector, msgText, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (retVal == JOptionPane.OK_OPTION) {
                final String newline = System.getProperty("line.separator");
                final StringBuilder sbReport = new StringBuilder();
                int removedCount = 0;
                // Checked rows are read from the table model after the dialog closes. Each checked
                // row is removed by the text in its name column, counted, and added to the report.
                for (int iRow = 0; iRow < paramsModel.getRowCount(); iRow++) {
                    if (paramsModel.isSelected(iRow)) {
                        final String subKeyText = (String) paramsModel.getValueAt(iRow, SelectableGroupItemsTableModel.ITEM_NAME_COLUMN_INDEX);
                        simConfig.removeGroupData(groupKey, subKeyText);
                        removedCount++;
                        sbReport.append(new StringBuilder("Removed ").append(groupKey.getTitleText()).append(" ").append(subKeyText).toString());
                        sbReport.append(newline);
                    }
                }
                // The report is shown only when at least one item was removed; pressing OK with
                // nothing checked shows nothing. The header goes at the start and the total at the
                // end.
                if (sbReport.length() > 0) {
                    final String titleText = new StringBuilder(String.valueOf(groupKey.getTitleText())).append(" Items Removed").toString();
                    sbReport.insert(0, new StringBuilder("===== ").append(groupKey.getTitleText()).append(" Removed:").toString());
                    sbReport.append(new StringBuilder("Total Items Removed: ").append(removedCount).toString());

                    final JTextArea reportArea = new JTextArea(sbReport.toString());
                    reportArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
                    final JScrollPane reportScroller = new JScrollPane(reportArea);
                    reportScroller.setPreferredSize(new Dimension(500, 400));
                    JOptionPane.showMessageDialog(parent, reportScroller, titleText, JOptionPane.INFORMATION_MESSAGE);
                }
            }
        }
    }

    /**
     * Edit-menu tool that asks the configuration to drop the parameters it does not use, then
     * lists the removed full keys.
     */
    private class RemoveUnusedProperties extends AbstractAction {

        private Component parent;

        public RemoveUnusedProperties(String title, Component parent) {
            super(title);
            this.parent = parent;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (simConfig == null) {
                return;
            }
            // The configuration decides what counts as unused. This action only reports the full
            // keys it returns.
            final List<String> allPropsRemoved = simConfig.removeUnusedProperties();
            final String titleText = "Unused Parameters Removal Completed";
            // A null result and an empty list both mean nothing was removed, and both get the same
            // short message.
            if ((allPropsRemoved == null) || allPropsRemoved.isEmpty()) {
                JOptionPane.showMessageDialog(parent, "No parameters removed.", titleText, JOptionPane.INFORMATION_MESSAGE);
            } else {
                final StringBuilder sbReport = new StringBuilder();
                final String newline = System.getProperty("line.separator");
                sbReport.append("===== Parameters removed:");
                for (String fullKeyText : allPropsRemoved) {
                    sbReport.append(newline);
                    sbReport.append(fullKeyText);
                }
                final JTextArea reportArea = new JTextArea(sbReport.toString());
                reportArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
                final JScrollPane reportScroller = new JScrollPane(reportArea);
                reportScroller.setPreferredSize(new Dimension(500, 400));
                JOptionPane.showMessageDialog(parent, reportScroller, "Unused Parameters Removal Completed", JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    /**
     * Edit-menu action that changes the sub-key name of one group item and keeps its data.
     */
    private class RenameConfigurationDataAction extends AbstractAction {
        private class SubKeyNameValidator implements IStringValidator {
            private final List<String> inUseSubKeyNames;

            public SubKeyNameValidator(List<String> inUseSubKeyNames) {
                // Snapshot of the group's current names. A new name is accepted only if it is
                // unused and valid as an XML element.
                this.inUseSubKeyNames = new ArrayList<>(inUseSubKeyNames);
            }

            @Override
            public boolean isValid(String candidateText) {
                final boolean isUniqueName = !inUseSubKeyNames.contains(candidateText);
                if (isUniqueName && Utils.isValidXmlElementText(candidateText)) {
                    return true;
                }
                return false;
            }
        }

        private ISimulatorConfiguration.GroupKey groupKey;

        private Component parent;

        public RenameConfigurationDataAction(String title, GroupKey groupKey, Component parent) {
            super(title);
            this.groupKey = groupKey;
            this.parent = parent;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (simConfig == null) {
                return;
            }
            // Only the five copyable group kinds may be renamed; any other group gets an internal
            // error message.
            if (!isValidForRename(groupKey)) {
                final String msgText = new StringBuilder("Internal Error: ")
                        .append(groupKey.getTitleText())
                        .append(" cannot have their key name changed.")
                        .toString();
                JOptionPane.showMessageDialog(parent, msgText, "No Action Possible", JOptionPane.ERROR_MESSAGE);
                return;
            }

            final String titleFmt = "Specify New %1$s Key Name";
            final String titleText = String.format(titleFmt, groupKey.getTitleText());
            final List<String> allowedSubKeyTexts = simConfig.getSubKeys(groupKey.getKeyText());
            final IStringValidator nameValidator = new SubKeyNameValidator(allowedSubKeyTexts);
            // The dialog's type list holds the existing names, relabelled below as the current key
            // name. getSpecifiedType therefore returns the item to rename, and getSpecifiedName
            // returns its new name.
            final ConfigNameAndTypeDialog dlg = new ConfigNameAndTypeDialog((JFrame) parent, groupKey, simConfig, allowedSubKeyTexts);
            dlg.setNameValidator(nameValidator);

            // Size 'dlg' and show it
            if (dlg.getSize().width < 400) {
                // The same sizing rule as the add dialog: at least 400 px wide before pack, and
                // the packed size is the minimum afterwards.
                dlg.setMinimumSize(new Dimension(400, dlg.getSize().height));
            }
            dlg.setTitle(titleText);
            dlg.pack();
            dlg.setLocationRelativeTo(parent);
            dlg.setMinimumSize(dlg.getSize());
            dlg.setSpecifiedTypeLabelText("CURRENT Key Name");
            dlg.setSpecifiedNameLabelText("NEW Key Name");
            dlg.setVisible(true);
            if (dlg.getDialogValue() != 0) {
                return;
            }

            final String oldSubKeyText = dlg.getSpecifiedType();
            final String newSubKeyText = dlg.getSpecifiedName();
            // Renames under the group's key text. The result is not checked or shown here, and the
            // All Parameters filter is left as it was.
            simConfig.renameSubKey(groupKey.getKeyText(), oldSubKeyText, newSubKeyText);
        }

        private boolean isValidForRename(GroupKey groupKey) {
            if ((groupKey == ISimulatorConfiguration.GroupKey.COVER)
                    || (groupKey == ISimulatorConfiguration.GroupKey.CELL_WRITER)
                    || (groupKey == ISimulatorConfiguration.GroupKey.DISTURBANCE_MODEL)
                    || (groupKey == ISimulatorConfiguration.GroupKey.SOIL_PARAMETERS)
                    || (groupKey == ISimulatorConfiguration.GroupKey.SPATIAL_WRITER)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Edit-menu action that replaces the configuration contents with defaults, creating the model
     * first if none exists yet.
     */
    private class ResetConfigurationAction extends AbstractAction {
        private Component parent;

        public ResetConfigurationAction(String title, Component parent) {
            super(title);
            this.parent = parent;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Confirmation is asked only when there is data to lose. With no configuration, the
            // reset goes ahead without asking.
            if (simConfig != null) {
                final String msgTitle = "Possible Work Loss";
                final String msgHtml = "<html>You are about to clear the current configuration data."
                        + "All current configuration data not saved to disk will be lost."
                        + "<br><br>Click OK to continue or Cancel to avoid clearing current data.</html>";
                int optResult = JOptionPane.showConfirmDialog(
                        parent,
                        msgHtml,
                        msgTitle,
                        JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.OK_CANCEL_OPTION);
                if (optResult != JOptionPane.OK_OPTION) {
                    return;
                }
            }

            try {
                // A new model is created and given the change listener once. An existing model is
                // reset in place and keeps the listener it already has.
                if (simConfig == null) {
                    simConfig = new SimulatorConfigurationQuadTableModel();
                    simConfig.addTableModelListener(new SimConfigChangeListener());
                }
                // Reset happens on the same model object the panels already hold, so its listeners
                // stay attached.
                simConfig.resetToDefaultConfiguration();

                stpStartup.setEnabled(simConfig != null);
                pnlConfig.setEnabled(simConfig != null);
                // Both panels are rebound so they show the reset data. START is enabled, and All
                // Parameters is brought forward.
                stpStartup.setDataSource(simConfig);
                pnlConfig.setDataSource(simConfig);

                btnStart.setEnabled(true);
                lblSimStatus.setText("Simulator Data RESET", Status.READY);
                if (tabPaneMain.getSelectedComponent() != pnlConfig) {
                    tabPaneMain.setSelectedComponent(pnlConfig);
                }
            } catch (Exception ex) {
                // A failed reset is printed, shown in an error dialog, and the user is sent to the
                // Console tab.
                ex.printStackTrace();
                final String msgText = "<html>Failed to reset the simulator configuration data.<br>The Console log may contain error information.</html>";
                JOptionPane.showMessageDialog(parent, msgText, "Reset Failed", JOptionPane.ERROR_MESSAGE);
                if (tabPaneMain.getSelectedComponent() != pnlConsole) {
                    tabPaneMain.setSelectedComponent(pnlConsole);
                }
            }
        }
    }

    /**
     * Save-file chooser that starts in the last used folder and asks before replacing an existing
     * file.
     */
    class SaveFileChooser extends JFileChooserWithLnkSupression {
        private String forcedDotExtension;

        public SaveFileChooser(String titleText, File currentDirectory, String forcedDotExtension) {
            super();
            this.forcedDotExtension = forcedDotExtension;
            this.setDialogType(JFileChooser.SAVE_DIALOG);
            this.setMultiSelectionEnabled(false);
            this.setFileSelectionMode(JFileChooser.FILES_ONLY);
            if (lastDirectoryAccessed != null) {
                this.setCurrentDirectory(lastDirectoryAccessed);
            }
            if (titleText != null) {
                this.setDialogTitle(titleText);
            }
            this.setApproveButtonText("Save File");
        }

        @Override
        public void approveSelection() {
            File f = getSelectedFile();
            // The expected extension is added only for the existence check: a typed name myrun
            // with extension xml is checked as myrun.xml. The selection the caller reads keeps the
            // typed name, so the save actions append the extension themselves.
            if (!Utils.isCommentText(this.forcedDotExtension) && !f.getPath().endsWith(this.forcedDotExtension)) {
                final String dotExt = (this.forcedDotExtension.startsWith(".")) ? this.forcedDotExtension : new StringBuilder(".").append(this.forcedDotExtension).toString();
                f = new File(new StringBuilder(f.getPath()).append(dotExt).toString());
            }
            // For an existing file, Yes approves, Cancel closes the chooser as cancelled, and No
            // leaves it open so the user can type another name.
            if (f.exists() && getDialogType() == SAVE_DIALOG) {
                int result = JOptionPane.showConfirmDialog(this, "The file already exists.\nReplace it?", "Existing File", JOptionPane.YES_NO_CANCEL_OPTION);
                if (result == JOptionPane.YES_OPTION) {
                    super.approveSelection();
                } else if (result == JOptionPane.CANCEL_OPTION) {
                    super.cancelSelection();
                }
            } else {
                super.approveSelection();
            }
        }
    }

    /**
     * File-menu action that writes the configuration as comma-separated values. As its tooltip
     * says, a CSV file cannot be loaded back.
     */
    class SaveToCsvAction extends AbstractAction {

        private Component parent;
        private String forceDotExtension;

        public SaveToCsvAction(String title, String forceDotExtension, Component parent) {
            super(title);
            this.parent = parent;
            this.forceDotExtension = forceDotExtension;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Display of title is up to look-and-feel.
            final String title = "Save Configuration to CSV";
            // The chooser receives the extension so its overwrite check tests the name the file
            // will really get.
            final JFileChooser fc = new SaveFileChooser(title, lastDirectoryAccessed, this.forceDotExtension);

            // The file filter is added only when an extension was given.
            if (!Utils.isNullOrEmpty((this.forceDotExtension))) {
                final FileNameExtensionFilter extFilter = new FileNameExtensionFilter("Comma-Separated-Value files", this.forceDotExtension);
                fc.addChoosableFileFilter(extFilter);
                fc.setFileFilter(extFilter);
            }

            // Makes sure the extension starts with a dot: csv becomes .csv, and .csv stays as it
            // is.
            final String dotExtensionText = (this.forceDotExtension.startsWith(".")) ? this.forceDotExtension : new StringBuilder(".").append(this.forceDotExtension).toString();
            // The run name, when set, becomes the suggested file name: run name R1 suggests
            // R1.csv.
            String configRunName = simConfig.getProperty(CONFIGURATION_RUN_NAME_KEYTEXT);
            if (!Utils.isNullOrEmpty(configRunName)) {
                configRunName = new StringBuilder(configRunName).append(dotExtensionText).toString();
                fc.setSelectedFile(new File(configRunName));
            }

            final int returnVal = fc.showSaveDialog(parent);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                final File targetFile = fc.getSelectedFile();
                String targetFullName = targetFile.getAbsolutePath();
                // The chosen path gets the extension when it lacks it, so myrun becomes myrun.csv,
                // while myrun.csv is left alone.
                if (!targetFullName.endsWith(dotExtensionText)) {
                    targetFullName = new StringBuilder(targetFullName).append(dotExtensionText).toString();
                }
                try {
                    // The folder is checked first because the write prints its own failures
                    // instead of throwing. Only a write that gets past this check updates the
                    // remembered folder.
                    checkWritableFolder(targetFile);
                    simConfig.writeConfigurationToCsv(targetFullName);
                    setLastDirectoryAccessed(targetFile.getParentFile());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    JOptionPane.showMessageDialog(parent, "<html>Failed to save the CSV file.<br>The Console log may contain error information.</html>", "Save Failed", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * File-menu action that writes the configuration to XML and retitles the window after the
     * saved file.
     */
    class SaveToXmlAction extends AbstractAction {

        private Component parent;
        private String forceDotExtension;

        public SaveToXmlAction(String title, String forceDotExtension, Component parent) {
            super(title);
            this.parent = parent;
            this.forceDotExtension = forceDotExtension;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Without a configuration there is nothing to save, so the action returns before any
            // chooser appears.
            if (simConfig == null) {
                return;
            }
            // Display of title is up to look-and-feel.
            final String title = "Save Configuration to XML";
            final JFileChooser fc = new SaveFileChooser(title, lastDirectoryAccessed, this.forceDotExtension);

            if (!Utils.isNullOrEmpty((this.forceDotExtension))) {
                final FileNameExtensionFilter extFilter = new FileNameExtensionFilter("VELMA XML files", this.forceDotExtension);
                fc.addChoosableFileFilter(extFilter);
                fc.setFileFilter(extFilter);
            }

            // The run name plus the dotted extension is offered as the file name, for example
            // R1.xml.
            String configRunName = simConfig.getProperty(CONFIGURATION_RUN_NAME_KEYTEXT);
            if (!Utils.isNullOrEmpty(configRunName)) {
                configRunName = new StringBuilder(configRunName)
                        .append((this.forceDotExtension.startsWith(".")) ? this.forceDotExtension : new StringBuilder(".").append(this.forceDotExtension).toString())
                        .toString();
                fc.setSelectedFile(new File(configRunName));
            }

            final int returnVal = fc.showSaveDialog(parent);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                final File targetFile = fc.getSelectedFile();
                String targetFullName = targetFile.getAbsolutePath();
                // The path is forced to end in .xml, whatever extension was passed in.
                if (!targetFullName.endsWith(".xml")) {
                    targetFullName = new StringBuilder(targetFullName)
                            .append(".xml")
                            .toString();
                }
                try {
                    // Checked before the write for the same reason as the CSV save. A failure
                    // shows a dialog and leaves the window title unchanged.
                    checkWritableFolder(targetFile);
                    simConfig.writeConfigurationToXml(targetFullName);
                    final File parentFile = targetFile.getParentFile();
                    setLastDirectoryAccessed(parentFile);
                    @SuppressWarnings("hiding")
                    final String fTitle = new StringBuilder((parentFile != null) ? new StringBuilder(parentFile.getName()).append("/").toString() : "")
                            .append(targetFile.getName())
                            .toString();
                    // The title uses the folder name and the file name as chosen, for example
                    // results/site.xml.
                    JVelmaFrame.this.setTitle(new StringBuilder("VELMA : ").append(fTitle).toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    JOptionPane.showMessageDialog(parent, "<html>Failed to save the configuration to XML.<br>The Console log may contain error information.</html>", "Save Failed", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Edit-menu action that leaves the configuration with exactly one tidewater model, or with
     * none when the class is null.
     */
    private class SetTidewaterModelAction extends AbstractAction {
        private Class<? extends BaseTidewaterModel> tidewaterClass;

        private SetTidewaterModelAction(String title, Class<? extends BaseTidewaterModel> tidewaterClass) {
            super(title);
            this.tidewaterClass = tidewaterClass;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Without a configuration the action does nothing; the tidewater submenu is not
            // disabled by the Edit menu listener, so this check is what guards it.
            if (simConfig == null) {
                return;
            }

            final ISimulatorConfiguration.GroupKey rootKey = ISimulatorConfiguration.GroupKey.TIDEWATER_MODEL;

            // Delete any existing tidewater model definition
            for (String subKeyText : simConfig.getSubKeys(rootKey.getKeyText())) {
                // Every existing tidewater group is removed first, so the configuration never ends
                // up with two.
                simConfig.removeGroupData(rootKey, subKeyText);
            }

            // Add the specified tidewater model to the configuration
            if (tidewaterClass != null) {
                // Sub-key and unique name are the class's simple name, with ID "1" and the fully
                // qualified name as the model. SimpleTidewaterModel gives "SimpleTidewaterModel"
                // and "gov.zenleza.velmasimulator.SimpleTidewaterModel".
                final String subKeyText = tidewaterClass.getSimpleName();
                final String uniqueName = subKeyText;
                final String uniqueIdText = "1";
                final String modelName = tidewaterClass.getName();
                // The arguments are the sub-key, unique name, ID and fully qualified model class
                // name.
                simConfig.addGroupData(rootKey, subKeyText, uniqueName, uniqueIdText, modelName);
            }
        }
    }

    /**
     * Edit-menu action that replaces any weather model groups with a single one for the given
     * class. Every menu entry passes a class, so no null case is handled.
     */
    private class SetWeatherModelAction extends AbstractAction {
        private Class<? extends BaseWeatherModel> weatherClass;

        private SetWeatherModelAction(String title, Class<? extends BaseWeatherModel> weatherClass) {
            super(title);
            this.weatherClass = weatherClass;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (simConfig == null) {
                return;
            }

            final ISimulatorConfiguration.GroupKey rootKey = ISimulatorConfiguration.GroupKey.WEATHER_MODEL;

            // Delete any existing weather model definition
            for (String subKeyText : simConfig.getSubKeys(rootKey.getKeyText())) {
                // Existing weather groups are removed first, so switching models leaves only the
                // new one.
                simConfig.removeGroupData(rootKey, subKeyText);
            }

            // Add the specified weather model to the configuration
            final String subKeyText = weatherClass.getSimpleName();
            // DefaultWeatherModel gives sub-key and name DefaultWeatherModel, ID 1 and model
            // gov.zenleza.velmasimulator.DefaultWeatherModel.
            final String uniqueName = subKeyText;
            final String uniqueIdText = "1";
            final String modelName = weatherClass.getName();
            simConfig.addGroupData(rootKey, subKeyText, uniqueName, uniqueIdText, modelName);
        }
    }

    /**
     * Listener added to each configuration model the frame adopts. Only UPDATE events refresh the
     * run parameters panel; row inserts and deletes do not.
     */
    private class SimConfigChangeListener implements TableModelListener {
        @Override
        public void tableChanged(TableModelEvent e) {
            if (e.getType() == TableModelEvent.UPDATE) {
                stpStartup.updateState();
            }
        }
    }

    /**
     * First of the two workers submitted by START. It builds an engine and initializes it from the
     * copied configuration on the executor thread, then fills the display list on the Swing
     * thread.
     */
    private class SimEngineGuiInitializer extends SwingWorker<VelmaSimulatorEngine, String> implements Observer {

        /**
         * Holds the copy made at START, not the frame's live model, so edits made after START do
         * not reach this run.
         */
        ISimulatorConfiguration simConfig;

        public SimEngineGuiInitializer(ISimulatorConfiguration simConfig) {
            this.simConfig = simConfig;
        }

        @Override
        protected VelmaSimulatorEngine doInBackground() throws Exception {
            try {
                // On failure the worker returns null instead of throwing. The runner, which
                // receives this worker as its Future, then fails when it uses the null engine, and
                // its done method reports the run as failed.
                final VelmaSimulatorEngine newSimEngine = new VelmaSimulatorEngine();
                newSimEngine.initForSimulation(simConfig);
                return newSimEngine;
            } catch (Exception ex) {
                ex.printStackTrace();
                System.out.println(new StringBuilder("FAILED: SimEngineGuiInitializer: ").append(ex.getMessage()).toString());
                System.out.println("FAILED: SimEngineGuiInitializer setting simulator object == NULL");
                // ----------------------------------------------------------
                // Something downstream has to be able to handle the null
                // ----------------------------------------------------------
                return null;
            }
        }

        @Override
        protected void done() {
            try {
                // With a null engine, the synchronized statement throws NullPointerException. The
                // catch below handles it by printing the failure and showing the Console tab.
                final VelmaSimulatorEngine simEngine = get();
                // ---------------------------------------------------------
                // Synchronize access over the life time of the simEngine.
                // ---------------------------------------------------------
                synchronized (simEngine) {
                    initializeDisplayOptions(simEngine);
                    // The combo box is rebuilt from the map keys in insertion order. When any
                    // options exist, Time Series is then selected; otherwise nothing is selected
                    // and the box is disabled.
                    cbxDisplay.removeAllItems();
                    for (String keyText : displayOptions.keySet()) {
                        cbxDisplay.addItem(keyText);
                    }
                    cbxDisplay.setEnabled(!displayOptions.isEmpty());
                    if (displayOptions.isEmpty()) {
                        cbxDisplay.setSelectedIndex(-1);
                    } else {
                        cbxDisplay.setSelectedItem(INITIAL_DISPLAY_KEYTEXT);
                    }
                    // The chart panel gets the engine and the adapter for the selected key. With
                    // no options, the selected item is null and the lookup returns no display.
                    pnlChart.setEngine(simEngine);
                    final IChartDisplay icd = displayOptions.get((String) cbxDisplay.getSelectedItem());
                    pnlChart.setDisplay(icd);
                    // Both labels switch to RUNNING here, after the engine is ready, even though
                    // the run itself starts in the other worker.
                    lblSimStatus.setStatus(JSimulatorStatusLabel.Status.RUNNING);
                    lblSimClock.setStatus(JSimulatorStatusLabel.Status.RUNNING);

                    // The Chart tab is shown, which also makes the chart controls visible through
                    // the tab listener.
                    tabPaneMain.setSelectedComponent(pnlChart);
                }
            } catch (Exception ex) {
                System.out.println("FAILED: !!! Simulation Initializtion !!!");
                if (tabPaneMain.getSelectedComponent() != pnlConsole) {
                    tabPaneMain.setSelectedComponent(pnlConsole);
                }
                ex.printStackTrace();
            }
        }

        /**
         * Does nothing; this worker is never registered with the engine.
         */
        @Override
        public void update(Observable o, Object arg) {
        }
    }

    /**
     * Second worker. It waits for the initializer's engine, registers as the engine's observer and
     * runs the whole simulation on the executor thread, turning each notification into a chart
     * refresh on the Swing thread.
     */
    private class SimEngineGuiRunner extends SwingWorker<Boolean, String> implements Observer {

        Future<VelmaSimulatorEngine> futureSimEngine;

        public SimEngineGuiRunner(Future<VelmaSimulatorEngine> futureSimEngine) {
            this.futureSimEngine = futureSimEngine;
        }

        @Override
        protected Boolean doInBackground() throws Exception {
            // get blocks until the initializer's background work ends. Since the executor has one
            // thread and the initializer was submitted first, that work is already finished when
            // this starts.
            final VelmaSimulatorEngine simEngine = futureSimEngine.get();
            // allDone is never changed, so a run that returns normally always reports true;
            // failures arrive as exceptions instead.
            boolean allDone = true;
            // Registration happens before the run starts, so the first notification is not missed.
            simEngine.addObserver(this);
            simEngine.runSimulation();
            return allDone;
        }

        @Override
        protected void process(List<String> chunks) {
            // Chunks arrive batched on the Swing thread, one space per engine notification, so
            // several notifications can lead to a single repaint and one label update.
            for (final String text : chunks) {
                System.out.print(text);
            }
            pnlChart.repaint();
            try {
                final VelmaSimulatorEngine simEngine = this.futureSimEngine.get();
                // ---------------------------------------------------------
                // Synchronize access over the life time of the simEngine.
                // ---------------------------------------------------------
                synchronized (simEngine) {
                    // The clock label shows the date string and the loop string: a date D in loop
                    // L appears as " D [ L ] ".
                    final ISimulatorClock clock = simEngine.getGlobalState().getClock();
                    lblSimStatus.setText(" Simulator RUNNING ");
                    lblSimClock.setText(new StringBuilder(" ").append(clock.getDateString()).append(" [ ").append(clock.getLoopString()).append(" ] ").toString());
                    if (ckbDailyImage.isSelected()) {
                        try {
                            // Daily capture queues the PNG on the image pool. The name is day_,
                            // then the run, the loop counted from 1, the year and the day: run R1,
                            // loop 0, year 12, day 40 give day_R1_1_12_40.png.
                            final BufferedImage bim = pnlChart.createChartImage();
                            final GlobalState gS = simEngine.getGlobalState();
                            final String fileName = String.format("day_%1$s_%2$d_%3$d_%4$d.png",
                                    gS.run_index, clock.getLoop() + 1, clock.getYear(), clock.getDayOfYear());
                            // getOutputFullName places the file in the run's output location, so
                            // every image goes where the run writes its results.
                            final File outputFullFile = new File(gS.getOutputFullName(fileName));
                            imageFileExecutor.execute(new SimulationImageWriter(bim, outputFullFile));
                        } catch (Exception ex) {
                            System.out.println("Save Daily Image FAILED");
                            ex.printStackTrace();
                        }
                    }
                    if (clock.isEndOfYear()) {
                        // At year end the yearly image, out_R1_1_12.png for the same values, is
                        // written on the Swing thread itself and not queued.
                        final BufferedImage bim = pnlChart.createChartImage();
                        final GlobalState gS = simEngine.getGlobalState();
                        final String fileName = String.format("out_%1$s_%2$d_%3$d.png",
                                gS.run_index, clock.getLoop() + 1, clock.getYear());
                        final File outputFullFile = new File(gS.getOutputFullName(fileName));
                        final String outputFormat = "PNG";
                        ImageIO.write(bim, outputFormat, outputFullFile);
                        // ---------------------------------------------------------
                        // At end-of-year, wait for pending image writes and
                        // replace the current image file executor.
                        // ---------------------------------------------------------
                        imageFileExecutor.shutdown();
                        // shutdown lets queued daily and snapshot writes finish, waiting at most
                        // five minutes. A fresh pool is then created, because a shut-down executor
                        // accepts no new tasks.
                        imageFileExecutor.awaitTermination(5, TimeUnit.MINUTES);
                        imageFileExecutor = createNewImageFileExecutor();
                    }
                }
            } catch (InterruptedException e) {
                // Failures while updating are only printed, and the run carries on.
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected void done() {
            try {
                // get rethrows any exception from doInBackground, including one caused by a null
                // engine, so the catch reports the run as failed.
                @SuppressWarnings("unused")
                final Boolean success = get();
                System.out.println("SIMULATION DONE");
                lblSimStatus.setText(" Simulator DONE ", JSimulatorStatusLabel.Status.READY);
                // Requests garbage collection once a successful run ends, since the engine and
                // displays are no longer in use.
                System.gc();
            } catch (Exception ex) {
                System.out.println("FAILED !!! Simulation Run !!!");
                lblSimStatus.setText(" Simulator FAILED ", JSimulatorStatusLabel.Status.READY);
                if (tabPaneMain.getSelectedComponent() != pnlConsole) {
                    tabPaneMain.setSelectedComponent(pnlConsole);
                }
                ex.printStackTrace();
            } finally {
                // Whatever the outcome, controls return to the idle state: start and editing are
                // enabled, the capture controls are disabled, and daily capture is cleared.
                lblSimClock.setText("", JSimulatorStatusLabel.Status.READY);
                btnStart.setEnabled(true);
                cbxDisplay.setEnabled(false);
                btnSnapshot.setEnabled(false);
                ckbDailyImage.setSelected(false);
                ckbDailyImage.setEnabled(false);
                mnuConfig.setEnabled(true);
                stpStartup.setEnabled(true);
                pnlConfig.setEditable(true);
            }
        }

        @Override
        public void update(Observable o, Object arg) {
            // Called by the engine on the executor thread whenever it notifies observers. publish
            // hands one space to process, which then runs on the Swing thread.
            publish(" ");
        }
    }

    /**
     * Runnable queued on the image pool. It writes one image as PNG to a fixed file.
     */
    private class SimulationImageWriter implements Runnable {
        @SuppressWarnings("hiding")
        private BufferedImage bim;
        private File imageFile;

        public SimulationImageWriter(BufferedImage bim, File imageFile) {
            this.bim = bim;
            this.imageFile = imageFile;
        }

        @Override
        public void run() {
            try {
                final String outputFormat = "PNG";
                ImageIO.write(bim, outputFormat, imageFile);
            } catch (Exception ex) {
                System.out.println(new StringBuilder("SimulationImageWriter FAIL: cannot write file \"").append(imageFile.getPath()).append("\"").toString());
                ex.printStackTrace();
            } finally {
                // The image reference is dropped after the attempt, whether or not it worked.
                this.bim = null;
            }
        }
    }

    private class SnapshotActionListener implements ActionListener {

        @SuppressWarnings("synthetic-access")
        @Override
        public void actionPerformed(ActionEvent e) {
            // Synchronized on the chart panel so two clicks cannot interleave. The button and
            // combo box are disabled during capture and re-enabled in finally, even after a
            // failure.
            synchronized (pnlChart) {
                try {
                    btnSnapshot.setEnabled(false);
                    cbxDisplay.setEnabled(false);
                    final BufferedImage bim = pnlChart.createChartImage();
                    // Before an engine has been set on the chart, this line fails. The catch
                    // prints the failure, and the controls are still re-enabled.
                    final GlobalState gS = pnlChart.getEngine().getGlobalState();
                    final ISimulatorClock clock = gS.getClock();
                    // The name holds run, loop from 1 and year, with no day: run R1, loop 0, year
                    // 12 give run_R1_1_12.png. Snapshots taken in the same loop and year therefore
                    // share one name, and the later write replaces the earlier one.
                    final String fileName = String.format("run_%1$s_%2$d_%3$d.png",
                            gS.run_index, clock.getLoop() + 1, clock.getYear());
                    final File outputFullFile = new File(gS.getOutputFullName(fileName));
                    imageFileExecutor.execute(new SimulationImageWriter(bim, outputFullFile));
                } catch (Exception ex) {
                    System.out.println("Snapshot of Display attempted, but FAILED");
                    ex.printStackTrace();
                } finally {
                    cbxDisplay.setEnabled(true);
                    btnSnapshot.setEnabled(true);
                }
            }
        }
    }

    /**
     * START button handler. It checks for unsaved changes, locks the user interface for the run
     * and submits the initializer and the runner.
     */
    private class StartSimulatorActionListener implements ActionListener {

        private Component parent;

        public StartSimulatorActionListener(Component parent) {
            this.parent = parent;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Pending edits in the run parameters panel are written back first so that hasChanges
            // sees them.
            stpStartup.writebackState();
            if (simConfig.hasChanges()) {
                final String msgTitle = "Unsaved Configuration Changes";
                final String msgHtml = "<html>Some of the simulation configuration settings may have been edited"
                        + "<br>but not yet saved in a configuration file on disk."
                        + "<br><br>Click OK to continue without saving configuration data"
                        + "<br>or Cancel to avoid starting the simulation run.</html>";
                final int optResult = JOptionPane.showConfirmDialog(
                        parent,
                        msgHtml,
                        msgTitle,
                        JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.OK_CANCEL_OPTION);
                // Cancel leaves everything as it was; nothing has been disabled or submitted yet.
                if (optResult != JOptionPane.OK_OPTION) {
                    return;
                }
            }

            // -------------------------------------------------------------
            // Create the initializer, which is also a SwingWorker,
            // and the actual SwingWorker which runs the simulation.
            // These are run in series by the single-thread Executor service.
            // -------------------------------------------------------------
            final Cursor cachedCursor = getCursor();
            try {

                // -------------------------------------------------------------
                // Disable further user interaction until simulation
                // completes or throws an exception.
                // But, enable ability to take snapshots of simulation state.
                // -------------------------------------------------------------
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                // The INITIALIZING status stays until the initializer's done method sets RUNNING,
                // or until a failure handler resets it.
                lblSimStatus.setText(" STARTING Simulator ... ", JSimulatorStatusLabel.Status.INITIALIZING);
                btnStart.setEnabled(false);
                cbxDisplay.setEnabled(true);
                btnSnapshot.setEnabled(true);
                ckbDailyImage.setEnabled(true);
                mnuConfig.setEnabled(false);
                stpStartup.setEnabled(false);
                // All Parameters stays viewable but becomes read-only, and the Edit menu is
                // disabled, so the configuration cannot change while the run uses its copy.
                pnlConfig.setEditable(false);

                // -----------------------------------------------------
                // Make a copy of all configuration data and use it as
                // the source for configuring the simulation engine.
                // -----------------------------------------------------
                final ISimulatorConfiguration initializationSimConfig = new SimulationConfiguration(simConfig.simConfig);
                final SimEngineGuiInitializer swSimEngineInitializer = new SimEngineGuiInitializer(initializationSimConfig);
                // The runner receives the initializer itself as the Future of the engine, which
                // works because a SwingWorker is a Future.
                final SimEngineGuiRunner swSimEngineRunner = new SimEngineGuiRunner(swSimEngineInitializer);

                // Order matters: the single-thread executor runs the initializer to completion
                // before the runner starts, so the runner never waits on a task queued behind it.
                simEngineExecutor.submit(swSimEngineInitializer);
                simEngineExecutor.submit(swSimEngineRunner);
            } catch (Exception ex) {
                // Only failures while building or submitting the workers are handled here.
                // Failures during the run are handled by the workers' done methods.
                ex.printStackTrace();
                lblSimStatus.setText(" Simulator FAILED ", JSimulatorStatusLabel.Status.FAILED);
                lblSimClock.setText("", JSimulatorStatusLabel.Status.READY);
                btnStart.setEnabled(true);
                btnSnapshot.setEnabled(false);
                ckbDailyImage.setSelected(false);
                ckbDailyImage.setEnabled(false);
                mnuConfig.setEnabled(true);
                stpStartup.setEnabled(true);
                pnlConfig.setEditable(true);
            } finally {
                // The wait cursor covers only the submission; it is restored as soon as both tasks
                // are queued, not when the run ends.
                setCursor(cachedCursor);
            }
        }
    }

    private class TabMainChangeListener implements ChangeListener {

        @Override
        public void stateChanged(ChangeEvent e) {
            final JTabbedPane sourceTabbedPane = (JTabbedPane) e.getSource();
            final int index = sourceTabbedPane.getSelectedIndex();
            final String tabTitleText = sourceTabbedPane.getTitleAt(index);
            // Selecting any tab other than Run Parameters writes that panel's edits back, so the
            // other tabs see current values. A null title is skipped.
            if ((tabTitleText != null) && !tabTitleText.equals(TAB_STARTUPS_TITLE_TEXT)) {
                stpStartup.writebackState();
            }
            // The chart controls are then shown or hidden to match the new tab.
            updateChartDependentCtrls();
        }
    }

    private static final long serialVersionUID = 1L;

    private static final String BASE_TITLE = "VELMA";
    private static final String TAB_CONSOLE_TITLE_TEXT = "Console";
    private static final String TAB_STARTUPS_TITLE_TEXT = "Run Parameters";
    private static final String TAB_CONFIG_TITLE_TEXT = "All Parameters";
    private static final String TAB_CHART_TITLE_TEXT = "Chart";

    /**
     * Key selected in the display combo box after each initialization. It must match the key under
     * which the time plot display is stored.
     */
    private static final String INITIAL_DISPLAY_KEYTEXT = "Time Series";

    private static final String DEM_DISPLAY_KEYTEXT = "DEM Map Data";

    /**
     * Full key whose properties must exist for a load to count as complete; its value also
     * supplies the suggested save file name.
     */
    private static final String CONFIGURATION_RUN_NAME_KEYTEXT = "/calibration/VelmaInputs.properties/run_index";

    /**
     * Maps display names to chart adapters. LinkedHashMap keeps insertion order, which is the
     * order shown in the combo box.
     */
    private Map<String, IChartDisplay> displayOptions = new LinkedHashMap<>();
    /**
     * Shared configuration; null until a load or reset succeeds.
     */
    private SimulatorConfigurationQuadTableModel simConfig;
    /**
     * Has a single thread, so START's two workers run one after the other.
     */
    private ExecutorService simEngineExecutor;
    /**
     * Pool for PNG writes. It is replaced at each year end after being drained, and shut down when
     * the window closes.
     */
    private ExecutorService imageFileExecutor;

    /**
     * Folder the choosers start in. It is set only to existing directories and saved to the
     * defaults file on close.
     */
    private File lastDirectoryAccessed;
    private JTabbedPane tabPaneMain;
    private JMenu mnuFile;
    private JMenuItem miLoadFile;

    private JMenuItem miLoadXmlFile;

    private JMenuItem miSaveXmlFile;
    private JMenuItem miSaveCsvFile;

    private JMenu mnuConfig;
    private JMenuItem miConfigReset;
    private JMenuItem mnuConfigCellWriter;
    private JMenuItem miConfigAddCellWriter;
    private JMenuItem miConfigCopyCellWriter;
    private JMenuItem miConfigRenameCellWriter;
    private JMenuItem miConfigRemoveCellWriter;
    private JMenu mnuConfigSoil;
    private JMenuItem miConfigAddSoil;
    private JMenuItem miConfigCopySoil;
    private JMenuItem miConfigRenameSoil;
    private JMenuItem miConfigRemoveSoil;

    private JMenu mnuConfigCover;
    private JMenuItem miConfigAddCover;
    private JMenuItem miConfigCopyCover;
    private JMenuItem miConfigRenameCover;
    private JMenuItem miConfigRemoveCover;

    private JMenu mnuConfigDisturbance;
    private JMenuItem miConfigAddDisturbance;
    private JMenuItem miConfigCopyDisturbance;
    private JMenuItem miConfigRenameDisturbance;
    private JMenuItem miConfigRemoveDisturbance;

    private JMenuItem mnuConfigSpatialWriter;
    private JMenuItem miConfigAddSpatialWriter;
    private JMenuItem miConfigCopySpatialWriter;
    private JMenuItem miConfigRenameSpatialWriter;
    private JMenuItem miConfigRemoveSpatialWriter;

    private JMenu mnuConfigWeather;
    private JMenuItem miConfigSetDefaultWeather;
    private JMenuItem miConfigSetSpatialWeather;

    private JMenu mnuConfigTidewater;
    private JMenuItem miConfigNoTidewater;
    private JMenuItem miConfigSimpleTidewater;

    private JMenuItem miConfigRemoveUnused;

    private JMenuItem miConfigImportParameters;

    // Defines preferred size of the "DisplayPanel" displays
    private Dimension displayPanelSize = new Dimension(1040, 840);

    private JPanel pnlStartup;
    private JRunParametersPanel stpStartup;
    private JPanel pnlConsole;
    private JTextArea txtConsole;
    private JScrollPane pnlScrollConsole;
    private JVelmaQuadParametersPanel pnlConfig;
    private JVelmaChartPanel pnlChart; // where charted output is displayed

    private JPanel pnlSimRunner;
    private JButton btnStart;
    private JCheckBox ckbDailyImage;
    private JComboBox cbxDisplay;
    private JButton btnSnapshot;

    private JSimulatorStatusLabel lblSimStatus;
    private JSimulatorStatusLabel lblSimClock;

    /**
     * Name of the defaults file kept in the user's home folder.
     */
    private static final String APP_DEFAULTS_FILENAME = "JVELMA.properties";
    private Properties appProps;
    private File appPropsFileLocation;

    private static final String DAILY_IMAGE_CAUTION_TEXT_HTML = "<html>"
            + "Capture an image each day while this option is selected.<br>"
            + "CAUTION:<br>"
            + "Daily-image capture <b>significantly increases</b> the number of results files written<br>"
            + "as well as overall simulation run time."
            + "</html>";

    private static final String SAVE_CSV_FILE_CAUTION_TEXT_HTML = "<html>"
            + "Saves a configuration as comma-separated-values data.<br>"
            + "CAUTION:<br>"
            + "You cannot load a configuration from a .csv file.<br>"
            + "So, saving data to a .csv does <b>not</b> constitute saving configuration changes.<br>"
            + "To save configuration changes for re-loading, save to a VELMA XML file."
            + "</html>";

    /**
     * The pool is sized to the processor count, so 8 cores give 8 writer threads.
     */
    private ExecutorService createNewImageFileExecutor() {
        final int cores = Runtime.getRuntime().availableProcessors();
        return Executors.newFixedThreadPool(cores);
    }

    /**
     * Builds the whole window with no configuration loaded, so the run and edit controls start
     * disabled until a load or reset.
     */
    public JVelmaFrame() {
        super(BASE_TITLE);

        // ----------------------------------------------------
        // In the JButton L&F Libraries,
        // look for configuration parameters from UI Manager with
        // key "Button.defaultButtonFollowsFocus"
        // ----------------------------------------------------
        /*
         * From JavaDoc:
         * Specifies if the default button follows the keyboard focus.
         * If true, then when a component which is not a button has focus,
         * the default button appears to have focus. This allows the button
         * to visually react to is UI Events even though another component
         * has the actual focus. This is the default behavior.
         * If false, then the default button appears to have focus if a
         * button has focus.
         */
        UIManager.put("Button.defaultButtonFollowsFocus", Boolean.TRUE);

        // Loaded before the menus and choosers are created, so the remembered folder is already
        // set when the first chooser opens.
        loadDefaultProperties();

        // ----------------------------------------------------
        // Create Executors ... threads that handle tasks
        // ----------------------------------------------------
        simEngineExecutor = Executors.newSingleThreadExecutor();
        // The image pool exists from the start, so snapshots can be queued as soon as a run
        // begins.
        imageFileExecutor = createNewImageFileExecutor();

        // Setup the menu
        initializeMenuBar();

        // Create console panel and add to the tab pane
        pnlConsole = new JPanel(new BorderLayout());
        txtConsole = new JTextArea();
        pnlScrollConsole = new JScrollPane(txtConsole);
        pnlConsole.add(pnlScrollConsole, BorderLayout.CENTER);

        // Create startups panel and add to the tab pane
        pnlStartup = new JPanel(new BorderLayout());
        stpStartup = new JRunParametersPanel();
        // simConfig is still null here, so the startup panel starts with no data and the
        // configuration panel is not bound.
        stpStartup.setDataSource(simConfig);
        pnlStartup.add(stpStartup, BorderLayout.CENTER);

        // Create configuration panel and add to the tab pane
        pnlConfig = new JVelmaQuadParametersPanel();
        if (simConfig != null) {
            pnlConfig.setDataSource(simConfig);
        }

        // Create chart panel and add to the tab pane
        pnlChart = new JVelmaChartPanel();

        // Create the tab pane that contains the main set of views we want
        tabPaneMain = new JTabbedPane();
        // Tab order is Run Parameters, All Parameters, Chart, Console. The titles are also what
        // the tab listener and updateChartDependentCtrls compare against.
        tabPaneMain.add(TAB_STARTUPS_TITLE_TEXT, pnlStartup);
        tabPaneMain.add(TAB_CONFIG_TITLE_TEXT, pnlConfig);
        tabPaneMain.add(TAB_CHART_TITLE_TEXT, pnlChart);
        tabPaneMain.add(TAB_CONSOLE_TITLE_TEXT, pnlConsole);
        tabPaneMain.addChangeListener(new TabMainChangeListener());

        pnlChart.setPreferredSize(this.displayPanelSize);
        add(tabPaneMain, BorderLayout.CENTER);

        // Button to initiate the run
        btnStart = new JButton("START");
        btnStart.addActionListener(new StartSimulatorActionListener(this));
        btnStart.setEnabled(false);

        // List of available display options from which to choose
        cbxDisplay = new JComboBox();
        cbxDisplay.setEnabled(false);
        // Starts with no selection; items are added only when an engine has been initialized.
        cbxDisplay.setSelectedIndex(-1);
        cbxDisplay.setMaximumRowCount(24);
        // Changing the selection swaps the chart's display. The null check skips an empty
        // selection, as happens while the list is being rebuilt.
        cbxDisplay.addActionListener(new ActionListener() {

            @SuppressWarnings("synthetic-access")
            @Override
            public void actionPerformed(ActionEvent e) {
                final String keyText = (String) cbxDisplay.getSelectedItem();
                if (keyText != null) {
                    final IChartDisplay icd = displayOptions.get(keyText);
                    pnlChart.setDisplay(icd);
                }
            }
        });

        // Button to grab snapshot of image being displayed
        btnSnapshot = new JButton("Snapshot");
        btnSnapshot.addActionListener(new SnapshotActionListener());
        btnSnapshot.setEnabled(false);

        // check-box to indicate if (or not) an image should be saved each day.
        ckbDailyImage = new JCheckBox("Capture Images Daily", false);
        ckbDailyImage.setEnabled(false);
        ckbDailyImage.setToolTipText(DAILY_IMAGE_CAUTION_TEXT_HTML);

        // Label in which to show simulator status
        lblSimStatus = new JSimulatorStatusLabel("NO CONFIGURATION LOADED", Status.READY);
        lblSimClock = new JSimulatorStatusLabel("", Status.READY);

        // Load controls into the GridBagLayout panel
        final Insets leftSpace = new Insets(0, 8, 0, 0);

        // Bottom bar in one grid row: start, display choice, snapshot and daily capture, then the
        // status label, which takes the spare width anchored east, then the clock label.
        pnlSimRunner = new JPanel(new GridBagLayout());
        pnlSimRunner.add(this.btnStart, new Gbc.Builder(0, 0)
                .Build());
        pnlSimRunner.add(this.cbxDisplay, new Gbc.Builder(1, 0)
                .insets(leftSpace)
                .Build());
        pnlSimRunner.add(this.btnSnapshot, new Gbc.Builder(2, 0)
                .insets(leftSpace)
                .Build());
        pnlSimRunner.add(this.ckbDailyImage, new Gbc.Builder(3, 0)
                .insets(leftSpace)
                .Build());
        pnlSimRunner.add(this.lblSimStatus, new Gbc.Builder(4, 0)
                .fill(GridBagConstraints.VERTICAL)
                .anchor(GridBagConstraints.EAST)
                .weight(100.0, 0.0)
                .Build());
        pnlSimRunner.add(lblSimClock, new Gbc.Builder(5, 0)
                .fill(GridBagConstraints.VERTICAL)
                .Build());

        // And now, add the controls to the GUI application
        add(this.pnlSimRunner, BorderLayout.PAGE_END);

        // ------------------------------------------------
        // Attach the Console output
        // ------------------------------------------------
        final MessageConsole msgConsole = new MessageConsole(txtConsole);
        // From here, standard output and error go to the Console tab. Every printStackTrace and
        // failure message in this frame ends up there.
        msgConsole.redirectOut();
        msgConsole.redirectErr();

        // Pack the components and display the GUI
        setTitle(getTitleText());
        pack();

        // Needs tabPaneMain and the chart controls, so it has to come after both exist.
        updateChartDependentCtrls();

        // Tooltips stay five times longer and reshow twice as fast: 4000 ms and 500 ms become
        // 20000 ms and 250 ms, long enough to read the caution texts.
        final int dismissDelayMilliSeconds = ToolTipManager.sharedInstance().getDismissDelay();
        ToolTipManager.sharedInstance().setDismissDelay(5 * dismissDelayMilliSeconds);
        final int reshowDelayMilliseconds = ToolTipManager.sharedInstance().getReshowDelay();
        ToolTipManager.sharedInstance().setReshowDelay(reshowDelayMilliseconds / 2);

        // Nothing is editable until a configuration exists; a load or reset enables these.
        stpStartup.setEnabled(false);
        pnlConfig.setEditable(false);

        // Registered last, once every field the close handler uses has been set.
        addWindowListener(this);
    }

    /**
     * The display choice, snapshot and daily capture controls are visible only while the Chart tab
     * is selected.
     */
    private void updateChartDependentCtrls() {
        final String tabTitleText = tabPaneMain.getTitleAt(tabPaneMain.getSelectedIndex());
        final boolean chartCtrlsVisible = (tabTitleText != null) && tabTitleText.equals(TAB_CHART_TITLE_TEXT);
        cbxDisplay.setVisible(chartCtrlsVisible);
        btnSnapshot.setVisible(chartCtrlsVisible);
        ckbDailyImage.setVisible(chartCtrlsVisible);
    }

    /**
     * Returns the base title. The format string has no placeholders, so the text comes back
     * unchanged.
     */
    public String getTitleText() {
        final String fmtText = "VELMA";
        final String titleText = String.format(fmtText);
        return titleText;
    }

    /**
     * Rebuilds the display map for a new engine, one entry per display. Each display is bound to
     * that engine's global state and sized to the chart panel's current size.
     */
    private void initializeDisplayOptions(final VelmaSimulatorEngine simEngine) {
        // Cleared first so that displays bound to an earlier run's state are dropped. A null
        // engine or state leaves the map empty, and the combo box is then disabled.
        displayOptions.clear();
        if (simEngine == null) {
            return;
        }

        final GlobalState gS = simEngine.getGlobalState();
        if (gS == null) {
            return;
        }

        // The chart panel's size at this moment fixes every display's size; a panel that has not
        // been laid out would give 0 by 0.
        final int displayWidth = pnlChart.getWidth();
        final int displayHeight = pnlChart.getHeight();

        final IGraphicsDisplay igdDemDisplay = new DemSpatialDisplay(displayWidth, displayHeight, gS);
        displayOptions.put(DEM_DISPLAY_KEYTEXT, new IChartDisplay() {
            @Override
            public BufferedImage drawChart(ISimulatorClock clock) {
                return igdDemDisplay.draw(clock);
            }
        });
        // ----------------------------------------
        // Add in default Layer N chart displays
        // ----------------------------------------
        for (int iLayer = 0; iLayer < gS.getLayerCount(); iLayer++) {
            // One display per layer, numbered from 1: a state with 4 layers gives Default Layer 1
            // to Default Layer 4.
            final IGraphicsDisplay igd = new DefaultDisplay(displayWidth, displayHeight, gS, iLayer);
            final String keyText = new StringBuilder("Default Layer ").append(iLayer + 1).toString();
            displayOptions.put(keyText, new IChartDisplay() {
                @Override
                public BufferedImage drawChart(ISimulatorClock clock) {
                    return igd.draw(clock);
                }
            });
        }

        final IGraphicsDisplay igdVsaDisplay = new VsaDisplay(displayWidth, displayHeight, gS);
        displayOptions.put("VSA Spatial and Hydro Linear", new IChartDisplay() {
            @Override
            public BufferedImage drawChart(ISimulatorClock clock) {
                return igdVsaDisplay.draw(clock);
            }
        });

        final IGraphicsDisplay igdSoilAndCoverDisplay = new SoilAndCoverSpatialDisplay(displayWidth, displayHeight, gS);
        displayOptions.put("Soil and Cover Summary Spatial", new IChartDisplay() {
            @Override
            public BufferedImage drawChart(ISimulatorClock clock) {
                return igdSoilAndCoverDisplay.draw(clock);
            }
        });

        final IGraphicsDisplay igdWeatherDisplay = new WeatherDisplay(displayWidth, displayHeight, gS);
        displayOptions.put("Weather Summary Spatial", new IChartDisplay() {
            @Override
            public BufferedImage drawChart(ISimulatorClock clock) {
                return igdWeatherDisplay.draw(clock);
            }
        });

        final IGraphicsDisplay igdSnowDynamicsDisplay = new SnowDynamicsSpatialDisplay(displayWidth, displayHeight, gS);
        displayOptions.put("Snow Dynamics Spatial", new IChartDisplay() {
            @Override
            public BufferedImage drawChart(ISimulatorClock clock) {
                return igdSnowDynamicsDisplay.draw(clock);
            }
        });

        final IGraphicsDisplay igdNitrogenFixationSpatial = new NitrogenFixationSpatialDisplay(displayWidth, displayHeight, gS);
        displayOptions.put("Nitrogen Fixation Daily-Spatial", new IChartDisplay() {
            @Override
            public BufferedImage drawChart(ISimulatorClock clock) {
                return igdNitrogenFixationSpatial.draw(clock);
            }
        });

        // Pool displays take a title, the pool's spatial data and a value range. Here the range
        // runs from 0 to the state's daily maximum for nitrification.
        final SpatialData Nitri = gS.getSpatialDataPool(GlobalState.SpatialPool.NITRIFICATION.getKeyText());
        final IGraphicsDisplay igdNitrificationSpatial = new QuadLayerSpatialDisplay(displayWidth, displayHeight, gS,
                "Nitrification (Daily gN/m^2)", Nitri, 0.0f, gS.maxNitrificationDaySpatialDisplay);
        displayOptions.put("Nitrification Daily-Spatial", new IChartDisplay() {
            @Override
            public BufferedImage drawChart(ISimulatorClock clock) {
                return igdNitrificationSpatial.draw(clock);
            }
        });

        final SpatialData Deni = gS.getSpatialDataPool(GlobalState.SpatialPool.DENITRIFICATION.getKeyText());
        final IGraphicsDisplay igdDenitrificationSpatial = new QuadLayerSpatialDisplay(displayWidth, displayHeight, gS,
                "Denitrification (Daily gN/m^2)", Deni, 0.0f, gS.maxDenitrificationDaySpatialDisplay);
        displayOptions.put("Denitrification Daily-Spatial", new IChartDisplay() {
            @Override
            public BufferedImage drawChart(ISimulatorClock clock) {
                return igdDenitrificationSpatial.draw(clock);
            }
        });

        final SpatialData uptakeNpool = gS.getSpatialDataPool(GlobalState.SpatialPool.UPTAKE_N.getKeyText());
        // Plant uptake is the one pool display whose lower bound comes from the state instead of
        // 0.
        final IGraphicsDisplay igdNuptake = new QuadLayerSpatialDisplay(displayWidth, displayHeight, gS,
                "Plant Uptake (Daily gN/m^2)", uptakeNpool, gS.minPlantUptakeSpatialDisplay, gS.maxPlantUptakeSpatialDisplay);
        displayOptions.put("Plant Uptake Spatial", new IChartDisplay() {
            @Override
            public BufferedImage drawChart(ISimulatorClock clock) {
                return igdNuptake.draw(clock);
            }
        });

        final IGraphicsDisplay igdProductivitySpatial = new ProductivitySpatialDisplay(displayWidth, displayHeight, gS);
        displayOptions.put("Productivity Spatial", new IChartDisplay() {
            @Override
            public BufferedImage drawChart(ISimulatorClock clock) {
                return igdProductivitySpatial.draw(clock);
            }
        });

        final IGraphicsDisplay igdLsrPoolsSpatial = new LsrSpatialSummaryDisplay(displayWidth, displayHeight, gS);
        displayOptions.put("LSR Summary Spatial", new IChartDisplay() {
            @Override
            public BufferedImage drawChart(ISimulatorClock clock) {
                return igdLsrPoolsSpatial.draw(clock);
            }
        });

        final SpatialData psmNH4 = gS.getSpatialDataPool(GlobalState.SpatialPool.NH4.getKeyText());
        final IGraphicsDisplay igdNh4Spatial = new QuadLayerSpatialDisplay(displayWidth, displayHeight, gS,
                "NH4 (gN/m^2)", psmNH4, 0.0f, gS.maxNh4SpatialDisplay);
        displayOptions.put("NH4 Pool Spatial", new IChartDisplay() {
            @Override
            public BufferedImage drawChart(ISimulatorClock clock) {
                return igdNh4Spatial.draw(clock);
            }
        });

        final SpatialData psmNO3 = gS.getSpatialDataPool(GlobalState.SpatialPool.NO3.getKeyText());
        final IGraphicsDisplay igdNo3Spatial = new QuadLayerSpatialDisplay(displayWidth, displayHeight, gS,
                "NO3 (gN/m^2)", psmNO3, 0.0f, gS.maxNo3SpatialDisplay);
        displayOptions.put("NO3 Pool Spatial", new IChartDisplay() {
            @Override
            public BufferedImage drawChart(ISimulatorClock clock) {
                return igdNo3Spatial.draw(clock);
            }
        });

        final SpatialData psmDon = gS.getSpatialDataPool(GlobalState.SpatialPool.DON.getKeyText());
        final IGraphicsDisplay igdDonSpatial = new QuadLayerSpatialDisplay(displayWidth, displayHeight, gS,
                "DON (gN/m^2)", psmDon, 0.0f, gS.maxDonSpatialDisplay);
        displayOptions.put("DON Pool Spatial", new IChartDisplay() {
            @Override
            public BufferedImage drawChart(ISimulatorClock clock) {
                return igdDonSpatial.draw(clock);
            }
        });

        final SpatialData psmDoc = gS.getSpatialDataPool(GlobalState.SpatialPool.DOC.getKeyText());
        final IGraphicsDisplay igdDocSpatial = new QuadLayerSpatialDisplay(displayWidth, displayHeight, gS,
                "DOC (gC/m^2)", psmDoc, 0.0f, gS.maxDocSpatialDisplay);
        displayOptions.put("DOC Pool Spatial", new IChartDisplay() {
            @Override
            public BufferedImage drawChart(ISimulatorClock clock) {
                return igdDocSpatial.draw(clock);
            }
        });

        final IGraphicsDisplay igdSoilMoistureSpatial = new SoilMoistureDisplay(displayWidth, displayHeight, gS);
        displayOptions.put("Soil Moisture Spatial", new IChartDisplay() {
            @Override
            public BufferedImage drawChart(ISimulatorClock clock) {
                return igdSoilMoistureSpatial.draw(clock);
            }
        });

        final IGraphicsDisplay igdTemperature = new TemperatureDisplay(displayWidth, displayHeight, gS);
        displayOptions.put("Temperature Data", new IChartDisplay() {
            @Override
            public BufferedImage drawChart(ISimulatorClock clock) {
                return igdTemperature.draw(clock);
            }
        });
        final IGraphicsDisplay igdEvapotranspiration = new EvapotranspirationDisplay(displayWidth, displayHeight, gS);
        displayOptions.put("Evapotranspiration", new IChartDisplay() {
            @Override
            public BufferedImage drawChart(ISimulatorClock clock) {
                return igdEvapotranspiration.draw(clock);
            }
        });

        // The last argument selects index 0, as the per-layer displays do.
        final IGraphicsDisplay igdStandingWater = new StandingWaterDisplay(displayWidth, displayHeight, gS, 0);
        displayOptions.put("Standing Water", new IChartDisplay() {
            @Override
            public BufferedImage drawChart(ISimulatorClock clock) {
                return igdStandingWater.draw(clock);
            }
        });

        final IGraphicsDisplay igdCaliHydro = new CalibrationHydrologyDisplay(displayWidth, displayHeight, gS);
        displayOptions.put("Calibration Hydrology", new IChartDisplay() {
            @Override
            public BufferedImage drawChart(ISimulatorClock clock) {
                return igdCaliHydro.draw(clock);
            }
        });

        final IGraphicsDisplay igdCaliNutrientsDaily = new CalibrationNutrientsDisplay(displayWidth, displayHeight, gS);
        displayOptions.put("Calibration Daily Nutrients", new IChartDisplay() {
            @Override
            public BufferedImage drawChart(ISimulatorClock clock) {
                return igdCaliNutrientsDaily.draw(clock);
            }
        });

        final IGraphicsDisplay igdCaliNutrientsAnnual = new CalibrationNutrientsAnnualDisplay(displayWidth, displayHeight, gS);
        displayOptions.put("Calibration Annual Nutrients", new IChartDisplay() {
            @Override
            public BufferedImage drawChart(ISimulatorClock clock) {
                return igdCaliNutrientsAnnual.draw(clock);
            }
        });

        final IGraphicsDisplay igdNitrogenFixation = new NitrogenFixationDisplay(displayWidth, displayHeight, gS);
        displayOptions.put("Daily Nitrogen Fixation", new IChartDisplay() {
            @Override
            public BufferedImage drawChart(ISimulatorClock clock) {
                return igdNitrogenFixation.draw(clock);
            }
        });

        final IGraphicsDisplay igdTimeSeries = new TimeplotDisplay(displayWidth, displayHeight, gS);
        // Time Series is added late in the list but is still the entry selected after
        // initialization.
        displayOptions.put(INITIAL_DISPLAY_KEYTEXT, new IChartDisplay() {
            @Override
            public BufferedImage drawChart(ISimulatorClock clock) {
                return igdTimeSeries.draw(clock);
            }
        });
        final IGraphicsDisplay igdLsrDaily = new LeafStemRootDisplay(displayWidth, displayHeight, gS);
        displayOptions.put("Leaf Stem Root Daily Data", new IChartDisplay() {
            @Override
            public BufferedImage drawChart(ISimulatorClock clock) {
                return igdLsrDaily.draw(clock);
            }
        });
        final IGraphicsDisplay igdLsrLayersDaily = new LsrLayerDetailsDisplay(displayWidth, displayHeight, gS);
        displayOptions.put("Leaf Stem Root Layer Details Daily Data", new IChartDisplay() {
            @Override
            public BufferedImage drawChart(ISimulatorClock clock) {
                return igdLsrLayersDaily.draw(clock);
            }
        });
        final IGraphicsDisplay igdAnnual = new AnnualDisplay(displayWidth, displayHeight, gS);
        displayOptions.put("Annual Plot", new IChartDisplay() {
            @Override
            public BufferedImage drawChart(ISimulatorClock clock) {
                return igdAnnual.draw(clock);
            }
        });
        final IGraphicsDisplay igdBurnSpatial = new BurnSpatialDisplay(displayWidth, displayHeight, gS);
        displayOptions.put("Burn Spatial Data", new IChartDisplay() {
            @Override
            public BufferedImage drawChart(ISimulatorClock clock) {
                return igdBurnSpatial.draw(clock);
            }
        });
        final IGraphicsDisplay igdHarvestSpatial = new HarvestSpatialDisplay(displayWidth, displayHeight, gS);
        displayOptions.put("Harvest Spatial Data", new IChartDisplay() {
            @Override
            public BufferedImage drawChart(ISimulatorClock clock) {
                return igdHarvestSpatial.draw(clock);
            }
        });

        // Calibration displays exist only when the state collects calibration data: per-layer
        // denitrification for layers 0 to 3, a linear one with a null cover, and CO2.
        if (gS.collectCalibrationData()) {
            final IGraphicsDisplay igdDeniLayer1 = new DenitrificationCalibrationDisplay(displayWidth, displayHeight, gS, 0);
            displayOptions.put("Denitrification Daily-Spatial 1", new IChartDisplay() {
                @Override
                public BufferedImage drawChart(ISimulatorClock clock) {
                    return igdDeniLayer1.draw(clock);
                }
            });
            final IGraphicsDisplay igdDeniLayer2 = new DenitrificationCalibrationDisplay(displayWidth, displayHeight, gS, 1);
            displayOptions.put("Denitrification Daily-Spatial 2", new IChartDisplay() {
                @Override
                public BufferedImage drawChart(ISimulatorClock clock) {
                    return igdDeniLayer2.draw(clock);
                }
            });
            final IGraphicsDisplay igdDeniLayer3 = new DenitrificationCalibrationDisplay(displayWidth, displayHeight, gS, 2);
            displayOptions.put("Denitrification Daily-Spatial 3", new IChartDisplay() {
                @Override
                public BufferedImage drawChart(ISimulatorClock clock) {
                    return igdDeniLayer3.draw(clock);
                }
            });
            final IGraphicsDisplay igdDeniLayer4 = new DenitrificationCalibrationDisplay(displayWidth, displayHeight, gS, 3);
            displayOptions.put("Denitrification Daily-Spatial 4", new IChartDisplay() {
                @Override
                public BufferedImage drawChart(ISimulatorClock clock) {
                    return igdDeniLayer4.draw(clock);
                }
            });
            final IGraphicsDisplay igdDeniCalibration = new DenitrificationCalibrationLinearDisplay(displayWidth, displayHeight, gS, null);
            displayOptions.put("Denitrification Daily-Linear", new IChartDisplay() {
                @Override
                public BufferedImage drawChart(ISimulatorClock clock) {
                    return igdDeniCalibration.draw(clock);
                }
            });

            final SpatialData psmCo2 = gS.getSpatialDataPool(GlobalState.SpatialPool.CO2.getKeyText());
            final IGraphicsDisplay igdCo2Spatial = new QuadLayerSpatialDisplay(displayWidth, displayHeight, gS,
                    "CO2 (gC/m^2)", psmCo2, 0.0f, gS.maxCo2DaySpatialDisplay);
            displayOptions.put("CO2 Pool Spatial", new IChartDisplay() {
                @Override
                public BufferedImage drawChart(ISimulatorClock clock) {
                    return igdCo2Spatial.draw(clock);
                }
            });

        }

        // For each cover the state references, a per-cover linear denitrification display is added
        // under the cover's unique name, for example Fir Denitrification Daily-Linear, again only
        // with calibration data. A key that already exists keeps its place and gets the new
        // display.
        for (CoverSpecies curCover : gS.availableCoverSpecies.values()) {
            if (gS.isCoverReferenced(curCover)) {
                final String coverKeyTextPrefix = curCover.getUniqueName();
                if (gS.collectCalibrationData()) {
                    final IGraphicsDisplay igdDeniCalibration = new DenitrificationCalibrationLinearDisplay(displayWidth, displayHeight, gS, curCover);
                    displayOptions.put(new StringBuilder(String.valueOf(coverKeyTextPrefix)).append(" Denitrification Daily-Linear").toString(), new IChartDisplay() {
                        @Override
                        public BufferedImage drawChart(ISimulatorClock clock) {
                            return igdDeniCalibration.draw(clock);
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds the File and Edit menus. Every action gets this frame as the parent for its dialogs.
     */
    private void initializeMenuBar() {
        final JMenuBar menuBar = new JMenuBar();

        mnuFile = new JMenu("File");
        mnuFile.setMnemonic(KeyEvent.VK_F);
        mnuFile.addMenuListener(new FileMenuListener());

        menuBar.add(mnuFile);
        final JFrame mainFrameRef = this;
        final JMenuItem miAbout = new JMenuItem("About VELMA");
        miAbout.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                final String htmlText = getAboutBoxTextHtml();
                final String aboutTitle = "About VELMA";
                JOptionPane.showMessageDialog(mainFrameRef,
                        htmlText,
                        aboutTitle,
                        JOptionPane.INFORMATION_MESSAGE);
            }
        });
        mnuFile.add(miAbout);
        mnuFile.addSeparator();
        // Loading from a startup properties file has no shortcut; XML load and save use Ctrl+L and
        // Ctrl+S.
        miLoadFile = new JMenuItem(new LoadFromPropertiesAction("Load Configuration From VELMA Startups File", this));
        mnuFile.add(miLoadFile);
        mnuFile.add(new JSeparator());

        miLoadXmlFile = new JMenuItem(new LoadFromXmlAction("Load Configuration From VELMA XML File", this));
        miLoadXmlFile.setMnemonic(KeyEvent.VK_L);
        miLoadXmlFile.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, ActionEvent.CTRL_MASK));
        mnuFile.add(miLoadXmlFile);
        miSaveXmlFile = new JMenuItem(new SaveToXmlAction("Save Configuration To VELMA XML File", "xml", this));
        miSaveXmlFile.setMnemonic(KeyEvent.VK_S);
        miSaveXmlFile.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.CTRL_MASK));
        mnuFile.add(miSaveXmlFile);

        mnuFile.add(new JSeparator());
        miSaveCsvFile = new JMenuItem(new SaveToCsvAction("Save Configuration As CSV Data File", "csv", this));
        miSaveCsvFile.setToolTipText(SAVE_CSV_FILE_CAUTION_TEXT_HTML);
        mnuFile.add(miSaveCsvFile);

        mnuConfig = new JMenu("Edit");
        mnuConfig.setMnemonic(KeyEvent.VK_E);
        // This listener refreshes the enabled state of the Edit menu items each time the menu
        // opens.
        mnuConfig.addMenuListener(new ConfigEditMenuListener());
        menuBar.add(mnuConfig);

        miConfigReset = new JMenuItem(new ResetConfigurationAction("Create a New, Empty Configuration", this));
        mnuConfig.add(miConfigReset);

        mnuConfig.addSeparator();
        mnuConfigCellWriter = new JMenu("Cell Data Writer");
        mnuConfig.add(mnuConfigCellWriter);
        miConfigAddCellWriter = new JMenuItem(new AddConfigurationDataAction("Add a New Cell Writer", GroupKey.CELL_WRITER, this));
        mnuConfigCellWriter.add(miConfigAddCellWriter);
        miConfigCopyCellWriter = new JMenuItem(new DuplicateConfigurationDataAction("Duplicate an Existing Cell Writer", GroupKey.CELL_WRITER, this));
        mnuConfigCellWriter.add(miConfigCopyCellWriter);
        miConfigRenameCellWriter = new JMenuItem(new RenameConfigurationDataAction("Change Cell Writer Key Name", GroupKey.CELL_WRITER, this));
        mnuConfigCellWriter.add(miConfigRenameCellWriter);
        miConfigRemoveCellWriter = new JMenuItem(new RemoveConfigurationDataAction("Remove a Cell Writer", GroupKey.CELL_WRITER, this));
        mnuConfigCellWriter.add(miConfigRemoveCellWriter);

        mnuConfigCover = new JMenu("Cover Species");
        mnuConfig.add(mnuConfigCover);
        miConfigAddCover = new JMenuItem(new AddNameAndIdDataGroupAction("Add a New Cover Species", GroupKey.COVER, this));
        mnuConfigCover.add(miConfigAddCover);
        miConfigCopyCover = new JMenuItem(new DuplicateConfigurationDataAction("Duplicate an Existing Cover Species", GroupKey.COVER, this));
        mnuConfigCover.add(miConfigCopyCover);
        miConfigRenameCover = new JMenuItem(new RenameConfigurationDataAction("Change Cover Species Key Name", GroupKey.COVER, this));
        mnuConfigCover.add(miConfigRenameCover);
        miConfigRemoveCover = new JMenuItem(new RemoveConfigurationDataAction("Remove a Cover Species", GroupKey.COVER, this));
        mnuConfigCover.add(miConfigRemoveCover);

        mnuConfigDisturbance = new JMenu("Disturbances");
        mnuConfig.add(mnuConfigDisturbance);
        miConfigAddDisturbance = new JMenuItem(new AddConfigurationDataAction("Add a Disturbance", GroupKey.DISTURBANCE_MODEL, this));
        mnuConfigDisturbance.add(miConfigAddDisturbance);
        miConfigCopyDisturbance = new JMenuItem(new DuplicateConfigurationDataAction("Duplicate an Existing Disturbance", GroupKey.DISTURBANCE_MODEL, this));
        mnuConfigDisturbance.add(miConfigCopyDisturbance);
        miConfigRenameDisturbance = new JMenuItem(new RenameConfigurationDataAction("Change Disturbance Key Name", GroupKey.DISTURBANCE_MODEL, this));
        mnuConfigDisturbance.add(miConfigRenameDisturbance);
        miConfigRemoveDisturbance = new JMenuItem(new RemoveConfigurationDataAction("Remove a Disturbance", GroupKey.DISTURBANCE_MODEL, this));
        mnuConfigDisturbance.add(miConfigRemoveDisturbance);

        mnuConfigSoil = new JMenu("Soil Parameterization");
        mnuConfig.add(mnuConfigSoil);
        miConfigAddSoil = new JMenuItem(new AddNameAndIdDataGroupAction("Add a New Soil Parameterization", GroupKey.SOIL_PARAMETERS, this));
        mnuConfigSoil.add(miConfigAddSoil);
        miConfigCopySoil = new JMenuItem(new DuplicateConfigurationDataAction("Duplicate an Existing Soil Parameterization", GroupKey.SOIL_PARAMETERS, this));
        mnuConfigSoil.add(miConfigCopySoil);
        miConfigRenameSoil = new JMenuItem(new RenameConfigurationDataAction("Change Soil Parameterization Key Name", GroupKey.SOIL_PARAMETERS, this));
        mnuConfigSoil.add(miConfigRenameSoil);
        miConfigRemoveSoil = new JMenuItem(new RemoveConfigurationDataAction("Remove a Soil Parameterization", GroupKey.SOIL_PARAMETERS, this));
        mnuConfigSoil.add(miConfigRemoveSoil);

        mnuConfigSpatialWriter = new JMenu("Spatial Data Writer");
        mnuConfig.add(mnuConfigSpatialWriter);
        miConfigAddSpatialWriter = new JMenuItem(new AddConfigurationDataAction("Add a New Spatial Writer", GroupKey.SPATIAL_WRITER, this));
        mnuConfigSpatialWriter.add(miConfigAddSpatialWriter);
        miConfigCopySpatialWriter = new JMenuItem(new DuplicateConfigurationDataAction("Duplicate an Existing Spatial Writer", GroupKey.SPATIAL_WRITER, this));
        mnuConfigSpatialWriter.add(miConfigCopySpatialWriter);
        miConfigRenameSpatialWriter = new JMenuItem(new RenameConfigurationDataAction("Change Spatial Writer Key Name", GroupKey.SPATIAL_WRITER, this));
        mnuConfigSpatialWriter.add(miConfigRenameSpatialWriter);
        miConfigRemoveSpatialWriter = new JMenuItem(new RemoveConfigurationDataAction("Remove a Spatial Writer", GroupKey.SPATIAL_WRITER, this));
        mnuConfigSpatialWriter.add(miConfigRemoveSpatialWriter);

        mnuConfig.addSeparator();
        mnuConfigWeather = new JMenu("Set Weather Model");
        mnuConfig.add(mnuConfigWeather);
        miConfigSetDefaultWeather = new JMenuItem(new SetWeatherModelAction("Default Weather Model", DefaultWeatherModel.class));
        mnuConfigWeather.add(miConfigSetDefaultWeather);
        miConfigSetSpatialWeather = new JMenuItem(new SetWeatherModelAction("Spatial Weather Model", SpatialWeatherModel.class));
        mnuConfigWeather.add(miConfigSetSpatialWeather);

        mnuConfig.addSeparator();
        mnuConfigTidewater = new JMenu("Set Tidewater Model");
        mnuConfig.add(mnuConfigTidewater);
        // A null class makes the action remove the tidewater model without adding one.
        miConfigNoTidewater = new JMenuItem(new SetTidewaterModelAction("NO Tidewater Model", null));
        mnuConfigTidewater.add(miConfigNoTidewater);
        miConfigSimpleTidewater = new JMenuItem(new SetTidewaterModelAction("Simple Tidewater Model", SimpleTidewaterModel.class));
        mnuConfigTidewater.add(miConfigSimpleTidewater);

        // --------------------------------------------------------------
        // Add the tools menu items
        // --------------------------------------------------------------
        mnuConfig.addSeparator();
        miConfigRemoveUnused = new JMenuItem(new RemoveUnusedProperties("Remove Unused Parameters", this));
        mnuConfig.add(miConfigRemoveUnused);

        // --------------------------------------------------------------
        // Add the Import Parameters menu items
        // --------------------------------------------------------------
        mnuConfig.addSeparator();
        miConfigImportParameters = new JMenuItem(new ImportFromXmlAction("Import Parameters from Xml", this));
        mnuConfig.add(miConfigImportParameters);

        // --------------------------------------------------------------
        // Add the menuBar to the frame
        // --------------------------------------------------------------
        setJMenuBar(menuBar);
    }

    @Override
    public void windowActivated(WindowEvent e) {
        // Empty stub
    }

    @Override
    public void windowClosed(WindowEvent e) {
        // Empty stub
    }

    /**
     * shutdownNow interrupts a running simulation and pending image writes, then the remembered
     * folder is saved. Any error is ignored so that closing cannot be blocked.
     */
    @Override
    public void windowClosing(WindowEvent e) {
        try {
            this.simEngineExecutor.shutdownNow();
            this.imageFileExecutor.shutdownNow();
            saveDefaultProperties();
        } catch (Error | Exception ex) {
            // Ignore failures while closing.
        }
    }

    @Override
    public void windowDeactivated(WindowEvent e) {
        // Empty stub
    }

    @Override
    public void windowDeiconified(WindowEvent e) {
        // Empty stub
    }

    @Override
    public void windowIconified(WindowEvent e) {
        // Empty stub
    }

    @Override
    public void windowOpened(WindowEvent e) {
        // Empty stub
    }

    /**
     * Returns fixed HTML for the About dialog.
     */
    private String getAboutBoxTextHtml() {
        String aboutBoxText = "<html><!-- About Box Text as of 2012-12-07 --><h1>VELMA</h1>"
                + "Jane Doe<sup>1,2</sup>, John Roe<sup>1,4</sup>, "
                + " Sam Smith<sup>3</sup>, Pat Lee<sup>1</sup>"
                + "<p><sup>1</sup><i>School of Civil and Environmental Engineering, Georgia Institute of Technology</i>"
                + "<br><sup>2</sup><i>School of Earth and Atmospheric Sciences, Georgia Institute of Technology</i>"
                + "<br><sup>3</sup><i>Western Ecology Division, Environmental Protection Agency</i>"
                + "<br><br>"
                + "<br>"
                + "<p>This is the US EPA NHEERL-WED implementation of VELMA."
                + "<br>"
                + "It is currently experimental, and under active development."
                + "<br>"
                + "Sam Smith, Chris Brown, Dana White"
                + "</html>";
        return aboutBoxText;
    }

    /**
     * Reads JVELMA.properties from the user's home folder when it exists. A file that cannot be
     * read is ignored, and the frame starts with an empty set.
     */
    private void loadDefaultProperties() {
        if (this.appProps == null) {
            this.appProps = new Properties();
        }
        // Cleared so that a second call starts from the file alone and keeps nothing from before.
        this.appProps.clear();
        // -----------------------------------------------------
        // Defines the location of the application defaults file
        // -----------------------------------------------------
        this.appPropsFileLocation = new File(
                System.getProperty("user.home"), APP_DEFAULTS_FILENAME);
        if (this.appPropsFileLocation.exists()) {
            try (FileInputStream inStream = new FileInputStream(this.appPropsFileLocation)) {
                this.appProps.load(inStream);
            } catch (final FileNotFoundException x) {
                // Ignore; start without saved defaults
            } catch (final IOException x) {
                // Ignore; start without saved defaults
            }
        }
        // The remembered folder is restored only if it is still a directory. Otherwise it stays
        // null and the choosers use their default.
        lastDirectoryAccessed = null;
        if (this.appProps.containsKey("lastDirectoryAccessed")) {
            setLastDirectoryAccessed(new File(this.appProps.getProperty("lastDirectoryAccessed")));
        }
    }

    /**
     * Writes the properties back to the same file, adding the remembered folder when one is set.
     * Other keys loaded at start are written back unchanged.
     */
    private void saveDefaultProperties() {
        if (this.appProps != null) {
            if (lastDirectoryAccessed != null) {
                this.appProps.setProperty("lastDirectoryAccessed", lastDirectoryAccessed.getPath());
            }
            try {
                if (this.appPropsFileLocation == null) {
                    // -----------------------------------------------------
                    // Defines the location of the application defaults file
                    // -----------------------------------------------------
                    this.appPropsFileLocation = new File(
                            System.getProperty("user.home"), APP_DEFAULTS_FILENAME);
                }
                final String commentHeader = "JPDEM Default Properties";
                // store writes the header as a comment line, then a timestamp comment, then the
                // entries.
                this.appProps.store(new PrintWriter(this.appPropsFileLocation), commentHeader);
            } catch (final FileNotFoundException x) {
                // Ignore; defaults are not saved
            } catch (final IOException x) {
                // Ignore; defaults are not saved
            }
        }
    }

    /**
     * Ignores null and anything that is not a directory, keeping the previous value.
     */
    private void setLastDirectoryAccessed(File directory) {
        // -----------------------------------------------------
        // ------- Confirm the directory is a directory --------
        // -----------------------------------------------------
        if ((directory != null) && directory.isDirectory()) {
            lastDirectoryAccessed = new File(directory.getPath());
        }
    }

    /**
     * The configuration's writes print their own failures without throwing, so an unwritable
     * target folder is found here, before the write.
     */
    private static void checkWritableFolder(File targetFile) throws IOException {
        // getAbsoluteFile gives a bare name such as out.xml a parent, the working directory, so
        // the check has a folder to test.
        final File targetDir = targetFile.getAbsoluteFile().getParentFile();
        if ((targetDir == null) || !targetDir.isDirectory() || !targetDir.canWrite()) {
            throw new IOException("Cannot write to " + targetDir);
        }
    }

    /**
     * The save items are enabled only when a configuration exists; this is called after each load
     * or import attempt.
     */
    void updateFileMenuItemsStatus() {
        boolean isOkEnabled = (simConfig != null);
        miSaveXmlFile.setEnabled(isOkEnabled);
        miSaveCsvFile.setEnabled(isOkEnabled);
    }

    /**
     * For diagnosing and debugging pseudo-insensitive components.
     *
     * @param parentComponent
     * @param inset
     */
    public static void dumpComponentStatus(Container parentComponent, int inset) {
        // Prints each child on its own line, indented with dashes that grow by 5 per level: 0 for
        // direct children, 5 for theirs, and so on. It then recurses into every child that is a
        // Container.
        for (final Component aComponent : parentComponent.getComponents()) {
            final StringBuilder sbStatus = new StringBuilder();
            for (int dash = 0; dash < inset; dash++) {
                sbStatus.append("-");
            }
            sbStatus.append(new StringBuilder(" ").append(getIdText(aComponent)).toString());
            sbStatus.append(new StringBuilder(" at=").append(getLocationText(aComponent)).toString());
            sbStatus.append(new StringBuilder(" size=").append(getSizeText(aComponent)).toString());
            sbStatus.append(new StringBuilder(" parent=").append(getIdText(aComponent.getParent())).toString());
            System.out.println(sbStatus.toString());
            if (aComponent instanceof Container) {
                dumpComponentStatus((Container) aComponent, inset + 5);
            }
        }
    }

    private static String getIdText(Component aComponent) {
        // Class name and component name, for example javax.swing.JButton["null"] for an unnamed
        // button.
        return String.format("%1$s[\"%2$s\"]", aComponent.getClass().getName(), aComponent.getName());
    }

    private static String getLocationText(Component aComponent) {
        // Reports the component's x and y positions as doubles.
        return String.format("[w=%1$s, h=%2$s]", aComponent.getLocation().getX(), aComponent.getLocation().getY());
    }

    private static String getSizeText(Component aComponent) {
        return String.format("[w=%1$s, h=%2$s]", aComponent.getSize().getWidth(), aComponent.getSize().getHeight());

    }

    /**
     * Runnable that prints 20 numbered reports one second apart. An interruption is printed, and
     * the loop goes on to the next report.
     */
    class Chatter implements Runnable {
        int totalReports = 20;

        @Override
        public void run() {
            for (int reportCount = 0; reportCount < totalReports; reportCount++) {
                try {
                    System.out.println(new StringBuilder("Chatter: report ")
                            .append(reportCount + 1)
                            .append(" of ")
                            .append(totalReports)
                            .toString());
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    System.out.println("Chatter: Having Trouble Sleeping!");
                    e.printStackTrace();
                }
            }
        }
    }
}
