/*
 * Holds the batch view. A job runs when Start is pressed, or when another controller calls starten
 * directly. starten pairs the given data files with every listed XML file, together with the
 * schema name in xsdFileName and the id of the chosen output radio button, and hands this to a
 * ProgressMonitorClass on a new thread. writeToTextStatus appends to the status text, and
 * collectResults adds one String[] row to the results table.
 */
package mivomex;

import java.io.File;
import java.util.ArrayList;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleGroup;
import javafx.util.Callback;

/**
 * FXML Controller class for the batch view: lists, output choice, start, status and results.
 */
public class BatchJobController {

    String xsdFileName;
    @FXML
    ListView<File> jListViewDataFiles;
    @FXML
    ListView<File> jListViewXmlFiles;
    @FXML
    private ToggleGroup jToggleGroupOutput;
    @FXML
    private Button jButtonStart;
    @FXML
    private TextArea jTextAreaStatus;
    @FXML
    TabPane jTabPane;
    @FXML
    Tab jTabText;
    @FXML
    Tab jTabTable;
    @FXML
    private TableView<String[]> jTableViewResults;

    /**
     * FXML calls this after the fields are injected. The casts assume the table's first two
     * columns hold String values; fewer than two columns would throw here.
     */
    @FXML
    @SuppressWarnings("unchecked")
    private void initialize() {
        // Column i shows field i of a result: data file, number of result lines.
        for (int i = 0; i < 2; i++) {
            // A copy of i is needed because the anonymous class can only capture an effectively
            // final variable.
            final int spalte = i;
            ((TableColumn<String[], String>) jTableViewResults.getColumns().get(i)).setCellValueFactory(
                    new Callback<TableColumn.CellDataFeatures<String[], String>, ObservableValue<String>>() {
                @Override
                public ObservableValue<String> call(TableColumn.CellDataFeatures<String[], String> zeile) {
                    return new SimpleStringProperty(zeile.getValue()[spalte]);
                }
            });
        }
    }

    @FXML
    private void jButtonStartOnAction(ActionEvent event) {
        // The items are copied, so adding to or removing from the list view later leaves the
        // running job's file list as it was.
        starten(new ArrayList<>(jListViewDataFiles.getItems()));
    }

    /**
     * Runs each of dataFiles with each listed XML file on a new thread, in the selected output.
     */
    void starten(ArrayList<File> dataFiles) {
        ArrayList<String> extensions = new ArrayList<>();
        for (File xml : jListViewXmlFiles.getItems()) {
            // Cuts the last four characters, the ".xml", so "hum.xml" yields "hum". The tests show
            // this name in the output files, such as hum_log.dat.
            extensions.add(xml.getName().substring(0, xml.getName().length() - 4));
        }
        // The job gets its own thread so that the FX thread, which owns these controls, keeps
        // handling events. A toggle must be selected, because its id (for example
        // "jRadioButtonCsv") is read without a null check.
        new Thread(new ProgressMonitorClass(jButtonStart, this, dataFiles,
                new ArrayList<>(jListViewXmlFiles.getItems()), xsdFileName, extensions,
                ((RadioButton) jToggleGroupOutput.getSelectedToggle()).getId())).start();
    }

    public void writeToTextStatus(String text) {
        jTextAreaStatus.appendText(text);
    }

    public void collectResults(String[] results) {
        jTableViewResults.getItems().add(results);
    }
}
